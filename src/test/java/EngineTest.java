import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The engine's rules, stepped directly on hole 1 (tee 80,128; cup 80,24; wall 40..120 x 72..80). */
public class EngineTest {
  private static final int FIRE = 0x400;
  private final p engine = new p(0, 0, 176, 176);

  @Before
  public void load() {
    assertTrue(engine.a(0, 0));
  }

  private static void roll(int x, int y, int speedX, int speedY) {
    p.a = x << 8;
    p.b = y << 8;
    p.a_2[0] = speedX;
    p.a_2[1] = speedY;
    p.c = 2;
  }

  private int step(int steps) {
    int result = 0;
    for (int n = 0; n < steps && result == 0; n++) {
      result = engine.a_5(0, 40);
    }
    return result;
  }

  @Test
  public void aimTurnsAndFireChargesThenPuttsOnRelease() {
    p.a_2[2] = 0;
    engine.a_5(0x80 | 0x800000, 40);
    assertEquals(8, p.a_2[2]);
    engine.a_5(0x40, 40);
    engine.a_5(0x40, 40);
    assertEquals(1016, p.a_2[2]);
    engine.a_5(0x800, 40);
    assertEquals(0, p.a_2[2]);
    for (int n = 0; n < 30; n++) {
      engine.a_5(FIRE, 40);
    }
    assertTrue(p.a_2[3] < 1024);
    assertEquals(0, p.a_2[23]);
    engine.a_5(0, 40);
    assertEquals(1, p.a_2[23]);
    assertTrue(p.a_2[1] < 0);
    assertEquals(0, p.a_2[0]);
  }

  @Test
  public void wallsAndTheFieldEdgeBounceTheBall() {
    roll(80, 90, 0, -600);
    step(5);
    assertTrue(p.a_2[1] > 0);
    assertTrue(p.b >= 82 << 8);
    roll(30, 76, 600, 0);
    step(5);
    assertTrue(p.a_2[0] < 0);
    assertTrue(p.a <= 38 << 8);
    roll(4, 120, -600, 0);
    step(2);
    assertTrue(p.a_2[0] > 0);
  }

  @Test
  public void theCupTakesASlowBallAndAFastOneRollsOver() {
    roll(80, 34, 0, -1400);
    assertEquals(0, step(4));
    assertTrue(p.b < 19 << 8);
    roll(80, 34, 0, -300);
    p.a_2[23] = 2;
    assertEquals(11, step(20));
    assertEquals(24 << 8, p.b);
    assertEquals(p.b_2[1], p.a_2[30]);
  }

  @Test
  public void bonusItemsAddFiftyPointsEach() {
    roll(24, 90, 0, -200);
    p.a_2[23] = 1;
    step(20);
    assertEquals(1, p.a_2[24]);
    assertEquals(0, p.a_4[1][0]);
    roll(80, 30, 0, -200);
    assertEquals(11, step(20));
    assertEquals(p.b_2[0] + 50, p.a_2[30]);
  }

  @Test
  public void theHoleEndsAtTheStrokeLimitWhereverTheBallStops() {
    roll(80, 128, 0, 100);
    p.a_2[23] = 5;
    assertEquals(0, step(100));
    p.a_2[23] = 6;
    roll(80, 128, 0, 100);
    assertEquals(11, step(100));
    assertTrue(p.b > 100 << 8);
    assertEquals(p.b_2[5], p.a_2[30]);
  }
}
