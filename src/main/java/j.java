import java.io.DataInputStream;
import java.io.DataOutputStream;

/** Best scores, one per course, kept in record store "y". */
public class j {
  private static final int COURSES = 8;

  /** Returns 1 and keeps scores[0] when it beats the best of that course, else 0. */
  public int a(int table, int[] scores, Object names) {
    int[] best = new int[COURSES];
    try {
      DataInputStream stream = h.a("y");
      for (int course = 0; course < COURSES; course++) {
        best[course] = stream.readInt();
      }
      h.a_5();
    } catch (Exception ex) {
    }
    if (scores[0] <= best[table]) return 0;
    best[table] = scores[0];
    try {
      DataOutputStream stream = h.a_4("y");
      for (int course = 0; course < COURSES; course++) {
        stream.writeInt(best[course]);
      }
      h.a_5();
    } catch (Exception ex) {
    }
    return 1;
  }
}
