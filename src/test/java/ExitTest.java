/*
 * Exits through the confirmation screen and checks the save: state 60 asks first, its right soft
 * key returns to the menu and SELECT confirms. The exit shows as MlearningMidlet.canvas turning
 * null within five seconds, and the save as the stars value 7 in record 1 of the MLECKMSL store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAfterItsConfirmationSavesAndCloses() throws Exception {
        Phone.boot();
        GameCanvas.stars = 7;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(60, 2000);
        Phone.press(Phone.RIGHT_SOFT); // no: back to the menu
        Phone.waitState(50, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(60, 2000);
        Phone.press(Phone.SELECT);
        long end = System.currentTimeMillis() + 5000;
        while (MlearningMidlet.canvas != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNull(MlearningMidlet.canvas);
        // With false the store is only opened, never created, so it must already exist.
        RecordStore store = RecordStore.openRecordStore("MLECKMSL", false);
        byte[] record = store.getRecord(1);
        // Five pack results and two reward flags come first, then the stars, low byte first.
        assertEquals(7, record[7]);
        store.closeRecordStore();
    }
}
