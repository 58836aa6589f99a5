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

	public final void setBounds(int xLeft, int yTop, int wd, int ht) {
		map.setBounds(xLeft, yTop, wd, ht);
	}
	
	public final void update() {
		map.update();
	}
	
	public final void setPosition(int xLeft, int yTop) {
		map.setPosition(xLeft, yTop);
	}
	
	public final int getTileType(int tile) {
		return map.getTileType(tile);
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

	public final void setFrame(int val) {
		map.setFrame(val);
	}
	
	public final int getCellAt(int row, int col){
		return map.getCellAt(row, col);
	}
	
	public final int getTileWidth(int id) {
		return map.getTileWidth(id);
	}
	
	public final int getTileHeight(int id) {
		return map.getTileHeight(id);
	}

	public final int getFrameCount() {
		return map.frameCount;
	}
	
	public final int getCellValue(int id, int index) {
		return map.getCellValue(id , index);
	}	
	
	public final void copyFrom(int[] dst, int dstId, int id1, int id2 , int id3 ) {
		map.copyFrom(dst, dstId, id1, id2, id3);
	}

	public final int getTileAt(int xId, int yId) {
		return map.getTileAt(xId, yId);
	}

	public final void drawText(Graphics g, String text, int xLeft, int yTop, int id) {
		map.drawText(g, text, xLeft, yTop, id);
	}

	public final void loadData(byte[] data, int ownerId) {
		map.loadData(data, ownerId);
	}
	
	public final int[] getFrameData(int id) {
		return map.getFrameData(id);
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

	public final void loadMap(String strPath, int mapWd, int mapHt) {
		Clock.mapWidth = mapWd;
		Clock.mapHeight = mapHt;
		map.loadMap(strPath);
	}
}
