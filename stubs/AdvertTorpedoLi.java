import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the advert SDK's start screen, which can't be had: a blank screen that asks to be
 * shown at start. Any key leads on to the game; the right soft key closes the MIDlet.
 */
public class AdvertTorpedoLi extends Canvas {
    private final ExtendTorpedoMidlet midlet;

    private AdvertTorpedoLi(ExtendTorpedoMidlet midlet) {
        this.midlet = midlet;
    }

    public static AdvertTorpedoLi Instance(ExtendTorpedoMidlet midlet) {
        return new AdvertTorpedoLi(midlet);
    }

    public boolean isStartScreen() {
        return true;
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * The game is started off the event thread: startOriginApp waits there until the display
     * stops reporting this screen, which needs the event thread free.
     */
    protected void keyPressed(final int keyCode) {
        new Thread(new Runnable() {
            public void run() {
                if (keyCode == -7) {
                    midlet.destroyOriginApp();
                } else {
                    midlet.startOriginApp();
                }
            }
        }).start();
    }
}
