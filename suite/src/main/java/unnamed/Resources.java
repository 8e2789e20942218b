/*
 * Holds layout constants and fonts shared by the widgets, and loads /strings.txt lazily on the
 * first getString call into a table from integer ids to texts that later calls reuse.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * Screen size, fonts and the strings of /strings.txt (UTF-8 lines "id=text", "#" starts a comment).
 */
public final class Resources {
   public static int screenWidth = 240;
   public static int screenHeight = 320;
   public static final int SOFTKEY_HEIGHT = 22;
   public static final int TITLE_HEIGHT = 30;
   public static final Font normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   public static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
   public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private static Hashtable strings;

   private Resources() {
   }

   /**
    * Synchronized so two threads cannot both build the table; if loading fails part way, the table
    * keeps what was read and is never reloaded, since strings is no longer null.
    */
   public static synchronized String getString(int id) {
      if (strings == null) {
         strings = new Hashtable();
         try {
            InputStream in = Resources.class.getResourceAsStream("/strings.txt");
            byte[] buffer = new byte[4096];
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            for (int n; (n = in.read(buffer)) > 0;) {
               out.write(buffer, 0, n);
            }
            in.close();
            String text = new String(out.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length()) {
               int end = text.indexOf('\n', start);
               if (end < 0) {
                  end = text.length();
               }
               String line = text.substring(start, end).trim();
               int eq = line.indexOf('=');
               if (eq > 0 && !line.startsWith("#")) {
                  // A line "12=Save|file" maps id 12 to "Save\nfile"; lines with '=' first or
                  // missing, or starting with '#', are skipped, and a non-numeric id throws and
                  // ends the load there.
                  strings.put(new Integer(Integer.parseInt(line.substring(0, eq).trim())), line.substring(eq + 1).replace('|', '\n'));
               }
               start = end + 1;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      String s = (String) strings.get(new Integer(id));
      // Unknown ids give an empty string, never null.
      return s == null ? "" : s;
   }
}
