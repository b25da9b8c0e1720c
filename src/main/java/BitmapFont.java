/*
 * Renders proportional bitmap text by copying glyph regions out of a PNG sheet. loadFont must run
 * first: it resets the static tables to a single font slot and fills it from "/title.png" and the
 * matching "/title.bmf" metrics. Glyph images sit end to end in rows sheetWidth pixels wide, so
 * each glyph's running pixel offset gives its source position. drawText chooses plain or scrolling
 * output, drawLine copies the glyphs, and measureWidth supplies the width both rely on.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont {

	private static int columns = 6;
	public static int lineHeight = 8;

	private static int sheetWidth = columns * 10;
	private static Image[] sheets;
	private static String[] charSets;
	private Boolean[] flags;
	private static byte[][] widths;
	private static short[][] offsets;
	private static final String[] baseName = {
		"title"
	};

	public final void loadFont(int cols, int height) {
		try {
			columns = cols;
			lineHeight = height;
			sheetWidth = columns * 10;
			sheets = new Image[1];
			charSets = new String[1];
			flags = new Boolean[1];
			widths = new byte[1][];
			offsets = new short[1][];

			sheets[0] = Image.createImage("/" + baseName[0] + ".png");
			readMetrics(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The metrics stream holds a boolean, a UTF string listing the glyph characters in sheet
	 * order, then one width byte per character; offsets become running sums, e.g. widths 3, 5, 4
	 * give offsets 0, 3, 8.
	 */
	private void readMetrics(int idx) {
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/" + baseName[idx] + ".bmf"));
			flags[idx] = new Boolean(dis.readBoolean());
			charSets[idx] = dis.readUTF();
			int count = charSets[idx].length();
			widths[idx] = new byte[count];
			offsets[idx] = new short[count];
			int pos = 0;
			for (int i = 0; i < count; i++) {
				widths[idx][i] = dis.readByte();
				offsets[idx][i] = (short) pos;
				pos += widths[idx][i];
			}
			try {
				dis.close();
			} catch (IOException e) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int measureWidth(String text, int font) {
		int total = 0;
		try {
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				int glyph = charSets[font].indexOf(c);
				// Spaces are fixed at 4 pixels and characters outside the set add nothing; fonts
				// other than 0 add 1 pixel per glyph and the trailing one is removed below, e.g.
				// widths 3 and 4 in font 1 give 3 + 1 + 4 + 1 - 1 = 8.
				if (c == ' ' || c == '\u00A0') {
					total += 4;
				} else if (glyph >= 0) {
					total += widths[font][glyph] + (font == 0 ? 0 : 1);
				}
			}
			total -= (font == 0 ? 0 : 1);
		} catch (Exception e) {
		}
		return total;
	}

	public final void drawText(Graphics g, String text, int x, int y, int width, int align, int font, int xOffset) {
		int textWidth = measureWidth(text, 0);

		if (textWidth >= width) {
			// Text wider than the box is clipped and scrolled; drawn twice so it wraps around
			g.setClip(x, y, width, lineHeight);
			if (xOffset > 0) {
				// The scroll period is the text width plus a 25 pixel gap, so the second copy
				// enters where the first leaves.
				int ofs = xOffset % (textWidth + 25);
				for (int i = 0; i < 2; i++) {
					drawLine(g, text, (x + 8) - ofs + i * (textWidth + 25), y, width, Graphics.LEFT, 0);
				}
			} else {
				drawLine(g, text, x + 8, y, width, Graphics.LEFT, 0);
			}
		} else {
			drawLine(g, text, x, y, width, align, 0);
		}
	}

	private static void drawLine(Graphics g, String text, int x, int y, int width, int align, int font) {
		int position = 0;
		try {
			// HCENTER treats x as the left edge of a box width wide, e.g. width 100 and text 40
			// shift x by 30; RIGHT treats x as the right edge.
			if (align == Graphics.HCENTER || align == Graphics.RIGHT) {
				int textWidth = measureWidth(text, font);
				if (align == Graphics.HCENTER) {
					x += width / 2 - textWidth / 2;
				} else if (align == Graphics.RIGHT) {
					x -= textWidth;
				}
			}

			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				int glyph = charSets[font].indexOf(c);
				if (c == ' ' || c == '\u00A0') {
					position += 4;
				} else {
					if (glyph >= 0) {
						// The running offset splits into column and row, e.g. offset 65 on a
						// 60-pixel sheet with lineHeight 8 reads from (5, 8).
						g.drawRegion(sheets[font], offsets[font][glyph] % sheetWidth, offsets[font][glyph] / sheetWidth * lineHeight, widths[font][glyph], lineHeight, Sprite.TRANS_NONE, x + position, y, Graphics.TOP | Graphics.LEFT);
						position += widths[font][glyph] + (font == 0 ? 0 : 1);
					}
				}
			}
		} catch (Exception e) {
		}
	}
}
