/*
 * Keeps the game's settings in static fields that mirror one record in a record store, loading it
 * lazily and rewriting the whole record on each save. The first getter call runs load and then
 * close. load opens or creates the store, writes a default record if it is empty, and otherwise
 * decodes record 1. save encodes all seven values and writes record 1, either through an open
 * store or by opening and closing one, and it updates the cache even if the write fails. Store
 * errors are swallowed throughout, leaving the cached values as they were.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static cache of the settings record. All fields live in record 1 as 13 bytes: speed byte,
 * difficulty byte, bestScore int, coins int, then the melody, sounds and vibrate booleans.
 * createRecord, load and save must keep this order.
 */
public class SettingsStore {

    private static RecordStore recordStore;
    private static byte speed;
    private static byte difficulty;
    private static int bestScore;
    private static int coins;
    private static boolean melody;
    private static boolean sounds;
    private static boolean vibrate;
    /**
     * Set once a record is read or created, after which getters skip the store. It stays set after
     * close, so a later load only reopens the store.
     */
    private static boolean loaded;

    private SettingsStore() {
    }

    /**
     * Runs only when the store has no records, so in a fresh store addRecord assigns id 1, the id
     * that load and save use. The defaults are zero numbers with all three sound flags on, and on
     * a store error the store is closed with the cache untouched.
     */
    private static void createRecord() {
        ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
        DataOutputStream dOS = new DataOutputStream(byteOS);
        try {
            byte[] data;
            try {
                dOS.writeByte(0);
                dOS.writeByte(0);
                dOS.writeInt(0);
                dOS.writeInt(0);
                dOS.writeBoolean(true);
                dOS.writeBoolean(true);
                dOS.writeBoolean(true);
                data = byteOS.toByteArray();
                dOS.close();
            } catch (IOException exception) {
                // A stream failure becomes a RecordStoreException so that one handler closes the
                // store.
                throw new RecordStoreException();
            }
            recordStore.addRecord(data, 0, data.length);
            speed = 0;
            difficulty = 0;
            bestScore = 0;
            coins = 0;
            melody = true;
            sounds = true;
            vibrate = true;
        } catch (RecordStoreException exception) {
            System.out.println(exception.toString());
            close();
        }
    }

    public static void load() {
        try {
            // The store is opened, and created if absent, even when already loaded, so save can
            // call load to get an open store; read-only callers close it afterwards.
            recordStore = RecordStore.openRecordStore("AutoSlalomParams", true);
            if (loaded) {
                return;
            }
            if (recordStore.getNumRecords() == 0) {
                createRecord();
            } else {
                byte[] dataArray = recordStore.getRecord(1);
                // A read error partway through leaves earlier fields updated and later ones at
                // their old values, and loaded still becomes true.
                if (dataArray != null) {
                    try {
                        ByteArrayInputStream byteIS = new ByteArrayInputStream(dataArray);
                        DataInputStream dIS = new DataInputStream(byteIS);
                        speed = dIS.readByte();
                        difficulty = dIS.readByte();
                        bestScore = dIS.readInt();
                        coins = dIS.readInt();
                        melody = dIS.readBoolean();
                        sounds = dIS.readBoolean();
                        vibrate = dIS.readBoolean();
                    } catch (IOException exception) {
                    }
                }
            }
            // This is reached only if no store call failed; otherwise loaded stays false and the
            // next getter tries again.
            loaded = true;
        } catch (RecordStoreException exception) {
        }
    }

    public static void close() {
        if (recordStore == null) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreException exception) {
        }
        // save checks this null to decide whether it must open the store itself.
        recordStore = null;
    }

    /**
     * speed and difficulty are cast to byte, so 300 is stored as 44; getSpeed and getDifficulty
     * later clamp that to 4.
     */
    public static void save(int speed, int difficulty, int bestScore, int coins, boolean melody, boolean sounds, boolean vibrate) {
        try {
            byte[] data;
            try {
                ByteArrayOutputStream byteOS = new ByteArrayOutputStream();
                DataOutputStream dOS = new DataOutputStream(byteOS);
                dOS.writeByte((byte) speed);
                dOS.writeByte((byte) difficulty);
                dOS.writeInt(bestScore);
                dOS.writeInt(coins);
                dOS.writeBoolean(melody);
                dOS.writeBoolean(sounds);
                dOS.writeBoolean(vibrate);
                data = byteOS.toByteArray();
                dOS.close();
            } catch (IOException exception) {
                throw new RecordStoreException();
            }
            // An already-open store is written and left open; otherwise load opens it and close
            // shuts it again afterwards.
            if (recordStore != null) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                load();
                recordStore.setRecord(1, data, 0, data.length);
                close();
            }
        } catch (RecordStoreException exception) {
        }
        // This runs after the try, so the cache takes the new values whether or not the write
        // succeeded.
        SettingsStore.speed = (byte) speed;
        SettingsStore.difficulty = (byte) difficulty;
        SettingsStore.bestScore = bestScore;
        SettingsStore.coins = coins;
        SettingsStore.melody = melody;
        SettingsStore.sounds = sounds;
        SettingsStore.vibrate = vibrate;
    }

    /**
     * Clamps to 0..4 and keeps the clamped value in the cache. For example, a stored 7 reads as 4,
     * while the record keeps 7 until the next save.
     */
    public static short getSpeed() {
        if (!loaded) {
            load();
            close();
        }
        if (speed < 0) {
            speed = 0;
        }
        if (speed > 4) {
            speed = 4;
        }
        return speed;
    }

    /**
     * Applies the same 0..4 clamp as getSpeed.
     */
    public static short getDifficulty() {
        if (!loaded) {
            load();
            close();
        }
        if (difficulty < 0) {
            difficulty = 0;
        }
        if (difficulty > 4) {
            difficulty = 4;
        }
        return difficulty;
    }

    /**
     * This getter and the ones after it load once, close the store and return the cached value
     * with no range check.
     */
    public static int getBestScore() {
        if (!loaded) {
            load();
            close();
        }
        return bestScore;
    }

    public static int getCoins() {
        if (!loaded) {
            load();
            close();
        }
        return coins;
    }

    public static boolean isMelody() {
        if (!loaded) {
            load();
            close();
        }
        return melody;
    }

    public static boolean isSounds() {
        if (!loaded) {
            load();
            close();
        }
        return sounds;
    }

    public static boolean isVibrate() {
        if (!loaded) {
            load();
            close();
        }
        return vibrate;
    }
}
