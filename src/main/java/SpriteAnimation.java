/*
 * Plays frame animations built from rectangles of one image. Each regions row holds x, y, width
 * and height within the image. partFrames lists, for each part, the region, x and y offsets and
 * flip code of every piece. frameSequences lists, for each frame, the part, a tick count, offsets
 * and a flip. advance steps the frame clock once per call, and draw builds the current frame from
 * its pieces through drawRegion; if any data given to the constructor is null, the instance stays
 * disabled and every call does nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation {
    public short[][] regions;
    public short[][][] partFrames;
    public short[][][] frameSequences;
    private boolean disabled = true;
    private Image image;
    public int currentSequence;
    private int frameIndex;
    private int loopLimit;
    private int loopCount;
    private int frameTicks;
	/**
	 * Turns a local flip code into a MIDP Sprite transform: 1 becomes TRANS_MIRROR (2), 2 becomes
	 * TRANS_MIRROR_ROT180 (1) and 3 stays TRANS_ROT180. Codes 4 to 7 map to the axis-swapping
	 * transforms 5, 7, 4 and 6.
	 */
	public static final int[] flipMap = {0, 2, 1, 3, 5, 7, 4, 6};

    public SpriteAnimation(Image image, short[][] regions, short[][][] partFrames, short[][][] frameSequences) {
        setData(image, regions, partFrames, frameSequences);
    }

    private void setData(Image image, short[][] regions, short[][][] partFrames, short[][][] frameSequences) {
        if ((image != null) & (regions != null) & (partFrames != null) & (frameSequences != null)) {
            this.image = image;
            disabled = false;
            this.regions = regions;
            this.partFrames = partFrames;
            this.frameSequences = frameSequences;
        } else {
            disabled = true;
        }
    }

    /**
     * An out-of-range sequence or frame falls back to 0; loops of 0 repeats forever, and any other
     * value plays the sequence that many times.
     */
    public final void setSequence(int sequence, int frame, int loops) {
        if (disabled) {
            return;
        }
        currentSequence = sequence >= frameSequences.length ? 0 : sequence;
        frameIndex = frame >= frameSequences[currentSequence].length ? 0 : frame;
        loopLimit = loops;
        frameTicks = 0;
        loopCount = 0;
    }

    public final void advance() {
        if (disabled) {
            return;
        }
        // A frame with tick count d is held for d + 1 calls; with d = 2 the index moves on at the
        // third call.
        if (frameSequences[currentSequence][frameIndex][1] < ++frameTicks) {
            frameTicks = 0;
            if (++frameIndex > frameSequences[currentSequence].length - 1) {
                // Example with three frames and loops 2: the first pass restarts at frame 0, and
                // the second ends on frame 2, which then stays shown.
                if (loopLimit == 0 || ++loopCount < loopLimit) {
                    frameIndex = 0;
                } else {
                    frameIndex--;
                }
            }
        }
    }

    public final void draw(Graphics graphics, int x, int y) {
        drawFrame(graphics, x, y, false);
    }

    private void drawFrame(Graphics graphics, int x, int y, boolean skip) {
        if (disabled) {
            return;
        }
        short part;
        // A negative part marks an empty frame, and nothing is drawn.
        if ((part = frameSequences[currentSequence][frameIndex][0]) < 0) {
            return;
        }
        drawPartsFlipped(graphics, part, x + frameSequences[currentSequence][frameIndex][2], y + frameSequences[currentSequence][frameIndex][3], frameSequences[currentSequence][frameIndex][4], skip);
    }

	/**
	 * Combines a piece's own flip code with the frame's flip. When neither has bit 4 the result is
	 * a plain XOR (1 and 2 give 3). When both have bit 4 it is the complement of both, masked to 3
	 * bits. When only flags has bit 4, a flip of 1 or 2 is first complemented, so flags 4 with
	 * flip 1 gives 6.
	 */
	private static int transformFlip(int flags,int flip) {
		int flipped=flip;
		if((flags & 4) != 0){
			if ((flip  & 4) == 0) {
				if(( flip & 1) != 0 && (flip & 2) == 0){
					flipped = (~flip & 7);
				}
				if(( flip & 2) != 0 && (flip & 1) == 0){
					flipped = (~flip & 7);
				}
			}
		}
		if( (flags & 4) != 0 && (flip  & 4) != 0 ){
			return (~flip & ~flags & 7);
		}
		return flags ^ flipped | ((flags & 4) != 0 && (flip & 4) == 0 ? 4 : 0);
	}

    public final void drawParts(Graphics graphics, int part, int x, int y, int flip) {
		drawPartsFlipped(graphics, part, x, y, flip, false);
	}

	private void drawPartsFlipped(Graphics graphics, int part, int x, int y, int flip, boolean skip) {
        if (disabled) {
            return;
        }
        for (int p = 0; p < partFrames[part].length; p++) {
			int mappedFlip = flipMap[transformFlip(partFrames[part][p][3], flip)];
			int flipType = flipMap[flip];
			int drawX, drawY;

			if (flipType <= 3) {
				// Transform keeps the x and y axes
				if (flipType <= 1) {
					drawX = x + partFrames[part][p][1];
				} else {
					// Mirroring reflects the piece about x: offset 3 and width 10 at x 50 give
					// drawX 37, so the piece covers 37..47 instead of 53..63. When the piece's own
					// transform swaps axes, the region's height is its drawn width.
					drawX = (x
							+ (-partFrames[part][p][1])
							- (mappedFlip <= 3
									? regions[partFrames[part][p][0]][2]
									: regions[partFrames[part][p][0]][3]));
				}

				if (flipType % 2 == 0) {
					drawY = y + partFrames[part][p][2];
				} else {
					drawY = (y + (-partFrames[part][p][2])
							- (mappedFlip <= 3
									? regions[partFrames[part][p][0]][3]
									: regions[partFrames[part][p][0]][2]));
				}
			} else {
				// Transform swaps the x and y axes
				if (flipType <= 5) {
					drawY = y + partFrames[part][p][1];
				} else {
					drawY = (y + (-partFrames[part][p][1])
							- (mappedFlip <= 3
									? regions[partFrames[part][p][0]][3]
									: regions[partFrames[part][p][0]][2]));
				}

				if (flipType % 2 == 0) {
					drawX = x + partFrames[part][p][2];
				} else {
					drawX = (x + (-partFrames[part][p][2])
							- (mappedFlip <= 3
									? regions[partFrames[part][p][0]][2]
									: regions[partFrames[part][p][0]][3]));
				}
			}

			drawRegion(graphics, partFrames[part][p][0], drawX, drawY, mappedFlip, skip);
		}
    }

    private void drawRegion(Graphics graphics, int region, int x, int y, int flip, boolean skip) {
        if (disabled) {
            return;
        }
        if (skip) {
            return;
        }
        // Anchor 0 places the top-left of the transformed region at (x, y); every caller in this
        // class passes false for skip.
        graphics.drawRegion(image, regions[region][0], regions[region][1], regions[region][2], regions[region][3], flip, x, y, 0);
    }
}
