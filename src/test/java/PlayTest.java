/*
 * Plays single holes of Neon Alley reached through hole select, using the keys a player uses. The
 * class setup leaves the hole list (state 11); b_ leaves hole 1 in play for c_, which putts it to
 * the stroke limit with b_'s bonus item still counted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Playing holes through hole select: aim, putt, walls, bonus items, cup, stroke limit, pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
  @BeforeClass
  public static void start() {
    Phone.bootToMainMenu();
    Phone.pick("Play", 5);
    Phone.pick("Hole select", 10);
    Phone.pick("Neon Alley", 11);
  }

  /**
   * Picking a hole shows its intro (state 25), and firing starts play (state 24).
   */
  private static void playHole(String hole) {
    Phone.pick(hole);
    Phone.await(() -> Phone.state() == 25);
    Phone.next();
    assertEquals(24, Phone.state());
  }

  @Test
  public void a_holeSelectPlaysAHoleIntoTheCupAndReturnsToTheHoleList() {
    assertEquals("Hole 1|Hole 2|", Phone.items());
    playHole("Hole 2");
    Phone.holeOut(136, 20);
    // holeOut returns only once the ball drops, so the ball sits in the cup, which for hole 2 is
    // at 136,20.
    assertEquals(136 << 8, Engine.ballX);
    assertEquals(20 << 8, Engine.ballY);
    Phone.await(() -> Phone.state() == 26);
    assertEquals(0, DCMiniGolfLasVegas.gameValues[22]);
    assertEquals(Engine.pointsByStrokes[Engine.hole[23] - 1] + 50 * Engine.hole[24], Engine.hole[30]);
    Phone.next();
    Phone.await(() -> Phone.state() == 11);
  }

  @Test
  public void b_aimTurnsAndTheBallBouncesOffAWallAndTakesABonusItem() {
    playHole("Hole 1");
    Phone.hold(Phone.RIGHT, 200);
    assertTrue(Engine.hole[2] > 0 && Engine.hole[2] < 100);
    Phone.aim(0);
    // Fire is held here instead of through putt, so that the ball's path can be sampled until it
    // stops (phase 0).
    Phone.display().keyPressed(Phone.FIRE);
    Phone.await(() -> Engine.phase == 1 && Engine.hole[3] >= 500);
    Phone.display().keyReleased(Phone.FIRE);
    int highest = Engine.ballY;
    while (Engine.phase != 0) {
      highest = Math.min(highest, Engine.ballY);
      Phone.sleep(5);
    }
    // Aim 0 runs straight up into the wall's lower edge at y 80, so the smallest y stays between
    // 82 and 90 and the ball ends lower down.
    assertTrue(highest >= 82 << 8 && highest < 90 << 8);
    assertTrue(Engine.ballY > highest);
    Phone.aim((int) Math.round(Math.atan2(24 - (Engine.ballX >> 8), (Engine.ballY >> 8) - 76) * 512 / Math.PI) & 1023);
    Phone.putt(Phone.distance(24, 76) * 6 + 120);
    assertEquals(1, Engine.hole[24]);
    assertEquals(0, Engine.objects[1][0]);
  }

  @Test
  public void c_theHoleEndsAtTheStrokeLimit() {
    while (Phone.state() == 24) {
      Phone.aim(512);
      Phone.putt(50);
    }
    assertEquals(6, Engine.hole[23]);
    Phone.await(() -> Phone.state() == 26);
    // Six strokes end the hole; the bonus item from b_ adds 50.
    assertEquals(Engine.pointsByStrokes[5] + 50, Engine.hole[30]);
    Phone.next();
  }

  @Test
  public void d_backPausesAndTheMenuResumesRestartsAndQuits() {
    playHole("Hole 1");
    Phone.putt(200);
    int x = Engine.ballX;
    Phone.command("");
    Phone.await(() -> Phone.state() == 28);
    assertEquals(1, DCMiniGolfLasVegas.gameValues[22]);
    // Pausing in hole select gives state 28, which adds Restart hole; restarting sets the stroke
    // count back to 0 and shows the intro again.
    assertEquals("Resume|Restart hole|Quit|", Phone.items());
    Phone.pick("Resume", 24);
    assertEquals(x, Engine.ballX);
    assertEquals(1, Engine.hole[23]);
    Phone.command("");
    Phone.await(() -> Phone.state() == 28);
    Phone.pick("Restart hole", 25);
    assertEquals(0, Engine.hole[23]);
    Phone.next();
    Phone.quit();
  }
}
