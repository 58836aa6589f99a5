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

	public final void buildPaletteImages(int x, int y, int width, int height) {
		this.font.buildPaletteImages(x, y, width, height);
	}

	public final void freePixelData() {
		this.font.freePixelData();
	}

	public final void setPosition(int x, int y) {
		this.font.setPosition(x, y);
	}

	public final int getAnimLength(int ch) {
		return this.font.getAnimLength(ch);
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

	public final void setPalette(int frame) {
		this.font.setPalette(frame);
	}

	public final int getAnimFrame(int first, int second) {
		return this.font.getAnimFrame(first, second);
	}

	public final int getFrameWidth(int ch) {
		return this.font.getFrameWidth(ch);
	}

	public final int getFrameHeight(int ch) {
		return this.font.getFrameHeight(ch);
	}

	public final int getCurrentPalette() {
		return this.font.currentPalette;
	}

	public final int getCellFlags(int ch, int next) {
		return this.font.getCellFlags(ch, next);
	}

	public final void getFrameBounds(int[] pixels, int x, int y, int width, int height) {
		this.font.getFrameBounds(pixels, x, y, width, height);
	}

	public final void drawString(Graphics g, String text, int x, int y,
			int anchor) {
		this.font.drawText(g, text, x, y, anchor);
	}

	public final void loadGlyphs(byte[] data, int offset) {
		this.font.loadData(data, offset);
	}

	public final int[] getModulePixels(int index) {
		return this.font.getModulePixels(index);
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

	public final void measureRange(String text, int width, int height) {
		// The viewport size is static and applies to every Clock, not just this one.
		Clock.measureStart = width;
		Clock.measureEnd = height;
		this.font.measureRange(text);
	}

	public Clock font;
	public int alignment;
}
