import java.io.DataInputStream;
import java.io.DataOutputStream;

/** Best scores, one per course, kept in record store "y". */
public class BestScores {
  private static final int COURSES = 8;

  /** Returns 1 and keeps scores[0] when it beats the best of that course, else 0. */
  public int submit(int table, int[] scores, Object names) {
    int[] best = new int[COURSES];
    try {
      DataInputStream stream = Framework.openReader("y");
      for (int course = 0; course < COURSES; course++) {
        best[course] = stream.readInt();
      }
      Framework.closeStore();
    } catch (Exception ex) {
    }
    if (scores[0] <= best[table]) return 0;
    best[table] = scores[0];
    try {
      DataOutputStream stream = Framework.openWriter("y");
      for (int course = 0; course < COURSES; course++) {
        stream.writeInt(best[course]);
      }
      Framework.closeStore();
    } catch (Exception ex) {
    }
    return 1;
  }
}
