package unnamed;

/**
 * Draws the tile map column by column into source.pixels, using source.alphas as a per-pixel depth
 * buffer. Each column is two pixels wide.
 */
public class RowRenderer extends PerspectiveRenderer{

	public TileMap map;
	public int scale;
	/* Block extent used for the far edge of a block */
	public int width;
	/* Half the block extent */
	public int halfWidth;
	/* Fill color for block sides */
	public int fillColor;
	public int tileShift, mapWidth, mapHeight, widthMask, heightMask;

	
	public RowRenderer(TileMap m,int vw,int fillColor) {
		map = m;
		width = vw;
		halfWidth = vw >> 1;
		this.fillColor = fillColor;
		tileSize = m.tileSize;
		tileShift = map.tileShift;
		mapWidth = m.width;
		mapHeight =m.height;
		// Masks for wrapping tile coordinates. They wrap exactly only when map width and height
		// are powers of two: width 64 gives mask 63, so column 65 maps to 1.
		widthMask = mapWidth - 1;
		heightMask = mapHeight - 1;
	}

	public void setView(int px, int py, int z, int rotate, int ys, int asd) {
		viewX = px;  // world-space
		viewY = py;
		// px and py are 16.16 fixed point. pixelX keeps the whole part and tileX the tile index, so
		// px 0x50000 with tileShift 2 gives 5 and 1.
		pixelX = px >> 16;
		pixelY = py >> 16;          // map-space
		tileX = pixelX >> tileShift;
		tileY = pixelY >> tileShift;
		viewHeight = z;
		setHorizonOffset(ys);

		spare = -z * scaleTable[maxZone - 1] >> 16;
	}

	public void draw() throws Exception {
		renderRows();
	}

