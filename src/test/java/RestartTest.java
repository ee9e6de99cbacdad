import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Record stores across MIDlet restarts. Each start is a fresh JVM, as on a phone, sharing a file
 * record store in a temporary home folder.
 */
public class RestartTest {
  private final File home = Files.createTempDirectory("phone").toFile();

  public RestartTest() throws IOException {
  }

  /** Runs one start of the MIDlet in a child JVM and returns what it printed. */
  private String start(String step) throws Exception {
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    Process process = new ProcessBuilder(java, "-Duser.home=" + home, "-Djava.awt.headless=true", "-cp",
        System.getProperty("java.class.path"), "RestartTest", step).redirectErrorStream(true).start();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try (InputStream stream = process.getInputStream()) {
      for (int value = stream.read(); value >= 0; value = stream.read()) {
        output.write(value);
      }
    }
    assertEquals(output.toString(), 0, process.waitFor());
    String text = output.toString();
    text = text.substring(text.lastIndexOf("RESULT ") + 7);
    return text.substring(0, text.indexOf('\n')).trim();
  }

  @Test
  public void aGameClosedDuringPlayContinuesAfterARestart() throws Exception {
    String closed = start("close");
    assertEquals(closed, start("continue"));
  }

  @Test
  public void aDamagedRecordLeavesTheDefaultsAndTheGameStarts() throws Exception {
    start("damage");
    assertEquals("New game|Hole select| courses 0 0 2 picked", start("courses"));
  }

  public static void main(String[] args) throws Exception {
    Phone.boot("file");
    Phone.await(() -> Phone.state() == 2);
    Phone.command("OK");
    Phone.await(() -> h.a() == 4);
    if (args[0].equals("damage")) {
      write("z", new byte[] {0, 0});
      write("x", new byte[] {1, 1});
    } else if (args[0].equals("close")) {
      Phone.pick("Play", 5);
      Phone.newGame("Neon Alley", "Chip");
      Phone.next();
      Phone.aim((int) Math.round(Math.atan2(24 - 80, 128 - 76) * 512 / Math.PI) & 1023);
      Phone.putt(Phone.distance(24, 76) * 6 + 120);
      System.out.println("RESULT " + game());
      MIDletBridge.getMIDletAccess(Phone.midlet).destroyApp(true);
    } else if (args[0].equals("continue")) {
      Phone.pick("Play", 5);
      Phone.pick("Continue", 14);
      System.out.println("RESULT " + game());
    } else {
      Phone.pick("Play", 5);
      String menu = Phone.items();
      Phone.pick("New game", 6);
      String flags = " courses " + m.a_3()[0] + " " + m.a_3()[1] + " " + m.a_3()[2];
      Phone.pick("Desert Oasis", 8);
      System.out.println("RESULT " + menu + flags + " picked");
    }
    System.exit(0);
  }

  private static String game() {
 return "course " + DCMiniGolfLasVegas.a_14[7] + " hole " + DCMiniGolfLasVegas.a_14[8] + " golfers "
        + java.util.Arrays.toString((int[]) Phone.field("playerCharacters")) + " ball " + p.a + " " + p.b + " strokes " + p.a_2[23]
        + " bonus " + p.a_2[24] + " " + p.a_4[1][0] + " golfer " + ((p) Phone.field("game")).a_5.character;
  }

  private static void write(String name, byte[] data) throws Exception {
    RecordStore store = RecordStore.openRecordStore(name, true);
    store.addRecord(data, 0, data.length);
    store.closeRecordStore();
  }
}
