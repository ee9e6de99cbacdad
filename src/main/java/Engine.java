/*
 * Loads a minigolf hole from a text resource, advances it one step per step() call through the
 * aiming, charging, rolling and over phases, and draws it. load() clears the hole array, fills
 * objects with walls and bonus items and puts the ball on the tee. step() turns the angle or
 * swings the power from the key bits and leaves rolling to roll(), which moves the ball in small
 * parts, bounces it off walls, collects bonuses and ends the hole in the cup or at the stroke
 * limit. The ball, phase, hole and objects are static, so every Engine instance shares one hole,
 * and paint() draws from that same state.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The minigolf engine: loads a hole from /level<n>.txt, plays it in 40 ms steps and draws it with
 * plain shapes. Positions and speeds are in 1/256 pixels of a 160 x 144 field.
 */
public class Engine {
  private static final int FIELD_WIDTH = 160;
  private static final int FIELD_HEIGHT = 144;
  private static final int BALL_RADIUS = 2;
  private static final int CUP_RADIUS = 4;
  private static final int BONUS_RADIUS = 3;
  /** A ball faster than this rolls over the cup. */
  private static final int CUP_SPEED = 768;
  /** A ball slower than this stops. */
  private static final int STOP_SPEED = 16;
  static final int BONUS_POINTS = 50;
  private static final int FULL_POWER = 1024;
  /**
   * Full-power speed of each character in 1/256 pixels per step; 1536 is 6 pixels per step.
   */
  private static final int[] CHARACTER_SPEEDS = {1536, 1408, 1664, 1280};
  // Values of phase.
  private static final int AIMING = 0;
  private static final int CHARGING = 1;
  private static final int ROLLING = 2;
  private static final int OVER = 3;
  // Indices of hole.
  private static final int SPEED_X = 0;
  private static final int SPEED_Y = 1;
  private static final int ANGLE = 2;
  private static final int POWER = 3;
  private static final int POWER_STEP = 4;
  private static final int CUP_X = 5;
  private static final int CUP_Y = 6;
  /**
   * Stroke limit, capped at 9 on load, the length of pointsByStrokes.
   */
  static final int LIMIT = 9;
  private static final int MAX_SPEED = 11;
  static final int PAR = 22;
  static final int STROKES = 23;
  /**
   * Bonus items picked up on this hole; BONUSES counts those loaded.
   */
  private static final int TAKEN = 24;
  static final int POINTS = 30;
  static final int BONUSES = 39;
  // Columns of objects.
  static final int ACTIVE = 0;
  private static final int TYPE = 1;
  private static final int X = 2;
  private static final int Y = 3;
  private static final int WIDTH = 4;
  static final int FLASH = 5;
  private static final int HEIGHT = 6;
  /**
   * TYPE values; ACTIVE is set to 1 only on bonus rows and is cleared when the ball takes one.
   */
  private static final int WALL = 0;
  private static final int BONUS = 1;
  // Key bits of the game class.
  private static final int LEFT = 0x40;
  private static final int RIGHT = 0x80;
  private static final int FIRE = 0x400;
  private static final int ZERO = 0x800;

  /** Ball x, ball y and the phase. */
  public static int ballX;
  public static int ballY;
  public static int phase;
  /** The hole's numbers and the play state. */
  public static int[] hole = new int[40];
  /** Points by strokes, index strokes - 1. */
  public static int[] pointsByStrokes = {1000, 600, 400, 250, 150, 100, 60, 30, 10};
  /** One row per object: active, type, x, y, width, flash, height. */
  public static int[][] objects;
  /** Sine of a full turn in 1024 steps, amplitude 1024. */
  public static int[] sine = new int[1024];
  /**
   * Keyed by the Integer id, so each png is created only on its first request.
   */
  private static final Hashtable images = new Hashtable();
  public Golfer golfer = new Golfer();
  private final int fieldX;
  private final int fieldY;

  static {
    // Index 256 is a quarter turn with value 1024, so sine[(256 - a) & 0x3ff] gives the cosine of
    // angle a.
    for (int n = 0; n < 1024; n++) {
      sine[n] = (int) Math.floor(Math.sin(n * Math.PI / 512) * 1024 + 0.5);
    }
  }

  public Engine(int x, int y, int width, int height) {
    // Centres the field across the area and places it 4 pixels above its bottom; a width of 176
    // gives fieldX = x + 8.
    fieldX = x + (width - FIELD_WIDTH) / 2;
    fieldY = y + height - FIELD_HEIGHT - 4;
  }

