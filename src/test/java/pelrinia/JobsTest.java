/*
 * Drives Pelrinia through the Host helpers as a user would: each test starts a fresh MIDlet in the
 * headless host, usually answering "Ano" to load the six defaults, sends commands, waits for the
 * screen the host shows asynchronously, then checks that screen and the records in the station
 * store and the report cache. Station record i and cache record i belong to the same station, so
 * several tests check that both stores keep the same length and order. Two tests exit and start
 * again in the same host to see what survives a restart.
 */
package pelrinia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pelrinia.Host.*;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.jupiter.api.Test;

/** What a user does in the app that needs no server, each through the MIDlet as the host runs it. */
class JobsTest {

    /**
     * Codes of the default stations in the order the defaults store them, so list position i is
     * record ID i + 1.
     */
    static final String[] DEFAULT_CODES = {"LKPR", "LKMT", "LKTB", "LKHO", "LKKV", "LKLB"};

    /**
     * Record IDs start at 1, so codes[i] is read from record i + 1. The result is empty when
     * countStations gives 0, which also happens on a closed store.
     */
    static String[] codes(Pelrinia m) {
        String[] codes = new String[m.database.countStations()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = m.database.readStationCode(i + 1);
        }
        return codes;
    }

    @Test
    void startOpensTheStoresAndAsksForTheDefaultsWhenEmpty() throws Exception {
        Pelrinia m = start();
        // defaultDbForm is null until the host gets round to building it, so the wait checks for
        // null before comparing screens.
        waitUntil(() -> m.defaultDbForm != null && current(m) == m.defaultDbForm);
        assertEquals(" Výchozí DB ", m.defaultDbForm.getTitle());
        assertEquals("Pelrinia", m.database.stationStore.getName());
        assertEquals("MetarDB", m.cache.mainStore.getName());
        assertEquals("SET", m.database.settingsStore.getName());

        // Answering "Ne" leaves the store empty. The list then holds a single placeholder entry,
        // which is why the wait is for size 1.
        m.commandAction(m.noCommand, m.defaultDbForm);
        waitForList(m, 1);
        assertEquals(" v DB nejsou žádná města", m.stationList.getString(0));
    }

    @Test
    void defaultStationsFillBothStores() {
        Pelrinia m = startWithDefaults();
        assertArrayEquals(DEFAULT_CODES, codes(m));
        // Each default station gets a "DATA" record in the cache, which parseReport turns into the
        // empty-database message.
        assertArrayEquals(new String[] {"DATA", "DATA", "DATA", "DATA", "DATA", "DATA"}, stored(m));
        assertEquals("Holešov", m.stationList.getString(3));

        // Ovládání → Výchozí města replaces what is there with the same six.
        control(m, "Nové město");
        waitUntil(() -> current(m) == m.newStationForm);
        // The form is saved with its fields left as they are, only to add a seventh station that
        // the reset below must remove.
        m.commandAction(m.saveCommand, m.newStationForm);
        waitForList(m, 7);
        control(m, "Výchozí města");
        waitForList(m, 6);
        assertArrayEquals(DEFAULT_CODES, codes(m));
        // The cache also goes back to six records, so the reset rebuilds both stores.
        assertEquals(6, stored(m).length);
    }

    @Test
    void showReportParsesItOrSaysWhyNot() {
        Pelrinia m = startWithDefaults();
        // Today's date keeps the first and fourth records fresh, while the LKMT record is dated
        // 2000. There are five records, so LKLB at position 5 has none.
        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        reports(m, today + " 09:00#LKPR 170950Z 27015KT 9999 05/M02 Q1013",
                "2000/01/01 09:00#LKMT 010950Z 27015KT 9999 05/M02 Q1013",
                "NFNF", today + " 09:00#LKHO 170950Z", "");

        Form praha = (Form) show(m, 0);
        assertEquals(" Praha ", praha.getTitle());
        String report = text(praha);
        // The METAR time 0950Z shows as 10:50, so the offset in use here is one hour.
        assertTrue(report.contains("vytvořen v 10:50 hodin"), report);
        assertTrue(report.contains("Teplota: 5 st.C"), report);
        m.commandAction(m.menuCommand, praha);
        waitForList(m, 6);

        Displayable old = show(m, 1);
        // The old report brings up an Alert titled "Pozor", but the station form is still built
        // behind it, as the title check shows.
        assertEquals("Pozor", ((Alert) old).getTitle());
        assertEquals(" Ostrava ", m.stationForm.getTitle());

        assertEquals("ICAO kód tohoto města neexistuje.", text((Form) show(m, 2)));
        // A METAR cut off after its time group gives the error text, which ends with the raw
        // record.
        String broken = text((Form) show(m, 3));
        assertTrue(broken.startsWith("Někde se stala chyba"), broken);
        assertTrue(broken.endsWith(today + " 09:00#LKHO 170950Z"), broken);
        assertTrue(text((Form) show(m, 4)).startsWith("Někde se stala chyba"));
    }

