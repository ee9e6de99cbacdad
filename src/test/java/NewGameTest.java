/*
 * Plays a new game from the main menu, through the course, player-count and golfer menus, into
 * both demo holes and on to the download page. The tests run in name order on one MIDlet: a_
 * leaves a game in progress, so b_ sees Continue; b_ finishes the demo, after which the game menu
 * has no Continue; c_ plays both holes to the stroke limit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game from the main menu through both holes of the demo to the download page. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
  @BeforeClass
  public static void start() {
    Phone.bootToMainMenu();
  }

  @Test
  public void a_lockedCourseAndTakenCharacterCannotBePicked() {
    Phone.pick("Play", 5);
    Phone.pick("New game", 6);
    // Flag 2 marks an item that can't be picked: Desert Oasis keeps the course menu (state 6), and
    // Chip, once it is golfer 1's, does the same for golfer 2.
    assertEquals(2, Menu.flags()[1]);
    Phone.pick("Desert Oasis");
    Phone.sleep(200);
    assertEquals(6, Phone.state());
    Phone.pick("Neon Alley", 8);
    Phone.pick("2 players", 9);
    Phone.pick("Chip");
    Phone.await(() -> Menu.flags()[2] == 2);
    assertEquals("Golfer 2", Menu.titleLines()[0]);
    Phone.pick("Chip");
    Phone.sleep(200);
    assertEquals(9, Phone.state());
    Phone.pick("Ace", 12);
    assertArrayEquals(new int[] {2, 0, 1, 3}, (int[]) Phone.field("playerCharacters"));
    Phone.next();
    Phone.next();
    // The label-less command pauses play; this pause menu has no Restart hole, unlike the one
    // reached through hole select.
    Phone.command("");
    Phone.await(() -> Phone.state() == 27);
    assertEquals("Resume|Quit|", Phone.items());
    Phone.pick("Quit");
    Phone.await(() -> Framework.screen() == 14);
    Phone.command("OK");
    Phone.await(() -> Framework.screen() == 4);
  }

  @Test
  public void b_bothHolesThenTheDemoHandsOverToTheDownloadPage() {
    Phone.pick("Play", 5);
    assertEquals("Continue|New game|Hole select|", Phone.items());
    Phone.newGame("Neon Alley", "Birdie");
    assertEquals(31, DCMiniGolfLasVegas.gameValues[4]);
    Phone.next();
    // The first putt goes to 146,80, past the right end of the wall, before holeOut aims at the
    // cup.
    Phone.holeOut(146, 80);
    Phone.await(() -> Phone.state() == 15);
    int[] scores = (int[]) Phone.field("holeScores");
    // A hole scores the points for its stroke count plus 50 per bonus item; for example, 2 strokes
    // and 1 item give pointsByStrokes[1] + 50.
    assertEquals(Engine.pointsByStrokes[Engine.hole[23] - 1] + 50 * Engine.hole[24], scores[0]);
    Phone.next();
    Phone.await(() -> Phone.state() == 13);
    assertEquals(1, DCMiniGolfLasVegas.gameValues[8]);
    int[] totals = (int[]) Phone.field("totalScores");
    int[] ranking = (int[]) Phone.field("ranking");
    for (int place = 1; place < 4; place++) {
      assertTrue(totals[ranking[place - 1]] >= totals[ranking[place]]);
      assertTrue(totals[place] > 0);
    }
    Phone.next();
    Phone.holeOut(136, 20);
    Phone.await(() -> Phone.state() == 15);
    Phone.next();
    Phone.await(() -> Framework.screen() == 5);
    Phone.await(() -> Phone.find("Exit") != null);
    StringBuilder labels = new StringBuilder();
    for (Object command : GameMIDlet.canvas().commands) labels.append(((Command) command).getLabel()).append('|');
    // The demo dialog offers only OK and Exit; OK leads to the main menu and requests the download
    // page.
    assertEquals("OK|Exit|", labels.toString());
    Phone.command("OK");
    Phone.await(() -> Framework.screen() == 4);
    Phone.await(() -> Phone.messages.toString().contains("http://portal.example/games"));
    Phone.pick("Play", 5);
    assertEquals("New game|Hole select|", Phone.items());
  }

  @Test
  public void c_aHoleEndedAtTheStrokeLimitSkipsTheDemoDialog() {
    int urls = Phone.messages.size();
    Phone.newGame("Neon Alley", "Ace");
    for (int hole = 0; hole < 2; hole++) {
      Phone.next();
      while (Phone.state() == 14) {
        // Aim 512 is half a turn from 0, straight down the screen, and power 50 keeps each putt
        // short, so the strokes run out before the ball reaches the cup.
        Phone.aim(512);
        Phone.putt(50);
      }
      Phone.await(() -> Phone.state() == 15);
      Phone.next();
      Phone.await(() -> Phone.state() == 13 || Framework.screen() == 4);
    }
    Phone.await(() -> Framework.screen() == 4);
    Phone.sleep(300);
    // The sleep gives a late URL request time to appear; the count must stay the same.
    assertEquals(urls, Phone.messages.size());
  }
}
