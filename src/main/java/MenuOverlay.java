import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A boxed menu over the play area: a title and rows of icon and label, one row selected. Without
 * items it is a help-text view that shows the lines given to setText and scrolls them.
 */
public class MenuOverlay {
    private String title;
    private final String[] items;
    private final int[] icons;
    private final int rows;
    private final String[][] options;
    private final int[] optionStates;
    private final int titleHeight;
    private int selected;
    private Object[] lines;
    private int scroll;

    public MenuOverlay(final String title, final String[] items, final int[] icons, final int rows) {
        this.title = title;
        this.items = items;
        this.icons = icons;
        this.rows = rows;
        final int count = (items == null) ? 0 : items.length;
        this.options = new String[count][];
        this.optionStates = new int[count];
        this.titleHeight = GameFont.getFont(-2).getHeight() + 6;
        this.lines = new Object[0];
    }

    public int getSelected() {
        return this.selected;
    }

    /**
     * Out-of-range rows are clamped. Example: 5 on a two-row menu selects row 1.
     */
    public void setSelected(final int selected) {
        this.selected = Math.max(0, Math.min(selected, this.options.length - 1));
    }

    /**
     * Example: in a five-item menu, -1 from row 0 gives (0 - 1 + 5) % 5 = 4, and +1 from row 4
     * gives 0. In the help text, 20 lines with 6 shown scroll between 0 and 14.
     */
    public void moveSelection(final int delta) {
        if (this.items == null) {
            this.scroll = Math.max(0, Math.min(this.scroll + delta, this.lines.length - this.rows));
        }
        else {
            this.selected = (this.selected + delta + this.items.length) % this.items.length;
        }
    }

    /**
     * From now on the row shows labels[state] in place of its item text.
     */
    public void setOptions(final int row, final String[] labels, final int state) {
        this.options[row] = labels;
        this.optionStates[row] = state;
    }

    public void setOptionState(final int row, final int state) {
        this.optionStates[row] = state;
    }

    /**
     * Example: with the labels ON and OFF, state 0 and delta -1 give (0 - 1 + 2) % 2 = 1, OFF.
     */
    public void changeOption(final int delta) {
        if (this.items != null && this.options[this.selected] != null) {
            final int count = this.options[this.selected].length;
            this.optionStates[this.selected] = (this.optionStates[this.selected] + delta + count) % count;
        }
    }

    /**
     * The help text shows as many lines as the menu shows rows; for example, 20 lines with 6
     * shown scroll between 0 and 14.
     */
    public void setText(final String title, final Object[] lines) {
        this.title = title;
        this.lines = lines;
        this.scroll = 0;
    }

    public boolean isRepeating() {
        return this.items == null;
    }

    /**
     * The help text is 240 wide with its lines at x 3, so the 234-pixel lines fit, and as tall as
     * the help list it covers. An item menu is 220 wide and as tall as its shown rows, centred on
     * y 153. Example: 5 rows of 19 under a 21-pixel title give 21 + 95 + 4 = 120, at y 93..213.
     */
    public void paint(final Graphics g) {
        final Font font = GameFont.getFont(this.items == null ? -3 : -2);
        final int shown = (this.items == null) ? 0 : Math.min(this.items.length, this.rows);
        final int rowHeight = Math.max(19, GameFont.getFont(-2).getHeight() + 2);
        final int width = (this.items == null) ? 240 : 220;
        final int height = this.titleHeight + ((this.items == null) ? this.rows : shown) * rowHeight + 4;
        final int x = 120 - (width >> 1);
        final int y = 153 - (height >> 1);
        g.setClip(0, 0, 240, 306);
        g.setColor(0);
        g.fillRect(x, y, width, height);
        g.setColor(0x2121DE);
        g.drawRect(x, y, width - 1, height - 1);
        g.drawLine(x, y + this.titleHeight, x + width - 1, y + this.titleHeight);
        g.setColor(0xFFFF00);
        g.setFont(GameFont.getFont(-2));
        g.drawString(this.title, 120, y + 3, Graphics.TOP | Graphics.HCENTER);
        g.setFont(font);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < this.rows && this.scroll + i < this.lines.length; ++i) {
            g.drawString((String) this.lines[this.scroll + i], x + 3, y + this.titleHeight + 2 + i * rowHeight, Graphics.TOP | Graphics.LEFT);
        }
        // Only the last `shown` rows up to the selection fit. Example: 8 items, 6 shown and row 7
        // selected start the list at row 2.
        final int first = Math.max(0, this.selected - shown + 1);
        for (int i = 0; i < shown; ++i) {
            final int row = first + i;
            final int rowY = y + this.titleHeight + 2 + i * rowHeight;
            if (row == this.selected) {
                g.setColor(0x2121DE);
                g.fillRect(x + 2, rowY, width - 4, rowHeight);
            }
            final Image[] images = SystemData.settings.images;
            if (this.icons != null && images != null && images[this.icons[row]] != null) {
                // Two-frame strips are 30 wide; the 15x15 clip shows only the first frame.
                g.setClip(x + 4, rowY + (rowHeight - 15) / 2, 15, 15);
                g.drawImage(images[this.icons[row]], x + 4, rowY + (rowHeight - 15) / 2, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 240, 306);
            }
            final String label = (this.options[row] == null) ? this.items[row] : this.options[row][this.optionStates[row]];
            g.setColor(0xFFFFFF);
            g.drawString(label, x + 25, rowY + (rowHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
