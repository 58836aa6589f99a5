import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Forwards to one Clock and adds an alignment used only by drawAligned.
 */
final class TextRenderer {
	public TextRenderer() {
		this.font = new Clock();
	}

	public final void drawGlyph(Graphics g, int glyph, int x, int y,
			int anchor, int flags) {
		this.font.drawTile(g, glyph, x, y, anchor, flags);
	}

	public final void setRegion(int x, int y, int width, int height) {
		this.font.setBounds(x, y, width, height);
	}

	public final void reset() {
		this.font.update();
	}

	public final void setPosition(int x, int y) {
		this.font.setPosition(x, y);
	}

	public final int getCharWidth(int ch) {
		return this.font.getTileType(ch);
	}

	public final void drawRegion(Graphics g, int frame, int x, int y,
			int flags) {
		this.font.drawTileAt(g, frame, x, y, flags);
	}

	// Rotated frames swap x and y and mirror against a 240 pixel wide screen.
	public final void drawAligned(Graphics g, int frame, int x, int y) {
		// Either bit 2 or bit 4 marks a rotated frame. For x 10 and a frame width of 30, y becomes
		// 240 - 10 - 30 - 1 = 199.
		if ((this.alignment & 6) != 0) {
			int oldX = x;
			x = y;
			y = 240 - oldX - this.font.getTileSize(frame) - 1;
		}
		this.font.drawTileAt(g, frame, x, y, this.alignment);
	}

	public final void setFrame(int frame) {
		this.font.setFrame(frame);
	}

	public final int getKerning(int first, int second) {
		return this.font.getCellAt(first, second);
	}

	public final int getCharOffset(int ch) {
		return this.font.getTileWidth(ch);
	}

	public final int getCharHeight(int ch) {
		return this.font.getTileHeight(ch);
	}

	public final int getGlyphCount() {
		return this.font.frameCount;
	}

	public final int getGlyphAdvance(int ch, int next) {
		return this.font.getCellValue(ch, next);
	}

	public final void fillRows(int[] pixels, int x, int y, int width, int height) {
		this.font.copyFrom(pixels, x, y, width, height);
	}

	public final void drawString(Graphics g, String text, int x, int y,
			int anchor) {
		this.font.drawText(g, text, x, y, anchor);
	}

	public final void loadGlyphs(byte[] data, int offset) {
		this.font.loadData(data, offset);
	}

	public final int[] getGlyphData(int index) {
		return this.font.getFrameData(index);
	}

	// Cuts every module out of the sheet into its own RGB image.
	public final void buildImages(Image sheet) {
		// A single row holds one image per module.
		this.font.images = new Image[1][this.font.tileCount];
		for (int i = 0; i < this.font.tileCount; i++) {
			short x = this.font.srcX[i];
			short y = this.font.srcY[i];
			// Module fields are shorts, so the mask reads them unsigned, 0 to 65535. The scan
			// length equals the width, so rows pack tightly in the shared buffer.
			GameScreen.readImageRegion(sheet, Clock.rgbBuffer, 0,
					this.font.tileWidths[i] & 65535, x & 65535,
					y & 65535,
					this.font.tileWidths[i] & 65535,
					this.font.tileHeights[i] & 65535);
			// True keeps the alpha channel, so transparent pixels stay transparent.
			this.font.images[0][i] =
					Image.createRGBImage(Clock.rgbBuffer,
							this.font.tileWidths[i] & 65535,
							this.font.tileHeights[i] & 65535, true);
		}
	}

	public final void drawStringBox(Graphics g, String text, int x,
			int y, int alignment) {
		this.font.drawLabel(g, text, x, y, alignment);
	}

	public final void setViewport(String text, int width, int height) {
		// The viewport size is static and applies to every Clock, not just this one.
		Clock.mapWidth = width;
		Clock.mapHeight = height;
		this.font.loadMap(text);
	}

	public Clock font;
	public int alignment;
}
