import java.io.InputStreamReader;
import java.util.Vector;

/** The strings: line n of the UTF-8 resource /strings.txt is the string with id n. */
public class Strings {
  private static String[] table;

  public static String get(int id) {
    if (table == null) load();
    return table[id];
  }

  /** The string with {0}, {1}, ... filled with args. */
  public static String format(int id, String[] args) {
    String text = get(id);
    for (int n = 0; n < args.length; n++) {
      String placeholder = "{" + n + "}";
      int at;
      while ((at = text.indexOf(placeholder)) >= 0) {
        text = text.substring(0, at) + args[n] + text.substring(at + placeholder.length());
      }
    }
    return text;
  }

  /** Drops the table to free memory; the next get reads it again. */
  public static void unload() {
    table = null;
  }

  private static void load() {
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    try {
      InputStreamReader reader = new InputStreamReader(Strings.class.getResourceAsStream("/strings.txt"), "UTF-8");
      for (int c = reader.read(); c >= 0; c = reader.read()) {
        if (c == '\n') {
          lines.addElement(line.toString());
          line.setLength(0);
        } else if (c != '\r') {
          line.append((char) c);
        }
      }
      reader.close();
    } catch (Exception ex) {
      throw new RuntimeException(ex.toString());
    }
    lines.addElement(line.toString());
    String[] loaded = new String[lines.size()];
    lines.copyInto(loaded);
    table = loaded;
  }
}
