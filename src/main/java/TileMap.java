import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>A <code>TileMap</code> is used to describe how a tile-based image is
 * laid out in space. It is implemented as a 2-dimensional array, into
 * which tile indices (references) are inserted.</p>
 */
public class TileMap {

	/** The image containing the tiles. */
	public Image image;


	/** The width of each tile in pixels. */
	int cellWidth;

	/** The height of each tile in pixels. */
	int cellHeight;


	/** The map's width in cells. */
	int mapWidth;
	/** The map's height in cells. */
	int mapHeight;

	//

	/**
	 * Defines the flat contiguous 2-dimensional array of tiles contained in
	 * this map, and stored as tile references (indices).
	 */
	byte[] tileMap;

	//

	/** The clipping limits of the graphics. */
	int clipTop,
	    clipLeft,
	    clipBottom,
	    clipRight;

	/** Pixel height of the map. */
	int pixelHeight;
	/** Pixel width of the map. */
	int pixelWidth;

	/** Horizontal pixel offset of each tile in the image. */
	int[] colOffsets;
	/** Vertical pixel offset of each tile in the image. */
	int[] rowOffsets;

	/** Whether this map is enabled. */
	boolean enabled = true;
	
	/** The draw offset of the map. */
	int offsetX,
	    offsetY;
	

	/** The number of tile columns and rows in the image. */
	int mapColumns,
	    mapRows;
	
	/**
	 * When set, negative tile bytes are looked up in the palette instead of used directly.
	 */
	boolean indexed = false;
	int[] palette = null;

	int depth = 3;
	int phase = 0;
	
	/**
	 * <p>Sets the tile image used to draw this map, and initializes the
	 * attributes used in painting.</p>
	 */
	public void initialize(	int mapWidth,
							int mapHeight,
							Image image,
							int cellWidth,
							int cellHeight,
							byte[] tileMap) {

		this.image = image;

		this.cellWidth	= cellWidth;
		this.cellHeight	= cellHeight;

		//

		this.mapColumns = image.getWidth() / cellWidth;
		this.mapRows    = image.getHeight() / cellHeight;

		// Number of tiles in the image; a 64x32 image with 16-pixel cells holds 8.
		final int n = mapColumns * mapRows;

		this.colOffsets = new int[n];
		this.rowOffsets = new int[n];

		for (int i=0;i < n;i++) {
			// Tile offsets inside the image, row-major; tile 5 with 4 columns sits at (16, 16).
			int r = i/mapColumns;
			int c = i-r*mapColumns;
			this.colOffsets[i] = c*cellWidth;
			this.rowOffsets[i] = r*cellHeight;
		}

		//

		this.mapWidth     = mapWidth;
		this.mapHeight    = mapHeight;
		
		// A missing map becomes all zeros, and zero is the empty cell, so nothing is drawn.
		if (tileMap == null) tileMap = new byte[this.mapHeight * this.mapWidth];
		
		this.tileMap      = tileMap;

		//

		pixelHeight  = this.cellHeight * this.mapHeight;
		pixelWidth   = this.cellWidth  * this.mapWidth;

	}


	/**
	 * Gets the width of cells in this map. Note that to get the total width
	 * of the paint map, use <code>getMapPixelWidth</code>().
	 */
	public int getCellWidth() {
		return cellWidth;
	}


	/** Gets the pixel width of the map. */
	public int getMapPixelWidth() {
		return cellWidth * this.mapWidth;
	}


	/** Gets the pixel height of the map. */
	public int getMapPixelHeight() {
		return cellHeight * this.mapHeight;
	}


	/**
	 * Paints whatever part of this map lies at the current clipping region.
	 * This assumes that the current graphics context is setup properly,
	 * and does not alter it.
	 * @param g The graphics to paint onto.
	 */
	public void paint(Graphics g) {
		paint(g, 0, 0);
	}

