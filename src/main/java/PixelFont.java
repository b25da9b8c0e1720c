/*
 * Draws text as filled rectangles described by a 4182-byte glyph library read from "/fontlib.bin"
 * at construction, holding two fonts that start at the glyphBase offsets. Each font begins with a
 * table of two bytes per character from code 32 up; a zero first byte means no glyph, otherwise
 * the pair locates a command block with a rectangle count, a spacing and width byte, then the
 * rectangles. measureChars and drawString walk this table the same way, so measured widths match
 * drawn ones.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class PixelFont {

	private static byte[] advances = {5, 7};
	private static byte[] heights = {5, 8};
	private static short[] glyphBase;
	private byte[] fontData;

	static {
		glyphBase = new short[] {0, 2074};
	}

	public PixelFont() {
		fontData = new byte[4182];
		try {
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/fontlib.bin"));
			dis.readFully(fontData, 0, 4182);
			dis.close();
		} catch (Exception e) {
			System.out.println("Unable to read font library.");
			e.printStackTrace();
		}
	}

	/**
	 * Bit 4 selects per-glyph widths (low nibble plus 1, a present space using the advance plus
	 * 1); without it each character costs advance + 1, e.g. three characters in font 0 give 18.
	 */
	private int measureChars(char[] text, int font, int flags) {
		int totalWidth = 0;
		int length = text.length;
		if ((flags & 4) != 0) {
			for (int i = 0; i < length; i++) {
				int ch = text[i];
				if (ch >= 32) {
					ch -= 32;
					int charIndex = glyphBase[font] + ch * 2;
					// Fall back to the upper-case glyph when no lower-case one exists
					if (fontData[charIndex] == 0) {
						// 64 bytes back is 32 characters back, e.g. 'a' at index 65 falls back to
						// 'A' at index 33.
						if (ch > 64) {
							charIndex -= 64;
						}
					}
					if (fontData[charIndex] != 0) {
						// The command block lies at the font base plus the high byte shifted left
						// 7 plus the low byte.
						int cmdData = glyphBase[font] + (fontData[charIndex] << 7) + fontData[charIndex + 1];
						if (ch != 0) {
							totalWidth += (fontData[cmdData + 1] & 15) + 1;
						} else {
							totalWidth += advances[font] + 1;
						}
					}
				}
			}
		} else {
			totalWidth = length * (advances[font] + 1);
		}
		return totalWidth;
	}

	public final int measure(String text, int font, int flags) {
		// Always measures with 0x14, whose bit 4 gives proportional widths.
		return measureChars(text.toCharArray(), font, 0x14);
	}

	public final int drawString(Graphics g, String text, int startX, int startY, int font, int unused) {
		// With flags fixed at 20, bit 4 enables proportional widths while the centring and
		// right-alignment bits 32 and 64 stay clear, so text starts at startX.
		int flags = 20;
		int glyphFlags = 0;
		char[] chars = text.toCharArray();
		int cursorX = startX;
		int length = chars.length;

		if ((flags & 4) != 0) {
			glyphFlags = 4;
		}
		if ((flags & 32) != 0) {
			cursorX -= measureChars(chars, font, flags) / 2;
		}
		if ((flags & 64) != 0) {
			cursorX -= measureChars(chars, font, flags);
		}

		for (int idx = 0; idx < length; idx++) {
			int character = chars[idx];
			int width = 0;
			if (character >= 32) {
				character -= 32;
				int charIndex = glyphBase[font] + character * 2;
				// Fall back to the upper-case glyph when no lower-case one exists
				if (fontData[charIndex] == 0) {
					if (character > 64) {
						charIndex -= 64;
					}
				}
				if (fontData[charIndex] != 0) {
					int cmdData = glyphBase[font] + (fontData[charIndex] << 7) + fontData[charIndex + 1];
					width = advances[font];
					int spacing = 0;
					if ((glyphFlags & 4) != 0) {
						spacing = (fontData[cmdData + 1] >> 4) & 15;
						width = fontData[cmdData + 1] & 0xF;
					}

					// Each glyph is a list of rectangles packed as (x|w, y|h) nibble pairs
					int ptr = cmdData + 2;
					int count = fontData[cmdData];

					for (int q = 0; q < count; q++) {
						// Byte pairs decode as x and width from the first byte, y and height from
						// the second, e.g. 0x12, 0x34 give a 2 by 4 block at (1, 3).
						int px = (fontData[ptr] >> 4) & 15;
						int py = (fontData[ptr + 1] >> 4) & 15;
						int iw = fontData[ptr] & 15;
						int ih = fontData[ptr + 1] & 15;
						int destX, destY;

						if ((glyphFlags & 1) != 0) {
							destX = cursorX + advances[font] - px - iw;
						} else {
							destX = cursorX + px;
						}

						if ((glyphFlags & 2) != 0) {
							destY = startY + heights[font] - py - ih;
						} else {
							destY = startY + py;
						}

						// The spacing nibble shifts every rectangle left.
						g.fillRect(destX - spacing, destY, iw, ih);
						ptr += 2;
					}
					if (character == 0) {
						width = advances[font];
					}
				}
			}
			// Control characters and missing glyphs still advance 1 pixel; the returned value is
			// where following text would start.
			cursorX += 1 + width;
		}
		return cursorX;
	}

	public static int getHeight(int font) {
		return heights[font];
	}
}
