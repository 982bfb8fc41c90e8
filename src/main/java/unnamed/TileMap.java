package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * A level map. The .lev file holds the width and height in tiles (unsigned bytes, powers of two,
 * since RowRenderer wraps with width - 1 and height - 1), then one tile byte a tile, then one
 * height byte a tile, both row by row. Tile 0 is empty; tile t is drawn with textures[t - 1],
 * cut from the tile sheet left to right, then top to bottom.
 */
public class TileMap {
	public int width;
	public int height;
	public int tileSize;
	public int tileShift;
	public int tileMask;
	public int heightShift;
	public byte[] tiles;
	public byte[] heights;
	public int[][] textures;

	public TileMap(String levelFile, String tilesFile, int tileSize, int heightShift, int textureCount, int theme) throws Exception {
		this.tileSize = tileSize;
		this.heightShift = heightShift;
		tileMask = tileSize - 1;
		while ((1 << tileShift) < tileSize) {
			tileShift++;
		}

		DataInputStream is = new DataInputStream(getClass().getResourceAsStream(levelFile));
		width = is.readUnsignedByte();
		height = is.readUnsignedByte();
		tiles = new byte[width * height];
		heights = new byte[width * height];
		is.readFully(tiles);
		is.readFully(heights);
		is.close();

		Image sheet = Image.createImage(tilesFile);
		int columns = sheet.getWidth() / tileSize;
		textures = new int[textureCount][tileSize * tileSize];
		for (int i = 0; i < textureCount; i++) {
			GraphicsUtil.readPixels(sheet, textures[i], 0, tileSize,
				(i % columns) * tileSize, (i / columns) * tileSize, tileSize, tileSize);
		}
	}

	/**
	 * Ground height in pixels at a pixel position, or -1 where there is no ground: an empty tile,
	 * or outside the map.
	 */
	public int getHeight(int x, int y) {
		int column = x >> tileShift;
		int row = y >> tileShift;
		if (x < 0 || y < 0 || column >= width || row >= height) {
			return -1;
		}
		int adr = column + width * row;
		if (tiles[adr] == 0) {
			return -1;
		}
		return heights[adr] << heightShift;
	}
}
