import javax.microedition.lcdui.Canvas;

/** Screen flow and the menu cursor over Menu.cursor; it also runs the main menu (screen 4). */
public class f {
  private final GameMIDlet midlet;
  private int count;
  private int moves;
  private boolean picked;

  f(GameMIDlet midlet) {
    this.midlet = midlet;
  }

  /** Sets the cursor and the item count. */
  public void a(int selected, int count, Object unused) {
    Menu.cursor = selected;
    this.count = count;
    moves = 0;
  }

  /** Up and down move the cursor on the next update. */
  public void b(int keyCode, int gameAction) {
    if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
      moves--;
    } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
      moves++;
    }
  }

  /** Per-frame update: applies the moves, wrapping round the items. */
  public void a(int unusedA, int unusedB) {
    if (count > 0) Menu.cursor = ((Menu.cursor + moves) % count + count) % count;
    moves = 0;
  }

  /** Goes on (1) or back (2) from the current screen. */
  public void b(int direction) {
    int screen = h.a();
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
    h.b_2(next);
  }

  void showMainMenu(int selected) {
    Menu.clear();
    Menu.start(4, null, Strings.get(0), 0, 0, 0, GameMIDlet.c_3, GameMIDlet.d_2, null);
    Menu.setItem(0, null, Strings.get(1), 0);
    Menu.setItem(1, null, Strings.get(h.a(3) == 0 ? 2 : 3), 0);
    Menu.setItem(2, null, Strings.get(4), 0);
    Menu.setItem(3, null, Strings.get(5), 0);
    a(selected, 4, null);
    picked = false;
  }

  void pressMainMenu(int keyCode, int gameAction) {
    if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
      picked = true;
    } else {
      b(keyCode, gameAction);
    }
  }

  void updateMainMenu() {
    a(0, 0);
    if (!picked) return;
    picked = false;
    switch (Menu.cursor) {
    case 0:
      h.b_2(3);
      break;
    case 1:
      h.settings[3] ^= 1;
      midlet.g();
      showMainMenu(1);
      break;
    case 2:
      h.b_2(6);
      break;
    default:
      h.b_2(13);
      break;
    }
  }
}
