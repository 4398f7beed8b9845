/*
 * Turns one METAR line into a multi-line Czech weather text, and fetches text over HTTP.
 * parseReport splits the line on spaces, takes a date from the first word and a time from the
 * third, then scans the words from index 3 in separate passes for wind, pressure, visibility and
 * temperature, overwriting each consumed word with "-----" so later passes skip it. From those
 * groups it builds the wind direction text, speeds in tenths of m/s, temperatures and a local
 * hour, and joins them into report. Intermediate values are kept in fields, most of them reset at
 * the start of each call. Input containing one of five fixed markers gets a fixed message instead.
 */
package pelrinia;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class WeatherReport{
    
    /**
     * Tokens of the current line; each extra space yields an empty token, and consumed tokens
     * become "-----".
     */
    String[] words;
    /**
     * There are 17 entries, indexed by degrees / 22.5 rounded to the nearest. Both ends hold "S", so
     * 0° (index 0) and 360° (index 16) give the same point.
     */
    String[] compassPoints = {"S","S/SV","SV","V/SV","V","V/JV","JV","J/JV","J","J/JZ","JZ","Z/JZ","Z","Z/SZ","SZ","S/SZ","S"};
        
    int index;
    int hour;
    /**
     * Holds the word count while splitting, and is reused as the character index in the visibility
     * and temperature checks.
     */
    int count;
        
    /**
     * Scratch flag for one word at a time, set when any character falls outside the allowed set.
     */
    boolean hasNonDigit;
    boolean pressureFound;
    boolean cavokFound;
    boolean temperatureFound;
    boolean windSpeedFound;
    
    String pressure;
    String temperatureGroup;
    String dewPoint;
    String temperature;
    String windGroup;
    String windVariation;
    String windSpeed;
    String windText;
    String visibility;
    String sky;
    String phenomena;
    String date;
    String time;
    String extraInfo;
    String qnhRaw;
    String remarks;
    
    String word;
    /**
     * Not reset at the start of parseReport, so a four-character input without a marker returns
     * the previous call's text, or null on the first call.
     */
    String report;
    
    String parseReport(String metar, int offset) {
        remarks = "";
        extraInfo = "";
        qnhRaw = "";
        windGroup = "";
        windVariation = "";
        windSpeed = "";
        visibility = "";
        sky = "";
        windText = "";
        phenomena = "";
        date = "";
        pressure = "";
        time = "";
        temperatureGroup = "";
        pressureFound = false;
        cavokFound = false;
        temperatureFound = false;
        windSpeedFound = false;
        
        // A four-character input, such as one of the marker codes tested at the end, skips parsing
        // entirely.
        if (metar.length() != 4) {
            count = 0;
            // The first pass only counts: each space ends a word, and a non-empty trailing word
            // adds one. "A B C" gives 3, and "A B " gives 2.
            for (index = 0; index < metar.length(); index++) {
                if (metar.charAt(index) == ' ') {
                    count++;
                    word = "";
                }
                else {
                    word += metar.charAt(index);
                }
            }
            if (word.length() > 0) {
                count++;
            }  
            words = new String[count];        
            word = "";
            count = 0;
            // The second pass fills the same slots in the same order, so it matches the count
            // taken above.
            for (index = 0; index < metar.length(); index++) {
                if (metar.charAt(index) == ' ') {
                    words[count] = word;
                    count++;
                    word = "";
                }
                else {
                    word += metar.charAt(index);
                }
            }
            if (word.length() > 0) {
                words[count] = word;
                word = "";
            }
                        
            // Characters 8-9, 5-6 and 0-3 of the first word are taken as day, month and year and
            // printed as day.month.year.
            date = words[0].substring(8, 10) + "." + words[0].substring(5, 7) + "." + words[0].substring(0, 4) + "\n";            
            // Keeps the six characters before the first Z of the third word; characters 2-3 are
            // used below as the hour and 4-5 as the minutes.
            time = words[2].substring(words[2].indexOf("Z") - 6, words[2].indexOf("Z"));     
            
            // Only the first word containing KT, MPS or MPH becomes windGroup, since
            // windSpeedFound blocks the rest. A following seven-character word with V at position
            // 3, such as "240V300", is taken as the direction range.
            for (index = 3; index < words.length; index++) {                
                //WIND 
                if (words[index].indexOf("KT") != -1 && windSpeedFound == false) {
                    windGroup = words[index];
                    // "-----" has no Q, slash or CAVOK and is five characters long, so none of the
                    // later passes can pick it up.
                    words[index] = "-----";
                    windSpeedFound = true;
                    if (words[index + 1].length() == 7) {                        
                        if (words[index + 1].charAt(3) == 'V') {
                            windVariation = words[index + 1];
                            words[index + 1] = "-----";
                        }
                    }
                }      
                else if (words[index].indexOf("MPS") != -1 && windSpeedFound == false) {
                    windGroup = words[index];
                    words[index] = "-----";
                    windSpeedFound = true;
                    if (words[index + 1].length() == 7) {                        
                        if (words[index + 1].charAt(3) == 'V') {
                            windVariation = words[index + 1];
                            words[index + 1] = "-----";
                        }
                    }
                }
                else if (words[index].indexOf("MPH") != -1 && windSpeedFound == false) {
                    windGroup = words[index];
                    words[index] = "-----";
                    windSpeedFound = true;
                    if (words[index + 1].length() == 7) {                        
                        if (words[index + 1].charAt(3) == 'V') {
                            windVariation = words[index + 1];
                            words[index + 1] = "-----";
                        }
                    }
                }  
            }
            
            // The first word containing Q anywhere is taken as pressure; everything after its
            // first character is parsed, dropping leading zeros, so "Q0998" gives "998".
            for (index = 3; index < words.length; index++) {                
                if (words[index].indexOf("Q") != -1 && pressureFound == false) {
                    pressure = Integer.toString(Integer.parseInt(words[index].substring(1)));                    
                    words[index] = "-----";
                    pressureFound = true;
                } 
            }     
            
            // CAVOK sets 10000 once. Any all-digit four-character word also sets visibility, and
            // with no found flag for that case the last such word wins; "0800" gives "800".
            for (index = 3; index < words.length; index++) {                                                    
                 if (words[index].indexOf("CAVOK") != -1 && cavokFound == false) {
                    visibility = "10000";      
                    words[index] = "-----";
                    cavokFound = true;
                }
                else if (words[index].length() == 4) {
                    hasNonDigit = false;
                    for (count = 0; count < words[index].length(); count++) {
                        if (words[index].charAt(count) < '0' || words[index].charAt(count) > '9') {
                            hasNonDigit = true;
                        }
                    }                                      
                    if (hasNonDigit == false) {            
                        visibility = Integer.toString(Integer.parseInt(words[index]));          
                        words[index] = "-----";
                    }               
                }
            }              
            
            // A temperature word has at least one slash, no "//", and only M, '/' or digits; '/'
            // sits just below '0' in ASCII, so one range test admits both slashes and digits.
            // "M05/M10" qualifies, and only the first match is kept.
            for ( index = 3; index < words.length; index++) {                                                    
                if (words[index].indexOf("/") != -1 && words[index].indexOf("//") == -1 && temperatureFound == false) {     
                    hasNonDigit = false;
                    for (count = 0; count < words[index].length(); count++) {                                
                        if ((words[index].charAt(count) < '/' || words[index].charAt(count) > '9') && words[index].charAt(count) != 'M') {
                            hasNonDigit = true;
                        }
                    }                                                                     
                    if (hasNonDigit == false) {
                        temperatureGroup = words[index];                            
                        words[index] = "-----";
                        temperatureFound = true;
                    }                   
                } 
            }                       
            
            //WIND DIRECTION TEXT
            if (windGroup.substring(0, 3).compareTo("VRB") == 0) {                
                // "VRB" in place of the three direction digits gives the variable-direction text
                // and no degree line.
                windText = "  prom\u011bnliv\u00e9ho sm\u011bru\n";
            }
            else {
                // Degrees / 22.5, rounded, picks the sector: 270 gives 12, 80 gives 4, 350 gives 16.
                windText = "  ze sm\u011bru " + compassPoints[(Integer.parseInt(windGroup.substring(0, 3)) * 10 + 112) / 225];           
                windText += "\n";
                // The degrees are echoed as written, leading zeros included, for example "080°".
                windText += "    (" + windGroup.substring(0, 3) + "\u00b0)\n";
            }
            
            // A speed times factor / 10000 gives tenths of m/s: 5.1444 per knot, 10 per m/s (MPS),
            // 4.4704 per mile an hour (MPH).
            int factor = windGroup.indexOf("MPS") != -1 ? 100000 : windGroup.indexOf("MPH") != -1 ? 44704 : 51444;
            
            //WIND GUSTS
            if (windGroup.indexOf("G") != -1) {
                // Any G in the wind group marks a gust, and exactly the two characters after it
                // are read as its speed.
                windText += "  v n\u00e1razech\n    ";
                // The two digits after "G" are turned into tenths of m/s with the factor above.
                // "27015G25KT" gives 25 -> 128, shown as "12,8 m/s". A gust of 19 gives 97, shown
                // as "9,7 m/s".
                String gusts = Integer.toString(Integer.parseInt(windGroup.substring(windGroup.indexOf("G") + 1, windGroup.indexOf("G") + 3)) * factor / 10000);
                if (gusts.length() >= 3) {
                    windText += gusts.substring(0, 2) + "," + gusts.substring(2) + " m/s\n";
                }
                else {
                    windText += gusts.substring(0, 1) + "," + gusts.substring(1) + " m/s\n";
                }
            }    
            
            //WIND VARIATIONS
            if (windVariation.length() != 0) {
                // Parsing drops leading zeros from both ends of the range, so "040V120" prints
                // "40° - 120°".
                windText += "  sm\u011br kol\u00eds\u00e1 mezi\n    " + Integer.toString(Integer.parseInt(windVariation.substring(0, 3))) + "\u00b0 - " + Integer.toString(Integer.parseInt(windVariation.substring(4, 7))) + "\u00b0\n";
            }
            
            //WINDSPEED NUMBER
            windSpeed = Integer.toString(Integer.parseInt(windGroup.substring(3, 5)) * factor / 10000);
            
            // Splits at the first slash: the left part is the temperature and the right part the
            // dew point, each possibly prefixed with M for minus.
            temperature = temperatureGroup.substring(0, temperatureGroup.indexOf("/"));
            dewPoint = temperatureGroup.substring(temperatureGroup.indexOf("/") + 1);
            
            if (temperature.indexOf("M") != -1) {   
                // "M05" becomes "-5": the M is replaced by a minus, and the parse drops leading
                // zeros.
                temperature = "-" + Integer.toString(Integer.parseInt(temperature.substring(1)));
            }
            else {
                temperature = Integer.toString(Integer.parseInt(temperature));
            }
            if (dewPoint.indexOf("M") != -1) {
                dewPoint = "-" + Integer.toString(Integer.parseInt(dewPoint.substring(1)));
            }
            else {
                dewPoint = Integer.toString(Integer.parseInt(dewPoint));
            }
            // After parsing, "-0" can only be the whole value, produced by M00, so it is shown as
            // "0"; "-10" does not match.
            if (temperature.indexOf("-0") != -1) {
                temperature = "0";
            }
            if (dewPoint.indexOf("-0") != -1) {
                dewPoint = "0";
            }
            
            // Adds the offset to the UTC hour and wraps once: 23 with +2 gives 25, shown as 1, and
            // 0 with -3 gives 21. Offsets from -24 to 24 keep the hour in 0..23.
            hour = Integer.parseInt(time.substring(2, 4)) + offset;   
            if (hour < 0) {
                hour += 24;
            }
            if (hour > 23) {
                hour -= 24;
            }
            // The hour is printed without a leading zero and the minutes as the two characters
            // from the time group, for example "9:05".
            time = "vytvo\u0159en v " + hour + ":" + time.substring(4, 6) + " hodin m\u00edstn\u00edho \u010dasu.\n";
            
            //WEATHER REPORT COMPOSE
            report = date + time;            
            if (temperature.length() > 0) {
                report += "Teplota: " + temperature + " st.C\n";
            }
            if (dewPoint.length() > 0) {
                report += "Rosn\u00fd bod: " + dewPoint + " st.C\n";
            }
            
            report += "V\u00edtr: ";
            // windSpeed is the two digits after the direction in tenths of m/s. "27015KT" gives 77,
            // and splitting before the last digit prints "7,7 m/s".
            if (windSpeed.length() == 3) {
                report += windSpeed.substring(0, 2) + "," + windSpeed.substring(2) + " m/s\n";
            }
            if (windSpeed.length() == 2) {
                report += windSpeed.substring(0, 1) + "," + windSpeed.substring(1) + " m/s\n";
            }
            if (windSpeed.length() == 1) {
                // One knot gives 5 tenths, "0,5 m/s"; a calm stays "0 m/s".
                report += (windSpeed.equals("0") ? "" : "0,") + windSpeed + " m/s\n";
            }
            // A speed of 0 leaves out the direction, gust and range text built above.
            if (Integer.parseInt(windSpeed) != 0) {
                report += windText;
            }
            // The pressure and visibility lines appear only when their pass found a matching word.
            if (pressure.length() > 0) {
                report += "Tlak: " + pressure + " hPa\n";
                }
            if (visibility.length() > 0) {
                report += "Dohlednost:\n  " + visibility + " metr\u016f.\n";
            }
        }
        
        // The markers are tested after parsing and in this order, so a later match replaces an
        // earlier one: input containing both DATA and CANC gets the cancellation message.
        if (metar.indexOf("NFNF") != -1) {
            report = "ICAO k\u00f3d tohoto m\u011bsta neexistuje.";
        }
        if (metar.indexOf("DATA") != -1) {
            report = "Datab\u00e1ze je pr\u00e1zdn\u00e1, zvolte Aktualizovat...";
        }
        if (metar.indexOf("DATE") != -1) {
            report = "Report ze stanice m\u00e1 jin\u00e9 datum, zkuste Aktualizovat. Pokud se t\u00edmto probl\u00e9m nevy\u0159e\u0161\u00ed, je mo\u017en\u00e9 \u017ee stanice ji\u017e nepos\u00edl\u00e1 data.";
        }
        if (metar.indexOf("CANC") != -1) {
            report = "Aktualizace byla p\u0159eru\u0161ena.";
        }
        if (metar.indexOf("NOTF") != -1) {
            report = "Extern\u00ed script neodpov\u011bd\u011bl spr\u00e1vn\u011b, zkontrolujte URL adresu scriptu.  ";
        }
        return report;
    }
    
    /**
     * Reads the whole body of a GET request. With a known Content-Length, the bytes are read until
     * one buffer is full, decoded with the default encoding. Otherwise (getLength returns -1), it
     * reads byte by byte until -1, and each byte becomes one char.
     */
    public static String fetchUrl(String urlStr) throws IOException {
        HttpConnection c = null;
        InputStream is = null;
        try {
            c = (HttpConnection) Connector.open(urlStr);
            c.setRequestMethod( HttpConnection.GET );
            is = c.openInputStream();
            // getLength returns -1 when the server sends no Content-Length; that value and 0 both
            // take the byte-by-byte branch.
            int len = (int) c.getLength();
            String bufStr = null;
            if (len > 0) {
                byte[] buf = new byte[len];
                // One read may return only the part of the body that has arrived so far.
                new DataInputStream(is).readFully(buf);
                bufStr = new String(buf);
            } else {
                int ch;
                StringBuffer sb = new StringBuffer();
                while ((ch = is.read()) != -1) {
                    sb.append((char) ch);
                    // Each character read is also printed to standard output.
                    System.out.println((char) ch);
                }
                bufStr = sb.toString();
            }
            return bufStr;
        } finally {
            // Runs on success and on any exception, closing the stream before the connection; an
            // exception from reading still reaches the caller.
            if (is != null) {
                is.close();
            }
            if (c != null) {
                c.close();
            }
        }
    }    
}