  /** The image /<id>.png, loaded once. */
  public static Image image(int id) {
    Integer key = new Integer(id);
    Image image = (Image) images.get(key);
    if (image == null) {
      try {
        image = Image.createImage("/" + id + ".png");
      } catch (IOException ex) {
        // A missing or unreadable png fails as an unchecked exception.
        throw new RuntimeException(ex.toString());
      }
      images.put(key, image);
    }
    return image;
  }

  public static void freeMemory() {
    System.gc();
  }

  public static int[] hole() {
    return hole;
  }

  /** Loads a level; lines: par n, limit n, tee x y, cup x y, wall x y width height, bonus x y. */
  public boolean load(int level, int character) {
    Vector rows = new Vector();
    // Every counter, including STROKES, TAKEN and BONUSES, starts again from 0.
    for (int n = 0; n < hole.length; n++) {
      hole[n] = 0;
    }
    try {
      InputStream stream = getClass().getResourceAsStream("/level" + level + ".txt");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      for (int value = stream.read(); value >= 0; value = stream.read()) {
        bytes.write(value);
      }
      stream.close();
      // The extra newline lets a last line without one be parsed too.
      String text = new String(bytes.toByteArray()) + "\n";
      for (int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n')) {
        Vector words = new Vector();
        int start = 0;
        String line = text.substring(0, end).trim() + " ";
        text = text.substring(end + 1);
        // Splits on single spaces; a run of spaces gives empty pieces, which are skipped.
        for (int space = line.indexOf(' '); space >= 0; space = line.indexOf(' ', start)) {
          if (space > start) words.addElement(line.substring(start, space));
          start = space + 1;
        }
        // Blank lines are skipped, and unknown names fall through all the branches below.
        if (words.isEmpty()) continue;
        String name = (String) words.elementAt(0);
        int[] values = new int[words.size() - 1];
        for (int n = 0; n < values.length; n++) {
          // A word that is not a number throws, as does a line with too few values, and load()
          // then returns false.
          values[n] = Integer.parseInt((String) words.elementAt(n + 1));
        }
        if (name.equals("par")) {
          hole[PAR] = values[0];
        } else if (name.equals("limit")) {
          hole[LIMIT] = Math.min(9, values[0]);
        } else if (name.equals("tee")) {
          // Pixels to 1/256 pixels; tee 20 100 gives 5120, 25600. The cup stays in whole pixels.
          ballX = values[0] << 8;
          ballY = values[1] << 8;
        } else if (name.equals("cup")) {
          hole[CUP_X] = values[0];
          hole[CUP_Y] = values[1];
        } else if (name.equals("wall")) {
          rows.addElement(new int[] {0, WALL, values[0], values[1], values[2], 0, values[3]});
        } else if (name.equals("bonus")) {
          rows.addElement(new int[] {1, BONUS, values[0], values[1], 0, 0, 0});
          hole[BONUSES]++;
        }
      }
    } catch (Exception ex) {
      // On failure objects and phase keep their earlier values.
      return false;
    }
    objects = new int[rows.size()][];
    rows.copyInto(objects);
    phase = AIMING;
    // Only the low two bits pick the speed, so character 5 plays like character 1 at 1408.
    hole[MAX_SPEED] = CHARACTER_SPEEDS[character & 3];
    golfer.character = character;
    // Points the first shot at the cup from the tee.
    aimAtCup();
    return true;
  }

  /** Plays one step; returns 11 once the hole is over, else 0. */
  public int step(int keys, int millis) {
    // Flash counts down in every phase, so a wall hit lights it for 6 steps.
    for (int n = 0; n < objects.length; n++) {
      if (objects[n][FLASH] > 0) objects[n][FLASH]--;
    }
    switch (phase) {
    case AIMING:
      // Turns by 8 of 1024 steps and wraps; 0 - 8 gives 1016.
      if ((keys & LEFT) != 0) hole[ANGLE] = hole[ANGLE] - 8 & 0x3ff;
      if ((keys & RIGHT) != 0) hole[ANGLE] = hole[ANGLE] + 8 & 0x3ff;
      if ((keys & ZERO) != 0) aimAtCup();
      if ((keys & FIRE) != 0) {
        phase = CHARGING;
        hole[POWER] = 0;
        hole[POWER_STEP] = 48;
      }
      break;
    case CHARGING:
      if ((keys & FIRE) != 0) {
        // The power swings up and down between 0 and full while fire is held.
        hole[POWER] += hole[POWER_STEP];
        // With step 48 the power goes 0, 48, … 1008, then 1056 is clamped to 1024 and the step
        // turns to -48.
        if (hole[POWER] >= FULL_POWER || hole[POWER] <= 0) {
          hole[POWER] = Math.max(0, Math.min(FULL_POWER, hole[POWER]));
          hole[POWER_STEP] = -hole[POWER_STEP];
        }
        break;
      }
      // Runs on the first step without fire; power 512 with speed 1536 gives 768, and at least 32
      // power always moves the ball.
      int speed = Math.max(hole[POWER], 32) * hole[MAX_SPEED] >> 10;
      // Angle 0 shoots up (negative y) and 256 shoots right, the same direction as the aim line in
      // paint().
      hole[SPEED_X] = sine[hole[ANGLE]] * speed >> 10;
      hole[SPEED_Y] = -(sine[256 - hole[ANGLE] & 0x3ff] * speed >> 10);
      hole[STROKES]++;
      phase = ROLLING;
      break;
    case ROLLING:
      roll();
      break;
    default:
      break;
    }
    return phase == OVER ? 11 : 0;
  }

