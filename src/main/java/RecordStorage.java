/*
 * Keeps an enabled flag and StepHistory.totalSteps in record 1 of the WalkStat record store,
 * written as a boolean followed by an int. load opens the store and reads that record. save writes
 * the record and closes the store, so save must follow load, and a second save writes nothing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {
    private static RecordStore recordStore;
    public static boolean enabled = true;
    
    public static void save() {
        if (recordStore != null) {
            byte[] dataBytes = null;
            
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                
                dos.writeBoolean(enabled);
                dos.writeInt(StepHistory.totalSteps);
                
                dos.flush();
                dataBytes = baos.toByteArray();
                dos.close();
                
                // On a new store record 1 does not exist yet, so setRecord throws and the catch
                // adds the record instead; the first record added to a store gets ID 1.
                recordStore.setRecord(1, dataBytes, 0, dataBytes.length);
            } catch (InvalidRecordIDException irie) {
                try {
                    recordStore.addRecord(dataBytes, 0, dataBytes.length);
                } catch (RecordStoreException e) {
                }
            } catch (Exception e) {
            }
        }
        if (recordStore != null)
            try {
                recordStore.closeRecordStore();
                // Clearing the field makes any later save do nothing until load runs again.
                recordStore = null;
            } catch (RecordStoreException e) {
            }
    }
    
    public static void load() {
        try {
            recordStore = RecordStore.openRecordStore("WalkStat", true);
        } catch (RecordStoreException e) {
            recordStore = null;
        }
        // the store stays open until save()
        if (recordStore != null) {
            RecordStorage.loadState();
        }
    }
    
    private static void loadState() {
        try {
            DataInputStream distream = new DataInputStream(
                    new ByteArrayInputStream(recordStore.getRecord(1)));
            // If the store has no record 1, getRecord throws and both fields keep their current
            // values.
            enabled = distream.readBoolean();
            StepHistory.totalSteps = distream.readInt();
            distream.close();
        } catch (Exception e) {
        } 
    }
    
}
