/*
 * Keeps weather stations as name and code pairs in the RMS store "Pelrinia", each record holding
 * two writeUTF strings, and a settings record of four strings in "SET". The read, save and count
 * methods use the RecordStore field set by the matching open call, so the right open method has to
 * run first. removeStation copies every other station into the backup store, drops and recreates
 * the stations store and copies them back, which renumbers the ids from 1. addDefaultStations
 * replaces whatever the stations store holds with a fixed list. Failures are caught and printed,
 * then reported as false, null or 0.
 */
package pelrinia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Stations are stored in "Pelrinia" as a name then a code. "PelriniaBAK" is scratch space during
 * removal, and "SET" holds a single settings record.
 */
public class StationStore {
    
    /**
     * Set by openStations; removeStation and addDefaultStations replace it when they recreate the
     * store.
     */
    public RecordStore stationStore;
    /**
     * Used only inside removeStation, which opens it and closes it again before returning.
     */
    public RecordStore backupStore;
    /**
     * Set by openSettings; both settings readers always take record 1 from it.
     */
    public RecordStore settingsStore;
    
    /**
     * Loop counter for removeStation's two passes; the parameter there has the same name, so the
     * method reaches this field only as this.index.
     */
    int index;
    
    /**
     * The record holds the name and then the code, each with its two-byte writeUTF length, so
     * readers have to step over the name to reach the code. A string whose encoding exceeds 65535
     * bytes makes writeUTF throw, giving false.
     */
    public boolean saveStation(String name, String code) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream outStream = new DataOutputStream(baos);
        try {
            outStream.writeUTF(name);
            outStream.writeUTF(code);
            byte[] byteStation = baos.toByteArray();
            stationStore.addRecord(byteStation, 0, byteStation.length);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    boolean openStations() {
        try  {
            // The true flag creates the store when it is missing, so a first run sees an empty
            // store rather than an error.
            stationStore = RecordStore.openRecordStore("Pelrinia", true);
            return true;
        }
        catch( Exception e ) {  
            e.printStackTrace();
            return false;
        }
    }
    protected void closeStations() {
        try  {
            stationStore.closeRecordStore();
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }
    boolean deleteStations() {
        try  {
            // RMS will not delete a store this MIDlet still has open, so closeStations runs first
            // in both callers.
            stationStore.deleteRecordStore("Pelrinia");      
            return true;
        }
        catch( Exception e ) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Returns only the first string of the record; null when the id does not exist or the store is
     * not open.
     */
    String readStationName(int id) {
        try {
            byte[] byteStation = stationStore.getRecord(id);
            DataInputStream inStream = new DataInputStream(new ByteArrayInputStream(byteStation));
            return inStream.readUTF();
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;        
        }
    }
    /**
     * The first readUTF discards the name, and its length prefix is what tells the stream where
     * the code starts.
     */
    String readStationCode(int id) {
        try {
            byte[] byteStation = stationStore.getRecord(id);
            DataInputStream inStream = new DataInputStream(new ByteArrayInputStream(byteStation));
            inStream.readUTF();
            return inStream.readUTF();
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;        
        }
    }
    /**
     * 0 covers both an empty store and a failed call, such as one made before openStations.
     */
    int countStations() {
        try  {
            return stationStore.getNumRecords();
        } 
        catch( Exception e ) {
            e.printStackTrace();
            return 0;
        }
    }
    
    boolean openBackup() {
        try  {
            // An existing "PelriniaBAK" is opened with its records still in it, so new copies go
            // after them.
            backupStore = RecordStore.openRecordStore("PelriniaBAK", true);
            return true;
        } 
        catch( Exception e ) {  
            e.printStackTrace();
            return false;
        }
    }
    
    protected void closeBackup() {
        try  {
            backupStore.closeRecordStore();
        } 
        catch( Exception e ) {
            e.printStackTrace();
        }
    }
    
    /**
     * closeBackup has to run before this for the delete to succeed.
     */
    boolean deleteBackup() {
        try  {
            backupStore.deleteRecordStore("PelriniaBAK");      
            return true;
        }
        catch( Exception e ) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Writes the same name-then-code layout as saveStation, so a station restored from the backup
     * reads back unchanged.
     */
    public boolean saveToBackup(String name, String code) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();        
        DataOutputStream outStream = new DataOutputStream(baos);
        try {
            outStream.writeUTF(name);        
            outStream.writeUTF(code);        
            byte[] byteStation = baos.toByteArray();        
            backupStore.addRecord(byteStation, 0, byteStation.length);                        
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    String readBackupName(int id) {
        try  {
            byte[] byteStation = backupStore.getRecord(id);
            DataInputStream inStream = new DataInputStream(new ByteArrayInputStream(byteStation));
            return inStream.readUTF();
        }
        catch( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Like readStationCode, discards the name and returns the second string.
     */
    String readBackupCode(int id) {
        try  {
            byte[] byteStation = backupStore.getRecord(id);
            DataInputStream inStream = new DataInputStream(new ByteArrayInputStream(byteStation));
            inStream.readUTF();
            return inStream.readUTF();
        }
        catch( Exception e ) {
            e.printStackTrace();
            return null;
        }
    }
    int countBackup() {
        try  {
            return backupStore.getNumRecords();
        }
        catch( Exception e ) {
            e.printStackTrace();
            return 0;
        }
    }    
    /**
     * Uses the same rebuild as MetarStore.removeRecord. The ids must be 1..count with no gaps, and
     * the backup must start empty. Leaves the stations store open and returns true, or false as
     * removeRecord does when a copy fails.
     */
    boolean removeStation(int index) {        
        // A failed open leaves copied false, which skips the copy loop and leads straight to the
        // cleanup branch.
        boolean copied = openBackup();
        int records = countStations();
        String name = null;        
        String code = null;        
        // Example: with 4 stations and index 1, ids 2, 3 and 4 go to backup ids 1, 2 and 3; an
        // index outside 1..count copies every station.
        for (this.index = 1; this.index <= records && copied; this.index++) {            
            if (this.index != index) {
                name = readStationName(this.index);                                
                // Each copied record is fetched twice, once for each field.
                code = readStationCode(this.index);
                copied = saveToBackup(name, code);                
            }
        }        
        if (!copied) {
            closeBackup();
            deleteBackup();
            return false;
        }
        // The close must precede the delete; reopening then creates an empty store whose ids
        // restart at 1.
        closeStations();
        deleteStations();
        boolean restored = openStations();
        int recordsBAK = countBackup();
        // restored in the loop test stops the copy-back at the first failed save, and a failed
        // reopen keeps it from starting.
        for (this.index = 1; this.index <= recordsBAK && restored; this.index++) {
            name = readBackupName(this.index);
            code = readBackupCode(this.index);
            restored = saveStation(name, code);
        }        
        // The backup is closed on both paths, which deleteBackup needs and which lets a kept
        // backup be opened again later.
        closeBackup();        
        if (restored) {
            deleteBackup();
        }
        return restored;
    }    
    
    /**
     * Closes, deletes and recreates the stations store, then saves six fixed name and code pairs,
     * which take ids 1 to 6 in the listed order once the store is new. The result is true whatever
     * the individual steps report.
     */
    boolean addDefaultStations() {
        // Closing is needed before the delete; when the store was never opened, closeStations
        // catches the failure and prints it.
        closeStations();
        deleteStations();
        openStations();
        saveStation("Praha", "LKPR");
        saveStation("Ostrava", "LKMT");
        saveStation("Brno", "LKTB");
        saveStation("Hole\u0161ov", "LKHO");
        saveStation("Karlovy Vary", "LKKV");
        saveStation("Liberec", "LKLB");
        return true;
    }
    
    boolean openSettings() {
        try  {
            // Created on demand, so on a first run countSettings sees 0 instead of a failure.
            settingsStore = RecordStore.openRecordStore("SET", true);
            return true;
        } 
        catch( Exception e ) {  
            e.printStackTrace();
            return false;
        }
    }
    
    protected void closeSettings() {
        try  {
            settingsStore.closeRecordStore();
        } 
        catch( Exception e ) {
            e.printStackTrace();
        }
    }
    
    boolean deleteSettings() {
        try  {
            settingsStore.deleteRecordStore("SET");      
            return true;
        }
        catch( Exception e ) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Writes the four values in the order readSettingsHead and readSettingsTail read them. Both
     * readers use record 1 only, so a record added to a store that already holds one is never
     * read; replacing the settings means closeSettings, deleteSettings and openSettings first.
     */
    public boolean saveSettings(String timezoneStatus, String timezoneOffset, String scriptStatus, String scriptUrl) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream outStream = new DataOutputStream(baos);
        try {
            outStream.writeUTF(timezoneStatus);        
            outStream.writeUTF(timezoneOffset);            
            outStream.writeUTF(scriptStatus);            
            outStream.writeUTF(scriptUrl);            
            byte[] byteSettings = baos.toByteArray();
            settingsStore.addRecord(byteSettings, 0, byteSettings.length);            
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Returns the time zone flag and offset joined by "!". A value containing "!" makes splitting
     * the result ambiguous.
     */
    String readSettingsHead() {
        try {
            // Record 1 is the first record ever added to the store; null comes back when the store
            // is empty or not open.
            byte[] byteSettings = settingsStore.getRecord(1);
            DataInputStream inStream = new DataInputStream(new ByteArrayInputStream(byteSettings));
            String temp = inStream.readUTF();
            temp += "!";
            temp += inStream.readUTF();            
            return temp;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;        
        }
    }
    
    /**
     * Skips the time zone values and returns the script flag and URL joined by "!".
     */
    String readSettingsTail() {
        try {
            byte[] byteSettings = settingsStore.getRecord(1);
            DataInputStream inStream = new DataInputStream(new ByteArrayInputStream(byteSettings));                                    
            // These two discarded reads step over the time zone flag and offset.
            inStream.readUTF();            
            inStream.readUTF();
            String temp = inStream.readUTF();            
            temp += "!";
            temp += inStream.readUTF();
            return temp;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;        
        }
    }
    
    /**
     * 0 means no settings record yet or a failed call; in both cases the readers would return
     * null.
     */
    int countSettings() {
        try  {
            return settingsStore.getNumRecords();
        } 
        catch( Exception e ) {
            e.printStackTrace();
            return 0;
        }
    }    
}
