/*
 * Calls parseReport directly, with no host. Each input is a "yyyy/MM/dd HH:mm" stamp, a '#', then
 * a METAR, and the second argument shifts the hour shown. parse fixes the stamp, station and time
 * group, so each test varies only the weather groups that follow.
 */
package pelrinia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rules of WeatherReport.parseReport that the report screen rests on. */
class WeatherReportTest {

    final WeatherReport parser = new WeatherReport();

    String parse(String groups, int offset) {
        return parser.parseReport("2026/12/07 12:00#LKPR 071250Z " + groups, offset);
    }

    @Test
    void windInMetresPerSecondWithDirectionGustsAndVariation() {
        // 15 kt comes out as 7,7 m/s and the 25 kt gust as 12,8 m/s. 270° is named Z, and 240V300
        // gives the range of variation.
        String report = parse("27015G25KT 240V300 9999 05/02 Q1013", 0);
        assertTrue(report.contains("Vítr: 7,7 m/s\n  ze směru Z\n    (270°)\n"
                + "  v nárazech\n    12,8 m/s\n  směr kolísá mezi\n    240° - 300°\n"), report);

        assertTrue(parse("27005G10MPS 9999 05/02 Q1013", 0).contains("Vítr: 5,0 m/s\n  ze směru Z\n    (270°)\n"
                + "  v nárazech\n    10,0 m/s\n"));
        // 10 MPH gives 4,4 m/s, while MPS values are kept as they are.
        assertTrue(parse("27010MPH 9999 05/02 Q1013", 0).contains("Vítr: 4,4 m/s\n"));
        assertTrue(parse("VRB03KT 9999 05/02 Q1013", 0).contains("Vítr: 1,5 m/s\n  proměnlivého směru\n"));

        // A calm wind shows 0 m/s with no direction line at all.
        String calm = parse("00000KT 9999 05/02 Q1013", 0);
        assertTrue(calm.contains("Vítr: 0 m/s\n"), calm);
        assertFalse(calm.contains("směru"), calm);
    }

    @Test
    void temperaturesPressureAndVisibility() {
        // The stamp's date is written as dd.MM.yyyy. An M prefix makes the value negative, Q0998
        // loses its leading zero, and CAVOK shows as 10000 metres.
        String report = parse("27005KT CAVOK M05/M12 Q0998", 0);
        assertTrue(report.startsWith("07.12.2026\n"), report);
        assertTrue(report.contains("Teplota: -5 st.C\nRosný bod: -12 st.C\n"), report);
        assertTrue(report.contains("Tlak: 998 hPa\n"), report);
        assertTrue(report.contains("Dohlednost:\n  10000 metrů."), report);

        // M00 shows as 0, not -0, and 0800 shows as 800.
        report = parse("27005KT 0800 M00/M00 Q1013", 0);
        assertTrue(report.contains("Teplota: 0 st.C\nRosný bod: 0 st.C\n"), report);
        assertTrue(report.contains("  800 metrů."), report);
    }

    @Test
    void offsetMovesTheHourAndWrapsAroundMidnight() {
        // 23:50 plus 2 wraps to 1:50, with no leading zero on the hour. 00:30 minus 1 wraps back
        // to 23:30.
        assertTrue(parser.parseReport("2026/12/07 23:50#LKPR 072350Z 27005KT 9999 05/02 Q1013", 2)
                .contains("vytvořen v 1:50 hodin"));
        assertTrue(parser.parseReport("2026/12/07 00:30#LKPR 070030Z 27005KT 9999 05/02 Q1013", -1)
                .contains("vytvořen v 23:30 hodin"));
    }

    @Test
    void markersGiveTheirMessages() {
        // A marker record gives only its message, whatever the offset. The NOTF message ends in
        // two spaces and is matched exactly.
        assertEquals("Databáze je prázdná, zvolte Aktualizovat...", parser.parseReport("DATA", 1));
        assertEquals("Aktualizace byla přerušena.", parser.parseReport("CANC", 1));
        assertEquals("ICAO kód tohoto města neexistuje.", parser.parseReport("NFNF", 1));
        assertEquals("Externí script neodpověděl správně, zkontrolujte URL adresu scriptu.  ",
                parser.parseReport("NOTF", 1));
    }
}