    @Test
    void newStationIsAddedLastInUpperCase() {
        Pelrinia m = startWithDefaults();
        control(m, "Nové město");
        waitUntil(() -> current(m) == m.newStationForm);
        m.cityField.setString("Plzeň");
        // The lower-case code is stored upper-cased as record 7, after the six defaults.
        m.icaoField.setString("lkpl");
        m.commandAction(m.saveCommand, m.newStationForm);
        waitForList(m, 7);
        assertEquals("Plzeň", m.stationList.getString(6));
        assertEquals("LKPL", m.database.readStationCode(7));
        assertEquals("DATA", m.cache.readMain(7));
    }

    @Test
    void deletedStationTakesItsReportAlong() {
        Pelrinia m = startWithDefaults();
        // Distinct records make it visible which report leaves with the station.
        reports(m, "r1", "r2", "r3", "r4", "r5", "r6");
        control(m, "Smazat město");
        waitUntil(() -> current(m) == m.deleteList);
        // Position 1 is LKMT, record 2. It leaves both stores, the rest keep their order, and Brno
        // moves up to position 1.
        choose(m, m.deleteList, 1);
        waitForList(m, 5);
        assertArrayEquals(new String[] {"LKPR", "LKTB", "LKHO", "LKKV", "LKLB"}, codes(m));
        assertArrayEquals(new String[] {"r1", "r3", "r4", "r5", "r6"}, stored(m));
        assertEquals("Brno", m.stationList.getString(1));
    }

    @Test
    void settingsAreCheckedSavedAndReadOnTheNextStart() {
        Pelrinia m = startWithDefaults();
        control(m, "Nastavení");
        waitUntil(() -> current(m) == m.settingsForm);
        tick(m.scriptChoice);
        // Ticking the box makes the form show its field, so the test waits until the field exists.
        waitUntil(() -> current(m) == m.settingsForm && m.scriptField != null);
        tick(m.timezoneChoice);
        waitUntil(() -> current(m) == m.settingsForm && m.offsetField != null);
        m.scriptField.setString("http://127.0.0.1:1/script");

        // A sign alone, 13 and a non-number are each rejected with a "Chyba" alert. The form stays
        // open for the next try.
        for (String wrong : new String[] {"+", "13", "1x"}) {
            m.offsetField.setString(wrong);
            m.commandAction(m.saveCommand, m.settingsForm);
            waitUntil(() -> current(m) instanceof Alert);
            assertEquals("Chyba", current(m).getTitle());
        }
        m.offsetField.setString("-3");
        m.commandAction(m.saveCommand, m.settingsForm);
        waitForList(m, 6);

        exit(m);
        // The restarted MIDlet reads the offset, the script flag and the URL back from the
        // settings store.
        Pelrinia next = startAgain();
        waitForList(next, 6);
        assertEquals(-3, next.timeOffset);
        assertTrue(next.useScript);
        assertEquals("http://127.0.0.1:1/script", next.scriptUrl);
    }

    @Test
    void helpLeadsToTheServiceMenu() {
        Pelrinia m = startWithDefaults();
        control(m, "Nápověda");
        waitUntil(() -> current(m) == m.helpForm);
        assertTrue(text(m.helpForm).startsWith("Tento prográmek"));
        // The blank command on the help screen is the way into the service menu.
        m.commandAction(m.blankCommand, m.helpForm);
        waitUntil(() -> current(m) == m.serviceForm);
        assertEquals("Servisní menu", m.serviceForm.getTitle());
        // The service menu lists each code in angle brackets, followed by its cached record.
        assertTrue(text(m.serviceForm).startsWith("<LKPR>\nDATA\n<LKMT>\nDATA\n"), text(m.serviceForm));
        m.commandAction(m.backCommand, m.serviceForm);
        waitForList(m, 6);
    }

    @Test
    void exitClosesTheStoresAndTheNextStartFindsTheStations() {
        Pelrinia m = startWithDefaults();
        exit(m);
        // After exit the stores are closed, so every count reads 0 even though the records remain.
        assertEquals(0, m.database.countStations(), "a closed store has no records to count");
        assertEquals(0, m.cache.countMain());
        assertEquals(0, m.database.countSettings());
        Pelrinia next = startAgain();
        assertNotSame(m, next);
        waitForList(next, 6);
        assertArrayEquals(DEFAULT_CODES, codes(next));
        assertEquals(6, stored(next).length);
    }

    @Test
    void removeRenumbersBothStoresFromOne() {
        Pelrinia m = startWithDefaults();
        reports(m, "a", "b", "c", "d");
        // Removing 2 from a, b, c, d renumbers the rest to a, c, d as 1 to 3. Removing 3 then
        // drops d, not c.
        m.cache.removeRecord(2);
        m.cache.removeRecord(3);
        assertArrayEquals(new String[] {"a", "c"}, stored(m));

        m.database.removeStation(1);
        // After station 1 (LKPR) goes, LKLB is record 5, so it is the one removed next.
        m.database.removeStation(5);
        assertArrayEquals(new String[] {"LKMT", "LKTB", "LKHO", "LKKV"}, codes(m));
    }
}
