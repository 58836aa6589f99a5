import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileLayer {
    public int flags;
    public Clock map = new Clock();

    public TileLayer() {
    }

	public final void drawTile(Graphics g, int tileId, int xLeft, int yTop, int wd, int ht) {
		map.drawTile(g, tileId, xLeft, yTop, wd, ht);
	}

	public final void buildPaletteImages(int xLeft, int yTop, int wd, int ht) {
		map.buildPaletteImages(xLeft, yTop, wd, ht);
	}
	
	public final void freePixelData() {
		map.freePixelData();
	}
	
	public final void setPosition(int xLeft, int yTop) {
		map.setPosition(xLeft, yTop);
	}
	
	public final int getAnimLength(int tile) {
		return map.getAnimLength(tile);
	}
	
	public final void drawTileAt(Graphics g, int tileId, int xLeft, int yTop, int AnchorId) {
		map.drawTileAt(g, tileId, xLeft, yTop, AnchorId);
	} 
	
    public final void drawTileFlipped(Graphics g, int tileId, int xLeft, int yTop) {
        // rotated flags swap the axes and mirror against the 176-pixel edge
        if ((flags & 6) != 0) {
        	int oldX = xLeft; 
        	xLeft = yTop; 
        	yTop = 176 - oldX - map.getTileSize(tileId) - 1;
        }
        map.drawTileAt(g, tileId, xLeft, yTop, flags);
    }

	public final void setPalette(int val) {
		map.setPalette(val);
	}
	
	public final int getAnimFrame(int row, int col){
		return map.getAnimFrame(row, col);
	}
	
	public final int getFrameWidth(int id) {
		return map.getFrameWidth(id);
	}
	
	public final int getFrameHeight(int id) {
		return map.getFrameHeight(id);
	}

	public final int getCurrentPalette() {
		return map.currentPalette;
	}
	
	public final int getCellFlags(int id, int index) {
		return map.getCellFlags(id , index);
	}	
	
	public final void getFrameBounds(int[] dst, int dstId, int id1, int id2 , int id3 ) {
		map.getFrameBounds(dst, dstId, id1, id2, id3);
	}

	public final int getCellWidth(int xId, int yId) {
		return map.getCellWidth(xId, yId);
	}

	public final void drawText(Graphics g, String text, int xLeft, int yTop, int id) {
		map.drawText(g, text, xLeft, yTop, id);
	}

	public final void loadData(byte[] data, int ownerId) {
		map.loadData(data, ownerId);
	}
	
	public final int[] getModulePixels(int id) {
		return map.getModulePixels(id);
	}

	public final void buildImages(Image image) {
        map.images = new Image[1][map.tileCount];
        for (int idx = 0; idx < map.tileCount; idx++) {
            short pc = map.srcX[idx];
            short pc2 = map.srcY[idx];
            GameScreen.readImageRegion(image, Clock.rgbBuffer, 0, map.tileWidths[idx] & 0xffff, pc & 0xffff, pc2 & 0xffff, map.tileWidths[idx] & 0xffff, map.tileHeights[idx] & 0xffff);
            map.images[0][idx] = Image.createRGBImage(Clock.rgbBuffer, map.tileWidths[idx] & 0xffff, map.tileHeights[idx] & 0xffff, true);
        }
	}

	public final void drawLabel(Graphics g, String text, int xLeft, int yTop, int id) {
		map.drawLabel(g, text, xLeft, yTop, id);
	}

	public final void measureRange(String strPath, int mapWd, int mapHt) {
		Clock.measureStart = mapWd;
		Clock.measureEnd = mapHt;
		map.measureRange(strPath);
	}
}
