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
public class p {
  private static final int FIELD_WIDTH = 160;
  private static final int FIELD_HEIGHT = 144;
  private static final int BALL_RADIUS = 2;
  private static final int CUP_RADIUS = 4;
  private static final int BONUS_RADIUS = 3;
  /** A ball faster than this rolls over the cup. */
  private static final int CUP_SPEED = 768;
  /** A ball slower than this stops. */
  private static final int STOP_SPEED = 16;
  private static final int BONUS_POINTS = 50;
  private static final int FULL_POWER = 1024;
  private static final int[] CHARACTER_SPEEDS = {1536, 1408, 1664, 1280};
  // Phases, kept in c.
  private static final int AIMING = 0;
  private static final int CHARGING = 1;
  private static final int ROLLING = 2;
  private static final int OVER = 3;
  // Indices of a_2.
  private static final int SPEED_X = 0;
  private static final int SPEED_Y = 1;
  private static final int ANGLE = 2;
  private static final int POWER = 3;
  private static final int POWER_STEP = 4;
  private static final int CUP_X = 5;
  private static final int CUP_Y = 6;
  private static final int LIMIT = 9;
  private static final int MAX_SPEED = 11;
  private static final int PAR = 22;
  private static final int STROKES = 23;
  private static final int TAKEN = 24;
  private static final int POINTS = 30;
  private static final int BONUSES = 39;
  // Columns of a_4.
  private static final int ACTIVE = 0;
  private static final int TYPE = 1;
  private static final int X = 2;
  private static final int Y = 3;
  private static final int WIDTH = 4;
  private static final int FLASH = 5;
  private static final int HEIGHT = 6;
  private static final int WALL = 0;
  private static final int BONUS = 1;
  // Key bits of the game class.
  private static final int LEFT = 0x40;
  private static final int RIGHT = 0x80;
  private static final int FIRE = 0x400;
  private static final int ZERO = 0x800;

  /** Ball x, ball y and the phase. */
  public static int a;
  public static int b;
  public static int c;
  /** The hole's numbers and the play state. */
  public static int[] a_2 = new int[40];
  /** Points by strokes, index strokes - 1. */
  public static int[] b_2 = {1000, 600, 400, 250, 150, 100, 60, 30, 10};
  /** One row per object: active, type, x, y, width, flash, height. */
  public static int[][] a_4;
  /** Sine of a full turn in 1024 steps, amplitude 1024. */
  public static int[] a_7 = new int[1024];
  private static final Hashtable images = new Hashtable();
  public k a_5 = new k();
  private final int fieldX;
  private final int fieldY;

  static {
    for (int n = 0; n < 1024; n++) {
      a_7[n] = (int) Math.floor(Math.sin(n * Math.PI / 512) * 1024 + 0.5);
    }
  }

  public p(int x, int y, int width, int height) {
    fieldX = x + (width - FIELD_WIDTH) / 2;
    fieldY = y + height - FIELD_HEIGHT - 4;
  }

  /** The image /<id>.png, loaded once. */
  public static Image a_6(int id) {
    Integer key = new Integer(id);
    Image image = (Image) images.get(key);
    if (image == null) {
      try {
        image = Image.createImage("/" + id + ".png");
      } catch (IOException ex) {
        throw new RuntimeException(ex.toString());
      }
      images.put(key, image);
    }
    return image;
  }

  public static void d() {
    System.gc();
  }

  public static int[] a() {
    return a_2;
  }

  /** Loads a level; lines: par n, limit n, tee x y, cup x y, wall x y width height, bonus x y. */
  public boolean a(int level, int character) {
    Vector rows = new Vector();
    for (int n = 0; n < a_2.length; n++) {
      a_2[n] = 0;
    }
    try {
      InputStream stream = getClass().getResourceAsStream("/level" + level + ".txt");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      for (int value = stream.read(); value >= 0; value = stream.read()) {
        bytes.write(value);
      }
      stream.close();
      String text = new String(bytes.toByteArray()) + "\n";
      for (int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n')) {
        Vector words = new Vector();
        int start = 0;
        String line = text.substring(0, end).trim() + " ";
        text = text.substring(end + 1);
        for (int space = line.indexOf(' '); space >= 0; space = line.indexOf(' ', start)) {
          if (space > start) words.addElement(line.substring(start, space));
          start = space + 1;
        }
        if (words.isEmpty()) continue;
        String name = (String) words.elementAt(0);
        int[] values = new int[words.size() - 1];
        for (int n = 0; n < values.length; n++) {
          values[n] = Integer.parseInt((String) words.elementAt(n + 1));
        }
        if (name.equals("par")) {
          a_2[PAR] = values[0];
        } else if (name.equals("limit")) {
          a_2[LIMIT] = Math.min(9, values[0]);
        } else if (name.equals("tee")) {
          a = values[0] << 8;
          b = values[1] << 8;
        } else if (name.equals("cup")) {
          a_2[CUP_X] = values[0];
          a_2[CUP_Y] = values[1];
        } else if (name.equals("wall")) {
          rows.addElement(new int[] {0, WALL, values[0], values[1], values[2], 0, values[3]});
        } else if (name.equals("bonus")) {
          rows.addElement(new int[] {1, BONUS, values[0], values[1], 0, 0, 0});
          a_2[BONUSES]++;
        }
      }
    } catch (Exception ex) {
      return false;
    }
    a_4 = new int[rows.size()][];
    rows.copyInto(a_4);
    c = AIMING;
    a_2[MAX_SPEED] = CHARACTER_SPEEDS[character & 3];
    a_5.character = character;
    aimAtCup();
    return true;
  }