  private void roll() {
    int speed = Math.max(Math.abs(hole[SPEED_X]), Math.abs(hole[SPEED_Y]));
    // Moves in parts of at most one pixel, so the ball cannot pass through a wall.
    int parts = speed / 256 + 1;
    // A speed of 768 gives 4 parts of 192 each.
    for (int part = 0; part < parts; part++) {
      ballX += hole[SPEED_X] / parts;
      // Each axis moves and is checked on its own, so only the axis that hits is reversed.
      if (hitsWall()) {
        ballX -= hole[SPEED_X] / parts;
        hole[SPEED_X] = -hole[SPEED_X];
      }
      ballY += hole[SPEED_Y] / parts;
      if (hitsWall()) {
        ballY -= hole[SPEED_Y] / parts;
        hole[SPEED_Y] = -hole[SPEED_Y];
      }
      for (int n = 0; n < objects.length; n++) {
        // Taking a bonus clears ACTIVE, so the same item cannot count twice.
        if (objects[n][TYPE] == BONUS && objects[n][ACTIVE] == 1 && near(objects[n][X], objects[n][Y], BALL_RADIUS + BONUS_RADIUS)) {
          objects[n][ACTIVE] = 0;
          hole[TAKEN]++;
        }
      }
      // Uses the speed from the start of the step, so a ball faster than 767 passes over the cup.
      if (speed < CUP_SPEED && near(hole[CUP_X], hole[CUP_Y], CUP_RADIUS)) {
        ballX = hole[CUP_X] << 8;
        ballY = hole[CUP_Y] << 8;
        endHole();
        return;
      }
    }
    // Friction is applied once per step, after all the parts.
    hole[SPEED_X] = slow(hole[SPEED_X]);
    hole[SPEED_Y] = slow(hole[SPEED_Y]);
    if (Math.max(Math.abs(hole[SPEED_X]), Math.abs(hole[SPEED_Y])) < STOP_SPEED) {
      hole[SPEED_X] = 0;
      hole[SPEED_Y] = 0;
      phase = AIMING;
      // At the stroke limit the hole ends wherever the ball stops.
      if (hole[STROKES] >= hole[LIMIT]) endHole();
    }
  }

  private void endHole() {
    phase = OVER;
    // Three strokes and two bonuses give 400 + 2 * 50 = 500.
    hole[POINTS] = pointsByStrokes[hole[STROKES] - 1] + BONUS_POINTS * hole[TAKEN];
  }

  private static int slow(int speed) {
    // Takes 1/32 and 2 more off; 1024 becomes 990, and a nonzero speed that would change sign
    // becomes 0.
    int slowed = speed - speed / 32 - (speed > 0 ? 2 : -2);
    return (slowed ^ speed) < 0 ? 0 : slowed;
  }

  private boolean near(int x, int y, int distance) {
    // In long because squared distances can pass the int range; 40960² + 36864² is about 3.04e9.
    long dx = ballX - (x << 8);
    long dy = ballY - (y << 8);
    return dx * dx + dy * dy < (long) (distance << 8) * (distance << 8);
  }

