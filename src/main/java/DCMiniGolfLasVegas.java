/*
 * Runs a mini-golf game as a MIDlet through a numbered state machine. The static field state
 * selects what update() advances and what paint() draws, and setState() is the one place that
 * switches states and rebuilds the texts, menu, commands and music for the new one.
 * handleKeyPressed, handleKeyReleased and handleCommand fold key presses and soft commands into
 * the static bit set keys, which update() reads and usually clears on each tick. Game progress
 * lives in gameValues and the per-player score arrays: saveGame writes it to record "z" and
 * loadGame reads it back in the same order, while course unlocks go to record "x". The Engine
 * instance game loads holes, simulates play in 40 ms steps and paints the course, and Menu and
 * flow drive the menu screens.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCMiniGolfLasVegas extends GameMIDlet implements Game {
  /**
   * Bits within keys. KEY_UP and KEY_DOWN stay set until the logic resets keys. KEY_FIRE is
   * cleared on release. KEY_ZERO is also dropped after each simulation step that does not end the
   * hole.
   */
  private static final int KEY_UP = 0x10;
  private static final int KEY_DOWN = 0x20;
  private static final int KEY_FIRE = 0x400;
  private static final int KEY_ZERO = 0x800;
  /**
   * Set only by handleCommand. They sit above every key bit, which tops out at 0x800000, so a soft
   * command never overlaps a key press.
   */
  private static final int CMD_CONFIRM = 0x1000000;
  private static final int CMD_BACK = 0x2000000;
  /**
   * Each random draw updates seed as (seed + 1) times this value, letting int arithmetic wrap.
   * Callers then take high bits with >>> or >> before using a modulo.
   */
  private static final int RANDOM_MULTIPLIER = -1644122275;
  /**
   * Used by openDownloadPage when the Download-URL application property cannot be read or is null.
   */
  private static final String DEFAULT_DOWNLOAD_URL = "http://portal.example/games";

  /**
   * 0 means nothing to do; 1 makes runPendingAction() call flow.go(2) once.
   */
  private int pendingAction = 0;
  /**
   * Eight shared commands, created once in updateCommands and swapped per state there. Index 5
   * carries fireCommandImage during play, and index 6 is added on pause menu 27, where
   * handleCommand turns it into two flow.go(2) calls.
   */
  private static Command[] commands;
  private Image fireCommandImage;
  private Image scrollArrows;
  /**
   * Shared int slots, allocated with 27 entries in updateStartup: 4 is the playing track, 5 the
   * simulation clock, 6 the hole-select flag, 7 the course, 8 the hole, 9 the count of human
   * players, 12 the new-best flag, 15 to 18 the text box width, height, x and y, 19 to 21 the
   * standings layout, 22 the resumable-game flag, 23 the saved state, 24 the loading percent, 25
   * the key history and 26 the unlock flag.
   */
  public static int[] gameValues;
  /**
   * While this is set, showProgress returns false, which aborts loading, and updateMusic selects
   * no track. handleInterrupt clears it after pausing.
   */
  private static boolean interrupted;
  /**
   * Current screen of the state machine. 666 is the error screen, which update or paint sets when
   * either one throws.
   */
  private static int state;
  /**
   * Shared random state for computer scores, hint and result texts, the hole-select character and
   * tile pattern 6.
   */
  private static int seed;
  private static Engine game;
  /**
   * time holds the milliseconds since startTime. Startup states 0 and 1 reset startTime, so the 2
   * s and 5 s splash timeouts count from those points.
   */
  private long startTime;
  private int time;
  private String errorText = "";
  private static String[] loadingLines;
  private int dialogType;
  /**
   * Loaded on first use by setDialog. paintDialog places the dialog text below its height.
   */
  private Image dialogImage = null;
  public static Font plainFont;
  private static Font boldFont;
  private static Font dialogFont;
  private String[] dialogLines;
  /**
   * Set when a hole ends with Engine.hole[Engine.STROKES] equal to Engine.hole[Engine.LIMIT].
   * showInfoDialog clears it, and showConfirmDialog clears it after using it.
   */
  private static boolean strokeLimitReached;
  private static Command confirmCommand;
  private static Command backCommand;
  private static Command altConfirmCommand;
  private static Command dialogOkCommand;
  private static Command dialogAcceptCommand;
  private static Command stopCommand;
  private static Command altBackCommand;
  private static Command dialogContinueCommand;
  private static Command exitCommand;
  private boolean started = false;
  /**
   * Input bit set shared by the key handlers, handleCommand and update. setState clears it on
   * every state change, so no press carries over into a new screen.
   */
  private static int keys;
  private static int lastScreenKey;
  /**
   * Character index for each player slot 0..3. Slots below gameValues[9] are human, and the rest
   * are filled with unpicked characters in state 9.
   */
  private int[] playerCharacters = {0, 1, 2, 3};
  /**
   * holeScores holds the current hole's points and totalScores the sum over holes. ranking holds
   * player indices, highest total first, as finishPlayerHole leaves them.
   */
  private int[] holeScores = new int[4];
  private int[] totalScores = new int[4];
  private int[] ranking = {0, 1, 2, 3};
  /**
   * Characters already picked in state 9. They are reset when the player count is chosen in state
   * 8.
   */
  private boolean[] characterTaken = new boolean[4];
  private int currentPlayer;
  /**
   * Eight colours that paintHeader uses twice each, for a band and its mirror, filled in by
   * loadImages.
   */
  private int[] headerColors;
  private static Font smallFont;
  private static Font textFont;
  private static Font titleFont;
  /**
   * Lines cycled in the header, wrapped to titleWidth. paintHeader replaces them with
   * Menu.titleLines() in menu modes 1 and 2.
   */
  private String[] titleLines;
  private int titleWidth;
  /**
   * Index of the first menu row drawn. paintMenu keeps it between the cursor and the visible
   * range.
   */
  int scrollTop = 0;
  /**
   * One unlock flag per course, with course 0 unlocked from the start. Only the first three appear
   * in menus, and all eight are stored as bytes in record "x".
   */
  private boolean[] unlocked = {true, false, false, false, false, false, false, false};
  /**
   * The course preview frame grows over 1024 ms after the cursor moves. highlightIndex remembers
   * the cursor so that a move restarts the growth.
   */
  private int highlightTime;
  private int highlightIndex;
  private Image[] coursePreviews;
  /**
   * The 13 tiles cut from sheet image 38 in loadImages, indexed as colour * 3 + frame.
   */
  private Image[] tiles;
  /**
   * Three label strings followed by three value strings for each character. It becomes null when
   * any combined line would not fit the screen.
   */
  private String[] characterStats;
  private int tileColumns;
  private int tileRows;
  /**
   * tileTime counts up to 35000 ms per pattern in updateMenuScreen, and tilePattern cycles through
   * 12 patterns that paintTiles understands.
   */
  private int tileTime;
  private int tilePattern;

  static {
    // These fonts are fixed here for startup and dialogs. init() sets the separate menu and title
    // fonts.
    seed = 1231312;
    plainFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
    dialogFont = plainFont;
  }

  /**
   * startTime is taken at construction, so the first updateStartup measures time from creation.
   */
  public DCMiniGolfLasVegas() {
    startTime = System.currentTimeMillis();
  }

  /**
   * Coming back from a pause asks updateMusic to pick the track for the current state again.
   */
  protected final void resume() {
    updateMusic();
  }

  /**
   * Only flags the pause. handleInterrupt does the saving and state change on the next update
   * tick.
   */
  protected final void interrupt() {
    interrupted = true;
  }

  /**
   * Callers set gameValues[22] before calling, which chooses between a full snapshot and a record
   * holding a single 0 that means nothing can be continued.
   */
  private final void saveGame() {
    // Progress is not stored while the cheat is active.
    if (gameValues[26] == 1) {
      return;
    }
    // Any exception abandons the save silently and skips Framework.closeStore().
    try {
      DataOutputStream stream = Framework.openWriter("z");
      // The record layout must match loadGame field for field. gameValues[22] is 1 only when a game
      // in progress follows; otherwise the record holds just this int.
      stream.writeInt(gameValues[22]);
      if (gameValues[22] == 1) {
        stream.writeInt(gameValues[12]);
        // The state is stored here, but loadGame reads it into gameValues[23] rather than into
        // state. Case 32 restores it only when it lies in 12..26.
        stream.writeInt(state);
        stream.writeInt(gameValues[6]);
        stream.writeInt(gameValues[7]);
        stream.writeInt(gameValues[8]);
        stream.writeInt(gameValues[9]);
        for (int player = 0; player < 4; player++) {
          stream.writeInt(playerCharacters[player]);
          stream.writeInt(holeScores[player]);
          stream.writeInt(totalScores[player]);
          stream.writeInt(ranking[player]);
        }
        stream.writeInt(currentPlayer);
        stream.writeInt(Engine.phase);
        // All 40 slots of the current hole's Engine.hole array are stored, including its points,
        // strokes and limit.
        for (int n = 0; n < 40; n++) {
          stream.writeInt(Engine.hole[n]);
        }
        stream.writeInt(Engine.ballX);
        stream.writeInt(Engine.ballY);
        // Two bytes per object. loadGame reads them only when Engine.objects exists at load time,
        // so the object count must match there for the golfer data after them to line up.
        if (Engine.objects != null) {
          for (int n = 0; n < Engine.objects.length; n++) {
            stream.write(Engine.objects[n][Engine.ACTIVE]);
            stream.write(Engine.objects[n][Engine.FLASH]);
          }
        }
        // The golfer writes its own data last, in whatever format golfer.load expects.
        game.golfer.save(stream);
      }
      Framework.closeStore();
      return;
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * Reads record "z" in saveGame's order. It runs once at startup, to learn whether a resumable
   * game exists, and twice in state 32, before and after loadHole.
   */
  private final void loadGame() {
    // On any exception, fields already read keep their new values and the rest keep their old
    // ones. Framework.closeStore() is skipped.
    try {
      DataInputStream stream = Framework.openReader("z");
      gameValues[22] = stream.readInt();
      if (gameValues[22] == 1) {
        gameValues[12] = stream.readInt();
        gameValues[23] = stream.readInt();
        gameValues[6] = stream.readInt();
        gameValues[7] = stream.readInt();
        gameValues[8] = stream.readInt();
        gameValues[9] = stream.readInt();
        for (int player = 0; player < 4; player++) {
          playerCharacters[player] = stream.readInt();
          holeScores[player] = stream.readInt();
          totalScores[player] = stream.readInt();
          ranking[player] = stream.readInt();
        }
        currentPlayer = stream.readInt();
        Engine.phase = stream.readInt();
        for (int n = 0; n < 40; n++) {
          Engine.hole()[n] = stream.readInt();
        }
        Engine.ballX = stream.readInt();
        Engine.ballY = stream.readInt();
        if (Engine.objects != null) {
          for (int n = 0; n < Engine.objects.length; n++) {
            Engine.objects[n][Engine.ACTIVE] = (byte) stream.read();
            Engine.objects[n][Engine.FLASH] = (byte) stream.read();
          }
        }
        game.golfer.load(stream);
      }
      Framework.closeStore();
      return;
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * Only the three play states are saved as resumable. Exiting from a menu or result screen leaves
   * the last record unchanged.
   */
  protected final void saveOnExit() {
    switch (state) {
    case 14:
    case 21:
    case 24:
      gameValues[22] = 1;
      saveGame();
      break;
    default:
      break;
    }
  }

  /**
   * Image 34 is loaded here because paintStartup draws it before updateStartup loads anything
   * else.
   */
  protected final void init() {
    Engine.image(34);
    smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    textFont = smallFont;
    titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
  }

  /**
   * Returns true while startup continues and false once it hands over in state 39. State 0
   * restarts the clock, state 1 loads everything and waits 2 s or any key, and state 2 waits 5 s
   * or the confirm command. For example, at time 2001 with no keys, state 1 moves on to 2.
   */
  protected final boolean updateStartup(int unusedA, int unusedB) {
    time = (int) (System.currentTimeMillis() - startTime);
    switch (state) {
    case 0:
      state = 1;
      startTime = System.currentTimeMillis();
      break;
    case 1:
      // State 1 runs on every call, so this guard makes the loading happen only once.
      if (game == null) {
        game = new Engine(0, 0, screenWidth, screenHeight);
        Engine.freeMemory();
        // gameValues must exist before loadGame, which writes into it.
        gameValues = new int[27];
        loadGame();
        fireCommandImage = Engine.image(35);
        loadImages();
        updateMusic();
        // If the unlock record is missing or short, the flags not read keep their defaults.
        try {
          DataInputStream stream = Framework.openReader("x");
          for (int course = 0; course < 8; course++) {
            unlocked[course] = stream.readByte() == 1;
          }
          Framework.closeStore();
        } catch (Exception ex) {
        }
        Engine.freeMemory();
        // Presses made during loading are discarded, so they cannot skip the splash wait that
        // follows.
        keys = 0;
      }
      if (time <= 2000 && keys == 0) {
        break;
      }
      setState(2);
      startTime = System.currentTimeMillis();
      break;
    case 2:
      // Only the confirm command skips the logo. Plain keys do not.
      if (time <= 5000 && (keys & CMD_CONFIRM) == 0) {
        break;
      }
      setState(39);
      keys = 0;
      return false;
    default:
      break;
    }
    return true;
  }

  protected final void paintStartup(Graphics graphics) {
    switch (state) {
    case 0:
    case 1:
      graphics.setColor(16711422);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(Engine.image(34), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
      graphics.setColor(65793);
      graphics.setFont(textFont);
      graphics.drawString(Strings.get(108), screenWidth >> 1, screenHeight - textFont.getHeight() * 3 / 2, Graphics.TOP | Graphics.HCENTER);
      return;
    default:
      paintLogo(graphics);
      return;
    }
  }

  /**
   * Setting 3 equal to 0 means sound is on. When that changes, gameValues[4] is set to -1 so that
   * updateMusic restarts or releases the track.
   */
  protected final void settingsChanged() {
    boolean wasEnabled = music.soundOn;
    music.setSound(Framework.setting(3) == 0);
    if (music.soundOn != wasEnabled) {
      gameValues[4] = -1;
      updateMusic();
    }
  }

  /**
   * Dialog commands live outside the commands array, so updateCommands never removes them. They
   * are removed here on every screen change.
   */
  private void removeDialogCommands() {
    if (dialogOkCommand != null) canvas.remove(dialogOkCommand);
    if (stopCommand != null) canvas.remove(stopCommand);
    if (dialogAcceptCommand != null) canvas.remove(dialogAcceptCommand);
    if (altBackCommand != null) canvas.remove(altBackCommand);
    if (exitCommand != null) canvas.remove(exitCommand);
    if (dialogContinueCommand != null) canvas.remove(dialogContinueCommand);
  }

  /**
   * Framework screens 14, 7, 13, 6 and 5 only set up a dialog or silence the music. Any other
   * screen opens main menu state 5, unless the game came from state 38, which returns control to
   * flow through pendingAction.
   */
  public final void enterScreen() {
    removeDialogCommands();
    if (Framework.screen() == 14) {
      // Before the menu has been entered once, screen 14 forwards to screen 4 instead of showing
      // its dialog.
      if (!started) {
        Framework.showScreen(4);
        return;
      }
      showStartDialog();
      return;
    }
    if (Framework.screen() == 7) {
      stopSound();
      return;
    }
    if (Framework.screen() == 13) {
      showQuitDialog();
      return;
    }
    if (Framework.screen() == 6) {
      showInfoDialog();
      return;
    }
    if (Framework.screen() == 5) {
      showConfirmDialog();
      return;
    }
    // Wrapped once, on first use, to the full screen width in the bold font.
    if (loadingLines == null) loadingLines = Menu.wrap(Strings.get(170), screenWidth, boldFont);
    if (state == 38) {
      setState(39);
      pendingAction = 1;
      return;
    }
    setState(5);
    // Marks the menu as entered, so later visits to screen 14 show the start dialog.
    started = true;
    pendingAction = 0;
  }

  /**
   * Each request triggers one flow.go(2) and then resets pendingAction, so repeated calls do
   * nothing until a state asks again.
   */
  public final void runPendingAction() {
    switch (pendingAction) {
    case 0:
      return;
    case 1:
      flow.go(2);
      break;
    default:
      break;
    }
    pendingAction = 0;
  }

  private final void finishPlayerHole() {
    currentPlayer++;
    // Players with an index below gameValues[9] are human. After the last human plays, the
    // remaining slots are scored as computer players and all totals are updated together.
    if (currentPlayer >= gameValues[9]) {
      currentPlayer = 0;
      // Computer players get a random score for the hole.
      for (int player = gameValues[9]; player < 4; player++) {
        seed = (seed + 1) * RANDOM_MULTIPLIER;
        // Strokes stay in 1..9, so Engine.pointsByStrokes[strokes - 1] indexes 0..8. For example,
        // Engine.hole[Engine.PAR] of 3 plus a random 2 gives 5, which is index 4.
        int strokes = Math.max(1, Math.min(9, Engine.hole[Engine.PAR] + (seed >>> 3) % 3));
        holeScores[player] = Engine.pointsByStrokes[strokes - 1];
        seed = (seed + 1) * RANDOM_MULTIPLIER;
        // Adds Engine.BONUS_POINTS times a value from 0 to Engine.hole[Engine.BONUSES].
        holeScores[player] += Engine.BONUS_POINTS * ((seed >>> 3) % (Engine.hole[Engine.BONUSES] + 1));
      }
      totalScores[0] += holeScores[0];
      totalScores[1] += holeScores[1];
      totalScores[2] += holeScores[2];
      totalScores[3] += holeScores[3];
      // The pairwise swaps leave position upper holding the lowest total of positions 0..upper,
      // which yields a full highest-first order. For example, totals 5, 9, 9, 2 with ranking 0, 1,
      // 2, 3 give 2, 1, 0, 3.
      for (int upper = 3; upper >= 0; upper--) {
        for (int lower = upper - 1; lower >= 0; lower--) {
          if (totalScores[ranking[upper]] > totalScores[ranking[lower]]) {
            int swap = ranking[upper];
            ranking[upper] = ranking[lower];
            ranking[lower] = swap;
          }
        }
      }
      // Once the computer scores are in, state 16 shows the standings, and advanceHole then moves
      // to the next hole.
      setState(16);
      return;
    }
    // The next human player takes the same hole through a fresh load in state 31.
    setState(31);
  }

  /**
   * Called on every update tick while Framework screen 7 or 8 is showing. It leaves play for state
   * 39, calls flow.go(1) and then asks the platform to open the download address, ignoring any
   * failure.
   */
  private void openDownloadPage() {
    setState(39);
    flow.go(1);
    String url;
    try {
      url = getAppProperty("Download-URL");
    } catch (Exception ex) {
      url = DEFAULT_DOWNLOAD_URL;
    }
    if (url == null) url = DEFAULT_DOWNLOAD_URL;
    try {
      platformRequest(url);
      return;
    } catch (Exception ex) {
      return;
    }
  }

  /**
   * When loadHole fails it has already moved to state 39, and only keys are cleared. Otherwise the
   * intro state depends on mode. Hole-select games use 25 then 24, hole 9 uses 19 or 20 then 21,
   * and normal holes use 12 or 13 then 14. Single-player games skip the player-number screens 12
   * and 19.
   */
  private final void startHole() {
    showProgress(0);
    if (!loadHole()) {
      keys = 0;
      return;
    }
    // Hole 9 is the extra hole that state 18 starts. Its stroke limit of 3 is what setState(15 or
    // 26) compares against.
    if (gameValues[8] == 9) Engine.hole[Engine.LIMIT] = 3;
    if (gameValues[6] == 1) {
      setState(25);
    } else if (gameValues[8] == 9) {
      if (gameValues[9] <= 1) {
        setState(20);
      } else {
        setState(19);
      }
    } else if (gameValues[9] <= 1) {
      setState(13);
    } else {
      setState(12);
    }
    keys = 0;
    // One 40 ms step with no input runs right after the load, before the intro text is drawn over
    // the course.
    game.step(keys, 40);
  }

  private final void handleInterrupt() {
    // Set by interrupt() and by the back command during play. Play states are saved as resumable
    // and sent to pause menu 27, or 28 from state 24.
    if (interrupted) {
      music.pause();
      switch (state) {
      case 14:
      case 21:
        gameValues[22] = 1;
        saveGame();
        setState(27);
        break;
      case 24:
        gameValues[22] = 1;
        saveGame();
        setState(28);
        break;
      default:
        updateMusic();
        break;
      }
      interrupted = false;
    }
  }

  /**
   * Drives winner screen 23. Confirm or fire leaves through state 39 and pendingAction, and keys
   * are cleared on every tick.
   */
  private final void updateResultScreen(int elapsed) {
    updateMenuScreen(elapsed, 0);
    if ((keys & (CMD_CONFIRM | KEY_FIRE)) != 0) {
      setState(39);
      pendingAction = 1;
    }
    keys = 0;
  }

  /**
   * Runs for standings state 16 on its first tick.
   */
  private final void advanceHole(int elapsed) {
    updateMenuScreen(elapsed, 0);
    keys = 0;
    gameValues[8]++;
    currentPlayer = 0;
    // Hole scores restart for the next hole, while totals carry on.
    holeScores = new int[4];
    // After hole index 1, the game is saved as finished and control passes to flow.go(1) instead of
    // loading another hole.
    if (gameValues[8] > 1) {
      gameValues[22] = 0;
      saveGame();
      flow.go(1);
      return;
    }
    setState(31);
  }

  /**
   * Dialog type 2 with OK and exit. handleCommand maps OK to flow.go(1) and exit to
   * notifyDestroyed().
   */
  private void showQuitDialog() {
    setDialog(2);
    canvas.add(dialogOkCommand, null);
    canvas.add(exitCommand, null);
  }

  /**
   * Screen 7 only pauses the music, and paint blanks the screen while it shows.
   */
  private void stopSound() {
    music.pause();
  }

  private void showStartDialog() {
    setDialog(2);
    canvas.add(dialogOkCommand, null);
    canvas.add(exitCommand, null);
  }

  /**
   * Clearing strokeLimitReached here stops an earlier stroke limit from skipping a later confirm
   * dialog.
   */
  private void showInfoDialog() {
    strokeLimitReached = false;
    setDialog(1);
    canvas.add(dialogContinueCommand, null);
    canvas.add(exitCommand, null);
  }

  /**
   * After a hole that hit its stroke limit, the confirm dialog is skipped once and flow.go(2) is
   * requested instead.
   */
  private void showConfirmDialog() {
    if (strokeLimitReached) {
      pendingAction = 1;
      strokeLimitReached = false;
      return;
    }
    setDialog(3);
    canvas.add(dialogOkCommand, null);
    canvas.add(exitCommand, null);
  }

  /**
   * Types 1, 3 and 2 map to texts 169, 174 and 173, wrapped to the screen width minus 20 in
   * dialogFont. Any other type leaves the previous lines in place.
   */
  private void setDialog(int type) {
    if (dialogImage == null) dialogImage = Engine.image(67);
    this.dialogType = type;
    if (type == 1) {
      dialogLines = Menu.wrap(Strings.get(169), screenWidth - 20, dialogFont);
      return;
    }
    if (type == 3) {
      dialogLines = Menu.wrap(Strings.get(174), screenWidth - 20, dialogFont);
      return;
    }
    if (type == 2) {
      dialogLines = Menu.wrap(Strings.get(173), screenWidth - 20, dialogFont);
    }
  }

  /**
   * The image is drawn at y 20, and text starts at its height plus 30, which leaves a 10 pixel gap
   * below it. The clip is reset before and after, so the dialog covers the whole screen.
   */
  private void paintDialog(Graphics graphics) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(255, 0, 0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    if (dialogImage != null) graphics.drawImage(dialogImage, screenWidth / 2, 20, Graphics.TOP | Graphics.HCENTER);
    graphics.setColor(255, 255, 255);
    int y = dialogImage.getHeight() + 30;
    graphics.setFont(dialogFont);
    if (dialogType == 1) {
      for (int line = 0; line < dialogLines.length; line++) {
        graphics.drawString(dialogLines[line], screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += dialogFont.getHeight();
      }
    }
    if (dialogType == 2 || dialogType == 3) {
      for (int line = 0; line < dialogLines.length; line++) {
        graphics.drawString(dialogLines[line], screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
        y += dialogFont.getHeight();
      }
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Dialog screens freeze all game logic. The try block turns any exception into error state 666
   * with its message.
   */
  public final void update(int unusedA, int unusedB) {
    int screen = Framework.screen();
    if (screen == 13 || screen == 6 || screen == 5 || screen == 14) return;
    if (screen == 7 || screen == 8) openDownloadPage();
    try {
      int now = (int) (System.currentTimeMillis() - startTime);
      // Menu animations receive at most 100 ms per tick, so a long stall does not jump them
      // forward.
      int elapsed = Math.min(100, now - time);
      time = now;
      // Handling the pause first means a paused play state is saved and replaced before it can run
      // another step.
      handleInterrupt();
      switch (state) {
      // Each main menu tick resets the game to a one-player full game. Continuing through state 32
      // reloads these values from the record.
      case 5:
        gameValues[6] = 0;
        gameValues[7] = 0;
        gameValues[8] = 0;
        gameValues[9] = 1;
        updateMenuScreen(elapsed, 0);
        if ((keys & CMD_CONFIRM) != 0 || (keys & KEY_FIRE) != 0) {
          // Without a saved game the menu has no first entry, so the index is shifted by one. 0
          // always continues (state 32), 1 starts a full game, and 2 starts hole-select mode with
          // gameValues[6] = 1.
          switch (Menu.cursor + (gameValues[22] == 0 ? 1 : 0)) {
          case 0:
            setState(32);
            break;
          case 1:
            gameValues[6] = 0;
            setState(6);
            break;
          case 2:
            gameValues[6] = 1;
            setState(10);
            break;
          default:
            break;
          }
        }
        if ((keys & CMD_BACK) != 0) {
          setState(39);
          this.pendingAction = 1;
        }
        this.flow.update(0, 0);
        keys = 0;
        return;
      case 6:
      case 10:
        updateMenuScreen(elapsed, 0);
        // Locked courses ignore confirm. Menu.cursor indexes the first three unlock flags,
        // matching the three rows that buildMenu creates.
        if (((keys & CMD_CONFIRM) != 0 || (keys & KEY_FIRE) != 0) && unlocked[Menu.cursor]) {
          gameValues[7] = Menu.cursor;
          if (gameValues[6] == 0) {
            setState(8);
          } else {
            setState(11);
          }
        }
        if ((keys & CMD_BACK) != 0) setState(5);
        this.flow.update(0, 0);
        keys = 0;
        return;
      case 8:
        updateMenuScreen(elapsed, 0);
        if ((keys & CMD_CONFIRM) != 0 || (keys & KEY_FIRE) != 0) {
          // The menu rows give a player count of 1 to 4.
          gameValues[9] = Menu.cursor + 1;
          currentPlayer = 0;
          characterTaken = new boolean[4];
          // State 49 shows the loading screen and resets the golfer's selection before character
          // menu 9 opens.
          setState(49);
        }
        if ((keys & CMD_BACK) != 0) setState(6);
        this.flow.update(0, 0);
        keys = 0;
        return;
      case 9:
        updateMenuScreen(elapsed, 0);
        // A character already taken ignores confirm, so each human gets a distinct one.
        if (((keys & CMD_CONFIRM) != 0 || (keys & KEY_FIRE) != 0) && !characterTaken[Menu.cursor]) {
          characterTaken[Menu.cursor] = true;
          playerCharacters[currentPlayer] = Menu.cursor;
          currentPlayer++;
          if (currentPlayer < gameValues[9]) {
            buildMenu();
          } else {
            // Computer players get the characters nobody picked.
            int candidate = 0;
            // slot-- repeats a slot whenever the candidate is taken. For example, with two humans
            // on characters 0 and 2, slots 2 and 3 get characters 1 and 3.
            for (int slot = currentPlayer; slot < 4; slot++) {
              if (!characterTaken[candidate]) {
                playerCharacters[slot] = candidate;
              } else {
                slot--;
              }
              candidate = (candidate + 1) % 4;
            }
            // A new game overwrites any resumable record before state 31 loads the first hole.
            gameValues[22] = 0;
            saveGame();
            resetScores();
            setState(31);
          }
        }
        if ((keys & CMD_BACK) != 0) setState(8);
        this.flow.update(0, 0);
        keys = 0;
        return;
      case 11:
        updateMenuScreen(elapsed, 0);
        if ((keys & CMD_CONFIRM) != 0 || (keys & KEY_FIRE) != 0) {
          // The chosen row is the hole index, 0 or 1.
          gameValues[8] = Menu.cursor;
          currentPlayer = 0;
          seed = (seed + 1) * RANDOM_MULTIPLIER;
          // seed >> 1 can never be Integer.MIN_VALUE, so Math.abs stays non-negative and the
          // character index stays in 0..3.
          playerCharacters[0] = Math.abs(seed >> 1) % 4;
          gameValues[22] = 0;
          saveGame();
          setState(31);
        }
        if ((keys & CMD_BACK) != 0) setState(10);
        this.flow.update(0, 0);
        keys = 0;
        return;
      case 12:
        updateMenuScreen(elapsed, 0);
        // && binds tighter than ||, so fire advances only when scrollTextBox() returns true, while
        // the confirm command always advances.
        if (scrollTextBox() && (keys & KEY_FIRE) != 0 || (keys & CMD_CONFIRM) != 0) {
          setState(13);
        }
        keys = 0;
        return;
      case 13:
        updateMenuScreen(elapsed, 0);
        if (scrollTextBox() && (keys & KEY_FIRE) != 0 || (keys & CMD_CONFIRM) != 0) {
          setState(14);
        }
        keys = 0;
        return;
      case 14:
      case 21:
      case 24:
        // The game is simulated in fixed 40 ms steps.
        if (gameValues[5] < time - 400) {
          gameValues[5] = time - 400;
        }
        if (gameValues[5] > time + 40) {
          gameValues[5] = time + 40;
        }
        // The clock gameValues[5] lags time by at most 400 ms, so one update runs at most 10 steps.
        // For example, time 5000 with gameValues[5] at 3000 is pulled up to 4600 and runs 10 steps.
        // It is never more than 40 ms ahead, and then no step runs.
        while (gameValues[5] < time) {
          gameValues[5] += 40;
          // A result of 11 ends the hole. Any other result only drops KEY_ZERO, so one press of
          // the zero key reaches a single step.
          if (game.step(keys, 40) != 11) {
            keys &= ~KEY_ZERO;
            continue;
          }
          // The state the hole ends in decides what follows. State 14 goes to result 15, hole 9
          // from state 21 scores and goes to 22, and hole-select state 24 goes to 26.
          keys = 0;
          if (state == 14) {
            setState(15);
          } else if (state == 21) {
            holeScores[currentPlayer] = Engine.hole[Engine.POINTS];
            totalScores[currentPlayer] += holeScores[currentPlayer];
            gameValues[12] = 0;
            // submit receives the course index and the player's total. A return of 1 sets
            // gameValues[12], which makes state 22 add text 128.
            if (gameValues[26] == 0 && this.bestScores.submit(gameValues[7], new int[] {totalScores[currentPlayer]}, null) == 1) {
              gameValues[12] = 1;
            }
            setState(22);
          } else {
            setState(26);
          }
          // No further steps run in this tick once the hole has ended.
          break;
        }
        // Back during play does not leave directly. It flags the pause, and the next tick's
        // handleInterrupt saves and opens a pause menu.
        if ((keys & CMD_BACK) != 0) interrupted = true;
        return;
      case 15:
        updateMenuScreen(elapsed, 0);
        if (scrollTextBox() && (keys & KEY_FIRE) != 0 || (keys & CMD_CONFIRM) != 0) {
          finishPlayerHole();
        }
        keys = 0;
        return;
      case 16:
        advanceHole(elapsed);
        return;
      case 17:
        updateMenuScreen(elapsed, 0);
        if (scrollTextBox() && (keys & KEY_FIRE) != 0 || (keys & CMD_CONFIRM) != 0) {
          // Only a sole human leader goes on to extra hole 9 through state 18. A tie or a computer
          // leader clears the resumable flag and returns to flow.
          if (totalScores[ranking[0]] != totalScores[ranking[1]] && ranking[0] < gameValues[9]) {
            currentPlayer = ranking[0];
            setState(18);
          } else {
            gameValues[22] = 0;
            saveGame();
            setState(39);
            this.pendingAction = 1;
          }
        }
        keys = 0;
        return;
      case 18:
        updateMenuScreen(elapsed, 0);
        if (scrollTextBox() && (keys & KEY_FIRE) != 0 || (keys & CMD_CONFIRM) != 0) {
          // Hole index 9 makes startHole use states 19 to 21 and the stroke limit of 3.
          gameValues[8] = 9;
          setState(31);
        }
        keys = 0;
        return;
      case 19:
        updateMenuScreen(elapsed, 0);
        if (scrollTextBox() && (keys & KEY_FIRE) != 0 || (keys & CMD_CONFIRM) != 0) {
          setState(20);
        }
        keys = 0;
        return;
      case 20:
        updateMenuScreen(elapsed, 0);
        if (scrollTextBox() && (keys & KEY_FIRE) != 0 || (keys & CMD_CONFIRM) != 0) {
          setState(21);
        }
        keys = 0;
        return;
      case 22:
        updateMenuScreen(elapsed, 0);
        if (scrollTextBox() && (keys & KEY_FIRE) != 0 || (keys & CMD_CONFIRM) != 0) {
          gameValues[22] = 0;
          saveGame();
          setState(23);
        }
        return;
      case 23:
        updateResultScreen(elapsed);
        return;
      case 25:
        updateMenuScreen(elapsed, 0);
        if (scrollTextBox() && (keys & KEY_FIRE) != 0 || (keys & CMD_CONFIRM) != 0) {
          setState(24);
        }
        keys = 0;
        return;
      case 26:
        // After a hole-select result, the player returns to hole menu 11 of the same course.
        if (scrollTextBox() && (keys & KEY_FIRE) != 0 || (keys & CMD_CONFIRM) != 0) {
          setState(11);
        }
        keys = 0;
        return;
      case 27:
        // The extra command is added on every tick of this menu, and updateCommands removes it
        // again on the next state change.
        canvas.add(commands[6], null);
        updateMenuScreen(elapsed, 0);
        if ((keys & CMD_CONFIRM) != 0 || (keys & KEY_FIRE) != 0) {
          switch (Menu.cursor) {
          case 0:
            // Resume returns to the play state that was interrupted, which is 21 on hole 9 and 14
            // otherwise.
            if (gameValues[8] == 9) {
              setState(21);
              break;
            }
            setState(14);
            break;
          case 1:
            setState(39);
            this.pendingAction = 1;
            break;
          default:
            break;
          }
        }
        this.flow.update(0, 0);
        keys = 0;
        return;
      case 28:
        updateMenuScreen(elapsed, 0);
        if ((keys & CMD_CONFIRM) != 0 || (keys & KEY_FIRE) != 0) {
          switch (Menu.cursor) {
          case 0:
            setState(24);
            break;
          case 1:
            // In the hole-select pause menu, the middle entry reloads the same hole from scratch
            // through state 31.
            setState(31);
            break;
          case 2:
            setState(39);
            this.pendingAction = 1;
            break;
          default:
            break;
          }
        }
        this.flow.update(0, 0);
        keys = 0;
        return;
      case 30:
        updateMenuScreen(elapsed, 0);
        if (scrollTextBox() && (keys & KEY_FIRE) != 0 || (keys & CMD_CONFIRM) != 0) {
          setState(5);
        }
        keys = 0;
        return;
      case 31:
        startHole();
        return;
      case 32:
        showProgress(0);
        // Read first so that the course, hole and players select the level that loadHole loads.
        loadGame();
        // A false result means an interrupt arrived during loading. The state stays 32, so the
        // next tick starts over.
        if (!showProgress(2)) {
          return;
        }
        // loadHole has already set state 39 on failure.
        if (!loadHole()) {
          break;
        }
        // The second read puts back the ball position, object flags and golfer data over the
        // freshly loaded level.
        loadGame();
        if (gameValues[23] >= 12 && gameValues[23] <= 26) {
          setState(gameValues[23]);
        }
        keys = 0;
        // One empty 40 ms step runs before the restored state is shown, as in startHole.
        game.step(keys, 40);
        return;
      case 41:
        return;
      // Loading screen first, then the golfer's character choice is reset before menu 9.
      case 49:
        showProgress(0);
        game.golfer.resetChoice();
        setState(9);
        return;
      default:
        updateMenuScreen(elapsed, 0);
        return;
      }
    } catch (Exception ex) {
      state = 666;
      errorText = ex.toString();
    }
  }

  /**
   * Draws three swinging beams and two rotating line spirals behind the blinking logo and
   * sparkles. Engine.sine is always indexed with & 0x3ff, so it is treated as a 1024-entry table,
   * and 256 - angle reads it a quarter turn away to get the other axis.
   */
  final void paintLogo(Graphics graphics) {
    graphics.setColor(7999504);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    graphics.setColor(16746752);
    for (int beam = 0; beam < 3; beam++) {
      // Each beam sweeps at its own speed, (beam + 1) * time >>> 3, and starts 16 table entries
      // later. Its top half-width grows by 4 pixels per beam.
      int angle = ((beam + 1) * time >>> 3) + (beam << 4);
      int halfWidth = (screenWidth >> 4) + (beam << 2);
      int x = (Engine.sine[angle & 0x3ff] * screenWidth >> 11) + (screenWidth >> 1);
      graphics.fillTriangle(x - halfWidth, 0, x + halfWidth, 0, (beam + 2) * screenWidth / 6, screenHeight * 5 / 4);
    }
    int angle = time >>> 2;
    graphics.setColor(12398336);
    for (int spiral = 0; spiral < 2; spiral++) {
      int centerX = (screenWidth >> 1) + (Engine.sine[angle & 0x3ff] * screenWidth >> 14);
      int centerY = (screenHeight >> 1) + (Engine.sine[256 - angle & 0x3ff] * screenWidth >> 14);
      // Subtracting 512 puts the second spiral's centre half a turn from the first.
      angle -= 512;
      for (int ray = 0; ray < 32; ray++) {
        int rayAngle = (ray << 4) + (time >> 7);
        int dx = Engine.sine[rayAngle & 0x3ff] * screenWidth >> 10;
        int dy = Engine.sine[256 - rayAngle & 0x3ff] * screenWidth >> 10;
        graphics.drawLine(centerX - dx, centerY - dy, centerX + dx, centerY + dy);
      }
    }
    paintBlinkingLogo(graphics, screenHeight >> 1);
    graphics.drawImage(Engine.image(39), screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    paintSparkles(graphics);
  }

  /**
   * Draws two sparkles. Each one advances a frame every 128 ms through images 42 to 44 and jumps
   * to a new spot every third frame, giving 384 ms per spot. The >>> shifts keep the product
   * non-negative, so dx ranges from minus half to just under half of image 40's width, and dy
   * likewise over its height.
   */
  private void paintSparkles(Graphics graphics) {
    Image image = Engine.image(40);
    for (int n = 0; n < 2; n++) {
      int step = (time >>> 7) + (n << 3);
      int frame = step % 3;
      int cell = step / 3;
      int dx = (cell * RANDOM_MULTIPLIER >>> 2) % image.getWidth() - (image.getWidth() >> 1);
      int dy = (cell * RANDOM_MULTIPLIER >>> 4) % image.getHeight() - (image.getHeight() >> 1);
      graphics.drawImage(Engine.image(42 + frame), (screenWidth >> 1) + dx, (screenHeight >> 1) + dy, Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  /**
   * Bit 0x100 of time swaps images 40 and 41 every 256 ms.
   */
  private void paintBlinkingLogo(Graphics graphics, int y) {
    Image image = Engine.image(40);
    if ((time & 0x100) == 0) image = Engine.image(41);
    graphics.drawImage(image, screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
  }

  /**
   * Dialog screens and screen 7 are painted before and instead of the state switch. Any exception
   * while painting a state leads to error state 666.
   */
  public final void paint(Graphics graphics, boolean repaintAll) {
    int screen = Framework.screen();
    if (screen == 6 || screen == 13 || screen == 5 || screen == 14) {
      paintDialog(graphics);
      return;
    }
    if (screen == 7) {
      graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
      return;
    }
    try {
      switch (state) {
      case 5:
      case 6:
      case 8:
      case 9:
      case 10:
      case 11:
      case 27:
      case 28:
        paintMenuScreen(graphics);
        paintHeader(graphics);
        break;
      case 12:
      case 13:
      case 15:
      case 19:
      case 20:
      case 25:
      case 26:
        game.paint(graphics);
        paintTextBox(graphics);
        break;
      case 14:
      case 21:
      case 24:
        game.paint(graphics);
        break;
      case 17:
      case 18:
      case 22:
      case 30:
      case 41:
        paintMenuScreen(graphics);
        paintTextBox(graphics);
        paintHeader(graphics);
        break;
      case 23:
        paintMenuScreen(graphics);
        paintBlinkingLogo(graphics, (screenHeight >> 1) + (Engine.image(47).getHeight() >> 1));
        game.golfer.paintWinner(time, playerCharacters[currentPlayer], graphics);
        paintSparkles(graphics);
        paintHeader(graphics);
        break;
      case 31:
      case 32:
      case 49:
        paintMenuScreen(graphics);
        paintLoading(graphics);
        break;
      case 666:
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        graphics.setColor(-1);
        graphics.drawString("ERROR", 0, 0, 0);
        graphics.drawString(errorText, 0, textFont.getHeight(), 0);
        break;
      default:
        break;
      }
    } catch (Exception ex) {
      state = 666;
      errorText = ex.toString();
    }
  }

  /**
   * Height left for menu rows between the header and the bottom arrow. scrollArrows holds three
   * stacked cells, so a third of its height is one arrow. For example, a screen 208 high with a 30
   * pixel header and an 18 pixel arrow image gives 164 - 15 = 149.
   */
  private final int listHeight() {
    int bottom = screenHeight - Engine.image(47).getHeight() - 2 - 2 * scrollArrows.getHeight() / 3;
    return bottom - (20 - scrollArrows.getHeight() / 3 + 1);
  }

  /**
   * Lays out the text box in gameValues[15..18]. It is 5 pixels from the left, screenWidth - 10
   * wide, below the header plus the portrait height minus 10, and reaches 28 pixels above the
   * bottom. For example, a 176x208 screen with a 30 pixel header and a 40 pixel portrait gives y
   * 64, height 116 and width 166.
   */
  public final void showText(String text) {
    gameValues[15] = screenWidth - 10;
    gameValues[16] = screenHeight - 20 - 8;
    gameValues[17] = 5;
    gameValues[18] = Engine.image(47).getHeight() + 4;
    gameValues[18] += Engine.image(36).getHeight() - 10;
    gameValues[16] -= gameValues[18];
    Menu.clear();
    Menu.setBox(gameValues[17], gameValues[18], gameValues[15], gameValues[16], 0, 1, new int[3]);
    Menu.setBoxText(text);
  }

  /**
   * Draws four offset frames and a filled background, then the Menu box text, then the current
   * player's portrait (image 36 plus the character index) at the box's top right.
   */
  public final void paintTextBox(Graphics graphics) {
    int x = gameValues[17];
    int y = gameValues[18];
    int width = gameValues[15];
    int height = gameValues[16];
    graphics.setColor(1114115);
    graphics.drawRect(x - 2, y - 2, width + 4, height + 4);
    graphics.setColor(6181715);
    graphics.drawRect(x - 3, y - 3, width + 4, height + 4);
    graphics.setColor(16770899);
    graphics.drawRect(x - 2, y - 2, width + 2, height + 2);
    graphics.setColor(16738576);
    graphics.drawRect(x - 1, y - 1, width, height);
    graphics.setColor(16711422);
    graphics.fillRect(x, y, width - 1, height - 1);
    Menu.scrollBox(0);
    Framework.dirty = true;
    Menu.paintBox(graphics);
    graphics.drawImage(Engine.image(36 + playerCharacters[currentPlayer]), screenWidth - 5 - 3, y + 5 + 3, Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * Consumes up and down presses to scroll the text box and returns Menu.lastLineVisible(). Screens
   * that accept fire use this result to gate it.
   */
  final boolean scrollTextBox() {
    if ((keys & KEY_UP) != 0) {
      Menu.scrollBox(-1);
      keys = 0;
    }
    if ((keys & KEY_DOWN) != 0) {
      Menu.scrollBox(1);
      keys = 0;
    }
    return Menu.lastLineVisible();
  }

  /**
   * Yields to other threads, records the percentage for paintLoading and forces a repaint right
   * away. It returns false while a pause is pending, and loaders stop on that.
   */
  public static final boolean showProgress(int progress) {
    try {
      Thread.yield();
    } catch (Exception ex) {
    }
    if (interrupted) return false;
    gameValues[24] = progress;
    canvas().paintNow();
    return true;
  }

  /**
   * The bar is four fifths of the screen wide and a twentieth of it high, and its fill is
   * gameValues[24] percent of the inner width. For example, a width of 176 gives a 140 pixel bar,
   * and 50 percent fills 69 pixels.
   */
  private void paintLoading(Graphics graphics) {
    int barWidth = 4 * screenWidth / 5;
    int barHeight = screenWidth / 20;
    int logoY = (screenHeight >> 1) + (barHeight << 1);
    int barY = logoY + (barHeight << 1);
    graphics.drawImage(Engine.image(40), screenWidth >> 1, logoY - (Engine.image(40).getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
    graphics.drawImage(Engine.image(39), screenWidth >> 1, logoY - (Engine.image(40).getHeight() >> 1), Graphics.HCENTER | Graphics.VCENTER);
    int barX = screenWidth / 10;
    graphics.setColor(6181715);
    graphics.drawRect(barX - 3, barY - 3, barWidth + 6, barHeight + 6);
    graphics.setColor(16771101);
    graphics.drawRect(barX - 2, barY - 2, barWidth + 4, barHeight + 4);
    graphics.setColor(3408651);
    graphics.drawRect(barX - 1, barY - 1, barWidth + 2, barHeight + 2);
    graphics.setColor(8389636);
    graphics.drawRect(barX, barY, barWidth, barHeight);
    graphics.setColor(1114115);
    graphics.fillRect(barX + 1, barY + 1, barWidth - 1, barHeight - 1);
    graphics.setColor(15408896);
    graphics.fillRect(barX + 1, barY + 1, gameValues[24] * (barWidth - 1) / 100, barHeight - 1);
    graphics.setColor(255, 255, 255);
    int logoHeight = Engine.image(40).getHeight();
    for (int line = 0; line < loadingLines.length; line++) {
      graphics.drawString(loadingLines[line], screenWidth >> 1, (screenHeight >> 1) + (logoHeight + titleFont.getHeight()) + line * boldFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
    }
  }

  public final void handleKeyPressed(int keyCode, int gameAction) {
    // Input is ignored during hole loading in state 31, so presses cannot leak into the first
    // step.
    if (state == 31) return;
    // Up and down set 0x10 or 0x20, which stay until the logic clears keys, plus 0x100 or 0x200,
    // which handleKeyReleased clears on release. Left and right set 0x40 or 0x80, cleared on
    // release, plus 0x400000 or 0x800000, which stay until keys is cleared.
    switch (keyCode) {
    // Star and the corner digits 1, 3, 7 and 9 set their own bits, 0x1000 and 1, 2, 4, 8. Only
    // releasing the corner digits clears those bits.
    case Canvas.KEY_STAR:
      keys |= 0x1000;
      break;
    case Canvas.KEY_NUM0:
      keys |= KEY_ZERO;
      break;
    case Canvas.KEY_NUM1:
      keys |= 1;
      break;
    case Canvas.KEY_NUM2:
      keys |= KEY_UP;
      keys |= 0x100;
      break;
    case Canvas.KEY_NUM3:
      keys |= 2;
      break;
    case Canvas.KEY_NUM4:
      keys |= 0x40;
      keys |= 0x400000;
      break;
    case Canvas.KEY_NUM5:
      keys |= KEY_FIRE;
      break;
    case Canvas.KEY_NUM6:
      keys |= 0x80;
      keys |= 0x800000;
      break;
    case Canvas.KEY_NUM7:
      keys |= 4;
      break;
    case Canvas.KEY_NUM8:
      keys |= KEY_DOWN;
      keys |= 0x200;
      break;
    case Canvas.KEY_NUM9:
      keys |= 8;
      break;
    default:
      switch (gameAction) {
      case Canvas.UP:
        keys |= KEY_UP;
        keys |= 0x100;
        break;
      case Canvas.LEFT:
        keys |= 0x40;
        keys |= 0x400000;
        break;
      case Canvas.RIGHT:
        keys |= 0x80;
        keys |= 0x800000;
        break;
      case Canvas.DOWN:
        keys |= KEY_DOWN;
        keys |= 0x200;
        break;
      case Canvas.FIRE:
        keys |= KEY_FIRE;
        break;
      default:
        break;
      }
      break;
    }
    // Up and down on menu screens are also passed to flow.
    if ((state == 5 || state == 6 || state == 10 || state == 11 || state == 8 || state == 9 || state == 27 || state == 28)
        && (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.UP || gameAction == Canvas.DOWN)) {
      flow.moveCursor(keyCode, gameAction);
    }
    if (state == 5 && gameValues[26] == 0) {
      // A secret key sequence unlocks every course.
      gameValues[25] <<= 4;
      // (keyCode - KEY_NUM0) is masked to four bits, so each press shifts in one nibble and
      // gameValues[25] keeps only the last eight keys. Digit keys contribute their own digit.
      gameValues[25] |= keyCode - Canvas.KEY_NUM0 & 0xf;
      if (gameValues[25] == 2019763782) {
        // Once gameValues[26] is set, matching stops, saveGame and the unlock record are skipped,
        // and the bestScores.submit result in state 21 is ignored.
        gameValues[26] = 1;
        setState(30);
        for (int course = 0; course < 8; course++) {
          unlocked[course] = true;
        }
      }
    }
  }

  /**
   * Clears only the bits that follow the key's physical state. The latched up, down, left and
   * right bits stay until the logic resets keys.
   */
  public final void handleKeyReleased(int keyCode, int gameAction) {
    switch (keyCode) {
    case Canvas.KEY_NUM0:
      keys &= ~KEY_ZERO;
      return;
    case Canvas.KEY_NUM1:
      keys &= ~1;
      return;
    case Canvas.KEY_NUM2:
      keys &= ~0x100;
      return;
    case Canvas.KEY_NUM3:
      keys &= ~2;
      return;
    case Canvas.KEY_NUM4:
      keys &= ~0x40;
      return;
    case Canvas.KEY_NUM5:
      keys &= ~KEY_FIRE;
      return;
    case Canvas.KEY_NUM6:
      keys &= ~0x80;
      return;
    case Canvas.KEY_NUM7:
      keys &= ~4;
      return;
    case Canvas.KEY_NUM8:
      keys &= ~0x200;
      return;
    case Canvas.KEY_NUM9:
      keys &= ~8;
      return;
    default:
      switch (gameAction) {
      case Canvas.UP:
        keys &= ~0x100;
        return;
      case Canvas.LEFT:
        keys &= ~0x40;
        return;
      case Canvas.RIGHT:
        keys &= ~0x80;
        return;
      case Canvas.DOWN:
        keys &= ~0x200;
        return;
      case Canvas.FIRE:
        keys &= ~KEY_FIRE;
        break;
      default:
        break;
      }
      return;
    }
  }

  /**
   * Maps soft commands onto CMD_CONFIRM or CMD_BACK for update to consume. Dialog OK and continue
   * go straight to flow.go(1), and exit ends the MIDlet. Commands are ignored during loading state
   * 31.
   */
  public final void handleCommand(Command command) {
    if (state == 31) return;
    if (command == commands[1] || command == commands[4] || command == commands[2] || command == commands[7]
        || command == confirmCommand || command == altConfirmCommand || command == dialogAcceptCommand) {
      keys |= CMD_CONFIRM;
      return;
    }
    if (command == dialogContinueCommand || command == dialogOkCommand) {
      flow.go(1);
      return;
    }
    if (command == commands[0] || command == commands[3] || command == commands[5] || command == backCommand
        || command == altBackCommand) {
      keys |= CMD_BACK;
      return;
    }
    if (command == exitCommand) {
      notifyDestroyed();
      return;
    }
    if (command == commands[6]) {
      flow.go(2);
      flow.go(2);
    }
  }

  /**
   * Besides the clocks, it marks the screen dirty on every tick so that menus keep animating. Each
   * 35000 ms moves to the next of 12 tile patterns. For example, tileTime 34950 plus 100 becomes
   * 50 with the pattern advanced.
   */
  protected final void updateMenuScreen(int elapsed, int unused) {
    time = (int) (System.currentTimeMillis() - startTime);
    highlightTime += elapsed;
    Framework.dirty = true;
    tileTime += Math.min(elapsed, 35000);
    if (tileTime > 35000) {
      tileTime -= 35000;
      tilePattern++;
      tilePattern %= 12;
    }
  }

  protected final void paintMenuScreen(Graphics graphics) {
    // In state 39, the first paint after the screen id or Menu.mode changes draws nothing and
    // clears Framework.dirty. lastScreenKey packs Framework.screen() into the high 16 bits and
    // Menu.mode into the low bits.
    if (state == 39 && lastScreenKey != (Framework.screen() << 16 | Menu.mode)) {
      lastScreenKey = Framework.screen() << 16 | Menu.mode;
      Framework.dirty = false;
      return;
    }
    lastScreenKey = Framework.screen() << 16 | Menu.mode;
    if (Menu.mode == 2) {
      graphics.setColor(1574920);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
    } else {
      paintTiles(graphics);
    }
    if (Menu.mode == 1) {
      paintHeader(graphics);
      paintMenu(graphics);
    }
    if (Menu.mode == 2) {
      paintHeader(graphics);
      graphics.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  // Animated tiled background; tilePattern selects the order in which tiles flash.
  private void paintTiles(Graphics graphics) {
    graphics.setColor(131597);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    // The four extra columns and rows from loadImages() cover the offset of less than one tile that
    // the scrolling patterns add.
    int x = (screenWidth - tileColumns * tiles[0].getWidth()) / 2;
    int startY = (screenHeight - tileRows * tiles[0].getHeight()) / 2;
    if (tilePattern == 1) {
      x -= tileTime / 100 % tiles[0].getWidth();
    } else if (tilePattern == 7) {
      x += tileTime / 100 % tiles[0].getWidth();
    } else if (tilePattern == 3) {
      startY += tileTime / 100 % tiles[0].getHeight();
    } else if (tilePattern == 11) {
      startY -= tileTime / 100 % tiles[0].getHeight();
    } else if (tilePattern == 5) {
      x -= tileTime / 100 * 2 % tiles[0].getWidth();
      startY -= tileTime / 100 * 2 % tiles[0].getHeight();
    }
    for (int column = 0; column < tileColumns; column++) {
      int y = startY;
      for (int row = 0; row < tileRows; row++) {
        int phase = 0;
        // phase delays each tile by 500 ms per unit of its distance in the pattern's ordering.
        // Patterns 10 and 4 use square rings outward and inward, 0 and 8 use diamonds, 1, 7, 3 and
        // 11 sweep columns or rows, 5 runs diagonally, 2 snakes row by row and 9 spirals. Under 9,
        // tiles with |dx| < |dy| keep phase 0.
        if (tilePattern == 10) {
          int distance = Math.max(Math.abs(tileColumns / 2 - column), Math.abs(tileRows / 2 - row));
          phase = tileTime - distance * 500;
        } else if (tilePattern == 4) {
          int distance = Math.max(tileColumns / 2 - Math.abs(tileColumns / 2 - column), tileRows / 2 - Math.abs(tileRows / 2 - row));
          phase = tileTime - distance * 500;
        } else if (tilePattern == 0) {
          int distance = Math.abs(tileColumns / 2 - column) + Math.abs(tileRows / 2 - row);
          phase = tileTime - distance * 500;
        } else if (tilePattern == 8) {
          int distance = tileColumns / 2 + tileRows / 2 - Math.abs(tileColumns / 2 - column) - Math.abs(tileRows / 2 - row);
          phase = tileTime - distance * 500;
        } else if (tilePattern == 1) {
          phase = tileTime - column * 500;
        } else if (tilePattern == 7) {
          phase = tileTime - (tileColumns - column) * 500;
        } else if (tilePattern == 3) {
          phase = tileTime - (tileRows - row) * 500;
        } else if (tilePattern == 11) {
          phase = tileTime - row * 500;
        } else if (tilePattern == 5) {
          phase = tileTime - (row + column) * 500;
        } else if (tilePattern == 9) {
          int order = 0;
          int dx = -tileColumns / 2 + column;
          int dy = -tileRows / 2 + row;
          if (Math.abs(dx) >= Math.abs(dy)) {
            if (dx < 0) {
              order = -dx * 2 * (-dx * 2 - 1) - dx + dy - 1;
            } else if (dx > 0) {
              order = (dx * 2 + 1) * (dx * 2) + dx - dy;
            }
            phase = tileTime - (order + 1) * 500 / 5;
          }
        } else if (tilePattern == 6) {
          // Pattern 6 draws a new random delay for each tile on every paint, so its tiles flicker
          // rather than follow an order.
          seed = (seed + 1) * RANDOM_MULTIPLIER;
          phase = tileTime - (seed >>> 10) % 12 * 500 * 5;
        } else if (tilePattern == 2) {
          int rowStart = row * tileColumns;
          int order;
          if (row % 2 == 0) {
            order = rowStart + column;
          } else {
            order = rowStart + (tileColumns - column);
          }
          phase = tileTime - order * 500 / 5;
        }
        int colour = 0;
        int frame;
        // A tile animates only while phase is between 0 and 30000. Its colour changes every 2500
        // ms, and each 1250 ms cycle shows frames 1, 2 and 3 before resting on tile 0. For
        // example, phase 5400 gives colour 2 and step 400, which is frame 3 and tile 9.
        if (phase > 0 && phase < 30000) {
          colour = phase / 2500 % 4;
          int step = phase % 1250;
          if (step < 300) {
            frame = 1;
          } else if (step < 400) {
            frame = 2;
          } else if (step < 500) {
            frame = 3;
          } else if (step < 700 && (tilePattern == 2 || tilePattern == 9)) {
            frame = 2;
          } else {
            frame = 0;
            colour = 0;
          }
        } else {
          frame = 0;
        }
        // Colour 0..3 and frame 0..3 give indices 0..12, the 13 tiles cut in loadImages().
        graphics.drawImage(tiles[colour * 3 + frame], x, y, Graphics.TOP | Graphics.LEFT);
        y += tiles[0].getHeight();
      }
      x += tiles[0].getWidth();
    }
  }

  /**
   * Starts a game at hole 0 with zero scores. The course and the characters are kept.
   */
  private final void resetScores() {
    gameValues[8] = 0;
    holeScores = new int[4];
    totalScores = new int[4];
    currentPlayer = 0;
  }

  /**
   * Reports 5 percent, frees the string table and loads the level for the current course, hole and
   * player's character, then reports 99 percent. An interrupt at either progress call aborts just
   * as a failed load does.
   */
  public final boolean loadHole() {
    if (!showProgress(5)) {
      setState(39);
      pendingAction = 1;
      return false;
    }
    Strings.unload();
    // The level index is 3 * gameValues[7] + gameValues[8]; for example, course 1, hole 1 gives 4.
    // Any failure sets state 39 with pendingAction 1 and returns false.
    if (!game.load(3 * gameValues[7] + gameValues[8], playerCharacters[currentPlayer])) {
      setState(39);
      pendingAction = 1;
      return false;
    }
    if (!showProgress(99)) {
      setState(39);
      pendingAction = 1;
      return false;
    }
    return true;
  }

  /**
   * Sets the state, clears keys and picks music, then prepares the new state's text or menu and
   * commands. keys is cleared again afterwards, so any input set during that preparation is
   * dropped.
   */
  private final void setState(int newState) {
    state = newState;
    keys = 0;
    updateMusic();
    switch (newState) {
    case 12:
    case 19: {
      // Each turn intro marks the game resumable and saves it, so continuing later restarts at
      // this player's turn.
      gameValues[22] = 1;
      saveGame();
      String text = Strings.format(117, new String[] {"" + (currentPlayer + 1)});
      titleLines = Menu.wrap(text, titleWidth, titleFont);
      showText(text);
      break;
    }
    case 13:
    case 25: {
      String text;
      // Course 0 shows a hint for each hole, text 130 plus the hole index. Other courses pick one
      // of texts 149 to 156, and >>> 1 keeps seed non-negative for the modulo.
      if (gameValues[7] == 0) {
        text = Strings.get(130 + gameValues[8]);
      } else {
        seed = (seed + 1) * RANDOM_MULTIPLIER >>> 1;
        text = Strings.get(149 + seed % 8);
      }
      showText(text);
      break;
    }
    case 14:
    case 21:
    case 24:
      Menu.clear();
      break;
    case 15:
    case 26: {
      // A hole-select result ends that game, so it is stored as not resumable. A normal hole
      // result stays resumable.
      if (newState == 26) {
        gameValues[22] = 0;
      } else {
        gameValues[22] = 1;
      }
      saveGame();
      holeScores[currentPlayer] = Engine.hole[Engine.POINTS];
      seed = (seed + 1) * RANDOM_MULTIPLIER;
      String prefix;
      // The prefix is added only when Engine.hole[Engine.STROKES] is below Engine.hole[Engine.PAR].
      // A count of 1 uses the one-argument string 112.
      if (Engine.hole[Engine.STROKES] < Engine.hole[Engine.PAR]) {
        // (seed >>> 10) % 3 picks one of texts 109 to 111 as the praise prefix.
        prefix = Strings.get(109 + (seed >>> 10) % 3) + " ";
      } else {
        prefix = "";
      }
      String text;
      if (Engine.hole[Engine.STROKES] == 1) {
        text = prefix + Strings.format(112, new String[] {"" + Engine.hole[Engine.POINTS]});
      } else {
        text = prefix + Strings.format(113, new String[] {"" + Engine.hole[Engine.STROKES], "" + Engine.hole[Engine.POINTS]});
      }
      // On hole 9, startHole fixes Engine.hole[Engine.LIMIT] at 3. Reaching it makes
      // showConfirmDialog skip its dialog once and set pendingAction.
      if (Engine.hole[Engine.STROKES] == Engine.hole[Engine.LIMIT]) strokeLimitReached = true;
      showText(text);
      break;
    }
    // Lays out the standings. A row is two text lines plus 10 pixels, gameValues[20] holds 1 to 4
    // visible rows and gameValues[21] the spacing. For example, 14 pixel text gives rows 38 high,
    // and a list height of 149 with an 18 pixel arrow image fits 3 rows with spacing (38 - 9) / 3
    // = 9.
    case 16: {
      saveGame();
      titleLines = Menu.wrap(Strings.get(114), titleWidth, titleFont);
      int rowHeight = textFont.getHeight() * 2 + 6 + 4;
      int rows = (listHeight() - 2 * scrollArrows.getHeight() / 3) / rowHeight;
      gameValues[20] = Math.max(Math.min(4, rows), 1);
      gameValues[19] = 0;
      if (rows < 2) {
        gameValues[21] = 0;
        break;
      }
      gameValues[21] = (rowHeight - rows * gameValues[20]) / rows;
      break;
    }
    case 17: {
      saveGame();
      titleLines = Menu.wrap(Strings.get(118), titleWidth, titleFont);
      String text;
      if (totalScores[ranking[0]] == totalScores[ranking[1]]) {
        text = Strings.get(119);
      } else {
        currentPlayer = ranking[0];
        if (currentPlayer < gameValues[9]) {
          String heading = Strings.get(120) + "\\n";
          String name = Strings.get(89 + playerCharacters[currentPlayer]);
          String winner;
          if (gameValues[9] <= 1) {
            winner = name + " " + Strings.get(122);
          } else {
            winner = name + " " + Strings.format(123, new String[] {"" + (currentPlayer + 1)});
          }
          text = heading + Strings.format(121, new String[] {winner});
          // Winning a course unlocks the next one.
          if (gameValues[7] < 2 && !unlocked[gameValues[7] + 1]) {
            unlocked[gameValues[7] + 1] = true;
            // The unlock is kept in memory even when the record cannot be written, and text 129 is
            // appended either way.
            try {
              if (gameValues[26] == 0) {
                DataOutputStream stream = Framework.openWriter("x");
                for (int course = 0; course < 8; course++) {
                  stream.writeByte(unlocked[course] ? 1 : 0);
                }
                Framework.closeStore();
              }
            } catch (Exception ex) {
            }
            text = text + "\\n\\n" + Strings.get(129);
          }
        } else {
          String name = Strings.get(89 + playerCharacters[ranking[0]]);
          text = Strings.format(121, new String[] {name});
        }
      }
      showText(text);
      break;
    }
    case 18:
      titleLines = Menu.wrap(Strings.get(124), titleWidth, titleFont);
      showText(Strings.get(125));
      break;
    case 20: {
      String text;
      if (gameValues[7] == 0) {
        text = Strings.get(139);
      } else {
        seed = (seed + 1) * RANDOM_MULTIPLIER >> 1;
        text = Strings.get(158 + seed % 1);
      }
      showText(text);
      break;
    }
    case 22: {
      saveGame();
      titleLines = Menu.wrap(Strings.get(126), titleWidth, titleFont);
      String text = Strings.format(127, new String[] {"" + holeScores[currentPlayer], "" + totalScores[currentPlayer]});
      if (gameValues[26] == 0 && gameValues[12] == 1) {
        text = text + "\\n" + Strings.get(128);
      }
      showText(text);
      break;
    }
    case 23:
      // The winner animation measures its time from this moment.
      game.golfer.winnerStart = time;
      titleLines = Menu.wrap(Strings.get(120), titleWidth, textFont);
      break;
    case 30:
      titleLines = Menu.wrap(Strings.get(163), titleWidth, titleFont);
      showText(Strings.get(164));
      break;
    case 31:
    case 32:
      // Loading states reset the progress bar and set gameValues[4] to -1, so updateMusic restarts
      // the course track.
      gameValues[24] = 0;
      Menu.clear();
      gameValues[4] = -1;
      updateMusic();
      break;
    case 41:
      titleLines = Menu.wrap(Strings.get(161), titleWidth, titleFont);
      showText(Strings.get(162));
      break;
    // Every other state rebuilds its menu. buildMenu ignores states it has no menu for.
    default:
      buildMenu();
      break;
    }
    updateCommands();
    keys = 0;
    switch (newState) {
    case 14:
    case 21:
    case 24:
      // Syncing the simulation clock to now makes play start or resume with no catch-up steps.
      gameValues[5] = time;
      break;
    default:
      break;
    }
  }

  /**
   * Creates all commands once, on first use, then removes the eight shared ones and adds those
   * that fit the current state. Dialog commands are handled by the dialog methods instead.
   */
  final void updateCommands() {
    if (commands == null) {
      commands = new Command[8];
      commands[7] = new Command(Strings.get(36), Command.OK, 1);
      commands[0] = new Command(Strings.get(16), Command.BACK, 1);
      commands[1] = new Command(Strings.get(13), Command.OK, 1);
      commands[2] = new Command(Strings.get(18), Command.OK, 1);
      commands[3] = new Command(Strings.get(19), Command.BACK, 1);
      commands[4] = new Command(Strings.get(14), Command.OK, 1);
      commands[6] = new Command(Strings.get(29), Command.BACK, 1);
      backCommand = new Command(Strings.get(16), Command.BACK, 1);
      altConfirmCommand = new Command(Strings.get(36), Command.BACK, 1);
      confirmCommand = new Command(Strings.get(13), Command.OK, 1);
      altBackCommand = new Command(Strings.get(15), Command.OK, 1);
      stopCommand = new Command(Strings.get(29), Command.STOP, 1);
      dialogOkCommand = new Command(Strings.get(167), Command.OK, 1);
      dialogAcceptCommand = new Command(Strings.get(168), Command.OK, 1);
      exitCommand = new Command(Strings.get(177), Command.STOP, 1);
      dialogContinueCommand = new Command(Strings.get(176), Command.OK, 1);
      commands[5] = new Command("", Command.BACK, 1);
    }
    for (int n = 0; n < 8; n++) {
      canvas.remove(commands[n]);
    }
    switch (state) {
    case 2:
      canvas.add(commands[7], null);
      return;
    case 5:
    case 6:
    case 8:
    case 9:
    case 10:
    case 11:
      canvas.add(commands[1], null);
      canvas.add(commands[0], null);
      return;
    case 12:
    case 13:
    case 15:
    case 16:
    case 17:
    case 18:
    case 19:
    case 20:
    case 22:
    case 23:
    case 25:
    case 26:
    case 30:
      canvas.add(commands[4], null);
      return;
    case 14:
    case 21:
    case 24:
      // The play command has an empty label and shows fireCommandImage.
      canvas.add(commands[5], fireCommandImage);
      return;
    case 27:
    case 28:
      canvas.add(commands[1], null);
      return;
    case 41:
      canvas.add(commands[2], null);
      canvas.add(commands[3], null);
      break;
    default:
      break;
    }
  }

  /**
   * Builds the Menu items and cursor range for the current menu state. The rows leave room for
   * icons when the current icons have a first entry.
   */
  final void buildMenu() {
    int iconOffset = 0;
    int width = screenWidth;
    if (Menu.icons() != null && Menu.icons()[0] != null) {
      iconOffset = Engine.image(4).getWidth() >> 1;
      width = screenWidth - 14;
    }
    int menuWidth = width - iconOffset;
    Menu.clear();
    if (state == 5) {
      int count = 2;
      // The continue entry exists only when the record says a game can be resumed. update shifts
      // the cursor to match.
      if (gameValues[22] == 1) count++;
      Menu.start(count, null, Strings.get(38), 0, 0, 0, menuWidth, GameMIDlet.screenHeight, null);
      if (gameValues[22] == 1) {
        Menu.setItem(0, Engine.image(19), Strings.get(39), 0);
        Menu.setItem(1, Engine.image(20), Strings.get(40), 0);
        Menu.setItem(2, Engine.image(21), Strings.get(41), 0);
      } else {
        Menu.setItem(0, Engine.image(20), Strings.get(40), 0);
        Menu.setItem(1, Engine.image(21), Strings.get(41), 0);
      }
      flow.setCursor(0, count, null);
    }
    if (state == 6 || state == 10) {
      Menu.start(3, null, Strings.get(43), 0, 0, 0, menuWidth, GameMIDlet.screenHeight, null);
      for (int course = 0; course < 3; course++) {
        // Locked courses show image 29 and flag 2, which paintMenu and paintMenuRow draw in their
        // own colours.
        Menu.setItem(course, !unlocked[course] ? Engine.image(29) : Engine.image(4 + course), Strings.get(44 + course), !unlocked[course] ? 2 : 0);
      }
      flow.setCursor(0, 3, null);
    }
    if (state == 11) {
      Menu.start(2, null, Strings.get(47), 0, 0, 0, menuWidth, GameMIDlet.screenHeight, null);
      for (int item = 0; item < 2; item++) {
        // Hole names are text 48 plus 3 per course plus the row, for example text 52 for course 1,
        // hole 1.
        Menu.setItem(item, Engine.image(4 + item), Strings.get(48 + gameValues[7] * 3 + item), 0);
      }
      flow.setCursor(0, 2, null);
    }
    if (state == 8) {
      Menu.start(4, null, Strings.get(83), 0, 0, 0, menuWidth, GameMIDlet.screenHeight, null);
      for (int item = 0; item < 4; item++) {
        Menu.setItem(item, Engine.image(4 + item), Strings.get(84 + item), 0);
      }
      flow.setCursor(0, 4, null);
    }
    if (state == 9) {
      String title;
      // With several humans the title includes the player number, while a single player gets an
      // empty argument.
      if (gameValues[9] <= 1) {
        title = Strings.format(88, new String[] {""});
      } else {
        title = Strings.format(88, new String[] {" " + (currentPlayer + 1)});
      }
      Menu.start(4, null, title, 0, 0, 0, menuWidth, GameMIDlet.screenHeight, null);
      for (int character = 0; character < 4; character++) {
        Menu.setItem(character, characterTaken[character] ? Engine.image(29) : Engine.image(24 + character), Strings.get(89 + character), characterTaken[character] ? 2 : 0);
      }
      flow.setCursor(0, 4, null);
    }
    if (state == 28) {
      Menu.start(3, null, Strings.get(78), 0, 0, 0, menuWidth, GameMIDlet.screenHeight, null);
      Menu.setItem(0, Engine.image(19), Strings.get(79), 0);
      Menu.setItem(1, Engine.image(22), Strings.get(80), 0);
      Menu.setItem(2, Engine.image(23), Strings.get(81), 0);
      flow.setCursor(0, 3, null);
    }
    if (state == 27) {
      Menu.start(2, null, Strings.get(78), 0, 0, 0, menuWidth, GameMIDlet.screenHeight, null);
      Menu.setItem(0, Engine.image(19), Strings.get(79), 0);
      Menu.setItem(1, Engine.image(23), Strings.get(81), 0);
      flow.setCursor(0, 2, null);
    }
  }

  /**
   * Screen 4 gets only the logo. Other screens get 16 horizontal bands, in which band b and band
   * 15 - b share a colour, with image borders and the current title line outlined in the middle.
   */
  private void paintHeader(Graphics graphics) {
    if (Framework.screen() == 4) {
      int logoY = Engine.image(40).getHeight() >> 1;
      paintBlinkingLogo(graphics, logoY);
      graphics.drawImage(Engine.image(39), screenWidth >> 1, logoY, Graphics.HCENTER | Graphics.VCENTER);
      return;
    }
    if (Menu.mode == 1 || Menu.mode == 2) {
      titleLines = Menu.titleLines();
    }
    int height = Engine.image(47).getHeight();
    int phase = time >> 7;
    // Colour bands cycle symmetrically from the middle of the header.
    for (int band = 7; band > -1; band--) {
      // The colour index moves every 128 ms and folds 8..15 back to 7..0. For example, at phase
      // 10, band 7 uses colour 1 and band 0 uses colour 5.
      int colour = phase + band & 0xf;
      if (colour > 7) colour = 15 - colour;
      graphics.setColor(headerColors[colour]);
      graphics.fillRect(0, band * height / 16, screenWidth, (band + 1) * height / 16 - band * height / 16);
      int mirrored = 15 - band;
      graphics.fillRect(0, mirrored * height / 16, screenWidth, (mirrored + 1) * height / 16 - mirrored * height / 16);
    }
    for (int x = 0; x < screenWidth; x += Engine.image(45).getWidth()) {
      graphics.drawImage(Engine.image(46), x, 0, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(Engine.image(45), x, height, Graphics.BOTTOM | Graphics.LEFT);
    }
    graphics.drawImage(Engine.image(47), 0, 0, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(Engine.image(48), screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
    graphics.setFont(textFont);
    // Multi-line titles show one line at a time, changing every 1024 ms.
    int line = (time >> 10) % titleLines.length;
    drawOutlinedString(titleLines[line], screenWidth >> 1, (height - textFont.getHeight()) >> 1, Graphics.TOP | Graphics.HCENTER, 9633820, 16711422, graphics);
  }

  /**
   * In character menu 9, shows the three label strings, each joined to the highlighted character's
   * value at (Menu.cursor + 1) * 3 + line. Nothing is drawn when loadImages found a line too wide.
   */
  private final void paintCharacterStats(Graphics graphics) {
    int top = screenHeight - 20 - textFont.getHeight() * 3 - 6;
    if (state == 9) {
      int width = screenWidth - 10;
      int height = textFont.getHeight() * 3 + 4;
      if (characterStats != null) {
        graphics.setColor(4197400);
        graphics.fillRect(6, top + 1, width - 2, height - 2);
        graphics.setFont(textFont);
        for (int line = 0; line < 3; line++) {
          drawOutlinedString(characterStats[line] + " " + characterStats[(Menu.cursor + 1) * 3 + line], 9,
              screenHeight - 20 - textFont.getHeight() * (3 - line) - 3, Graphics.TOP | Graphics.LEFT, 8639998, 4920608, graphics);
        }
      }
    }
  }

  /**
   * Outside the course menus it only resets the highlight timer. Inside them it centres the
   * highlighted course's preview between the list and the bottom, framed by a rectangle that grows
   * to full height over 1024 ms after each cursor move.
   */
  private final void paintCoursePreview(Graphics graphics, int top, int itemCount, int visibleRows, int rowHeight) {
    if (state != 6 && state != 10) {
      highlightTime = 0;
      highlightIndex = -1;
      return;
    }
    int y = (screenHeight - 20 + (top + Math.min(visibleRows, itemCount) * rowHeight)) >> 1;
    if (highlightIndex != Menu.cursor) {
      highlightIndex = Menu.cursor;
      highlightTime = 0;
    }
    highlightTime = Math.min(1024, highlightTime);
    Image image = coursePreviews[Menu.cursor];
    int frameHeight = (image.getHeight() + 2) * highlightTime >> 10;
    if (Menu.flags()[Menu.cursor] != 2) {
      graphics.setColor(16770899);
    } else {
      graphics.setColor(4225940);
    }
    graphics.drawRect((screenWidth - image.getWidth() >> 1) - 1, y - (image.getHeight() >> 1) - 1, image.getWidth() + 1, frameHeight - 1);
    if (screenWidth > 128) {
      graphics.drawRect((screenWidth - image.getWidth() >> 1) - 1, y - (image.getHeight() >> 1) - 1, image.getWidth() + 1, frameHeight - 1);
    }
    graphics.drawImage(image, screenWidth >> 1, y, Graphics.HCENTER | Graphics.VCENTER);
  }

  /**
   * The selected row is drawn as 2 pixel stripes every 3 pixels, with a 4-stripe bright band that
   * sweeps down over 32 steps of 128 ms. Other rows get a solid fill with an underline.
   */
  private final void paintMenuRow(Graphics graphics, int index, int rowHeight, int top) {
    int left = 0;
    int right = screenWidth - 14;
    if (Menu.icons() != null && Menu.icons()[0] != null) {
      left = Engine.image(4).getWidth() >> 1;
    }
    if (index == Menu.cursor) {
      for (int stripe = 0; stripe < (rowHeight + 1) / 3; stripe++) {
        int glow = 16 - stripe - (time >> 7 & 0x1f);
        if (glow > 3 || glow < 0) glow = 0;
        if (Menu.flags()[index] == 2) {
          graphics.setColor(5 + glow * 5, 80 + glow * 30, 100 + glow * 35);
        } else {
          graphics.setColor(222 + glow * 10, 30 + glow * 70, 12 - glow * 3);
        }
        graphics.fillRect(7 + left, top + (index - scrollTop) * rowHeight + stripe * 3, right - left, 2);
        if (stripe + 1 < (rowHeight + 1) / 3) {
          graphics.setColor(3080972);
          graphics.fillRect(7 + left, top + (index - scrollTop) * rowHeight + stripe * 3 + 2, right - left, 1);
        }
      }
    } else {
      if (Menu.flags()[index] == 2) {
        graphics.setColor(140064);
      } else {
        graphics.setColor(140064);
      }
      graphics.fillRect(7 + left, top + (index - scrollTop) * rowHeight + 1, right - left, rowHeight - 2);
      graphics.setColor(623273);
      graphics.drawLine(7 + left - 1, top + (index - scrollTop + 1) * rowHeight - 3, right, top + (index - scrollTop + 1) * rowHeight - 3);
    }
  }

  /**
   * Rows are one and a half text lines high, and the visible count comes from the space left after
   * the header and, in course menus, the preview.
   */
  private void paintMenu(Graphics graphics) {
    int available = listHeight();
    int top = Engine.image(47).getHeight() + 2 + scrollArrows.getHeight() / 3;
    if (Framework.screen() == 4) {
      top = Engine.image(40).getHeight() + 2 + scrollArrows.getHeight() / 3;
      available = screenHeight - Engine.image(40).getHeight() - 2 - 2 * scrollArrows.getHeight() / 3 - 20;
    }
    if (state == 6 || state == 10) {
      available -= coursePreviews[Menu.cursor].getHeight();
    }
    int rowHeight = 3 * textFont.getHeight() >> 1;
    int visibleRows = available / rowHeight;
    String[][] items = Menu.itemLines();
    int itemCount = 0;
    for (int n = 0; n < items.length; n++) {
      if (items[n] != null) itemCount++;
    }
    // Scroll so the selected item stays visible.
    this.scrollTop = Math.max(0, Math.min(Menu.cursor - 1, this.scrollTop));
    int last;
    // scrollTop rises until the cursor is at most the second-to-last visible row, unless it is on
    // the final item. For example, with 5 items, 3 rows and the cursor on 3, scrollTop goes from 0
    // to 2 and rows 2 to 4 are shown.
    for (last = Math.min(itemCount - 1, this.scrollTop + visibleRows - 1); Menu.cursor > last - 1 && Menu.cursor != itemCount - 1;
        last = Math.min(itemCount - 1, this.scrollTop + visibleRows - 1)) {
      this.scrollTop++;
    }
    for (int index = this.scrollTop; index <= last; index++) {
      paintMenuRow(graphics, index, rowHeight, top);
      if (index == Menu.cursor) {
        if (Menu.flags()[index] == 2) {
          graphics.setColor(11776947);
        } else {
          graphics.setColor(16711422);
        }
      } else if (Menu.flags()[index] == 2) {
        graphics.setColor(11776947);
      } else {
        graphics.setColor(8639998);
      }
      graphics.setFont(textFont);
      int color = graphics.getColor();
      // Items with several wrapped lines cycle through them every 1024 ms.
      int line = (time >> 10) % items[index].length;
      int textY = top + (index - this.scrollTop) * rowHeight + textFont.getHeight() / 6;
      if (Menu.icons() != null && Menu.icons()[0] != null) {
        drawOutlinedString(items[index][line], 13 + Engine.image(4).getWidth(), textY, Graphics.TOP | Graphics.LEFT, color, 4920608, graphics);
        Image image = Menu.icons()[index];
        if (image != null) {
          graphics.drawImage(image, 8, top + (index - this.scrollTop) * rowHeight + (rowHeight >> 1), Graphics.VCENTER | Graphics.LEFT);
        } else {
          graphics.drawImage(Engine.image(25), 8, top + (index - this.scrollTop) * rowHeight + (rowHeight >> 1), Graphics.VCENTER | Graphics.LEFT);
        }
      } else {
        drawOutlinedString(items[index][line], 8, textY, Graphics.TOP | Graphics.LEFT, color, 4920608, graphics);
      }
    }
    int contentTop = top + textFont.getHeight();
    if (loadingLines == null) loadingLines = Menu.wrap(Strings.get(170), screenWidth, boldFont);
    graphics.setColor(255, 255, 255);
    for (int line = 0; line < loadingLines.length; line++) {
      graphics.drawString(loadingLines[line], screenWidth >> 1, contentTop - textFont.getHeight() * 2 + line * boldFont.getHeight(), Graphics.TOP | Graphics.HCENTER);
    }
    paintCharacterStats(graphics);
    if (state == 9) {
      game.golfer.paintChoice(time, Menu.cursor, graphics);
    }
    paintCoursePreview(graphics, contentTop, itemCount, visibleRows, rowHeight);
    // The clip shows one third of scrollArrows. Drawing at y shows the top cell as the up arrow,
    // and drawing a third higher shows the middle cell as the down arrow.
    if (this.scrollTop != 0) {
      int y = contentTop - scrollArrows.getHeight() / 3;
      graphics.setClip(0, y, screenWidth, scrollArrows.getHeight() / 3);
      graphics.drawImage(scrollArrows, screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
      graphics.setClip(0, 0, screenWidth, screenHeight);
    }
    if (last != itemCount - 1) {
      int y = contentTop + visibleRows * rowHeight;
      graphics.setClip(0, y, screenWidth, scrollArrows.getHeight() / 3);
      graphics.drawImage(scrollArrows, screenWidth / 2, y - scrollArrows.getHeight() / 3, Graphics.TOP | Graphics.HCENTER);
      graphics.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * Drawing the text at four diagonal one-pixel offsets in the outline colour before the final
   * pass gives it a border on any background.
   */
  private void drawOutlinedString(String text, int x, int y, int anchor, int color, int outlineColor, Graphics graphics) {
    graphics.setColor(outlineColor);
    graphics.drawString(text, x + 1, y + 1, anchor);
    graphics.drawString(text, x - 1, y - 1, anchor);
    graphics.drawString(text, x + 1, y - 1, anchor);
    graphics.drawString(text, x - 1, y + 1, anchor);
    graphics.setColor(color);
    graphics.drawString(text, x, y, anchor);
  }

  /**
   * Preloads the menu, logo and header images through Engine.image and builds the tile set. Four
   * extra columns and rows are added to the tile grid. For example, a 208 pixel sheet gives 16
   * pixel tiles, and a screen 176 wide gets 15 columns.
   */
  public final void loadImages() {
    headerColors = new int[] {16711422, 16711422, 16711422, 16711422, 16704909, 16698395, 16294423, 15825171};
    scrollArrows = Engine.image(3);
    for (int image = 4; image <= 29; image++) {
      Engine.image(image);
    }
    Engine.image(36);
    coursePreviews = new Image[3];
    coursePreviews[0] = Engine.image(37);
    coursePreviews[1] = Engine.image(60);
    coursePreviews[2] = Engine.image(61);
    Image tileSheet = Engine.image(38);
    tileColumns = screenWidth / (tileSheet.getWidth() / 13) + 4;
    tileRows = screenHeight / tileSheet.getHeight() + 4;
    tiles = new Image[13];
    for (int n = 0; n < 13; n++) {
      // Each tile is cut by drawing the whole sheet shifted left by n tile widths into a
      // tile-sized image prefilled with the background colour.
      tiles[n] = Image.createImage(tileSheet.getWidth() / 13, tileSheet.getHeight());
      Graphics graphics = tiles[n].getGraphics();
      graphics.setColor(131597);
      graphics.fillRect(0, 0, tiles[n].getWidth(), tiles[n].getHeight());
      graphics.drawImage(tileSheet, -n * tiles[n].getWidth(), 0, Graphics.TOP | Graphics.LEFT);
    }
    this.tilePattern = 0;
    tileTime = 0;
    Engine.image(39);
    Engine.image(40);
    Engine.image(41);
    Engine.image(42);
    Engine.image(43);
    Engine.image(44);
    Engine.image(46);
    Engine.image(47);
    Engine.image(48);
    Engine.image(45);
    Engine.image(49);
    Engine.image(50);
    Engine.image(51);
    Engine.image(52);
    Engine.image(53);
    Engine.image(54);
    Engine.image(55);
    Engine.image(56);
    Engine.image(57);
    Engine.image(58);
    Engine.image(59);
    characterStats = new String[] {
      Strings.get(93), Strings.get(94), Strings.get(95), Strings.get(96), Strings.get(97), Strings.get(98), Strings.get(99), Strings.get(100),
      Strings.get(101), Strings.get(102), Strings.get(103), Strings.get(104), Strings.get(105), Strings.get(106), Strings.get(107)
    };
    // Stats are only shown when every line fits on the screen.
    for (int character = 0; character < 4 && characterStats != null; character++) {
      for (int line = 0; line < 3; line++) {
        String text = characterStats[line] + " " + characterStats[(character + 1) * 3 + line];
        if (textFont.stringWidth(text) > screenWidth - 16 - 2) {
          characterStats = null;
          break;
        }
      }
    }
    // Title text gets the screen width minus header image 47 at both ends and 8 pixels of margin.
    titleWidth = screenWidth - 8 - 2 * Engine.image(47).getWidth();
  }

  /**
   * Menu and startup states share track 30, and game states play track 31 plus the course index.
   * Any other state, or a pending interrupt, selects no track, which releases the music.
   */
  private void updateMusic() {
    int track = -1;
    if (!interrupted) {
      switch (state) {
      case 1:
      case 2:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 30:
      case 39:
      case 49:
        track = 30;
        break;
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 31:
      case 32:
        track = 31 + gameValues[7];
        break;
      default:
        break;
      }
    }
    // gameValues[4] caches the playing track, with -1 meaning none, so music restarts only on a
    // change. Setting it to -1 forces a restart.
    if (track != gameValues[4]) {
      if (track == -1) {
        music.release();
        gameValues[4] = -1;
        return;
      }
      music.play(track, -1);
      gameValues[4] = track;
    }
  }
}
