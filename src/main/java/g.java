import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/** What the framework calls on the game. */
public interface g {
  /** A screen other than the main menu is entered. */
  void b();

  /** Runs the pending action after each update. */
  void a_3();

  /** Per-frame update. */
  void a(int elapsed, int unused);

  void a(Graphics graphics, boolean repaintAll);

  /** Key pressed. */
  void b(int keyCode, int gameAction);

  /** Key released. */
  void c(int keyCode, int gameAction);

  void a(Command command);
}
