import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/** What the framework calls on the game. */
public interface Game {
  /** A screen other than the main menu is entered. */
  void enterScreen();

  /** Runs the pending action after each update. */
  void runPendingAction();

  /** Per-frame update. */
  void update(int elapsed, int unused);

  void paint(Graphics graphics, boolean repaintAll);

  /** Key pressed. */
  void handleKeyPressed(int keyCode, int gameAction);

  /** Key released. */
  void handleKeyReleased(int keyCode, int gameAction);

  void handleCommand(Command command);
}
