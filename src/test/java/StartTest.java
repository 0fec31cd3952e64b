import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    @Test
    public void advertSplashLanguageSoundAndTitleLeadToTheMainMenu() throws Exception {
        Phone.boot();
        // Bluetooth is present, so the two-phone game is offered.
        assertArrayEquals(new String[] {"Play", "Two players", "Rewards", "Online", "Info"}, MenuScreen.options);
    }

    @Test
    public void aMenuLongerThanItsWindowKeepsItsRowsInPlaceAsItScrolls() throws Exception {
        Phone.boot();
        Phone.waitMenu();
        MenuScreen.open(new String[] {"1", "2", "3", "4", "5", "6", "7", "8"}, 0, "");
        // Seven presses move from the first row to the eighth.
        for (int row = 1; row <= 7; row++) {
            Phone.press(Phone.DOWN);
            Phone.waitMenu();
        }
        Thread.sleep(100);
        // The eighth row scrolls in at the seventh row's place, the last of the window.
        assertEquals(1, MenuScreen.firstVisible);
        // Rows are 15 px apart: the cursor sits 90 px below the first row, the seventh place, with
        // row 1 scrolled off.
        assertEquals(MenuScreen.firstItemY + 6 * 15, MenuScreen.cursorTargetY);
        Phone.press(Phone.RIGHT_SOFT); // the exit question, and back: the main menu is built again
        Phone.waitState(60, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(50, 2000);
    }

    @Test
    public void theAdvertLeftOnTheEventThreadStillLeadsToTheGame() throws Exception {
        Phone.boot();
        final ExtendTorpedoMidlet midlet = (ExtendTorpedoMidlet) MlearningMidlet.myMIDlet;
        Display display = Display.getDisplay(midlet);
        midlet.originCanvas = null; // as at the start, before any screen was remembered
        display.setCurrent(midlet.advSlip);
        long end = System.currentTimeMillis() + 2000;
        // Waits until the advert is actually current before starting from it.
        while (display.getCurrent() != midlet.advSlip && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Unlike the advert's key handler, this calls startOriginApp on the event thread itself;
        // the game must still appear within 5 s.
        display.callSerially(new Runnable() {
            public void run() {
                midlet.startOriginApp();
            }
        });
        end = System.currentTimeMillis() + 5000;
        while (display.getCurrent() != MlearningMidlet.canvas && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertSame(MlearningMidlet.canvas, display.getCurrent());
    }
}
