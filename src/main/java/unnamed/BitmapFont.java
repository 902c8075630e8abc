package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text in one font: the string table of the current language, single lines and '\n'-separated
 * blocks, and word-wrapped, paged text. Characters below firstChar are control codes and are
 * never drawn: '\n' breaks a line and 1-9 stand for the values set with setString. The glyph art
 * is missing, so glyphs are measured with the device font that the .font file names and drawn from
 * one-colour images of its characters, so that drawing a text twice leaves it as it was.
 */
public final class BitmapFont {
    public int lineHeight;
    /**
     * Absolute x where wrapped text stops.
     */
    public int rightEdge;
    /**
     * Most lines a wrapped draw shows; also the page size of lineOffset.
     */
    public int maxLines = 1000;
    /**
     * Graphics anchor: 4 left, 1 centred on x, 8 right.
     */
    public int align = 4;
    public int colorIndex;
    private final int firstChar;
    private final Font font;
    private int[] palette = { 0xFFFFFF };
    private String[] strings = new String[0];
    private final String[] values = new String[10];
    private final Hashtable glyphs = new Hashtable();

    /**
     * fontFile holds bytes face, style, size and extra line spacing, then a count and that many
     * 0xRRGGBB colours.
     */
    public BitmapFont(int firstChar, String fontFile) {
        this.firstChar = firstChar;
        int face = 0;
        int style = 0;
        int size = 0;
        int spacing = 0;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(fontFile));
            face = in.readByte();
            style = in.readByte();
            size = in.readByte();
            spacing = in.readByte();
            int[] colors = new int[in.readByte()];
            for (int i = 0; i < colors.length; ++i) {
                colors[i] = in.readInt();
            }
            palette = colors;
            in.close();
        } catch (Exception e) {
        }
        font = Font.getFont(face, style, size);
        lineHeight = font.getHeight() + spacing;
        rightEdge = JewelQuestCanvas.screenWidth;
    }

    /**
     * Replaces the string table with a UTF-8 file of one string a line, the line's index its id.
     * A missing file keeps the old table.
     */
    public void loadStrings(String path) {
        InputStream in = getClass().getResourceAsStream(path);
        if (in == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                bytes.write(buffer, 0, read);
            }
            in.close();
            String text = new String(bytes.toByteArray(), "UTF-8");
            Vector lines = new Vector();
            int start = 0;
            for (int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n', start)) {
                lines.addElement(text.substring(start, end));
                start = end + 1;
            }
            lines.addElement(text.substring(start));
            String[] table = new String[lines.size()];
            lines.copyInto(table);
            strings = table;
        } catch (IOException e) {
        }
    }

    /**
     * Uses the string table of src; glyphsId names the string of this font's characters.
     */
    public void shareStrings(BitmapFont src, int glyphsId) {
        strings = src.strings;
    }

    public String getString(int id) {
        return id >= 0 && id < strings.length ? strings[id] : "";
    }

    /**
     * Sets the value that control character slot (1-9) stands for when text is drawn.
     */
    public void setString(int slot, String value) {
        values[slot] = value;
    }

    public int textWidth(int id) {
        return stringWidth(getString(id));
    }

    public int bufferWidth(StringBuffer text) {
        return stringWidth(text.toString());
    }

    /**
     * Width of the widest '\n'-separated line.
     */
    public int stringWidth(String text) {
        String shown = expand(text);
        int widest = 0;
        int start = 0;
        for (int end = shown.indexOf('\n'); ; end = shown.indexOf('\n', start)) {
            int width = font.stringWidth(shown.substring(start, end < 0 ? shown.length() : end));
            widest = Math.max(widest, width);
            if (end < 0) {
                return widest;
            }
            start = end + 1;
        }
    }

    public void drawString(Graphics graphics, int x, int y, int id) {
        drawBlock(graphics, x, y, getString(id));
    }

    public void drawBuffer(Graphics graphics, int x, int y, StringBuffer text) {
        drawBlock(graphics, x, y, text.toString());
    }

    /**
     * Wraps string id from x to rightEdge and draws at most maxLines lines from character start.
     */
    public void drawWrapped(Graphics graphics, int x, int y, int id, int start) {
        drawLines(graphics, x, y, expand(getString(id)), lineWidth(x), start, maxLines);
    }

    public void drawBufferLines(Graphics graphics, int x, int y, StringBuffer text, int start) {
        drawLines(graphics, x, y, expand(text.toString()), lineWidth(x), start, maxLines);
    }

    /**
     * drawWrapped with a line limit; lines -1 uses maxLines.
     */
    public void drawStrings(Graphics graphics, int x, int y, int id, int lines, int start) {
        drawLines(graphics, x, y, expand(getString(id)), lineWidth(x), start, lines < 0 ? maxLines : lines);
    }

    public void drawText(Graphics graphics, int x, int y, int width, String text, int start) {
        drawLines(graphics, x, y, expand(text), width, start, maxLines);
    }

    /**
     * Character offset where wrapped line `line` starts, or -1 when that line cannot head a full
     * page of maxLines lines.
     */
    public int lineOffset(int x, StringBuffer text, int line) {
        int[] starts = breakLines(expand(text.toString()), rightEdge - x, 0);
        if (line > 0 && line + maxLines > starts[0]) {
            return -1;
        }
        return line < starts[0] ? starts[line + 1] : 0;
    }

    /**
     * [0] the number of lines of string id wrapped to width from character start, then the start
     * of each line.
     */
    public int[] wrap(int id, int width, int align, int start) {
        return breakLines(expand(getString(id)), width, start);
    }

    private int lineWidth(int x) {
        return (align & Graphics.HCENTER) != 0 ? (rightEdge - x) * 2 : rightEdge - x;
    }

    private String expand(String text) {
        StringBuffer shown = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c <= 9) {
                if (values[c] != null) {
                    shown.append(values[c]);
                }
            } else if (c == '\n' || c >= firstChar) {
                shown.append(c);
            }
        }
        return shown.toString();
    }

    /**
     * Draws one line of text, anchored at x by align.
     */
    private void drawLine(Graphics graphics, String line, int x, int y) {
        if ((align & Graphics.HCENTER) != 0) {
            x -= font.stringWidth(line) / 2;
        } else if ((align & Graphics.RIGHT) != 0) {
            x -= font.stringWidth(line);
        }
        int color = palette[colorIndex >= 0 && colorIndex < palette.length ? colorIndex : 0];
        for (int i = 0; i < line.length(); ++i) {
            char c = line.charAt(i);
            if (c != ' ') {
                graphics.drawImage(glyph(c, color), x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += font.charWidth(c);
        }
    }

    /**
     * The image of character c in color: the device font's glyph, each pixel fully on or off.
     */
    private Image glyph(char c, int color) {
        Long key = new Long((long) color << 16 | c);
        Image image = (Image) glyphs.get(key);
        if (image == null) {
            int width = Math.max(1, font.charWidth(c));
            int height = font.getHeight();
            Image scratch = Image.createImage(width, height);
            Graphics graphics = scratch.getGraphics();
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(0xFFFFFF);
            graphics.setFont(font);
            graphics.drawChar(c, 0, 0, Graphics.TOP | Graphics.LEFT);
            int[] pixels = new int[width * height];
            scratch.getRGB(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; ++i) {
                pixels[i] = (pixels[i] & 0xFF) >= 128 ? 0xFF000000 | color : 0;
            }
            image = Image.createRGBImage(pixels, width, height, true);
            glyphs.put(key, image);
        }
        return image;
    }

    private void drawBlock(Graphics graphics, int x, int y, String text) {
        String shown = expand(text);
        int start = 0;
        for (int end = shown.indexOf('\n'); ; end = shown.indexOf('\n', start)) {
            drawLine(graphics, shown.substring(start, end < 0 ? shown.length() : end), x, y);
            if (end < 0) {
                return;
            }
            start = end + 1;
            y += lineHeight;
        }
    }

    private void drawLines(Graphics graphics, int x, int y, String shown, int width, int start, int lines) {
        int[] starts = breakLines(shown, width, start);
        for (int i = 1; i <= starts[0] && i <= lines; ++i) {
            int end = i < starts[0] ? starts[i + 1] : shown.length();
            while (end > starts[i] && (shown.charAt(end - 1) == ' ' || shown.charAt(end - 1) == '\n')) {
                --end;
            }
            drawLine(graphics, shown.substring(starts[i], end), x, y);
            y += lineHeight;
        }
    }

    /**
     * Greedy word wrap from start: breaks at spaces (never at a no-break space) and after '\n', and
     * cuts a word that alone is wider than the line.
     */
    private int[] breakLines(String text, int width, int start) {
        Vector found = new Vector();
        int pos = start;
        while (pos < text.length()) {
            found.addElement(new Integer(pos));
            int space = -1;
            int i = pos;
            while (i < text.length() && text.charAt(i) != '\n') {
                if (i > pos && font.substringWidth(text, pos, i - pos + 1) > width) {
                    break;
                }
                if (text.charAt(i) == ' ') {
                    space = i;
                }
                ++i;
            }
            if (i >= text.length() || text.charAt(i) == '\n') {
                pos = i + 1;
            } else {
                pos = text.charAt(i) == ' ' ? i + 1 : space > pos ? space + 1 : i;
            }
        }
        int[] starts = new int[found.size() + 1];
        starts[0] = found.size();
        for (int i = 0; i < starts[0]; ++i) {
            starts[i + 1] = ((Integer) found.elementAt(i)).intValue();
        }
        return starts;
    }
}
