import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Sprite and font data behind a TileLayer: modules, frames, animations, palettes and their
 * images, and the font's glyph map and metrics.
 */
final class Clock {
	// Shared ARGB scratch buffer; the game sets it to GameScreen.pixelBuffer. Modules are decoded
	// into it row by row from index 0, with the module width as stride.
	public static int[] rgbBuffer;
	// Start and end of the substring that measureRange measures.
	public static int measureStart;
	public static int measureEnd;
	// Size of the last text measured or drawn.
	public static int textWidth;
	public static int textHeight;

	// Modules.
	public int tileCount;
	public short[] srcX;
	public short[] srcY;
	public short[] tileWidths;
	public short[] tileHeights;

	// Frames: cellCounts[f] frame-modules from frameStart[f].
	public short[] cellCounts;
	public short[] frameStart;
	public byte[] cellSprite;
	public short[] cellX;
	public short[] cellY;
	public byte[] cellFlags;

	// Animations: animCounts[a] anim frames from animStart[a].
	public short[] animCounts;
	public short[] animStart;
	public short[] animFrame;
	public short[] animX;
	public short[] animY;
	public byte[] animFlags;

	// Palettes, raw module pixels (palette indices) and the images built per [palette][module].
	public int[][] palettes;
	public byte[][] frameData;
	public Image[][] images;
	// Current palette.
	public int currentPalette;
	// Palette count.
	public int paletteCount;

	public int posX;
	public int posY;

	// Font: glyph number per character code, and the metrics.
	public byte[] glyphMap;
	public int charSpacing;
	public int charHeight;
	public int spaceWidth;
	public int lineSpacing;
	public int frameOffset;

	public Clock() {
	}

	public final void loadData(byte[] d, int off) {
		tileCount = u16(d, off);
		off += 2;
		srcX = new short[tileCount];
		srcY = new short[tileCount];
		tileWidths = new short[tileCount];
		tileHeights = new short[tileCount];
		for (int i = 0; i < tileCount; i++) {
			srcX[i] = (short) u16(d, off);
			srcY[i] = (short) u16(d, off + 2);
			tileWidths[i] = (short) u16(d, off + 4);
			tileHeights[i] = (short) u16(d, off + 6);
			off += 8;
		}

		int frames = u16(d, off);
		off += 2;
		cellCounts = new short[frames];
		frameStart = new short[frames];
		int cells = 0;
		for (int i = 0, p = off; i < frames; i++) {
			int n = d[p] & 0xff;
			cells += n;
			p += 1 + n * 6;
		}
		cellSprite = new byte[cells];
		cellX = new short[cells];
		cellY = new short[cells];
		cellFlags = new byte[cells];
		cells = 0;
		for (int i = 0; i < frames; i++) {
			int n = d[off++] & 0xff;
			cellCounts[i] = (short) n;
			frameStart[i] = (short) cells;
			for (int j = 0; j < n; j++, cells++) {
				cellSprite[cells] = d[off];
				cellX[cells] = (short) u16(d, off + 1);
				cellY[cells] = (short) u16(d, off + 3);
				cellFlags[cells] = d[off + 5];
				off += 6;
			}
		}

		int anims = u16(d, off);
		off += 2;
		animCounts = new short[anims];
		animStart = new short[anims];
		int steps = 0;
		for (int i = 0, p = off; i < anims; i++) {
			int n = d[p] & 0xff;
			steps += n;
			p += 1 + n * 8;
		}
		animFrame = new short[steps];
		animX = new short[steps];
		animY = new short[steps];
		animFlags = new byte[steps];
		steps = 0;
		for (int i = 0; i < anims; i++) {
			int n = d[off++] & 0xff;
			animCounts[i] = (short) n;
			animStart[i] = (short) steps;
			for (int j = 0; j < n; j++, steps++) {
				animFrame[steps] = (short) u16(d, off);
				animX[steps] = (short) u16(d, off + 2);
				animY[steps] = (short) u16(d, off + 4);
				animFlags[steps] = d[off + 6];
				// d[off + 7], the frame time, is not used
				off += 8;
			}
		}

		paletteCount = d[off++] & 0xff;
		frameData = null;
		if (paletteCount > 0) {
			int colours = u16(d, off);
			off += 2;
			palettes = new int[paletteCount][colours];
			for (int p = 0; p < paletteCount; p++) {
				for (int c = 0; c < colours; c++) {
					palettes[p][c] = (u16(d, off) << 16) | u16(d, off + 2);
					off += 4;
				}
			}
			frameData = new byte[tileCount][];
			for (int i = 0; i < tileCount; i++) {
				int size = tileWidths[i] * tileHeights[i];
				frameData[i] = new byte[size];
				System.arraycopy(d, off, frameData[i], 0, size);
				off += size;
			}
		}
	}

