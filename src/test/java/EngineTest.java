/*
 * Checks the engine's rules without the MIDlet by writing its static fields directly and stepping
 * it with chosen key bits. Each test reloads hole 1, then places the ball with roll (position,
 * speed and the rolling phase) and calls step, which repeats engine steps until one returns
 * nonzero. Because ballX, ballY, hole, objects and phase are static, each test relies on that
 * reload and on setting every field it reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The engine's rules, stepped directly on hole 1 (tee 80,128; cup 80,24; wall 40..120 x 72..80). */
public class EngineTest {
  private static final int FIRE = 0x400;
  private final Engine engine = new Engine(0, 0, 176, 176);

  @Before
  public void load() {
    assertTrue(engine.load(0, 0));
  }

  /**
   * Positions are in 1/256 pixel, so 80 becomes 80 << 8 = 20480; phase 2 makes the following steps
   * move the ball at the given speeds.
   */
  private static void roll(int x, int y, int speedX, int speedY) {
    Engine.ballX = x << 8;
    Engine.ballY = y << 8;
    Engine.hole[0] = speedX;
    Engine.hole[1] = speedY;
    Engine.phase = 2;
  }

  private int step(int steps) {
    int result = 0;
    // Stops at the first nonzero result, which the tests get as 11 once the hole is over, so no
    // later step can change the checked state.
    for (int n = 0; n < steps && result == 0; n++) {
      result = engine.step(0, 40);
    }
    return result;
  }

  @Test
  public void aimTurnsAndFireChargesThenPuttsOnRelease() {
    Engine.hole[2] = 0;
    engine.step(0x80 | 0x800000, 40);
    // Angles run modulo 1024: one turn step goes from 0 to 8, and two steps the other way go to 0
    // and then wrap to 1016.
    assertEquals(8, Engine.hole[2]);
    engine.step(0x40, 40);
    engine.step(0x40, 40);
    assertEquals(1016, Engine.hole[2]);
    engine.step(0x800, 40);
    assertEquals(0, Engine.hole[2]);
    for (int n = 0; n < 30; n++) {
      engine.step(FIRE, 40);
    }
    assertTrue(Engine.hole[3] < 1024);
    assertEquals(0, Engine.hole[23]);
    // Releasing fire putts: the stroke count becomes 1 and, with aim 0, only the y speed is set,
    // negative, so the ball moves up the screen.
    engine.step(0, 40);
    assertEquals(1, Engine.hole[23]);
    assertTrue(Engine.hole[1] < 0);
    assertEquals(0, Engine.hole[0]);
  }

  @Test
  public void wallsAndTheFieldEdgeBounceTheBall() {
    roll(80, 90, 0, -600);
    step(5);
    assertTrue(Engine.hole[1] > 0);
    assertTrue(Engine.ballY >= 82 << 8);
    roll(30, 76, 600, 0);
    step(5);
    assertTrue(Engine.hole[0] < 0);
    assertTrue(Engine.ballX <= 38 << 8);
    roll(4, 120, -600, 0);
    step(2);
    assertTrue(Engine.hole[0] > 0);
  }

  @Test
  public void theCupTakesASlowBallAndAFastOneRollsOver() {
    roll(80, 34, 0, -1400);
    assertEquals(0, step(4));
    assertTrue(Engine.ballY < 19 << 8);
    roll(80, 34, 0, -300);
    Engine.hole[23] = 2;
    assertEquals(11, step(20));
    assertEquals(24 << 8, Engine.ballY);
    assertEquals(Engine.pointsByStrokes[1], Engine.hole[30]);
  }

  @Test
  public void bonusItemsAddFiftyPointsEach() {
    roll(24, 90, 0, -200);
    Engine.hole[23] = 1;
    step(20);
    assertEquals(1, Engine.hole[24]);
    assertEquals(0, Engine.objects[1][0]);
    roll(80, 30, 0, -200);
    assertEquals(11, step(20));
    assertEquals(Engine.pointsByStrokes[0] + 50, Engine.hole[30]);
  }

  @Test
  public void theHoleEndsAtTheStrokeLimitWhereverTheBallStops() {
    roll(80, 128, 0, 100);
    Engine.hole[23] = 5;
    assertEquals(0, step(100));
    Engine.hole[23] = 6;
    roll(80, 128, 0, 100);
    assertEquals(11, step(100));
    assertTrue(Engine.ballY > 100 << 8);
    assertEquals(Engine.pointsByStrokes[5], Engine.hole[30]);
  }
}
