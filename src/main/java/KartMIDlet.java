import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: shows the game's canvas and runs its loop while the MIDlet is active.
public class KartMIDlet extends MIDlet {
    private Game game;

    protected void startApp() {
        // Resuming keeps the same Game and its settings; each start() runs a fresh loop thread.
        if (game == null) {
            game = new Game(this);
        }
        Display.getDisplay(this).setCurrent(game);
        game.start();
    }

    protected void pauseApp() {
        // The loop ends at its next frame check.
        game.stop();
    }

    protected void destroyApp(boolean unconditional) {
        game.stop();
    }
}
