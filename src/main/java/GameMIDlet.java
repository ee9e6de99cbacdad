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
  public static int c_3;
  public static int d_2;
  protected b a_3;
  protected e a_4;
  protected f a_5;
  protected j a_6;
  private Thread loop;
  /** Frames are painted here by the loop thread, so painting never overlaps an update. */
  private Image frame;
  private final Vector commands = new Vector();
  private boolean starting = true;
  private int startupUpdates;
  /**
   * The game's own data exists once its second start-up update has run; c(), d(), e() and g()
   * are called only from then on.
   */
  boolean loaded;

  /** The canvas, whose m() paints the current frame at once. */
  public static b a() {
    return h.midlet.a_3;
  }

  protected void startApp() {
    if (loop != null) {
      if (loaded) c();
      return;
    }
    a_3 = new b(this);
    c_3 = a_3.getWidth();
    d_2 = a_3.getHeight();
    frame = Image.createImage(c_3, d_2);
    a_4 = new e();
    a_5 = new f(this);
    a_6 = new j();
    h.midlet = this;
    f();
    Display.getDisplay(this).setCurrent(a_3);
    loop = new Thread(this);
    loop.start();
  }

  protected void pauseApp() {
    if (loaded) d();
  }

  protected void destroyApp(boolean unconditional) {
    if (loaded) e();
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
        ((g) this).a(command);
      }
      if (starting) {
        starting = a_2(elapsed, 0);
        if (++startupUpdates > 1) loaded = true;
        if (!starting) h.b_2(14);
        a_3.m();
      } else {
        if (h.a() == 4) {
          d(elapsed, 0);
          a_5.updateMainMenu();
        } else {
          ((g) this).a(elapsed, 0);
          ((g) this).a_3();
        }
        if (h.a_3) a_3.m();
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
      a(graphics);
    } else if (h.a() == 4) {
      d(graphics);
    } else {
      ((g) this).a(graphics, true);
    }
    return frame;
  }

  void keyPressed(int keyCode, int gameAction) {
    if (!starting && h.a() == 4) {
      a_5.pressMainMenu(keyCode, gameAction);
    } else {
      ((g) this).b(keyCode, gameAction);
    }
  }

  void keyReleased(int keyCode, int gameAction) {
    if (starting || h.a() != 4) ((g) this).c(keyCode, gameAction);
  }

  /** Commands are handed to the game by the loop thread, before its next update. */
  void commandAction(Command command) {
    commands.addElement(command);
  }

  /** Once at start: fonts and the splash image. */
  protected abstract void f();

  /** Start-up update; true while start-up runs. */
  protected abstract boolean a_2(int elapsed, int unused);

  /** Start-up paint. */
  protected abstract void a(Graphics graphics);

  /** Resume: startApp again, showNotify. */
  protected abstract void c();

  /** Interrupt: pauseApp, hideNotify. */
  protected abstract void d();

  /** Save on leave: destroyApp. */
  protected abstract void e();

  /** The settings changed. */
  protected abstract void g();

  /** Main menu update. */
  protected abstract void d(int elapsed, int unused);

  /** Main menu paint. */
  protected abstract void d(Graphics graphics);
}
