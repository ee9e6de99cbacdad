import javax.microedition.lcdui.Canvas;

/** Screen flow and the menu cursor over Menu.cursor; it also runs the main menu (screen 4). */
public class ScreenFlow {
  private final GameMIDlet midlet;
  private int count;
  private int moves;
  private boolean picked;

  ScreenFlow(GameMIDlet midlet) {
    this.midlet = midlet;
  }

  /** Sets the cursor and the item count. */
  public void setCursor(int selected, int count, Object unused) {
    Menu.cursor = selected;
    this.count = count;
    moves = 0;
  }

  /** Up and down move the cursor on the next update. */
  public void moveCursor(int keyCode, int gameAction) {
    if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
      moves--;
    } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
      moves++;
    }
  }

  /** Per-frame update: applies the moves, wrapping round the items. */
  public void update(int unusedA, int unusedB) {
    if (count > 0) Menu.cursor = ((Menu.cursor + moves) % count + count) % count;
    moves = 0;
  }

  /** Goes on (1) or back (2) from the current screen. */
  public void go(int direction) {
    int screen = Framework.screen();
    int next = 4;
    if (direction == 1 && screen == 3) {
      next = 5;
    } else if (direction == 1 && screen == 5) {
      next = 7;
    } else if (direction == 1 && screen == 6) {
      next = 8;
    } else if (screen == 3) {
      next = 14;
    }
    Framework.showScreen(next);
  }

  void showMainMenu(int selected) {
    Menu.clear();
    Menu.start(4, null, Strings.get(0), 0, 0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight, null);
    Menu.setItem(0, null, Strings.get(1), 0);
    Menu.setItem(1, null, Strings.get(Framework.setting(3) == 0 ? 2 : 3), 0);
    Menu.setItem(2, null, Strings.get(4), 0);
    Menu.setItem(3, null, Strings.get(5), 0);
    setCursor(selected, 4, null);
    picked = false;
  }

  void pressMainMenu(int keyCode, int gameAction) {
    if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
      picked = true;
    } else {
      moveCursor(keyCode, gameAction);
    }
  }

  void updateMainMenu() {
    update(0, 0);
    if (!picked) return;
    picked = false;
    switch (Menu.cursor) {
    case 0:
      Framework.showScreen(3);
      break;
    case 1:
      Framework.settings[3] ^= 1;
      midlet.settingsChanged();
      showMainMenu(1);
      break;
    case 2:
      Framework.showScreen(6);
      break;
    default:
      Framework.showScreen(13);
      break;
    }
  }
}