  private boolean hitsWall() {
    int radius = BALL_RADIUS << 8;
    // The field edge, less the ball radius, counts as a wall.
    boolean hit = ballX < radius || ballY < radius || ballX > (FIELD_WIDTH << 8) - radius || ballY > (FIELD_HEIGHT << 8) - radius;
    for (int n = 0; n < objects.length; n++) {
      int[] row = objects[n];
      if (row[TYPE] == WALL && ballX > (row[X] << 8) - radius && ballX < (row[X] + row[WIDTH] << 8) + radius
          && ballY > (row[Y] << 8) - radius && ballY < (row[Y] + row[HEIGHT] << 8) + radius) {
        // Every wall touched lights up, not only the first.
        row[FLASH] = 6;
        hit = true;
      }
    }
    return hit;
  }

  /** Turns the aim to the sine-table angle that points closest to the cup. */
  private void aimAtCup() {
    // Distances to the cup in 1/16 pixels.
    int dx = (hole[CUP_X] << 8) - ballX >> 4;
    int dy = (hole[CUP_Y] << 8) - ballY >> 4;
    int best = Integer.MIN_VALUE;
    for (int angle = 0; angle < 1024; angle++) {
      // Dot product of the shot direction (sin, -cos) with the vector to the cup, largest for the
      // closest angle.
      int toward = sine[angle] * dx - sine[256 - angle & 0x3ff] * dy;
      // Strict > keeps the first of equal angles, so a ball on the cup aims at angle 0.
      if (toward > best) {
        best = toward;
        hole[ANGLE] = angle;
      }
    }
  }

  /** Draws the hole: surface, walls, bonus items, cup, ball, aim, power and strokes/par. */
  public void paint(Graphics graphics) {
    // The whole screen is cleared before the field is drawn.
    graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    graphics.setColor(1074945);
    graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    graphics.setColor(3706927);
    graphics.fillRect(fieldX, fieldY, FIELD_WIDTH, FIELD_HEIGHT);
    graphics.setColor(9127187);
    graphics.drawRect(fieldX - 1, fieldY - 1, FIELD_WIDTH + 1, FIELD_HEIGHT + 1);
    for (int n = 0; n < objects.length; n++) {
      int[] row = objects[n];
      if (row[TYPE] == WALL) {
        graphics.setColor(row[FLASH] > 0 ? 14540253 : 9127187);
        graphics.fillRect(fieldX + row[X], fieldY + row[Y], row[WIDTH], row[HEIGHT]);
      } else if (row[ACTIVE] == 1) {
        graphics.setColor(16766720);
        graphics.fillArc(fieldX + row[X] - BONUS_RADIUS, fieldY + row[Y] - BONUS_RADIUS, 2 * BONUS_RADIUS, 2 * BONUS_RADIUS, 0, 360);
      }
    }
    int cupX = fieldX + hole[CUP_X];
    int cupY = fieldY + hole[CUP_Y];
    graphics.setColor(0);
    graphics.fillArc(cupX - CUP_RADIUS, cupY - CUP_RADIUS, 2 * CUP_RADIUS, 2 * CUP_RADIUS, 0, 360);
    graphics.setColor(16711680);
    // A flag on a pole rising 14 pixels above the cup.
    graphics.fillTriangle(cupX, cupY - 14, cupX + 7, cupY - 11, cupX, cupY - 8);
    graphics.setColor(16777215);
    graphics.drawLine(cupX, cupY, cupX, cupY - 14);
    int ballScreenX = fieldX + (ballX >> 8);
    int ballScreenY = fieldY + (ballY >> 8);
    graphics.fillArc(ballScreenX - BALL_RADIUS, ballScreenY - BALL_RADIUS, 2 * BALL_RADIUS, 2 * BALL_RADIUS, 0, 360);
    if (phase == AIMING || phase == CHARGING) {
      graphics.drawLine(ballScreenX, ballScreenY, ballScreenX + (sine[hole[ANGLE]] * 24 >> 10), ballScreenY - (sine[256 - hole[ANGLE] & 0x3ff] * 24 >> 10));
    }
    if (phase == CHARGING) {
      graphics.drawRect(fieldX + 2, fieldY + FIELD_HEIGHT - 8, 61, 5);
      graphics.setColor(16729344);
      // The bar fills 60 pixels at full power; power 512 fills 30.
      graphics.fillRect(fieldX + 3, fieldY + FIELD_HEIGHT - 7, hole[POWER] * 60 / FULL_POWER, 4);
    }
    Font font = Font.getDefaultFont();
    graphics.setFont(font);
    graphics.setColor(16777215);
    // Text 6 is formatted with strokes, limit and par.
    graphics.drawString(Strings.format(6, new String[] {"" + hole[STROKES], "" + hole[LIMIT], "" + hole[PAR]}), GameMIDlet.screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
  }
}