	// Big-endian unsigned 16-bit value at d[i].
	private static int u16(byte[] d, int i) {
		return ((d[i] & 0xff) << 8) | (d[i + 1] & 0xff);
	}

	// Decodes module m with palette pal into rgbBuffer, mirrored by flags bit 0 (x) and bit 1 (y).
	private void decode(int m, int pal, int flags) {
		byte[] src = frameData[m];
		int[] colours = palettes[pal];
		int w = tileWidths[m];
		int h = tileHeights[m];
		int i = 0;
		for (int y = 0; y < h; y++) {
			int row = ((flags & 2) != 0 ? h - 1 - y : y) * w;
			for (int x = 0; x < w; x++) {
				rgbBuffer[row + ((flags & 1) != 0 ? w - 1 - x : x)] = colours[src[i++] & 0xff];
			}
		}
	}

	private void drawModule(Graphics g, int m, int x, int y, int flags) {
		int w = tileWidths[m];
		int h = tileHeights[m];
		if (images != null && currentPalette < images.length && images[currentPalette] != null
				&& images[currentPalette][m] != null) {
			int trans = 0;
			switch (flags & 3) {
			case 1:
				trans = Sprite.TRANS_MIRROR;
				break;
			case 2:
				trans = Sprite.TRANS_MIRROR_ROT180;
				break;
			case 3:
				trans = Sprite.TRANS_ROT180;
				break;
			}
			g.drawRegion(images[currentPalette][m], 0, 0, w, h, trans, x, y, Graphics.TOP | Graphics.LEFT);
		} else if (frameData != null) {
			// drawRGB would do, but MicroEmulator 2.0.4 ignores its alpha and clip and throws off-screen
			decode(m, currentPalette, flags);
			g.drawImage(Image.createRGBImage(rgbBuffer, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void drawTileAt(Graphics g, int frame, int x, int y, int flags) {
		x += posX;
		y += posY;
		int cell = frameStart[frame];
		for (int k = cellCounts[frame]; k > 0; k--, cell++) {
			int m = cellSprite[cell];
			int f = cellFlags[cell] ^ flags;
			int cx = x + ((flags & 1) != 0 ? -cellX[cell] - tileWidths[m] : cellX[cell]);
			int cy = y + ((flags & 2) != 0 ? -cellY[cell] - tileHeights[m] : cellY[cell]);
			drawModule(g, m, cx, cy, f);
		}
	}

	public final void drawTile(Graphics g, int anim, int aframe, int x, int y, int flags) {
		int i = animStart[anim] + aframe;
		x += (flags & 1) != 0 ? -animX[i] : animX[i];
		y += (flags & 2) != 0 ? -animY[i] : animY[i];
		drawTileAt(g, animFrame[i], x, y, flags ^ animFlags[i]);
	}

	public final int getAnimLength(int anim) {
		return animCounts[anim];
	}

	public final int getAnimFrame(int anim, int aframe) {
		return animFrame[animStart[anim] + aframe];
	}

	public final int getCellFlags(int frame, int index) {
		return cellFlags[frameStart[frame] + index];
	}

	public final int getCellWidth(int frame, int index) {
		return tileWidths[cellSprite[frameStart[frame] + index]];
	}

	// rect gets left, top, right, bottom of the frame drawn at (x, y) with flags.
	public final void getFrameBounds(int[] rect, int frame, int x, int y, int flags) {
		int left = 0, top = 0, right = 0, bottom = 0;
		int cell = frameStart[frame];
		for (int k = 0; k < cellCounts[frame]; k++, cell++) {
			int m = cellSprite[cell];
			int l = (flags & 1) != 0 ? -cellX[cell] - tileWidths[m] : cellX[cell];
			int t = (flags & 2) != 0 ? -cellY[cell] - tileHeights[m] : cellY[cell];
			if (k == 0 || l < left) left = l;
			if (k == 0 || t < top) top = t;
			if (k == 0 || l + tileWidths[m] > right) right = l + tileWidths[m];
			if (k == 0 || t + tileHeights[m] > bottom) bottom = t + tileHeights[m];
		}
		rect[0] = left + x;
		rect[1] = top + y;
		rect[2] = right + x;
		rect[3] = bottom + y;
	}

	public final int getFrameWidth(int frame) {
		int[] rect = new int[4];
		getFrameBounds(rect, frame, 0, 0, 0);
		return rect[2] - rect[0];
	}

	public final int getFrameHeight(int frame) {
		int[] rect = new int[4];
		getFrameBounds(rect, frame, 0, 0, 0);
		return rect[3] - rect[1];
	}

	public final int getTileSize(int frame) {
		return getFrameWidth(frame);
	}

	public final void setPalette(int pal) {
		currentPalette = pal;
	}

	// Builds the images of palette pal for every module; needs the raw pixels.
	public final void buildPaletteImages(int pal, int a, int b, int c) {
		if (frameData == null) {
			return;
		}
		if (images == null) {
			images = new Image[paletteCount][];
		}
		images[pal] = new Image[tileCount];
		for (int m = 0; m < tileCount; m++) {
			decode(m, pal, 0);
			images[pal][m] = Image.createRGBImage(rgbBuffer, tileWidths[m], tileHeights[m], true);
		}
	}

	// Frees the raw pixels; only the built images draw afterwards.
	public final void freePixelData() {
		frameData = null;
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	public final int[] getModulePixels(int m) {
		decode(m, currentPalette, 0);
		return rgbBuffer;
	}

	public final int[] getPaletteColors(int pal) {
		return palettes[pal];
	}

	public final void setGlyphMap(byte[] map) {
		glyphMap = map;
	}

	private int glyph(char ch) {
		if (glyphMap == null || ch >= glyphMap.length) {
			return 0;
		}
		return glyphMap[ch] & 0xff;
	}

	// Width of the line of s that starts at start and ends at end or at the next '\n'.
	private int lineWidth(String s, int start, int end) {
		int w = 0;
		for (int i = start; i < end; i++) {
			char ch = s.charAt(i);
			if (ch == '\n') {
				break;
			}
			w += ch == ' ' ? spaceWidth : tileWidths[glyph(ch)] + charSpacing;
		}
		return w;
	}

	private void measure(String s, int start, int end) {
		int lines = 1;
		textWidth = lineWidth(s, start, end);
		for (int i = start; i < end; i++) {
			if (s.charAt(i) == '\n') {
				lines++;
				int w = lineWidth(s, i + 1, end);
				if (w > textWidth) {
					textWidth = w;
				}
			}
		}
		textHeight = lines * charHeight + (lines - 1) * lineSpacing;
	}

	// Draws s[start, end) anchored as a block; eachLine aligns every line on its own width.
	private void drawLines(Graphics g, String s, int start, int end, int x, int y, int anchor,
			boolean eachLine) {
		measure(s, start, end);
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= textHeight;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= textHeight >> 1;
		}
		int i = start;
		while (true) {
			int w = eachLine ? lineWidth(s, i, end) : textWidth;
			int cx = x;
			if ((anchor & Graphics.HCENTER) != 0) {
				cx -= w >> 1;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				cx -= w;
			}
			for (; i < end && s.charAt(i) != '\n'; i++) {
				char ch = s.charAt(i);
				if (ch == ' ') {
					cx += spaceWidth;
				} else {
					int m = glyph(ch);
					drawModule(g, m, cx, y, 0);
					cx += tileWidths[m] + charSpacing;
				}
			}
			if (i >= end) {
				break;
			}
			i++;
			y += charHeight + lineSpacing;
		}
	}

	public final void drawText(Graphics g, String s, int x, int y, int anchor) {
		drawLines(g, s, 0, s.length(), x, y, anchor, false);
	}

	public final void drawLabel(Graphics g, String s, int x, int y, int anchor) {
		drawLines(g, s, 0, s.length(), x, y, anchor, true);
	}

	// Measures s from measureStart to measureEnd.
	public final void measureRange(String s) {
		measure(s, measureStart, measureEnd);
	}

	public final void measureWhole(String s) {
		measure(s, 0, s.length());
	}

	// out gets the start of each line of s[start, end) split at sep, and out[n] = end + 1; returns n.
	public static int splitLines(String s, int start, int end, char sep, short[] out) {
		int n = 0;
		out[n++] = (short) start;
		for (int i = start; i < end; i++) {
			if (s.charAt(i) == sep) {
				out[n++] = (short) (i + 1);
			}
		}
		out[n] = (short) (end + 1);
		return n;
	}

	// Draws lines first to last - 1 (of n) that splitLines put in starts, one line pitch apart.
	public final void drawWrapped(Graphics g, String s, int x, int y, int first, int last,
			short[] starts, int n, int anchor) {
		for (int i = first; i < last && i < n; i++) {
			drawLines(g, s, starts[i], starts[i + 1] - 1, x, y + (i - first) * (charHeight + lineSpacing),
					anchor, true);
		}
	}
}
