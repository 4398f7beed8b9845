/*
 * Keeps METAR text in the RMS record store "MetarDB", one string per record written with writeUTF,
 * and uses "MetarBAK" only as scratch space while removeRecord rebuilds the main store without one
 * record. Each read, save and count method works on the RecordStore field that openMain or
 * openBackup last set, so a store must be opened before it is used. Every storage method catches
 * its exceptions, prints the stack trace and reports failure as false, null or 0 instead of
 * throwing.
 */
package pelrinia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class MetarStore {
    
    /**
     * Set by openMain and replaced when removeRecord recreates the store; null until the first
     * open.
     */
    public RecordStore mainStore;
    public RecordStore backupStore;
    
    /**
     * Loop counter for both passes of removeRecord; that method's parameter has the same name, so
     * it reaches this field only as this.index.
     */
    int index;
    
    /**
     * writeUTF puts a two-byte length before the modified UTF-8 bytes, which is what readMain
     * reads back; addRecord appends a new record under the store's next id. A string whose
     * encoding exceeds 65535 bytes makes writeUTF throw, giving false.
     */
    public boolean saveToMain (String metar) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream outStream = new DataOutputStream(baos);
        try {
            outStream.writeUTF(metar);
            byte[] byteMetar = baos.toByteArray();
            mainStore.addRecord(byteMetar, 0, byteMetar.length);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    boolean openMain() {
        try  {
            // The true flag creates "MetarDB" when it does not exist yet, so a first run opens an
            // empty store instead of failing.
            mainStore = RecordStore.openRecordStore("MetarDB", true);
            return true;
        }
        catch( Exception e ) {  
            e.printStackTrace();
            return false;
        }
    }
    protected void closeMain() {
        try  {
            mainStore.closeRecordStore();
        }
        catch( Exception e ) {
            e.printStackTrace();
        }
    }
    boolean deleteMain() {
        try  {
            // RMS refuses to delete a store this MIDlet still has open, so closeMain has to run
            // first, as it does in removeRecord.
            mainStore.deleteRecordStore("MetarDB");      
            return true;
        }
        catch( Exception e ) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Record ids start at 1; a missing or deleted id makes getRecord throw, and the result is
     * null.
     */
    String readMain(int id) {
        try {
            byte[] byteMetar = mainStore.getRecord(id);
            DataInputStream inStream = new DataInputStream(new ByteArrayInputStream(byteMetar));
            return inStream.readUTF();
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;        
        }
    }
    /**
     * 0 is returned both for an empty store and for a failed call, such as one made before
     * openMain.
     */
    int countMain() {
        try  {
            return mainStore.getNumRecords();
        } 
        catch( Exception e ) {
            e.printStackTrace();
            return 0;
        }
    }
    
    boolean openBackup() {
        try  {
            // If an earlier removal kept "MetarBAK", opening it again keeps its records, and new
            // copies are appended after them.
            backupStore = RecordStore.openRecordStore("MetarBAK", true);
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
    boolean deleteBackup() {
        try  {
            // As with deleteMain, closeBackup must run before this for the delete to go through.
            backupStore.deleteRecordStore("MetarBAK");      
            return true;
        }
        catch( Exception e ) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Uses the same layout as saveToMain, so a record passed through the backup reads back
     * unchanged.
     */
    public boolean saveToBackup(String metar) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();        
        DataOutputStream outStream = new DataOutputStream(baos);
        try {
            outStream.writeUTF(metar);        
            byte[] byteMetar = baos.toByteArray();        
            backupStore.addRecord(byteMetar, 0, byteMetar.length);                        
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    String readBackup(int id) {
        try  {
            byte[] byteMetar = backupStore.getRecord(id);
            DataInputStream inStream = new DataInputStream(new ByteArrayInputStream(byteMetar));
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
     * Rebuilds the store without the record at id index, so the remaining ids run 1..n again. Ids
     * are read as 1..count, so the store must have no gaps when this is called. Afterwards main is
     * open and the backup is closed and deleted, and true is returned. If the copy into the backup
     * fails, main is left as it was; if the copy back fails, the backup is kept. Both return false.
     */
    boolean removeRecord(int index) {        
        // A failed open leaves copied false, so the copy loop never runs and control goes straight
        // to the cleanup branch.
        boolean copied = openBackup();
        int records = countMain();
        String record = null;                                
        // copied is part of the loop test, so copying stops at the first failed save. With 3
        // records and index 2, ids 1 and 3 are copied and land in backup ids 1 and 2 when the
        // backup starts empty.
        for (this.index = 1; this.index <= records && copied; this.index++) {            
            if (this.index != index) {
                record = readMain(this.index);                                
                copied = saveToBackup(record);                
            }
        }
        if (!copied) {
            closeBackup();
            deleteBackup();
            return false;
        }
        // Closing has to come before the delete; deleting and then reopening gives an empty store
        // whose ids start again at 1.
        closeMain();
        deleteMain();
        boolean restored = openMain();
        int recordsBAK = countBackup();        
        // A failed reopen leaves restored false, so nothing is copied back and the backup is not
        // deleted.
        for (this.index = 1; this.index <= recordsBAK && restored; this.index++) {
            record = readBackup(this.index);
            restored = saveToMain(record);
        }
        closeBackup();        
        if (restored) {
            deleteBackup();
        }
        return restored;
    }    
}
