/*
 * Interrupts the running MIDlet through the emulator's pauseApp and startApp and checks what the
 * game saves in record store z. The tests run in name order on one MIDlet: b_ leaves a new game in
 * play, which c_ quits first, and c_ compares the saved flag before and after the course code.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Interrupts by the phone, pause and resume, Continue in the same session, and the course code. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveResumeTest {
  @BeforeClass
  public static void start() {
    Phone.bootToMainMenu();
    Phone.pick("Play", 5);
  }

  private static MIDletAccess phone() {
    return MIDletBridge.getMIDletAccess(Phone.midlet);
  }

  /**
   * Reads the first int of store z, which b_ sees as 1 after an interrupt during play and as 0
   * once a new game starts.
   */
  private static int resumable() throws Exception {
    int flag = Framework.openReader("z").readInt();
    Framework.closeStore();
    return flag;
  }

  private static void newGameToPlay(String course) {
    Phone.newGame(course, "Ace");
    Phone.next();
  }

  @Test
  public void a_anInterruptOnAMenuStopsTheMusicAndComingBackBringsItBack() throws Exception {
    assertEquals(30, DCMiniGolfLasVegas.gameValues[4]);
    phone().pauseApp();
    // pauseApp sets gameValues[4] to -1, and startApp sets it back to 30 while the game menu
    // (state 5) stays on screen.
    Phone.await(() -> DCMiniGolfLasVegas.gameValues[4] == -1);
    phone().startApp();
    Phone.await(() -> DCMiniGolfLasVegas.gameValues[4] == 30);
    assertEquals(5, Phone.state());
  }

  @Test
  public void b_anInterruptDuringPlaySavesAndPausesAndContinueGoesOn() throws Exception {
    newGameToPlay("Neon Alley");
    Phone.putt(300);
    int x = Engine.ballX;
    int y = Engine.ballY;
    phone().pauseApp();
    Phone.await(() -> Phone.state() == 27);
    assertEquals(1, resumable());
    assertEquals(-1, DCMiniGolfLasVegas.gameValues[4]);
    phone().startApp();
    // Coming back does not resume play: the pause menu (state 27) waits for Resume, which returns
    // to play (state 14) with the ball where it was.
    Phone.pick("Resume", 14);
    assertEquals(31, DCMiniGolfLasVegas.gameValues[4]);
    assertEquals(x, Engine.ballX);
    Phone.quit();
    Phone.pick("Play", 5);
    assertEquals("Continue|New game|Hole select|", Phone.items());
    Phone.pick("Continue", 14);
    assertEquals(x, Engine.ballX);
    assertEquals(y, Engine.ballY);
    assertEquals(1, Engine.hole[23]);
    Phone.quit();
    Phone.pick("Play", 5);
    newGameToPlay("Neon Alley");
    assertEquals(0, resumable());
  }

  @Test
  public void c_theCourseCodeOpensEveryCourseAndStopsSaving() throws Exception {
    Phone.quit();
    Phone.pick("Play", 5);
    int saved = resumable();
    for (char key : "78632646".toCharArray()) {
      // Each digit is sent as its character code, just as Phone.KEY_0 is '0'.
      Phone.press(key);
    }
    Phone.await(() -> Phone.state() == 30);
    assertEquals("Cheat", ((String[]) Phone.field("titleLines"))[0]);
    Phone.next();
    Phone.newGame("High Roller", "Ace");
    Phone.settle();
    Field box = Menu.class.getDeclaredField("boxLines");
    box.setAccessible(true);
    String intro = String.join(" ", (String[]) box.get(null));
    boolean courseIntro = false;
    // The intro box must match one of the course intro strings, ids 149 to 156.
    for (int id = 149; id < 157; id++) courseIntro |= Strings.get(id).equals(intro);
    assertTrue(intro, courseIntro);
    Phone.next();
    assertEquals(2, DCMiniGolfLasVegas.gameValues[7]);
    assertEquals(33, DCMiniGolfLasVegas.gameValues[4]);
    assertEquals(saved, resumable());
    Phone.command("");
    Phone.await(() -> Phone.state() == 27);
    // With the code entered, the flag in z keeps its earlier value both after the game starts and
    // after it is paused.
    assertEquals(saved, resumable());
  }
}
