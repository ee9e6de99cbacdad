/*
 * Boots the MIDlet once for the class and walks the main menu as a player would, through Play,
 * sound, the download page and the exit dialog. The tests share the running MIDlet and run in name
 * order, each ending on the main menu (screen 4); f_ must run last because it ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Start, the main menu and its dialogs; the last test exits the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
  @BeforeClass
  public static void start() {
    Phone.boot("memory");
  }

  @Test
  public void a_startShowsSplashThenLogoThenMainMenu() {
    Phone.await(() -> Phone.state() == 2);
    assertEquals("Loading...", Strings.get(108));
    assertEquals(0, Framework.screen());
    Phone.command("OK");
    Phone.await(() -> Framework.screen() == 4);
    assertEquals("Play|Sound: on|Get the full game|Exit|", Phone.items());
    assertEquals(30, DCMiniGolfLasVegas.gameValues[4]);
  }

  @Test
  public void b_upAndDownMoveAndPlayOpensTheGameMenuAndBackReturns() {
    Phone.press(Phone.DOWN);
    // With four items the cursor wraps: down from 0 gives 1, and two ups give 0 and then 3.
    assertEquals(1, Menu.cursor);
    Phone.press(Phone.UP);
    Phone.press(Phone.UP);
    assertEquals(3, Menu.cursor);
    Phone.pick("Play", 5);
    assertEquals("New game|Hole select|", Phone.items());
    Phone.command("Back");
    Phone.await(() -> Framework.screen() == 14);
    Phone.command("OK");
    Phone.await(() -> Framework.screen() == 4);
  }

  @Test
  public void c_soundTurnsMusicOffAndOn() {
    Phone.pick("Sound: on");
    Phone.await(() -> Phone.items().contains("Sound: off"));
    // Setting 3 is 1 while sound is off, and the music player's soundOn flag follows it.
    assertEquals(1, Framework.setting(3));
    assertFalse(Phone.midlet.music.soundOn);
    Phone.pick("Sound: off");
    Phone.await(() -> Phone.items().contains("Sound: on"));
    assertTrue(Phone.midlet.music.soundOn);
  }

  @Test
  public void d_getTheFullGameOpensTheDownloadPage() {
    Phone.pick("Get the full game");
    Phone.await(() -> Framework.screen() == 6);
    Phone.command("Continue");
    Phone.await(() -> Framework.screen() == 4);
    // The URL is awaited in messages, where the emulator's listener puts what it is asked to show.
    Phone.await(() -> Phone.messages.toString().contains("http://portal.example/games"));
  }

  @Test
  public void e_exitAsksAndOkReturnsToTheMainMenu() {
    Phone.pick("Exit");
    Phone.await(() -> Framework.screen() == 13);
    Phone.command("OK");
    Phone.await(() -> Framework.screen() == 4);
  }

  @Test
  public void e_wrappingBreaksAtTheWidthAndAtBackslashN() {
    int width = DCMiniGolfLasVegas.plainFont.stringWidth("one two");
    // The literal holds a backslash and n as two characters, which wrap treats as a line break:
    // the width fits "one two", so "three" goes to the next line, the doubled break gives an empty
    // line, then "four".
    assertEquals("[one two, three, , four]", java.util.Arrays.toString(Menu.wrap("one two three\\n\\nfour", width, DCMiniGolfLasVegas.plainFont)));
  }

  @Test
  public void f_exitEndsTheMidlet() {
    Phone.pick("Exit");
    Phone.await(() -> Framework.screen() == 13);
    Phone.command("Exit");
    // Once the MIDlet has ended, the emulator's current MIDlet is no longer the one booted.
    Phone.await(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
  }
}
