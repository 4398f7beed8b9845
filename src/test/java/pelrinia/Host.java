package pelrinia;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;

/**
 * Test helper: runs Pelrinia in MicroEmulator's headless host with in-memory record stores, and
 * waits (with a bound) for the screens that the host shows asynchronously.
 */
final class Host {

    static Pelrinia start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "pelrinia.Pelrinia"});
        return (Pelrinia) MIDletBridge.getCurrentMIDlet();
    }

    /** Ovládání → Konec: waits until the host has ended the MIDlet. */
    static void exit(Pelrinia m) {
        control(m, "Konec");
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != m);
    }

    /** Starts the MIDlet again in the same host, with its stores, as its launcher does. */
    static Pelrinia startAgain() {
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return (Pelrinia) MIDletBridge.getCurrentMIDlet();
    }

    /** Started, answered "Ano": the six default stations are listed. */
    static Pelrinia startWithDefaults() {
        Pelrinia m = start();
        waitUntil(() -> m.defaultDbForm != null && current(m) == m.defaultDbForm);
        m.commandAction(m.yesCommand, m.defaultDbForm);
        waitForList(m, 6);
        return m;
    }

    static Displayable current(Pelrinia m) {
        return Display.getDisplay(m).getCurrent();
    }

    static void waitForList(Pelrinia m, int size) {
        waitUntil(() -> current(m) == m.stationList && m.stationList.size() == size);
    }

    /** Ovládání, then the entry with this label. */
    static void control(Pelrinia m, String label) {
        m.commandAction(m.controlCommand, m.stationList);
        waitUntil(() -> current(m) == m.controlList);
        for (int i = 0; i < m.controlList.size(); i++) {
            if (m.controlList.getString(i).equals(label)) {
                choose(m, m.controlList, i);
                return;
            }
        }
        fail("no control entry " + label);
    }

    /** Selects an entry of an implicit list, as the phone's select key does. */
    static void choose(Pelrinia m, List list, int index) {
        list.setSelectedIndex(index, true);
        m.commandAction(List.SELECT_COMMAND, list);
    }

    /** Ticks the "Použít" box of a settings choice, as the phone does. */
    static void tick(ChoiceGroup choice) {
        choice.setSelectedIndex(0, true);
        choice.notifyStateChanged();
    }

    /** "Ukázat" on the station at this list position; returns the screen shown. */
    static Displayable show(Pelrinia m, int index) {
        Form before = m.stationForm;
        m.stationList.setSelectedIndex(index, true);
        m.commandAction(m.showCommand, m.stationList);
        waitUntil(() -> m.stationForm != before && (current(m) == m.stationForm || current(m) == m.alert));
        return current(m);
    }

    static String text(Form form) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    /** Replaces the report cache with these records, one per station. */
    static void reports(Pelrinia m, String... records) {
        m.cache.closeMain();
        m.cache.deleteMain();
        m.cache.openMain();
        for (String record : records) {
            m.cache.saveToMain(record);
        }
    }

    static String[] stored(Pelrinia m) {
        String[] records = new String[m.cache.countMain()];
        for (int i = 0; i < records.length; i++) {
            records[i] = m.cache.readMain(i + 1);
        }
        return records;
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
