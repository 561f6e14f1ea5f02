package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws an image
 * flipped or turned through MIDP 2.0's Graphics.drawRegion.
 */
public class DirectGraphics {

	/** The manipulation's flip bits; its low bits hold a turn of 90, 180 or 270 degrees. */
	static final int FLIP_HORIZONTAL = 0x2000;
	static final int FLIP_VERTICAL = 0x4000;

	Graphics graphics;

	DirectGraphics(Graphics g) {
		graphics = g;
	}

	/**
	 * Draws the image with the manipulation applied: a turn counter-clockwise by 90, 180 or 270
	 * degrees, then a horizontal or vertical flip.
	 */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
		boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
		int turn = (manipulation & 0x1FF) / 90 % 4;
		// A vertical flip is a horizontal flip turned by half a circle.
		if (flipV) {
			flipH = !flipH;
			turn = (turn + 2) % 4;
		}
		// MIDP turns clockwise, so a counter-clockwise turn of 90 is a clockwise one of 270.
		int[] plain = { Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90 };
		int[] mirrored = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };
		int transform = flipH ? mirrored[turn] : plain[turn];
		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

}
