/*
 * Holds the settings and the profile as static fields with defaults, and persists them as one
 * record in the "config" RecordStore. load reads the fields back in exactly the order save writes
 * them, so the two methods must change together. save overwrites the single record when there is
 * one and adds it otherwise.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * The settings and the profile, kept in one record of the "config" RecordStore.
 */
final class Config {
    /**
     * The settings form maps choice 0 to defaultColorScheme and choice 1 to 1 minus it, so only
     * those two values are stored.
     */
    static int colorScheme = mircpro.defaultColorScheme;
    static int fontSize = Font.SIZE_SMALL;
    static boolean fullScreen = false;
    static int vibrationTime = 500;
    static int bufferSize = 200;
    static String encoding = "UTF-8";
    /**
     * The settings form stores the chosen index plus one, so 1 means "in the selected line" and 2
     * means "everywhere".
     */
    static int highlightMode = 1;
    static String nick = "guest";
    static String server = "localhost";
    static int port = 6667;

    static void load() {
        try {
            RecordStore store = RecordStore.openRecordStore("config", true);
            // On the first run the store is created empty, so every default above stays in force.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                colorScheme = in.readInt();
                fontSize = in.readInt();
                fullScreen = in.readBoolean();
                vibrationTime = in.readInt();
                bufferSize = in.readInt();
                encoding = in.readUTF();
                highlightMode = in.readInt();
                nick = in.readUTF();
                server = in.readUTF();
                port = in.readInt();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(colorScheme);
            out.writeInt(fontSize);
            out.writeBoolean(fullScreen);
            out.writeInt(vibrationTime);
            out.writeInt(bufferSize);
            out.writeUTF(encoding);
            out.writeInt(highlightMode);
            out.writeUTF(nick);
            out.writeUTF(server);
            out.writeInt(port);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("config", true);
            // In a new store the first addRecord gets ID 1, which is the ID both load and the
            // setRecord call here use.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
