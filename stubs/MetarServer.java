// Stand-in for the METAR server (weather.noaa.gov) and for the external script named in the
// settings; neither can be reached here. Start: java stubs/MetarServer.java <port> <folder>
// (port 0 takes a free one; the first line printed names the port in use).
// GET .../stations/<ICAO>.TXT answers the file <folder>/<ICAO>.TXT as it is, or a "not found" line.
// GET /script?ICAO=A,B,C answers one line per code: that file with its line breaks as '#', or NFNF.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MetarServer {

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body;
            if (path.matches(".*/stations/[A-Za-z0-9]+\\.TXT")) {
                String code = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
                Path file = folder.resolve(code + ".TXT");
                body = Files.isRegularFile(file)
                        ? new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1)
                        : "Station " + code + " not found\n";
            } else if (path.equals("/script")) {
                body = script(folder, exchange.getRequestURI().getQuery());
            } else {
                send(exchange, 404, "No such page\n");
                return;
            }
            send(exchange, 200, body);
        });
        server.start();
        System.out.println("MetarServer listening on port " + server.getAddress().getPort());
    }

    static String script(Path folder, String query) throws IOException {
        String codes = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("ICAO=")) {
                codes = pair.substring(5);
            }
        }
        if (codes == null || codes.isEmpty()) {
            return "ICAO codes were not given\n";
        }
        StringBuilder lines = new StringBuilder();
        for (String code : codes.split(",")) {
            Path file = folder.resolve(code + ".TXT");
            if (Files.isRegularFile(file)) {
                String text = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                lines.append(text.replaceAll("[\r\n]+$", "").replaceAll("\r?\n", "#"));
            } else {
                lines.append("NFNF");
            }
            lines.append('\n');
        }
        return lines.toString();
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
