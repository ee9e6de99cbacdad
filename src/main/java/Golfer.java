import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** The golfer: the character on the hole, drawn with plain shapes in the choice and as the winner. */
public class Golfer {
  private static final int[] COLOURS = {14163990, 2258910, 15124250, 10033340};
  /** Start time of the winner's animation. */
  public int winnerStart;
  /** The character that plays the hole; set when the hole loads. */
  int character;
  private int shownCharacter = -1;
  private int shownSince;

  public void save(DataOutputStream stream) throws IOException {
    stream.writeInt(character);
  }

  public void load(DataInputStream stream) throws IOException {
    character = stream.readInt();
  }

  /** Readies the character choice: the next character shown starts its swing afresh. */
  public void resetChoice() {
    shownCharacter = -1;
  }

  /** Draws a character swinging its club in the choice menu. */
  public void paintChoice(int time, int character, Graphics graphics) {
    if (character != shownCharacter) {
      shownCharacter = character;
      shownSince = time;
    }
    int swing = Engine.sine[(time - shownSince) & 0x3ff] >> 7;
    drawFigure(graphics, character, GameMIDlet.screenWidth - 20, GameMIDlet.screenHeight * 3 / 5, swing);
  }

  /** The winner jumps for joy from winnerStart on. */
  public void paintWinner(int time, int character, Graphics graphics) {
    int jump = Math.abs(Engine.sine[(time - winnerStart) << 1 & 0x3ff]) >> 6;
    drawFigure(graphics, character, GameMIDlet.screenWidth >> 1, (GameMIDlet.screenHeight * 3 >> 2) - jump, 0);
  }

  private void drawFigure(Graphics graphics, int character, int x, int feet, int swing) {
    graphics.setColor(COLOURS[character & 3]);
    graphics.fillArc(x - 4, feet - 30, 8, 8, 0, 360);
    graphics.fillRect(x - 3, feet - 22, 6, 12);
    graphics.drawLine(x - 1, feet - 10, x - 4, feet);
    graphics.drawLine(x + 1, feet - 10, x + 4, feet);
    graphics.setColor(16711422);
    graphics.drawLine(x, feet - 18, x + swing, feet);
  }
}
