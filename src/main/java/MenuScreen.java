/*
 * Draws a vertical option menu with an animated owl cursor and moves the selection on key input,
 * all through static fields used by one menu at a time. open sets the options and lays out a
 * window of at most maxVisible rows, each 15 pixels high. updateAndRender is then called once per
 * frame and returns true when the select mask is down. A move puts state at 4, in which input is
 * ignored while drawOptions slides the owl toward the new row and sets state back to 1 when it
 * arrives. loadImages must run before open, because open uses the owl sprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * 0 turns into 1 on the next frame, 1 reads input, and 4 animates the cursor.
     */
    public static int state;
    public static String[] options;
    public static int selectedIndex;
    public static int maxVisible = 7;
    public static boolean scrollable;
    public static int visibleCount;
    public static int firstVisible;
    public static int lastVisible;
    /**
     * The y of row 0; it goes up by 15 each time the window scrolls down, so row firstVisible
     * stays drawn at firstItemY.
     */
    public static int itemY;
    public static int firstItemY;
    public static int hiddenCount;
    public static int arrowOffset = 45;
    /**
     * Computed once when the class loads. Example: h_bb 320 gives 40 + 140 = 180, titleY 187 and
     * subtitleY 145.
     */
    public static int baseY = 40 + (GameCanvas.h_bb - 40 >> 1);
    public static int titleY = baseY + 7;
    public static int subtitleY = baseY - 42 + 7;
    public static int totalHeight;
    public static String title;
    public static boolean moved = false;
    public static Image backgroundImage;
    public static Image optionImage;
    public static Image selectedOptionImage;
    public static Image selectorImage;
    public static Image owlImage;
    public static SpriteAnimation owlSprite;
    public static int cursorTargetY;
    public static int cursorY;


	/**
	 * Repeats the static initialisers so that the positions follow the current GameCanvas.h_bb.
	 */
	public static void layout() {
        arrowOffset = 45;
        baseY = 40 + (GameCanvas.h_bb - 40 >> 1);
        titleY = baseY + 7;
        subtitleY = baseY - 42 + 7;
    }

	/**
	 * The first load that fails skips all the loads after it, leaving those images and owlSprite
	 * null.
	 */
	public static void loadImages() {
		try {
			backgroundImage = Image.createImage("/backgroundMenu.png");
			optionImage = Image.createImage("/opciones.png");
			selectedOptionImage = Image.createImage("/opcion-seleccionada.png");
			selectorImage = Image.createImage("/selector.png");
			owlImage = Image.createImage("/buho-menu.png");
			owlSprite = new SpriteAnimation( owlImage, SpriteData.menuOwlRegions, SpriteData.menuOwlParts, SpriteData.menuOwlSequences);
		} catch (Exception exception) {}
	}

    public static void open(String[] params,int cursorIndex,String titleText) {
        options = params;
        selectedIndex = cursorIndex;
        // Example with 10 options: scrollable, 7 visible rows (0 to 6), totalHeight 105 and
        // hiddenCount 3.
        scrollable = maxVisible < options.length;
        visibleCount = maxVisible < options.length ? maxVisible : options.length;
        firstVisible = 0;
        lastVisible = visibleCount - 1;
        totalHeight = visibleCount * 15 + (visibleCount - 1) * 0;
        title = titleText.trim();
        // A title moves the list 7 pixels lower only when there are three options or fewer.
        // Example: baseY 180 with 7 rows gives 180 - 52 + 7 = 135.
        itemY = (title == null || title.equals("") || options.length >= 4 ? baseY : titleY) - (totalHeight >> 1) + 7;
        cursorY = itemY;
        firstItemY = itemY;
        hiddenCount = maxVisible < options.length ? options.length - maxVisible : 0;
        state = 1;
		owlSprite.setSequence(0, 0, 0);
    }

    public static boolean updateAndRender(Graphics graphics) {
        switch (state) {
            case 0:
                state = 1;
                break;
            case 1:
                drawBackground(graphics);
                if (moved) {
                    moved = false;
                }
                drawOptions(graphics);
                // The 8448 mask selects the next option and wraps from the last to 0; with one
                // option nothing moves and no animation starts.
                if (KeyState.isKeyCurrentlyDown(8448) && options.length > 1) {
                    state = 4;
                    selectedIndex = selectedIndex < options.length - 1 ? selectedIndex + 1 : 0;
                    if (scrollable) {
                        if (selectedIndex == 0) {
                            firstVisible = 0;
                            lastVisible = visibleCount - 1;
                            itemY = firstItemY;
                        } else if (selectedIndex > lastVisible) {
                            lastVisible = selectedIndex;
                            firstVisible = lastVisible - visibleCount + 1;
                            itemY -= 15;
                        }
                    }
                    moved = true;
                    break;
                }
                if (KeyState.isKeyCurrentlyDown(4100) && options.length > 1) {
                    state = 4;
                    selectedIndex = selectedIndex > 0 ? selectedIndex - 1 : options.length - 1;
                    if (scrollable) {
                        // Wrapping to the last option shows the final rows: with 10 options
                        // firstVisible becomes 3 and itemY becomes firstItemY - 45, so row 3 is
                        // drawn at firstItemY.
                        if (selectedIndex == options.length - 1) {
                            lastVisible = options.length - 1;
                            firstVisible = lastVisible - visibleCount + 1;
                            itemY = firstItemY - hiddenCount * 15;
                        } else if (selectedIndex < firstVisible) {
                            firstVisible = selectedIndex;
                            lastVisible = firstVisible + visibleCount - 1;
                            itemY += 15;
                        }
                    }
                    moved = true;
                    break;
                }
                // Only state 1 reports a choice; the caller then reads selectedIndex.
                if (KeyState.isKeyCurrentlyDown(196640)) {
                    return true;
                }
                break;
			// Draws without reading keys until the cursor animation sets state back to 1.
			case 4:
                drawBackground(graphics);
				drawOptions(graphics);
        }
        return false;
    }

    private static void drawBackground(Graphics graphics) {
        GameCanvas.drawHeader(graphics);
        graphics.drawImage(backgroundImage, GameCanvas.cx_bb, baseY, 3);
    }

    private static void drawOptions(Graphics graphics) {
        // The title is drawn only for three options or fewer, which matches the layout chosen in
        // open.
        if (title != null && !title.equals("") && options.length <= 3) {
            MlearningMidlet.canvas.drawTextAnchored(graphics, title, GameCanvas.cx_bb, subtitleY + 5,(byte) 0, GameCanvas.useSystemFont,1);
        }
        // itemY is the y of row 0, which moves up as the window scrolls down.
        int y = itemY + firstVisible * 15;
		for (int index = firstVisible; index <= lastVisible; index++) {
            // Anchor 3 centres the image on (cx_bb, y); the highlight image is held back while the
            // cursor slides.
            graphics.drawImage(index == selectedIndex && state != 4 ? selectedOptionImage : optionImage, GameCanvas.cx_bb, y, 3);
			MlearningMidlet.canvas.drawTextAnchored(graphics, options[index], GameCanvas.cx_bb, y + 6, index == selectedIndex && state != 4 ? (byte) 0 : (byte) 1, GameCanvas.useSystemFont, 17);
            if (index == selectedIndex) {
                if (state == 4) {
                    if (owlSprite.currentSequence != 1) {
                        owlSprite.setSequence(1, 0, 0);
                    }
                    // cursorTargetY still holds the previous row's y, so the cursor covers the gap
                    // in fifths. Moving from row 0 to row 1 gives steps of 3 over five frames, and
                    // a wrap from row 6 to row 0 gives steps of -18. Once the cursor passes y it
                    // is clamped and state returns to 1.
                    int delta = (y - cursorTargetY) / 5;
                    cursorY += delta;
                    if (delta < 0) {
                        if (cursorY < y) {
                            cursorY = y;
                            state = 1;
                        }
                    } else if (cursorY > y) {
                        cursorY = y;
                        state = 1;
                    }
                } else {
                    if (owlSprite.currentSequence != 0) {
						owlSprite.setSequence(0, 0, 0);
                    }
                    // At rest the target follows the selected row, so the next move starts from
                    // here.
                    cursorTargetY = y;
                    cursorY = cursorTargetY;
					owlSprite.draw(graphics, GameCanvas.cx_bb - arrowOffset + 10, cursorTargetY);
					graphics.drawImage(selectorImage, GameCanvas.cx_bb + arrowOffset + 1, cursorTargetY - 2, 3);
                }
            }
            y += 15;
        }
        // Advanced once per frame after the row loop; the final draw places the owl at cursorY,
        // which equals the row's y at rest.
        owlSprite.advance();
        owlSprite.draw(graphics, GameCanvas.cx_bb - arrowOffset + 10, cursorY);
    }
}