  /** Plays one step; returns 11 once the hole is over, else 0. */
  public int a_5(int keys, int step) {
    for (int n = 0; n < a_4.length; n++) {
      if (a_4[n][FLASH] > 0) a_4[n][FLASH]--;
    }
    switch (c) {
    case AIMING:
      if ((keys & LEFT) != 0) a_2[ANGLE] = a_2[ANGLE] - 8 & 0x3ff;
      if ((keys & RIGHT) != 0) a_2[ANGLE] = a_2[ANGLE] + 8 & 0x3ff;
      if ((keys & ZERO) != 0) aimAtCup();
      if ((keys & FIRE) != 0) {
        c = CHARGING;
        a_2[POWER] = 0;
        a_2[POWER_STEP] = 48;
      }
      break;
    case CHARGING:
      if ((keys & FIRE) != 0) {
        // The power swings up and down between 0 and full while fire is held.
        a_2[POWER] += a_2[POWER_STEP];
        if (a_2[POWER] >= FULL_POWER || a_2[POWER] <= 0) {
          a_2[POWER] = Math.max(0, Math.min(FULL_POWER, a_2[POWER]));
          a_2[POWER_STEP] = -a_2[POWER_STEP];
        }
        break;
      }
      int speed = Math.max(a_2[POWER], 32) * a_2[MAX_SPEED] >> 10;
      a_2[SPEED_X] = a_7[a_2[ANGLE]] * speed >> 10;
      a_2[SPEED_Y] = -(a_7[256 - a_2[ANGLE] & 0x3ff] * speed >> 10);
      a_2[STROKES]++;
      c = ROLLING;
      break;
    case ROLLING:
      roll();
      break;
    default:
      break;
    }
    return c == OVER ? 11 : 0;
  }

  private void roll() {
    int speed = Math.max(Math.abs(a_2[SPEED_X]), Math.abs(a_2[SPEED_Y]));
    // Moves in parts of at most one pixel, so the ball cannot pass through a wall.
    int parts = speed / 256 + 1;
    for (int part = 0; part < parts; part++) {
      a += a_2[SPEED_X] / parts;
      if (hitsWall()) {
        a -= a_2[SPEED_X] / parts;
        a_2[SPEED_X] = -a_2[SPEED_X];
      }
      b += a_2[SPEED_Y] / parts;
      if (hitsWall()) {
        b -= a_2[SPEED_Y] / parts;
        a_2[SPEED_Y] = -a_2[SPEED_Y];
      }
      for (int n = 0; n < a_4.length; n++) {
        if (a_4[n][TYPE] == BONUS && a_4[n][ACTIVE] == 1 && near(a_4[n][X], a_4[n][Y], BALL_RADIUS + BONUS_RADIUS)) {
          a_4[n][ACTIVE] = 0;
          a_2[TAKEN]++;
        }
      }
      if (speed < CUP_SPEED && near(a_2[CUP_X], a_2[CUP_Y], CUP_RADIUS)) {
        a = a_2[CUP_X] << 8;
        b = a_2[CUP_Y] << 8;
        endHole();
        return;
      }
    }
    a_2[SPEED_X] = slow(a_2[SPEED_X]);
    a_2[SPEED_Y] = slow(a_2[SPEED_Y]);
    if (Math.max(Math.abs(a_2[SPEED_X]), Math.abs(a_2[SPEED_Y])) < STOP_SPEED) {
      a_2[SPEED_X] = 0;
      a_2[SPEED_Y] = 0;
      c = AIMING;
      // At the stroke limit the hole ends wherever the ball stops.
      if (a_2[STROKES] >= a_2[LIMIT]) endHole();
    }
  }

  private void endHole() {
    c = OVER;
    a_2[POINTS] = b_2[a_2[STROKES] - 1] + BONUS_POINTS * a_2[TAKEN];
  }

