import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The framework around the game: it owns the canvas, the music, the screen flow and the best
 * scores, and runs the loop thread that updates and paints the current screen about every 40 ms.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable {
  private static final int FRAME_MILLIS = 40;
  /** Canvas width and height. */
  public static int screenWidth;
  public static int screenHeight;
  protected MainCanvas canvas;
  protected Music music;
  protected ScreenFlow flow;
  protected BestScores bestScores;
  private Thread loop;
  /** Frames are painted here by the loop thread, so painting never overlaps an update. */
  private Image frame;
  private final Vector commands = new Vector();
  private boolean starting = true;
  private int startupUpdates;
  /**
   * The game's own data exists once its second start-up update has run; resume(), interrupt(),
   * saveOnExit() and settingsChanged() are called only from then on.
   */
  boolean loaded;

  /** The canvas, whose paintNow() paints the current frame at once. */
  public static MainCanvas canvas() {
    return Framework.midlet.canvas;
  }

  protected void startApp() {
    if (loop != null) {
      if (loaded) resume();
      return;
    }
    canvas = new MainCanvas(this);
    screenWidth = canvas.getWidth();
    screenHeight = canvas.getHeight();
    frame = Image.createImage(screenWidth, screenHeight);
    music = new Music();
    flow = new ScreenFlow(this);
    bestScores = new BestScores();
    Framework.midlet = this;
    init();
    Display.getDisplay(this).setCurrent(canvas);
    loop = new Thread(this);
    loop.start();
  }

  protected void pauseApp() {
    if (loaded) interrupt();
  }

  protected void destroyApp(boolean unconditional) {
    if (loaded) saveOnExit();
  }

  public void run() {
    long last = System.currentTimeMillis();
    while (true) {
      long now = System.currentTimeMillis();
      int elapsed = (int) (now - last);
      last = now;
      while (!commands.isEmpty()) {
        Command command = (Command) commands.firstElement();
        commands.removeElementAt(0);
        ((Game) this).handleCommand(command);
      }
      if (starting) {
        starting = updateStartup(elapsed, 0);
        if (++startupUpdates > 1) loaded = true;
        if (!starting) Framework.showScreen(14);
        canvas.paintNow();
      } else {
        if (Framework.screen() == 4) {
          updateMenuScreen(elapsed, 0);
          flow.updateMainMenu();
        } else {
          ((Game) this).update(elapsed, 0);
          ((Game) this).runPendingAction();
        }
        if (Framework.dirty) canvas.paintNow();
      }
      try {
        Thread.sleep(Math.max(1, FRAME_MILLIS - (System.currentTimeMillis() - now)));
      } catch (InterruptedException ex) {
        return;
      }
    }
  }

  /** Paints the current screen into the frame; only the loop thread calls it. */
  Image paintFrame() {
    Graphics graphics = frame.getGraphics();
    if (starting) {
      paintStartup(graphics);
    } else if (Framework.screen() == 4) {
      paintMenuScreen(graphics);
    } else {
      ((Game) this).paint(graphics, true);
    }
    return frame;
  }

  void keyPressed(int keyCode, int gameAction) {
    if (!starting && Framework.screen() == 4) {
      flow.pressMainMenu(keyCode, gameAction);
    } else {
      ((Game) this).handleKeyPressed(keyCode, gameAction);
    }
  }

  void keyReleased(int keyCode, int gameAction) {
    if (starting || Framework.screen() != 4) ((Game) this).handleKeyReleased(keyCode, gameAction);
  }

  /** Commands are handed to the game by the loop thread, before its next update. */
  void commandAction(Command command) {
    commands.addElement(command);
  }

  /** Once at start: fonts and the splash image. */
  protected abstract void init();

  /** Start-up update; true while start-up runs. */
  protected abstract boolean updateStartup(int elapsed, int unused);

  /** Start-up paint. */
  protected abstract void paintStartup(Graphics graphics);

  /** Resume: startApp again, showNotify. */
  protected abstract void resume();

  /** Interrupt: pauseApp, hideNotify. */
  protected abstract void interrupt();

  /** Save on leave: destroyApp. */
  protected abstract void saveOnExit();

  /** The settings changed. */
  protected abstract void settingsChanged();

  /** Main menu update. */
  protected abstract void updateMenuScreen(int elapsed, int unused);

  /** Main menu paint. */
  protected abstract void paintMenuScreen(Graphics graphics);
}
