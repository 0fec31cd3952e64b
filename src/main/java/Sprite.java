/*
 * Keeps images for frames 1..size, each with a source rectangle, and draws the current frame's
 * rectangle with its top-left at x, y.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	public int zOrder = 1;
	public int frame = 1;
	/** 添字 1..n を使用（0 は未使用） */
	public Image[] frames;
	/**
	 * Four ints per frame index: x, y, width, height.
	 */
	public int[] regions;
	public int x;
	public int y;

	public Sprite(int size) {
		frames = new Image[size + 1];
		regions = new int[(size + 1) * 4];
	}

	/**
	 * Measures frame 1 only and returns 0 when it is not loaded.
	 */
	public final int getFrameWidth() {
		if (frames[1] != null) {
			return frames[1].getWidth();
		}
		return 0;
	}

	public final int getFrameHeight() {
		if (frames[1] != null) {
			return frames[1].getHeight();
		}
		return 0;
	}

	public final Image getFrameImage() {
		return frames[1];
	}

	public final void setImage(Image image) {
		frames[1] = image;
	}

	public final void setRegion(int index, int rx, int ry, int rw, int rh) {
		regions[index * 4]     = rx;
		regions[index * 4 + 1] = ry;
		regions[index * 4 + 2] = rw;
		regions[index * 4 + 3] = rh;
	}

	public final void loadFrame(int index, String frameSetUri)
	{
		// A failed load leaves the slot null.
		try {
			frames[index] = Image.createImage(frameSetUri);
		} catch (IOException x) {
		}
	}

	public final void draw(Graphics g) {
		g.drawRegion(frames[frame], regions[frame * 4], regions[frame * 4 + 1], regions[frame * 4 + 2], regions[frame * 4 + 3], 0, x, y, 0);
	}

	/**
	 * After dispose the sprite has no frame array, so it must not be drawn or measured again.
	 */
	public final void dispose() {
		for (int index = 0; index < frames.length; index++) {
			frames[index] = null;
		}
		frames = null;
		System.gc();
	}
}
