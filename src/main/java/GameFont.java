import java.util.Vector;
import javax.microedition.lcdui.Font;

/**
 * Text helpers over the device's system fonts: id -1 is small, -2 medium and -3 large.
 */
public class GameFont {
    /**
     * Large is plain, since it sets the long help text; small and medium are bold.
     */
    public static Font getFont(final int id) {
        final int size = (id == -1) ? Font.SIZE_SMALL : ((id == -2) ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
        return Font.getFont(Font.FACE_PROPORTIONAL, (id == -3) ? Font.STYLE_PLAIN : Font.STYLE_BOLD, size);
    }

    public static int stringWidth(final int id, final String s) {
        return GameFont.getFont(id).stringWidth(s);
    }

    /**
     * Joins the parts and cuts the result at every "<BR>", then fills each piece word by word.
     * Example: "A<BR><BR>B" gives "A", "" and "B". A word that would push a line past width starts
     * the next line, and a word wider than width stands alone.
     */
    public static String[] wrapText(final int id, final String[] text, final int width) {
        final Font font = GameFont.getFont(id);
        final StringBuffer joined = new StringBuffer();
        for (int i = 0; i < text.length; ++i) {
            joined.append(text[i]);
        }
        final String all = joined.toString();
        final Vector lines = new Vector();
        int start = 0;
        // A text ending in "<BR>" leaves an empty last piece, so it ends with an empty line.
        while (start <= all.length()) {
            int end = all.indexOf("<BR>", start);
            if (end < 0) {
                end = all.length();
            }
            String line = "";
            int wordStart = start;
            while (wordStart <= end) {
                int space = all.indexOf(' ', wordStart);
                if (space < 0 || space > end) {
                    space = end;
                }
                final String word = all.substring(wordStart, space);
                wordStart = space + 1;
                if (word.length() == 0) {
                    continue;
                }
                final String joinedLine = (line.length() == 0) ? word : (line + " " + word);
                if (line.length() > 0 && font.stringWidth(joinedLine) > width) {
                    lines.addElement(line);
                    line = word;
                }
                else {
                    line = joinedLine;
                }
            }
            lines.addElement(line);
            start = end + 4;
        }
        final String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
