import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void advertSplashLanguageSoundAndTitleLeadToTheMainMenu() throws Exception {
        Phone.boot();
        // Bluetooth is present, so the two-phone game is offered.
        assertArrayEquals(new String[] {"Play", "Two players", "Rewards", "Online", "Info"}, MenuScreen.options);
    }
}