  private static int slow(int speed) {
    int slowed = speed - speed / 32 - (speed > 0 ? 2 : -2);
    return (slowed ^ speed) < 0 ? 0 : slowed;
  }

  private boolean near(int x, int y, int distance) {
    long dx = a - (x << 8);
    long dy = b - (y << 8);
    return dx * dx + dy * dy < (long) (distance << 8) * (distance << 8);
  }

  private boolean hitsWall() {
    int radius = BALL_RADIUS << 8;
    boolean hit = a < radius || b < radius || a > (FIELD_WIDTH << 8) - radius || b > (FIELD_HEIGHT << 8) - radius;
    for (int n = 0; n < a_4.length; n++) {
      int[] row = a_4[n];
      if (row[TYPE] == WALL && a > (row[X] << 8) - radius && a < (row[X] + row[WIDTH] << 8) + radius
          && b > (row[Y] << 8) - radius && b < (row[Y] + row[HEIGHT] << 8) + radius) {
        row[FLASH] = 6;
        hit = true;
      }
    }
    return hit;
  }

  /** Turns the aim to the sine-table angle that points closest to the cup. */
  private void aimAtCup() {
    int dx = (a_2[CUP_X] << 8) - a >> 4;
    int dy = (a_2[CUP_Y] << 8) - b >> 4;
    int best = Integer.MIN_VALUE;
    for (int angle = 0; angle < 1024; angle++) {
      int toward = a_7[angle] * dx - a_7[256 - angle & 0x3ff] * dy;
      if (toward > best) {
        best = toward;
        a_2[ANGLE] = angle;
      }
    }
  }

  /** Draws the hole: surface, walls, bonus items, cup, ball, aim, power and strokes/par. */
  public void a(Graphics graphics) {
    graphics.setClip(0, 0, GameMIDlet.c_3, GameMIDlet.d_2);
    graphics.setColor(1074945);
    graphics.fillRect(0, 0, GameMIDlet.c_3, GameMIDlet.d_2);
    graphics.setColor(3706927);
    graphics.fillRect(fieldX, fieldY, FIELD_WIDTH, FIELD_HEIGHT);
    graphics.setColor(9127187);
    graphics.drawRect(fieldX - 1, fieldY - 1, FIELD_WIDTH + 1, FIELD_HEIGHT + 1);
    for (int n = 0; n < a_4.length; n++) {
      int[] row = a_4[n];
      if (row[TYPE] == WALL) {
        graphics.setColor(row[FLASH] > 0 ? 14540253 : 9127187);
        graphics.fillRect(fieldX + row[X], fieldY + row[Y], row[WIDTH], row[HEIGHT]);
      } else if (row[ACTIVE] == 1) {
        graphics.setColor(16766720);
        graphics.fillArc(fieldX + row[X] - BONUS_RADIUS, fieldY + row[Y] - BONUS_RADIUS, 2 * BONUS_RADIUS, 2 * BONUS_RADIUS, 0, 360);
      }
    }
    int cupX = fieldX + a_2[CUP_X];
    int cupY = fieldY + a_2[CUP_Y];
    graphics.setColor(0);
    graphics.fillArc(cupX - CUP_RADIUS, cupY - CUP_RADIUS, 2 * CUP_RADIUS, 2 * CUP_RADIUS, 0, 360);
    graphics.setColor(16711680);
    graphics.fillTriangle(cupX, cupY - 14, cupX + 7, cupY - 11, cupX, cupY - 8);
    graphics.setColor(16777215);
    graphics.drawLine(cupX, cupY, cupX, cupY - 14);
    int ballX = fieldX + (a >> 8);
    int ballY = fieldY + (b >> 8);
    graphics.fillArc(ballX - BALL_RADIUS, ballY - BALL_RADIUS, 2 * BALL_RADIUS, 2 * BALL_RADIUS, 0, 360);
    if (c == AIMING || c == CHARGING) {
      graphics.drawLine(ballX, ballY, ballX + (a_7[a_2[ANGLE]] * 24 >> 10), ballY - (a_7[256 - a_2[ANGLE] & 0x3ff] * 24 >> 10));
    }
    if (c == CHARGING) {
      graphics.drawRect(fieldX + 2, fieldY + FIELD_HEIGHT - 8, 61, 5);
      graphics.setColor(16729344);
      graphics.fillRect(fieldX + 3, fieldY + FIELD_HEIGHT - 7, a_2[POWER] * 60 / FULL_POWER, 4);
    }
    Font font = Font.getDefaultFont();
    graphics.setFont(font);
    graphics.setColor(16777215);
    graphics.drawString(i.a(6, new String[] {"" + a_2[STROKES], "" + a_2[LIMIT], "" + a_2[PAR]}), GameMIDlet.c_3 >> 1, 2, Graphics.TOP | Graphics.HCENTER);
  }
}
