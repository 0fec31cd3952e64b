/*
 * Starts the game: each startApp records the instance, turns multiplayer on only if the Bluetooth
 * API class loads, builds and starts the shared canvas the first time, and shows it. destroyApp
 * saves progress, releases sound and assets, stops the loop, closes both Bluetooth sides and then
 * reports destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MlearningMidlet extends MIDlet {
    
    private static Display display;
    public static GameCanvas canvas;
    
    public static MlearningMidlet myMIDlet;
    
    /**
     * The main entry point for the MIDlet.
     */
    public void startApp() {
        
        myMIDlet = this;

        // Check if the Bluetooth API is available
        try {
            // Throwable is caught because a missing class can raise an Error such as
            // NoClassDefFoundError, not only ClassNotFoundException.
            Class.forName("javax.bluetooth.LocalDevice");
            GameCanvas.multiplayerEnabled = true;
        } catch (Throwable t) {
            // Bluetooth API not available
            GameCanvas.multiplayerEnabled = false; 
        }
        
        // canvas is static, so a restart after pause reuses the running canvas instead of building
        // another.
        if(canvas == null) {
            display = Display.getDisplay(this);
            
            try {
                canvas = new GameCanvas(this);
                
                canvas.startLoop();

                canvas.persist(false);
            } catch (Exception ex) {}
        }
        display.setCurrent(canvas);
    }
    
    public void pauseApp() { }
    
    /**
     * Called when MIDlet is destroyed.
     * @param unconditional
     */
    public void destroyApp(boolean unconditional) {
        
        // Any exception skips the remaining cleanup steps, yet notifyDestroyed below still runs.
        try {
            GameCanvas.saveProgress();
            GameCanvas.releaseSound();
            
            //Save the progress
            canvas.persist(true);
            
            //Cleanup assets
            if(GameCanvas.puzzleRound != null) {
                AssetManager.release();
                GameCanvas.puzzleRound = null;
            }
            
            if(canvas != null) {
                canvas.stopLoop();
                GameCanvas.closeServer();
                GameCanvas.closeClient();
                canvas = null;
            }
        } catch (Exception ex) { }
        
        notifyDestroyed();
    }
}
