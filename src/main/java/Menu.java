import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Word wrapping, the scrolling text box and the menu model that the painters draw. */
public class Menu {
  /** 1 while a menu is set, else 0. */
  public static int mode;
  /** The menu cursor. */
  public static int cursor;
  private static String[] titleLines;
  private static String[][] itemLines;
  private static Image[] icons;
  private static int[] flags;
  private static int itemWidth;
  private static String[] boxLines = new String[0];
  private static int boxX;
  private static int boxY;
  private static int boxWidth;
  private static int boxHeight;
  private static int boxTop;

  /** Words wrapped to width; a two-character \n breaks the line. */
  public static String[] wrap(String text, int width, Font font) {
    Vector lines = new Vector();
    int start = 0;
    while (true) {
      int end = text.indexOf("\\n", start);
      String paragraph = end < 0 ? text.substring(start) : text.substring(start, end);
      String line = "";
      int position = 0;
      while (position < paragraph.length()) {
        int space = paragraph.indexOf(' ', position);
        if (space < 0) space = paragraph.length();
        String word = paragraph.substring(position, space);
        String joined = line.length() == 0 ? word : line + " " + word;
        if (line.length() > 0 && font.stringWidth(joined) > width) {
          lines.addElement(line);
          line = word;
        } else {
          line = joined;
        }
        position = space + 1;
      }
      lines.addElement(line);
      if (end < 0) break;
      start = end + 2;
    }
    String[] result = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  /** Clears the menu and the text box. */
  public static void clear() {
    mode = 0;
    itemLines = null;
    icons = null;
    flags = null;
    boxLines = new String[0];
    boxTop = 0;
  }

  /** Sets the text box. */
  public static void setBox(int x, int y, int width, int height, int unusedA, int unusedB, int[] unusedC) {
    boxX = x;
    boxY = y;
    boxWidth = width;
    boxHeight = height;
  }

  /** Sets the text box's text. */
  public static void setBoxText(String text) {
    boxLines = wrap(text, boxWidth - 4, DCMiniGolfLasVegas.plainFont);
    boxTop = 0;
  }

  /** Scrolls the text box by lines; 0 only clamps. */
  public static void scrollBox(int lines) {
    boxTop = Math.max(0, Math.min(boxLines.length - visibleLines(), boxTop + lines));
  }

  /** Draws the visible lines of the text box. */
  public static void paintBox(Graphics graphics) {
    Font font = DCMiniGolfLasVegas.plainFont;
    graphics.setFont(font);
    graphics.setColor(1114115);
    int last = Math.min(boxLines.length, boxTop + visibleLines());
    for (int line = boxTop; line < last; line++) {
      graphics.drawString(boxLines[line], boxX + 2, boxY + 1 + (line - boxTop) * font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
  }

  /** True when the last line of the text box is visible. */
  public static boolean lastLineVisible() {
    return boxTop + visibleLines() >= boxLines.length;
  }

  private static int visibleLines() {
    return Math.max(1, (boxHeight - 2) / DCMiniGolfLasVegas.plainFont.getHeight());
  }

  /** Starts a menu of count items with its title. */
  public static void start(int count, Image image, String title, int unusedA, int unusedB, int unusedC, int width, int height, Object unusedD) {
    mode = 1;
    titleLines = wrap(title, width, DCMiniGolfLasVegas.plainFont);
    itemLines = new String[count][];
    icons = new Image[count];
    flags = new int[count];
    itemWidth = width - 16;
  }

  /** Sets an item; flag 2 marks it disabled. */
  public static void setItem(int index, Image icon, String text, int flag) {
    icons[index] = icon;
    flags[index] = flag;
    itemLines[index] = wrap(text, icon == null ? itemWidth : itemWidth - icon.getWidth() - 8, DCMiniGolfLasVegas.plainFont);
  }

  public static int[] flags() {
    return flags;
  }

  public static Image[] icons() {
    return icons;
  }

  /** Each item's text as wrapped lines. */
  public static String[][] itemLines() {
    return itemLines;
  }

  public static String[] titleLines() {
    return titleLines;
  }
}
