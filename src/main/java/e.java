import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Music: plays the resource tracks while sound is on. Failures to play are silent. */
public class e {
  /** Sound on. */
  public boolean a_2 = h.a(3) == 0;
  private Player player;

  /** Turns sound on or off; off stops the music. */
  public void a(boolean on) {
    a_2 = on;
    if (!on) b();
  }

  /** Plays track /<track>.mid, looping loops times (-1 forever), when sound is on. */
  public void a(int track, int loops) {
    b();
    if (!a_2) return;
    try {
      player = Manager.createPlayer(getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
      player.setLoopCount(loops);
      player.start();
    } catch (Exception ex) {
      b();
    }
  }

  /** Stops and releases the music. */
  public void b() {
    if (player == null) return;
    player.close();
    player = null;
  }

  /** Stops the music on an interrupt. */
  public void c() {
    try {
      if (player != null) player.stop();
    } catch (Exception ex) {
    }
  }
}