	/**
	 * Draws lenrow by lencol cells from map cell (col, row), the first at pixel (hdrawcell,
	 * vdrawcell); it relies on the clip limits set by paint.
	 */
	void drawCells(Graphics g,
						int hdrawcell,	//where to draw, horizontal position (pixels)
						int vdrawcell,	//where to draw, vertical position (pixels)
						int col,		//current cell column
						int row,		//current cell row
						int lencol,		//how much column to draw
						int lenrow) {

		final int cellRows = cellHeight;
		final int cellCols = cellWidth;

		int index, cell;
		int tmpX;

		int clipTop;	// The clip top of the current row.
		int clipBottom;

		int clipHeight;

		int cellLeft, cellRight;

		int clipLeft = this.clipLeft;
		int clipRight = this.clipRight;

		int rows		= lenrow;
		int cols		= lencol;
		int mapCols	= mapWidth;

		index = row*mapCols + col;

		for (; rows > 0; rows--) {

			tmpX = hdrawcell;

			// Get the clip height once per row, rather than calculating it
			// per cell.
			clipTop = vdrawcell;
			// Clamps the row into the clip; a row wholly outside gets height zero and draws
			// nothing.
			if (clipTop < this.clipTop) {
				clipTop = this.clipTop;
			} else if (clipTop > this.clipBottom) {
				clipTop = this.clipBottom;
			}
			clipBottom = vdrawcell + cellRows;
			if (clipBottom < this.clipTop) {
				clipBottom = this.clipTop;
			} else if (clipBottom > this.clipBottom) {
				clipBottom = this.clipBottom;
			}
			clipHeight = clipBottom - clipTop;

			for (int tmp = cols; tmp > 0; tmp--) {

				cell = 0;

				if (!indexed) {
					// The byte is read unsigned and is one-based: 0 is empty, 1 to 255 are tiles 0
					// to 254.
					cell = (tileMap[index] & 0x000000FF) - 1;
				} else {
					// A negative byte -k takes palette[k], which is also one-based.
					if (tileMap[index] < 0) cell = palette[-tileMap[index]] - 1;
					else cell = tileMap[index] - 1;
				}

				// Empty cells draw nothing but still advance the position and index.
				if (cell != -1) {

					// Clamp the cell's horizontal extent to the clip region.
					cellLeft = tmpX;
					if (cellLeft < clipLeft) {
						cellLeft = clipLeft;
					} else if (cellLeft > clipRight) {
						cellLeft = clipRight;
					}

					cellRight = tmpX + cellCols;
					if (cellRight < clipLeft) {
						cellRight = clipLeft;
					} else if (cellRight > clipRight) {
						cellRight = clipRight;
					}
		
					// Clipping to the cell lets the whole tile image be drawn while only this tile
					// shows.
					g.setClip(cellLeft, clipTop, cellRight-cellLeft, clipHeight);
		
					g.drawImage(image, tmpX - colOffsets[cell], vdrawcell - rowOffsets[cell], Graphics.TOP | Graphics.LEFT);
		
				}

				tmpX += cellCols;
				index++;
			}

			// Skips the columns outside the drawn span to reach the first column of the next row.
			index += (mapWidth - cols);
				
			vdrawcell += cellRows;
		
		}

	}

	public void setOffset(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}

	/**
	 * Paints whatever part of this map lies at the current clipping region,
	 * but with an offset to start at position <code>x</code>,<code>y</code>, rather
	 * than the default origin of 0, 0. The current graphics context is 
	 * setup properly, and is <i>not</i> altered.
	 * @param g The graphics to paint onto.
	 * @param x The x-coordinate to start at.
	 * @param y The y-coordinate to start at.
	 */
	public void paint(Graphics g, int x, int y) {

		this.clipLeft = g.getClipX();
		this.clipTop = g.getClipY();
		this.clipRight = this.clipLeft + g.getClipWidth();
		this.clipBottom = this.clipTop + g.getClipHeight();

		// Skip the whole cells that lie before the clip origin.

		int x0 = x + offsetX;
		int y0 = y + offsetY;

		int startCol = 0,
			startRow = 0;

		int tmp;

		// Division truncates toward zero, so a clip left of the map skips nothing; clipLeft 40, x0
		// 0, width 16 skips 2 cells and x0 becomes 32.
		tmp = (this.clipLeft-x0);
		tmp /= this.cellWidth;
		if (tmp > 0) {
			x0 += tmp * this.cellWidth;
			startCol += tmp;
		}

		tmp = (this.clipTop-y0);
		tmp /= this.cellHeight;
		if (tmp > 0) {
			y0 += tmp * this.cellHeight;
			startRow += tmp;
		}

		// One extra cell covers a partly visible cell at the edge, capped at the columns left in
		// the map.
		int cols = Math.min(mapWidth - startCol, ((this.clipRight-x0) / this.cellWidth)+1);

		int rows = Math.min(mapHeight - startRow, ((this.clipBottom-y0) / this.cellHeight)+1);

		drawCells(	g, x0, y0,
					startCol, startRow,

					cols,
					rows);

		// drawCells changes the clip per cell, so the clip read on entry is put back.
		g.setClip(this.clipLeft, this.clipTop, this.clipRight-this.clipLeft, this.clipBottom-this.clipTop);

	}

	/**
	 * Constructs a tile map. See <code>initialize</code> for details.
	 */
	public TileMap(	int mapWidth,
					int mapHeight,
					Image image,
					int cellWidth,
					int cellHeight,
					byte[] tileMap) {

		initialize(	mapWidth,
					mapHeight,
					image,
					cellWidth,
					cellHeight,
					tileMap);
	}


}
