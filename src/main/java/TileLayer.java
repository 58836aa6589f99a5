/*
 * TileLayer hands nearly every drawing, palette, animation, frame-query and data-loading call
 * straight to the Clock held in map. It has its own logic in three places. drawTileFlipped rotates
 * coordinates according to flags. buildImages cuts a sheet image into one RGB image per tile,
 * working through Clock's static rgbBuffer. measureRange passes its range to Clock through static
 * fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileLayer {
    /**
     * Only drawTileFlipped reads this; any bit in mask 6 turns on the axis swap, and the whole
     * value is then passed on as the draw flags.
     */
    public int flags;
    public Clock map = new Clock();

    public TileLayer() {
    }

	public final void drawTile(Graphics g, int animId, int animStep, int atX, int atY, int drawFlags) {
		map.drawTile(g, animId, animStep, atX, atY, drawFlags);
	}

	public final void buildPaletteImages(int paletteIndex, int yTop, int wd, int ht) {
		map.buildPaletteImages(paletteIndex, yTop, wd, ht);
	}
	
	public final void freePixelData() {
		map.freePixelData();
	}
	
	public final void setPosition(int xLeft, int yTop) {
		map.setPosition(xLeft, yTop);
	}
	
	public final int getAnimLength(int animId) {
		return map.getAnimLength(animId);
	}
	
	public final void drawTileAt(Graphics g, int tileId, int xLeft, int yTop, int flipFlags) {
		map.drawTileAt(g, tileId, xLeft, yTop, flipFlags);
	} 
	
    /**
     * Example with a 16-pixel tile: xLeft 10 and yTop 20 become xLeft 20 and yTop 176-10-16-1 =
     * 149.
     */
    public final void drawTileFlipped(Graphics g, int tileId, int xLeft, int yTop) {
        // rotated flags swap the axes and mirror against the 176-pixel edge
        if ((flags & 6) != 0) {
        	int oldX = xLeft; 
        	xLeft = yTop; 
        	yTop = 176 - oldX - map.getTileSize(tileId) - 1;
        }
        map.drawTileAt(g, tileId, xLeft, yTop, flags);
    }

	public final void setPalette(int paletteIndex) {
		map.setPalette(paletteIndex);
	}
	
	public final int getAnimFrame(int animId, int animStep){
		return map.getAnimFrame(animId, animStep);
	}
	
	public final int getFrameWidth(int id) {
		return map.getFrameWidth(id);
	}
	
	public final int getFrameHeight(int id) {
		return map.getFrameHeight(id);
	}

	/**
	 * This reads Clock's currentPalette field directly, not through a method.
	 */
	public final int getCurrentPalette() {
		return map.currentPalette;
	}
	
	public final int getCellFlags(int id, int index) {
		return map.getCellFlags(id , index);
	}	
	
	public final void getFrameBounds(int[] boundsOut, int frameId, int boundsX, int boundsY , int flipFlags ) {
		map.getFrameBounds(boundsOut, frameId, boundsX, boundsY, flipFlags);
	}

	public final int getCellWidth(int frameId, int cellNumber) {
		return map.getCellWidth(frameId, cellNumber);
	}

	public final void drawText(Graphics g, String text, int xLeft, int yTop, int anchorBits) {
		map.drawText(g, text, xLeft, yTop, anchorBits);
	}

	public final void loadData(byte[] data, int blobOffset) {
		map.loadData(data, blobOffset);
	}
	
	public final int[] getModulePixels(int moduleId) {
		return map.getModulePixels(moduleId);
	}

	public final void buildImages(Image image) {
        // This replaces any earlier images with a single row holding one slot per tile index.
        map.images = new Image[1][map.tileCount];
        for (int idx = 0; idx < map.tileCount; idx++) {
            short sheetX = map.srcX[idx];
            short sheetY = map.srcY[idx];
            // The & 0xffff masks read the short fields as unsigned, so values above 32767 stay
            // positive. The shared rgbBuffer is refilled for each tile, so it must be able to hold
            // the largest tile.
            GameScreen.readImageRegion(image, Clock.rgbBuffer, 0, map.tileWidths[idx] & 0xffff, sheetX & 0xffff, sheetY & 0xffff, map.tileWidths[idx] & 0xffff, map.tileHeights[idx] & 0xffff);
            map.images[0][idx] = Image.createRGBImage(Clock.rgbBuffer, map.tileWidths[idx] & 0xffff, map.tileHeights[idx] & 0xffff, true);
        }
	}

	public final void drawLabel(Graphics g, String text, int xLeft, int yTop, int anchorBits) {
		map.drawLabel(g, text, xLeft, yTop, anchorBits);
	}

	public final void measureRange(String measuredText, int rangeStart, int rangeEnd) {
		// Clock.measureRange takes only the text, so the range is set first in these shared static
		// fields, where it stays after the call.
		Clock.measureStart = rangeStart;
		Clock.measureEnd = rangeEnd;
		map.measureRange(measuredText);
	}
}
