import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one tile of a grid of frames, or in raw mode one paletted tile through the canvas; the
 * origin and shift offsets are added to the position passed to paint.
 */
public class FrameSprite {

	int[] frameWidths;
	int[] frameHeights;

	int originX, originY;

	int frameIndex;
	int tileIndex;

	/**
	 * The manipulation passed to DirectGraphics when drawing this object.
	 * If it's <i>0</i>, DirectGraphics won't be used for drawing.
	 */
	int manipulation = 0;

	/** Extra offset added to the drawing position. */
	int shiftX, shiftY;

	/** The visibility of this object. */
	boolean visible = true;

 	Image[] frames;
 	Graphics cachedGraphics;
	DirectGraphics directGraphics;
	int[] columns;


	// Variables related to palette-based imagery, used only in raw mode.

	/** Color data shared by all frames, used when sharedData is set. */
	public short[] sharedPixels;
	public short[][] framePixels;

	public byte[][] frameIndices;

	/**
	 * Scale in 8.8 fixed point, where 0x100 is 1:1; a 16-pixel frame at 0x180 draws 24 pixels
	 * wide.
	 */
	int scale = 0x100;

	boolean flipX, flipY;

	boolean rawMode;

	public boolean sharedData;

	public boolean[] frameTransparent;

	//===============================================
	// Constructors
	//===============================================

	/** Package-private constructor that creates an empty sprite. */
	FrameSprite() {
		reset();
	}


	/**
	 * Constructs a sprite based on its graphics containing multiple frames
	 * arranged in a grid.
	 * @param image The graphics to display as this is animated.
	 * @param fw The width of each frame in the animation.
	 * @param fh The height of each frame in the animation.
	 */
	public FrameSprite(Image image, int fw, int fh) {
		setImage(image, fw, fh);
	}


	/** Called on construction; does nothing by default. */
	public void reset() {
	}


	/** Sets the image representing this sprite and the size of its frames. */
	public void setImage(	Image im,
							int fw,
							int fh) {
		frames = new Image[] { im };
		frameWidths = new int[] { fw };
		frameHeights = new int[] { fh };
		// Tiles per image row; integer division drops a partial column, e.g. a 70-pixel image with
		// 16-pixel frames gives 4.
		columns = new int[] { im.getWidth()/fw };
	}

	public void setTileIndex(int tileIndex) {
	
		this.tileIndex = tileIndex;
	
	}


	//===============================================
	// Public Methods
	//===============================================

	/** Returns the visibility of this object. */
	public boolean isVisible() {
		return visible;
	}


	/** Returns the width of the current frame. */
	public int getFrameWidth() {
		return frameWidths[frameIndex];
	}


	/** Returns the height of the current frame. */
	public int getFrameHeight() {
		return frameHeights[frameIndex];
	}


	/** Returns the x-coordinate of this object's origin. */
	public int getOriginX() {
		return originX;
	}


	/** Returns the y-coordinate of this object's origin. */
	public int getOriginY() {
		return originY;
	}


	boolean[] emptyFlags = new boolean[0];

	public synchronized void paint(GameCanvas canvas, Graphics g, int x0, int y0) {
		if (!isVisible()) {
			return;
		} else {

			int cx, cy, cw, ch;

			cx = g.getClipX();
			cy = g.getClipY();
			cw = g.getClipWidth();
			ch = g.getClipHeight();

			x0 += getOriginX() + shiftX;
			y0 += getOriginY() + shiftY;

			if (rawMode) {
				// In raw mode tileIndex selects the size and pixel arrays, and frameIndex is not
				// read.
				int w = frameWidths[tileIndex];
				int h = frameHeights[tileIndex];

				int dw = (w*scale) >> 8;
				int dh = (h*scale) >> 8;
				int x0_ = x0, y0_ = y0;
				x0_ += dw;
				y0_ += dh;

				// Intersect the drawn area with the clip region.
				int sx = x0;
				int sy = y0;
				int sx_ = x0_;
				int sy_ = y0_;
				int cx_ = cx + cw;
				int cy_ = cy + ch;

				if (sx < cx) sx = cx;
				if (sy < cy) sy = cy;
				if (sx_ > cx_) sx_ = cx_;
				if (sy_ > cy_) sy_ = cy_;

				// Nothing is drawn when the clamped rectangle is empty; the draw call gets both
				// the unclamped origin and the clamped bounds.
				if (!(sx >= sx_ || sy >= sy_)) {

					if (this.scale == 0x100) {
						// With shared data every tile uses entry 0 of the transparency flags and
						// the shared colours.
						canvas.drawPaletted(
							g, frameIndices[tileIndex], frameTransparent[this.sharedData ? 0 : tileIndex], w, h,
							this.sharedData ? this.sharedPixels : this.framePixels[tileIndex],
							x0, y0, flipX, flipY,
							sx, sy, sx_, sy_);
					} else {
						canvas.drawPalettedScaled(
							g, frameIndices[tileIndex], frameTransparent[this.sharedData ? 0 : tileIndex], w, h,
							this.sharedData ? this.sharedPixels : this.framePixels[tileIndex],
							x0, y0,
							dw, dh, flipX, flipY,
							sx, sy, sx_, sy_);
					}
				}

			} else {
				final Image image = frames[frameIndex];

				final int fw = frameWidths[frameIndex];
				final int fh = frameHeights[frameIndex];
				// Tile position in the grid; tile 5 with 4 columns is column 1, row 1.
				final int fx = (tileIndex % columns[frameIndex]);
				final int fy = (tileIndex / columns[frameIndex]);

				// Narrowing the clip to one frame lets the whole image be drawn shifted so only
				// the chosen tile lands at x0, y0.
				g.clipRect(x0, y0, fw, fh);

				if (manipulation == 0)
					g.drawImage(image, x0 - fx*fw, y0 - fy*fh, Graphics.TOP | Graphics.LEFT);
				else {
					// The DirectGraphics wrapper is fetched once and reused while the same
					// Graphics keeps coming back.
					if (g != cachedGraphics) {
						directGraphics = DirectUtils.getDirectGraphics(g);
						cachedGraphics = g;
					}
					directGraphics.drawImage(image, x0 - fx*fw, y0 - fy*fh, Graphics.TOP | Graphics.LEFT, manipulation);
				}

				// Restores the clip read on entry, so the caller's clip is unchanged.
				g.setClip(cx, cy, cw, ch);
			}
		}
	}


	/** A more simplified version of FrameSprite.paint. */
	public void paint(Graphics g, int cx, int cy) {
		// Passes no canvas, so this must not be used in raw mode.
		paint(null, g, cx, cy);
	}


}
