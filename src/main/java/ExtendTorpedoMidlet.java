import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Shows the advert screen before the game when the advert asks for it, and remembers the screen
 * that was current before, so the game can be shown again afterwards.
 */
public class ExtendTorpedoMidlet extends MlearningMidlet
{
    AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);
    
    Displayable originCanvas = Display.getDisplay(this).getCurrent();
    
    public void destroyApp(boolean unconditional) {
        super.destroyApp(unconditional);
    }
    
    public void pauseApp() {
        super.pauseApp();
    }
    
    
    public void startApp()
    {
        Displayable current = Display.getDisplay(this).getCurrent();
        
        // A remembered screen equal to the advert means the advert has already been shown, so the
        // game starts directly.
        if (originCanvas == this.advSlip) {
            super.startApp();
        } else {
            
            // Only the first non-null screen other than the advert is remembered; later calls
            // never overwrite it.
            if (current != null && current != advSlip && originCanvas == null) {
                originCanvas = current;
            }
            
            if (advSlip.isStartScreen()) {
                Display.getDisplay(this).setCurrent(advSlip);
            } else {
                super.startApp();
            }
        }
    }
    
    
    /**
     * Returns to the remembered screen. If none was recorded, it starts the game first and
     * remembers the screen the game sets.
     */
    public void startOriginApp()
    {
        
        if (originCanvas == null) {
            super.startApp();
            originCanvas = Display.getDisplay(this).getCurrent();
            // setCurrent takes effect asynchronously, so this waits up to 2 s until the display
            // stops reporting the advert. Called on the event thread, the change can only come
            // after this returns; the advert then stays remembered, which startApp reads as the
            // advert already shown.
            for (int wait = 0; originCanvas == this.advSlip && wait < 200; wait++) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) { }
                originCanvas = Display.getDisplay(this).getCurrent();
            }
        }
        // Setting the screen that is already current again would queue a hide notice after its
        // show notice, leaving the game thinking it is hidden.
        if (Display.getDisplay(this).getCurrent() != originCanvas) {
            Display.getDisplay(this).setCurrent(originCanvas);
        }
        
        // If the remembered screen is not visible after being set, the game start runs again.
        if (!originCanvas.isShown()) {
            super.startApp();
        }
    }
    
    public void destroyOriginApp() {
        destroyApp(true);
    }
}
