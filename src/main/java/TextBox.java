import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A message in a black, blue-edged box, 220 pixels wide and centred on the 240x306 play area.
 */
public class TextBox {
    public int height;
    private final String[] lines;

    /**
     * Each '\n' becomes a "<BR>" for GameFont.wrapText, and the lines fill 208 pixels, leaving a
     * 6-pixel margin on each side. Example: with a 13-pixel font, five lines give height 5 * 13 + 12
     * = 77.
     */
    public TextBox(final String message) {
        final StringBuffer text = new StringBuffer();
        for (int i = 0; i < message.length(); ++i) {
            final char c = message.charAt(i);
            if (c == '\n') {
                text.append("<BR>");
            }
            else {
                text.append(c);
            }
        }
        this.lines = GameFont.wrapText(-1, new String[] { text.toString() }, 208);
        this.height = this.lines.length * GameFont.getFont(-1).getHeight() + 12;
    }

    /**
     * Centred on y 153, the middle of 0..306. Example: height 77 puts the box at y 115..191.
     */
    public void paint(final Graphics graphics) {
        final Font font = GameFont.getFont(-1);
        final int top = 153 - (this.height >> 1);
        graphics.setClip(0, 0, 240, 306);
        graphics.setColor(0);
        graphics.fillRect(10, top, 220, this.height);
        graphics.setColor(0x2121DE);
        graphics.drawRect(10, top, 219, this.height - 1);
        graphics.setColor(0xFFFFFF);
        graphics.setFont(font);
        for (int i = 0; i < this.lines.length; ++i) {
            graphics.drawString(this.lines[i], 120, top + 6 + i * font.getHeight(), Graphics.TOP | Graphics.HCENTER);
        }
    }
}
