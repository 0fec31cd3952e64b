import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Key state is static and updated in two steps: recordKey stores the raw press, and advanceFrame
 * turns it into per-frame masks.
 */
public final class KeyState {
    
    public static int heldKeys = 0;
    
    public static int pressedKeys = 0;
    public static int releasedKeys = 0;
    public static int currentKeys = 0;
    private static int lastNonZeroKeys = 0;
    private static long elapsedTime = System.currentTimeMillis();
    private static long lastUpdateTime = System.currentTimeMillis();
    
    public static void recordKey(int key) {
        
        // Measures the time since the previous key press; wasKeyJustPressed compares it with 900
        // ms.
        elapsedTime = System.currentTimeMillis() - lastUpdateTime;
        lastUpdateTime = System.currentTimeMillis();
        // Only one key is stored per frame; a second press before advanceFrame replaces the first.
        pressedKeys = toKeyMask(key);
    }
    
    /**
     * Every held key is marked for release; the next advanceFrame clears all of them from
     * heldKeys.
     */
    public static void snapshotHeld() {
        releasedKeys = heldKeys;
    }
    
    public static void advanceFrame() {
        
        GameCanvas.frameCounter++;
        // Remembers the last frame's keys unless that frame had none, so an empty frame does not
        // reset repeat detection.
        lastNonZeroKeys = currentKeys != 0 ? currentKeys : lastNonZeroKeys;
        heldKeys |= pressedKeys;
        // Release is applied after press, so a key pressed and released in the same frame ends up
        // not held.
        heldKeys &= ~releasedKeys;
        currentKeys = pressedKeys;
        pressedKeys = 0;
        releasedKeys = 0;
    }
    
    /**
     * Forgets every recorded key, so a key pressed before now does not act on the next screen.
     */
    public static void reset() {
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        currentKeys = 0;
        lastNonZeroKeys = 0;
    }
    
    public static boolean isAnyKeyPressed() {
        return currentKeys != 0;
    }
    
    /**
     * True if the key was pressed in the current frame.
     * @param key
     * @return
     */
    public static boolean isKeyCurrentlyDown(int key) {
        return (key & currentKeys) != 0;
    }
    
    /**
     * True if the key is held down.
     * @param key
     * @return
     */
    public static boolean isKeyHeld(int key) {
        return (key & heldKeys) != 0;
    }
    
    // True if the key was also the last pressed key and came less than 900 ms after the previous press.
    public static boolean wasKeyJustPressed(int key) {
        // For example, pressing 2 twice 600 ms apart is true on the second press; 1200 ms apart is
        // false.
        return (key & lastNonZeroKeys) != 0  && isKeyCurrentlyDown(key) && elapsedTime < 900;
    }
    
    private static int toKeyMask(int key) {
        
        // Device-specific key codes
        if (key == -5) return 0x10000;
        if (key == -6) return 0x20000;
        if (key == -7) return 0x40000;
        // Map game action keys
        try {
            int action = MlearningMidlet.canvas.getGameAction(key);
            if(action == Canvas.UP) {
                // A number key that maps to a direction keeps its number bit; any other key for
                // that direction uses bits 12 to 16.
                if(key == Canvas.KEY_NUM2) {
                    return 1 << 2;
                } else {
                    return 1 << 12;
                }
            } else if(action == Canvas.DOWN) {
                if(key == Canvas.KEY_NUM8) {
                    return 1 << 8;
                } else {
                    return 1 << 13;
                }
            } else if(action == Canvas.LEFT) {
                if(key == Canvas.KEY_NUM4) {
                    return 1 << 4;
                } else {
                    return 1 << 14;
                }
            } else if(action == Canvas.RIGHT) {
                if(key == Canvas.KEY_NUM6) {
                    return 1 << 6;
                } else {
                    return 1 << 15;
                }
            } else if(action == Canvas.FIRE) {
                if(key == Canvas.KEY_NUM5) {
                    return 1 << 5;
                } else {
                    return 1 << 16;
                }
            }
        } catch(Exception allExceptions) { }
        // Map number keys 0-9
        switch (key) {
            case '0': return 1 << 0;
            case '1': return 1 << 1;
            case '2': return 1 << 2;
            case '3': return 1 << 3;
            case '4': return 1 << 4;
            case '5': return 1 << 5;
            case '6': return 1 << 6;
            case '7': return 1 << 7;
            case '8': return 1 << 8;
            case '9': return 1 << 9;
            case '*': return 1 << 10;
            case '#': return 1 << 11;
            default: break;
        }
        // Fallback D-Pad key codes
        if (key == -1) return 1 << 12;
        if (key == -2) return 1 << 13;
        if (key == -3) return 1 << 14;
        if (key == -4) return 1 << 15;
        
        // Unknown keys all share bit 19, so they still count as a press.
        return 1 << 19;
    }
    
    //-----------------------Static Functionality For Soft Keys Drawing------------------------//
    //Image with the keys
    public static Image softKeysImage;
    
    public static void loadSoftKeys() {
        try {
            //load the images
            softKeysImage = Image.createImage("/softKeys.png");
        } catch(Exception ex) { }
    }
    
    //Draws the 14x14 soft key icons for the given left and right values.
    public static void drawSoftKeys(Graphics g, int valueLeft, int valueRight) {
        int xLeft = 0;
        // Icons are 14x14 and placed in the bottom corners.
        int xRight = GameCanvas.w_bb - 14; //default value
        int y = GameCanvas.h_bb - 14;
        
        //Saves the prior clip
        
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        
        //Transforms clip to be painted
        g.setClip(0, GameCanvas.h_bb - 14, GameCanvas.w_bb, 14);
        
        //Draws both keys in case they are same type
        if(valueLeft == 0 || valueRight == 0) {
            // Icon n is taken from the strip at x = 14 * n; for example, value 2 reads from x 28.
            g.drawRegion( KeyState.softKeysImage, 0, 0, 14, 14, 0, valueLeft == 0 ? xLeft : xRight, y, 0 );
        }
        if(valueLeft == 1 || valueRight == 1) {
            g.drawRegion( KeyState.softKeysImage, 14, 0, 14, 14, 0, valueLeft == 1 ? xLeft : xRight, y, 0 );
        }
        if(valueLeft == 2 || valueRight == 2) {
            g.drawRegion( KeyState.softKeysImage, 28, 0, 14, 14, 0, valueLeft == 2 ? xLeft : xRight, y, 0 );
        }
        if(valueLeft == 3 || valueRight == 3) {
            g.drawRegion( KeyState.softKeysImage, 42, 0, 14, 14, 0, valueLeft == 3 ? xLeft : xRight, y, 0 );
        }
        // The ifs above draw a shared icon on the left only, so it is drawn on the right here.
        if(valueLeft == valueRight && valueLeft >= 0 && valueLeft <= 3) {
            g.drawRegion( KeyState.softKeysImage, 14 * valueLeft, 0, 14, 14, 0, xRight, y, 0 );
        }
        
        //Restore the original clip
        g.setClip(cx, cy, cw, ch);
    }
    
}
