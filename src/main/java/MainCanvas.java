/*
 * Shows frames that the midlet paints off screen, passes key presses and releases on to the midlet
 * with their game action, and forwards commands to it. paintNow() has the midlet paint the frame,
 * draws the image of the command that has one in the corner, then repaints and waits, so paint()
 * only copies a finished frame. The commands vector tracks what add() put on the canvas so
 * removeAllCommands() can take each off.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The game's canvas: paints the current screen, passes keys on and holds the commands. */
public class MainCanvas extends Canvas implements CommandListener {
  private final GameMIDlet midlet;
  final Vector commands = new Vector();
  private Command imageCommand;
  private Image commandImage;
  private Image frame;

  MainCanvas(GameMIDlet midlet) {
    this.midlet = midlet;
    setCommandListener(this);
  }

  /** Removes a command. */
  public void remove(Command command) {
    removeCommand(command);
    commands.removeElement(command);
    if (command == imageCommand) commandImage = null;
  }

  /** Adds a command; the image, where given, is drawn with it in the bottom right corner. */
  public void add(Command command, Image image) {
    addCommand(command);
    // Adding a command twice leaves a single entry.
    if (!commands.contains(command)) commands.addElement(command);
    if (image != null) {
      imageCommand = command;
      commandImage = image;
    }
  }

  void removeAllCommands() {
    while (!commands.isEmpty()) {
      // Each pass removes the first entry, so the loop ends.
      remove((Command) commands.firstElement());
    }
  }

  /** Paints the current frame at once. */
  public void paintNow() {
    Image painted = midlet.paintFrame();
    if (commandImage != null) {
      Graphics graphics = painted.getGraphics();
      graphics.drawImage(commandImage, getWidth(), getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
    }
    frame = painted;
    repaint();
    // Blocks until paint() has shown this frame.
    serviceRepaints();
  }

  protected void paint(Graphics graphics) {
    if (frame != null) graphics.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  protected void keyPressed(int keyCode) {
    midlet.keyPressed(keyCode, gameAction(keyCode));
  }

  protected void keyReleased(int keyCode) {
    midlet.keyReleased(keyCode, gameAction(keyCode));
  }

  private int gameAction(int keyCode) {
    // A key code with no game action throws here; it is passed on as 0.
    try {
      return getGameAction(keyCode);
    } catch (IllegalArgumentException ex) {
      return 0;
    }
  }

  protected void showNotify() {
    if (midlet.loaded) midlet.resume();
  }

  protected void hideNotify() {
    if (midlet.loaded) midlet.interrupt();
  }

  public void commandAction(Command command, Displayable displayable) {
    midlet.commandAction(command);
  }
}
