import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** The current screen, the settings, the frame-dirty flag and the one-record stores. */
public class Framework {
  /** The frame needs a repaint. */
  public static boolean dirty = true;
  static GameMIDlet midlet;
  /** Setting 3 is sound: 0 on, 1 off. */
  static int[] settings = new int[4];
  private static int screen;
  private static DataInputStream reader;
  private static ByteArrayOutputStream written;
  private static String writtenName;

  /** The current screen id. */
  public static int screen() {
    return screen;
  }

  /** Goes to a screen: the main menu (4) is built here, any other is set up by the game. */
  public static void showScreen(int id) {
    screen = id;
    midlet.canvas.removeAllCommands();
    if (id == 4) {
      midlet.flow.showMainMenu(0);
    } else {
      ((Game) midlet).enterScreen();
    }
  }

  public static int setting(int n) {
    return settings[n];
  }

  /** Opens record store name for reading; throws when there is none. */
  public static DataInputStream openReader(String name) throws RecordStoreException {
    RecordStore store = RecordStore.openRecordStore(name, false);
    try {
      reader = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
    } finally {
      store.closeRecordStore();
    }
    return reader;
  }

  /** A stream whose bytes closeStore() writes as the one record of store name. */
  public static DataOutputStream openWriter(String name) {
    writtenName = name;
    written = new ByteArrayOutputStream();
    return new DataOutputStream(written);
  }

  /** Writes what openWriter collected, and closes the reader. */
  public static void closeStore() throws Exception {
    if (reader != null) {
      reader.close();
      reader = null;
    }
    if (written == null) return;
    byte[] data = written.toByteArray();
    written = null;
    RecordStore store = RecordStore.openRecordStore(writtenName, true);
    try {
      RecordEnumeration records = store.enumerateRecords(null, null, false);
      if (records.hasNextElement()) {
        store.setRecord(records.nextRecordId(), data, 0, data.length);
      } else {
        store.addRecord(data, 0, data.length);
      }
    } finally {
      store.closeRecordStore();
    }
  }
}
