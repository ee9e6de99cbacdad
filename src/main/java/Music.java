import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Music: plays the resource tracks while sound is on. Failures to play are silent. */
public class Music {
  /** Sound on. */
  public boolean soundOn = Framework.setting(3) == 0;
  private Player player;

  /** Turns sound on or off; off stops the music. */
  public void setSound(boolean on) {
    soundOn = on;
    if (!on) release();
  }

  /** Plays track /<track>.mid, looping loops times (-1 forever), when sound is on. */
  public void play(int track, int loops) {
    release();
    if (!soundOn) return;
    try {
      player = Manager.createPlayer(getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
      player.setLoopCount(loops);
      player.start();
    } catch (Exception ex) {
      release();
    }
  }

  /** Stops and releases the music. */
  public void release() {
    if (player == null) return;
    player.close();
    player = null;
  }

  /** Stops the music on an interrupt. */
  public void pause() {
    try {
      if (player != null) player.stop();
    } catch (Exception ex) {
    }
  }
}