	public void renderRows() {
        byte alphas[]= source.alphas;
		int pixels[]= source.pixels;

		int texture[] = null;

		/* screen edges of the block drawn last */
		int rowbelowh = 0, rowaboveh = 0;

		// wx holds the position inside a tile in 16.16 fixed point, and wy holds it in whole
		// units. With tileSize 4 the masks are 0x3FFFF and 3.
		int hf = (this.tileSize<< 16)-1;
        int vh = this.tileSize-1;

		int stepX = leftEdge;
		byte tileIds[] = map.tiles;
		byte heights[] = map.heights;
		int edgeHeight = 0;
		int lastHeight = 0;
		int heightShift = map.heightShift;
		boolean buildUp = true;

		for (int col = 0; col < halfRows; col++) {
			int row = shift;
			short minRow = clipMin[col];
			short maxRow = clipMax[col];

			/* wx, wy describe source coordinate of row start */
			int wx = viewX + row * stepX;
			int wy = (viewY >> 16) - row;

            int tileCol = wx >> 16+this.tileShift;
			int tileRow = wy >> this.tileShift;
			wx = wx & hf;
			wy = wy & vh;

			boolean resample = true;
			byte tile = 0;
			int imgOffset = col << 1;
			int rowmax = 1;
			int wxStep = stepX;

			for (int el = 0; el < zoneCount; el++) {
				int rowdesc = zones[el];

				// Each pass moves one sample farther. Crossing a tile edge pushes wx or wy out of
				// range; the masks pull it back while tileCol or tileRow moves one tile.
				for (; row < rowdesc; row += rowmax, wx += wxStep, wy -= rowmax) {
					/* decide whether to calculate next row point */
					if ((wx > hf) || (wx < 0) || (wy < 0) || resample) {
                        if (wx < 0) {
                            wx = wx & hf;
							tileCol--;
                        }
                        if (wy < 0) {
                            wy = wy & vh;
							tileRow--;                             
                        }
                        if (wx > hf){
                            wx = wx & hf;
							tileCol ++;
                        }

						int adr = (tileCol & widthMask) + mapWidth * (tileRow & heightMask);

						byte prevTile = tile;
						tile = tileIds[adr];

						if (tile == 0) {
							/* empty tile: jump ahead to where the ray leaves it */
							int skip = wy;
							if (stepX != 0) {
								int toEdge;
								if (stepX < 0) {
									// Integer division truncates, so these count the whole steps
									// that stay inside the tile. The loop's own step then carries
									// the sample across the edge.
									toEdge = -(wx / stepX);
								} else {
									toEdge = (hf - wx) / stepX;
								}
								if (toEdge < skip) {
									skip = toEdge;
								}
							}
							wx += skip * stepX;
							wy -= skip;
							row += skip;
							continue;
						}

                        int colh = heights[adr] << heightShift;
						texture = map.textures[tile - 1];
						buildUp = colh - halfWidth <= viewHeight;

						// A side is drawn only on entering a block from an empty tile or at a
						// height change, so equal-height neighbours share no face.
						if (prevTile == 0 || lastHeight != colh) {
							/* draw the side of the block */
							rowbelowh = ((colh - viewHeight) * scaleTable[row] >> 16) + scrollBase - 1;
							if (rowbelowh > maxRow) {
								rowbelowh = maxRow;
							}
							if (rowbelowh < minRow) {
								rowbelowh = minRow;
							}

							rowaboveh = ((colh - width - viewHeight) * scaleTable[row] >> 16) + scrollBase + 1;

							if (rowaboveh > maxRow) {
								rowaboveh = maxRow;
							}
							if (rowaboveh < minRow) {
								rowaboveh = minRow;
							}

							int currentPx = rowbelowh - rowaboveh;
							if (currentPx > 0) {
								int pos = rowOffsets[rowbelowh] + imgOffset;

								// Runs currentPx + 1 times, covering both clamped ends. A pixel is
								// written only where dz is nearer than the stored depth.
								for (byte dz = (byte) (row >> 1); currentPx-- >= 0; pos += rowStep) {
									if (dz < alphas[pos]) {
										pixels[pos] = pixels[pos + 1] = fillColor;
										alphas[pos] = alphas[pos + 1] = dz;
									}
								}
							}
						}
						lastHeight = colh;
						/* alternate between top and bottom of building */
						if (buildUp) {
							edgeHeight = colh - viewHeight;
						} else {
							edgeHeight = colh - (viewHeight + width);
						}
					}
					if (buildUp) {
						/* draw below building */
						int bottom = (edgeHeight * scaleTable[row] >> 16) + scrollBase;
						if (bottom > maxRow) {
							bottom = maxRow;
						}

						int currentPx = bottom - rowbelowh;
						if (currentPx > 0) {
                            int imgcolor = texture[(wx >> 16) + (wy << tileShift)];

							if (el != 0) {
						    	// Clearing each channel's low nibble lets a factor up to 16
						    	// multiply without carrying into the next channel, and the offset
						    	// is added before the shift. Channel 0xF0 with factor 8 and offset
						    	// 0 gives 0x78.
						    	imgcolor = 0xFF000000 + ((imgcolor & 0xF0F0F0) * shadeLevels[row] + shadeWeights[row] >> 4);
	                        }

							rowbelowh = bottom;

							int pos = rowOffsets[bottom] + imgOffset;
                            byte dz = (byte) (row >> 1);

							for (; currentPx-- >0; pos += rowStep) {
								if (dz < alphas[pos]) {
									pixels[pos + 1] = pixels[pos] = imgcolor ;
									alphas[pos] = alphas[pos + 1] = dz;
								}
							}
						}
					} else {
						/* draw above building */
						int top = (edgeHeight * scaleTable[row] >> 16) + scrollBase;
						if (top < minRow) {
							top = minRow;
						}

						int currentPx = rowaboveh - top;
						if (currentPx > 0) {
                            int imgcolor = texture[(wx >> 16) + (wy << tileShift)];

							if (el != 0) {
                                imgcolor = 0xFF000000 + ((imgcolor & 0xF0F0F0) * shadeLevels[row] + shadeWeights[row] >> 4);
	                        }

							rowaboveh = top;
							int pos = rowOffsets[top] + imgOffset;

							byte dz = (byte) (row >> 1);

							// Drawing grows upward, so pos moves back one row per pixel.
							while (currentPx-- >0) {
								if (dz < alphas[pos]) {
									pixels[pos + 1] = pixels[pos] = imgcolor;
									alphas[pos] = alphas[pos + 1] = dz;
								}
								pos -= rowStep;
							}
						}
					}
				}
				// Each zone doubles both steps, so farther zones are sampled half as often.
				rowmax += rowmax;  					// double row step
				wxStep += wxStep; 	// double map sample step
			}
			stepX += edgeStep;
		}
	}

}
