import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/** Drives the real MIDlet in MicroEmulator's Headless mode with keys and commands, as a player. */
final class Phone {
  static final int FIRE = -5;
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int KEY_0 = '0';
  /** What the emulator was asked to show, such as the URLs of platformRequest. */
  static final Vector<String> messages = new Vector<>();
  static DCMiniGolfLasVegas midlet;

  /** Starts the MIDlet; rms is "memory" or "file". */
  static void boot(String rms) {
    System.setProperty("java.awt.headless", "true");
    Message.addListener((level, title, text, error) -> messages.add(text));
    Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "DCMiniGolfLasVegas"});
    midlet = (DCMiniGolfLasVegas) MIDletBridge.getCurrentMIDlet();
  }

  /** Starts the MIDlet and skips the logo with its OK command. */
  static void bootToMainMenu() {
    boot("memory");
    await(() -> state() == 2);
    command("OK");
    await(() -> Framework.screen() == 4);
  }

  static int state() {
    return (Integer) field("state");
  }

  /** A private field of the game, read as the player reads it off the screen. */
  static Object field(String name) {
    try {
      Field field = DCMiniGolfLasVegas.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(Phone.midlet);
    } catch (ReflectiveOperationException ex) {
      throw new AssertionError(ex);
    }
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  /**
   * Waits for the game to finish the update that changed its screen, as a player reacts to the
   * screen shown: a state is set before its screen is built and its keys cleared.
   */
  static void settle() {
    if (Framework.screen() != 4) {
      Object time = field("time");
      await(() -> !field("time").equals(time));
    }
  }

  static void down(int key) {
    settle();
    display().keyPressed(key);
  }

  static void hold(int key, int millis) {
    down(key);
    sleep(millis);
    display().keyReleased(key);
    sleep(100);
  }

  static void press(int key) {
    hold(key, 120);
  }

  static void command(String label) {
    await(() -> find(label) != null);
    display().commandAction(find(label), GameMIDlet.canvas());
    sleep(150);
  }

  static Command find(String label) {
    for (Object command : GameMIDlet.canvas().commands) {
      if (((Command) command).getLabel().equals(label)) return (Command) command;
    }
    return null;
  }

  /** The labels of the menu on screen. */
  static String items() {
    StringBuilder text = new StringBuilder();
    for (String[] lines : Menu.itemLines()) {
      text.append(String.join(" ", lines)).append('|');
    }
    return text.toString();
  }

  /** Moves the cursor to the item with this label and fires. */
  static void pick(String label) {
    settle();
    int index = java.util.Arrays.asList(items().split("\\|")).indexOf(label);
    if (index < 0) throw new AssertionError(label + " is not in " + items());
    while (Menu.cursor != index) {
      press(DOWN);
    }
    press(FIRE);
  }

  /** Picks the item and waits for the state it leads to. */
  static void pick(String label, int next) {
    pick(label);
    await(() -> state() == next);
  }

  /** From the game menu: a new game for one player on the course, up to the first hole's intro. */
  static void newGame(String course, String golfer) {
    pick("New game", 6);
    pick(course, 8);
    pick("1 player", 9);
    pick(golfer, 13);
  }

  /** Pauses play and quits through the dialog to the main menu. */
  static void quit() {
    command("");
    await(() -> state() == 27 || state() == 28);
    pick("Quit");
    await(() -> Framework.screen() == 14);
    command("OK");
    await(() -> Framework.screen() == 4);
  }

  /** Fires through the text screens (intros, results) until play or another screen starts. */
  static void next() {
    int from = state();
    press(FIRE);
    await(() -> state() != from);
  }

  /** Turns the aim, as a player holds left or right watching the aim line. */
  static void aim(int angle) {
    int turn = ((angle - Engine.hole[2]) % 1024 + 1536) % 1024 - 512;
    if (Math.abs(turn) <= 8) return;
    down(turn > 0 ? RIGHT : LEFT);
    await(() -> Math.abs(((angle - Engine.hole[2]) % 1024 + 1536) % 1024 - 512) <= 8);
    display().keyReleased(turn > 0 ? RIGHT : LEFT);
    sleep(100);
  }

  /** Holds fire until the power bar reaches power, releases, and waits for the ball to stop. */
  static void putt(int power) {
    down(FIRE);
    await(() -> Engine.phase == 1 && Engine.hole[3] >= power);
    display().keyReleased(FIRE);
    await(() -> Engine.phase == 0 || Engine.phase == 3);
  }

  /** Plays to the field point, then aims at the cup with the 0 key until the ball drops. */
  static void holeOut(int x, int y) {
    aim((int) Math.round(Math.atan2(x - (Engine.ballX >> 8), (Engine.ballY >> 8) - y) * 512 / Math.PI) & 1023);
    putt(distance(x, y) * 6);
    while (Engine.phase != 3) {
      press(KEY_0);
      putt(distance(Engine.hole[5], Engine.hole[6]) * 6 + 30);
    }
  }

  static int distance(int x, int y) {
    return (int) Math.hypot(x - (Engine.ballX >> 8), y - (Engine.ballY >> 8));
  }

  static void await(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out; state " + state() + ", screen " + Framework.screen());
      sleep(20);
    }
  }

  static void sleep(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException ex) {
      throw new AssertionError(ex);
    }
  }
}
