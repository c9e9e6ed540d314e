import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The game's MIDlet: shows the GameScreen and runs its frame loop while the MIDlet is active.
public final class GameMIDlet extends MIDlet {

    private GameScreen screen;
    private Thread loop;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen();
        }
        Display.getDisplay(this).setCurrent(screen);
        GameScreen.running = true;
        loop = new Thread(screen);
        loop.start();
    }

    protected void pauseApp() {
        stopLoop();
    }

    protected void destroyApp(boolean unconditional) {
        stopLoop();
    }

    // Clears running and waits for the last frame, so that nothing renders after this returns.
    private void stopLoop() {
        GameScreen.running = false;
        try {
            if (loop != null) loop.join();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
}
