/*
 * Draws tiles, animation frames and text by way of a Clock held in font. Beyond forwarding, it
 * rotates coordinates for drawAligned, cuts a sheet image into one RGB image per module, and sets
 * Clock's static measuring bounds before measuring a string. Callers must load the glyph data
 * first, because buildImages reads tileCount and the per-module source rectangles from the Clock.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Forwards to one Clock and adds an alignment used only by drawAligned.
 */
final class TextRenderer {
	public TextRenderer() {
		this.font = new Clock();
	}

	public final void drawGlyph(Graphics g, int animId, int animStep, int atX,
			int atY, int flags) {
		this.font.drawTile(g, animId, animStep, atX, atY, flags);
	}

	public final void buildPaletteImages(int paletteIndex, int y, int width, int height) {
		this.font.buildPaletteImages(paletteIndex, y, width, height);
	}

	public final void freePixelData() {
		this.font.freePixelData();
	}

	public final void setPosition(int x, int y) {
		this.font.setPosition(x, y);
	}

	public final int getAnimLength(int animId) {
		return this.font.getAnimLength(animId);
	}

	public final void drawRegion(Graphics g, int frame, int x, int y,
			int flags) {
		this.font.drawTileAt(g, frame, x, y, flags);
	}

	// Rotated frames swap x and y and mirror against a 240 pixel wide screen.
	public final void drawAligned(Graphics g, int frame, int x, int y) {
		if ((this.alignment & 6) != 0) {
			int oldX = x;
			x = y;
			// Example: with bit 2 or 4 of alignment set, x=10, y=50 and a tile size of 20 give
			// x=50 and y=240-10-20-1=209.
			y = 240 - oldX - this.font.getTileSize(frame) - 1;
		}
		this.font.drawTileAt(g, frame, x, y, this.alignment);
	}

	public final void setPalette(int frame) {
		this.font.setPalette(frame);
	}

	public final int getAnimFrame(int animId, int animStep) {
		return this.font.getAnimFrame(animId, animStep);
	}

	public final int getFrameWidth(int frameId) {
		return this.font.getFrameWidth(frameId);
	}

	public final int getFrameHeight(int frameId) {
		return this.font.getFrameHeight(frameId);
	}

	public final int getCurrentPalette() {
		return this.font.currentPalette;
	}

	public final int getCellFlags(int frameId, int cellNumber) {
		return this.font.getCellFlags(frameId, cellNumber);
	}

	public final void getFrameBounds(int[] boundsOut, int frameId, int boundsX, int boundsY, int flipFlags) {
		this.font.getFrameBounds(boundsOut, frameId, boundsX, boundsY, flipFlags);
	}

	public final void drawString(Graphics g, String text, int x, int y,
			int anchor) {
		this.font.drawText(g, text, x, y, anchor);
	}

	public final void loadGlyphs(byte[] data, int offset) {
		this.font.loadData(data, offset);
	}

	public final int[] getModulePixels(int moduleId) {
		return this.font.getModulePixels(moduleId);
	}

	// Cuts every module out of the sheet into its own RGB image.
	public final void buildImages(Image sheet) {
		// Replaces any earlier images with a single row that holds tileCount images.
		this.font.images = new Image[1][this.font.tileCount];
		for (int i = 0; i < this.font.tileCount; i++) {
			short x = this.font.srcX[i];
			short y = this.font.srcY[i];
			// Each module is read into the shared static Clock.rgbBuffer at offset 0, with a scan
			// length equal to its width, so the buffer must hold the largest module. Reusing the
			// buffer on every pass works because createRGBImage copies the pixel data.
			GameScreen.readImageRegion(sheet, Clock.rgbBuffer, 0,
					this.font.tileWidths[i] & 65535, x & 65535,
					y & 65535,
					this.font.tileWidths[i] & 65535,
					this.font.tileHeights[i] & 65535);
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

	public final void measureRange(String text, int rangeStart, int rangeEnd) {
		// The viewport size is static and applies to every Clock, not just this one.
		Clock.measureStart = rangeStart;
		Clock.measureEnd = rangeEnd;
		this.font.measureRange(text);
	}

	public Clock font;
	/**
	 * Flags that drawAligned passes to drawTileAt. The bits in mask 6 also select the rotated
	 * layout.
	 */
	public int alignment;
}
