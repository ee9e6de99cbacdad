/*
 * Checks that record stores survive a restart of the MIDlet by running each start in a child JVM
 * whose user.home is a temporary folder holding the file record store. The child runs this class's
 * main with a step name, does that step through Phone, and prints one RESULT line, which the
 * parent reads back from the log and compares across starts.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Record stores across MIDlet restarts. Each start is a fresh JVM, as on a phone, sharing a file
 * record store in a temporary home folder.
 */
public class RestartTest {
  /**
   * JUnit makes a new instance for each test, so each test has its own folder, shared only among
   * its own starts.
   */
  private final File home = Files.createTempDirectory("phone").toFile();

  public RestartTest() throws IOException {
  }

  /** Runs one start of the MIDlet in a child JVM and returns what it printed. */
  private String start(String step) throws Exception {
    File log = new File(home, step + ".log");
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    Process process = new ProcessBuilder(java, "-Duser.home=" + home, "-Djava.awt.headless=true", "-cp",
        System.getProperty("java.class.path"), "RestartTest", step).redirectErrorStream(true).redirectOutput(log).start();
    // The process is killed after the wait in any case; a run that timed out counts as exit value
    // -1 and fails, with the log as the message.
    boolean ended = process.waitFor(3, TimeUnit.MINUTES);
    process.destroyForcibly();
    String text = new String(Files.readAllBytes(log.toPath()));
    assertEquals(text, 0, ended ? process.exitValue() : -1);
    // Takes the text after the last "RESULT " up to the next newline, so emulator output printed
    // before it is skipped.
    text = text.substring(text.lastIndexOf("RESULT ") + 7);
    return text.substring(0, text.indexOf('\n')).trim();
  }

  @Test
  public void aGameClosedDuringPlayContinuesAfterARestart() throws Exception {
    String closed = start("close");
    // The game as it stood after the first putt, printed before destroyApp, must read the same
    // after Continue in a new JVM.
    assertEquals(closed, start("continue"));
  }

  @Test
  public void aDamagedRecordLeavesTheDefaultsAndTheGameStarts() throws Exception {
    start("damage");
    assertEquals("New game|Hole select| courses 0 0 2 picked", start("courses"));
  }

  /** One start of the MIDlet; it ends the JVM also when a step fails, as the MIDlet's threads keep it alive. */
  public static void main(String[] args) {
    try {
      run(args[0]);
    } catch (Throwable failure) {
      failure.printStackTrace();
      // Exiting with 1 makes the parent's exit check fail, with the stack trace in the log.
      System.exit(1);
    }
    System.exit(0);
  }

  private static void run(String step) throws Exception {
    Phone.boot("file");
    Phone.await(() -> Phone.state() == 2);
    Phone.command("OK");
    Phone.await(() -> Framework.screen() == 4);
    if (step.equals("damage")) {
      write("z", new byte[] {0, 0});
      write("x", new byte[] {1, 1});
    } else if (step.equals("close")) {
      Phone.pick("Play", 5);
      Phone.newGame("Neon Alley", "Chip");
      Phone.next();
      // The angle runs from the tee at 80,128 to the bonus item at 24,76: atan2(-56, 52) is about
      // -0.822 rad, which times 512/π gives -134, and & 1023 turns that into 890.
      Phone.aim((int) Math.round(Math.atan2(24 - 80, 128 - 76) * 512 / Math.PI) & 1023);
      Phone.putt(Phone.distance(24, 76) * 6 + 120);
      System.out.println("RESULT " + game());
      MIDletBridge.getMIDletAccess(Phone.midlet).destroyApp(true);
    } else if (step.equals("continue")) {
      Phone.pick("Play", 5);
      Phone.pick("Continue", 14);
      System.out.println("RESULT " + game());
    } else {
      Phone.pick("Play", 5);
      String menu = Phone.items();
      Phone.pick("New game", 6);
      String flags = " courses " + Menu.flags()[0] + " " + Menu.flags()[1] + " " + Menu.flags()[2];
      Phone.pick("Desert Oasis", 8);
      // This line is reached only after Desert Oasis leads to state 8; otherwise the wait times
      // out and main exits with 1.
      System.out.println("RESULT " + menu + flags + " picked");
    }
  }

  private static String game() {
 return "course " + DCMiniGolfLasVegas.gameValues[7] + " hole " + DCMiniGolfLasVegas.gameValues[8] + " golfers "
        + java.util.Arrays.toString((int[]) Phone.field("playerCharacters")) + " ball " + Engine.ballX + " " + Engine.ballY + " strokes " + Engine.hole[23]
        + " bonus " + Engine.hole[24] + " " + Engine.objects[1][0] + " golfer " + ((Engine) Phone.field("game")).golfer.character;
  }

  private static void write(String name, byte[] data) throws Exception {
    RecordStore store = RecordStore.openRecordStore(name, true);
    store.addRecord(data, 0, data.length);
    store.closeRecordStore();
  }
}
