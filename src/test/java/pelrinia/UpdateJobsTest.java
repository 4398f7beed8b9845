/*
 * Runs the update over HTTP against a local server process started from stubs/MetarServer.java,
 * which serves files from stubs/stations. Station requests reach that process through the JVM
 * proxy properties, and script requests use the URL saved in the settings. Each check is on the
 * report cache: a fetched file as text, "NFNF" for an unknown station, "NOTF" for a script answer
 * without codes, and "CANC" for each station when the connection fails. The server process, its
 * port and the JVM-wide proxy properties are shared by all tests.
 */
package pelrinia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static pelrinia.Host.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The update, from the METAR server and through the external script,
 * both answered by the stand-in stubs/MetarServer.java on this machine. The METAR server's URL in the
 * code reaches it through the JVM's proxy setting.
 */
class UpdateJobsTest {

    /**
     * The server process and its port are set once in startStandIn and read by every test.
     */
    static Process server;
    static int port;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port "0" lets the server take a free port. Its errors are merged into standard output,
        // so a failure shows up in the line read next.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MetarServer.java", "0",
                "stubs/stations").redirectErrorStream(true).start();
        // The first line printed ends with the port number after its last space. Reading that line
        // also waits until the server is listening.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        port = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
        // The proxy host is set once here, while each test sets the proxy port it needs.
        System.setProperty("http.proxyHost", "127.0.0.1");
    }

    @AfterAll
    static void stopStandIn() {
        server.destroy();
    }

    /** A station's file as the update stores it: line breaks as '#', the last one dropped. */
    static String station(String code) throws Exception {
        // ISO-8859-1 maps each byte to one char. The last char, the final line break, is dropped
        // and the other '\n' become '#', so "A\nB\n" gives "A#B".
        String text = new String(Files.readAllBytes(Paths.get("stubs/stations", code + ".TXT")), "ISO-8859-1");
        return text.substring(0, text.length() - 1).replace('\n', '#');
    }

    @Test
    void updateFetchesEachStationOrMarksWhyNot() throws Exception {
        System.setProperty("http.proxyPort", Integer.toString(port));
        Pelrinia m = startWithDefaults();
        control(m, "Aktualizace");
        waitForList(m, 6);
        // LKPR and LKTB come back as their files, and the other four stations are stored as NFNF.
        assertArrayEquals(new String[] {station("LKPR"), "NFNF", station("LKTB"), "NFNF", "NFNF", "NFNF"}, stored(m));

        // A port that was bound and then closed refuses connections, so the update run from the
        // station form stores CANC for all six stations, LKPR included.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
        }
        show(m, 0);
        m.commandAction(m.updateCommand, m.stationForm);
        waitForList(m, 6);
        assertArrayEquals(new String[] {"CANC", "CANC", "CANC", "CANC", "CANC", "CANC"}, stored(m));
    }

    @Test
    void fetchReadsTheWholeBodyWhenItArrivesInParts() throws Exception {
        try (ServerSocket parts = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket client = parts.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
                    // Reads request lines up to the blank line that ends the headers.
                    while (!request.readLine().isEmpty()) {
                    }
                    OutputStream out = client.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\nLKPR ".getBytes("US-ASCII"));
                    out.flush();
                    // The body of 10 bytes arrives in two parts 300 ms apart. The result is only
                    // whole if fetchUrl keeps reading until all 10 bytes have arrived.
                    Thread.sleep(300);
                    out.write("Q1013".getBytes("US-ASCII"));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).start();
            assertEquals("LKPR Q1013", WeatherReport.fetchUrl("http://127.0.0.1:" + parts.getLocalPort() + "/LKPR.TXT"));
        }
    }

    static void saveScript(Pelrinia m, String url) {
        control(m, "Nastavení");
        // The box is ticked only while the script is off, so calling this again keeps the script
        // on and reuses the existing field.
        if (!m.useScript) {
            tick(m.scriptChoice);
        }
        m.scriptField.setString(url);
        m.commandAction(m.saveCommand, m.settingsForm);
        waitForList(m, 6);
    }

    @Test
    void scriptUpdateStoresOneLinePerStationInOrder() throws Exception {
        Pelrinia m = startWithDefaults();
        // The script answers one line per code, and each line is stored at the position of its
        // station.
        saveScript(m, "http://127.0.0.1:" + port + "/script");
        control(m, "Aktualizace");
        waitForList(m, 6);
        assertArrayEquals(new String[] {station("LKPR"), "NFNF", station("LKTB"), "NFNF", "NFNF", "NFNF"}, stored(m));

        // Behind a '?' the app's own "?ICAO=..." is no parameter: the script answers that the codes were not given.
        saveScript(m, "http://127.0.0.1:" + port + "/script?");
        control(m, "Aktualizace");
        waitForList(m, 6);
        assertArrayEquals(new String[] {"NOTF", "NOTF", "NOTF", "NOTF", "NOTF", "NOTF"}, stored(m));

        try (ServerSocket closed = new ServerSocket(0)) {
            saveScript(m, "http://127.0.0.1:" + closed.getLocalPort() + "/script");
        }
        control(m, "Aktualizace");
        waitForList(m, 6);
        assertArrayEquals(new String[] {"CANC", "CANC", "CANC", "CANC", "CANC", "CANC"}, stored(m));
    }
}
