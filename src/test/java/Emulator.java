/*
 * Installs MicroEmulator's J2SE device once per JVM, then creates each Game without a MIDlet,
 * together with an off-screen image of its size to paint into. frame runs one loop step (update,
 * then paint), with no thread and no sleep. press wraps one frame between keyPressed and
 * keyReleased, so update sees the key as a single action and the key is up again before the next
 * frame.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// MicroEmulator's J2SE device set up in-process as org.microemu.app.Headless does, and a Game
// driven as the MIDlet's loop drives it: keys in, an update, a paint into an image.
class Emulator {
    /**
     * Together with the synchronized newGame, this sets the device up only once even when tests
     * run in parallel.
     */
    private static boolean ready;
    static Image screen;

    static synchronized Game newGame() throws Exception {
        if (!ready) {
            // Gives the device its display, input and font parts; resources come from the test
            // classpath.
            EmulatorContext context = new EmulatorContext() {
                private DisplayComponent displayComponent = new NoUiDisplayComponent();
                private InputMethod inputMethod = new J2SEInputMethod();
                private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() {
                    return displayComponent;
                }

                public InputMethod getDeviceInputMethod() {
                    return inputMethod;
                }

                public DeviceDisplay getDeviceDisplay() {
                    return deviceDisplay;
                }

                public FontManager getDeviceFontManager() {
                    return fontManager;
                }

                public InputStream getResourceAsStream(String name) {
                    return Emulator.class.getResourceAsStream(name);
                }

                public boolean platformRequest(String url) {
                    return false;
                }
            };
            // The device must be installed before any lcdui object is made, since Game's fonts and
            // images need it.
            DeviceFactory.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
            ready = true;
        }
        // With no MIDlet, Game's show and vibrate do nothing.
        Game game = new Game(null);
        // A single shared image; each newGame replaces it.
        screen = Image.createImage(game.screenWidth, game.screenHeight);
        return game;
    }

    // One frame of the loop.
    static void frame(Game game) {
        // frame does not call serviceRepaints and has no timing, so frames run as fast as the test
        // loops.
        game.update();
        Graphics g = screen.getGraphics();
        game.paint(g);
    }

    static void press(Game game, int keyCode) {
        // keyPressed stores pressedKey, so the update in frame reads it as an action; the release
        // afterwards clears the held flags.
        game.keyPressed(keyCode);
        frame(game);
        game.keyReleased(keyCode);
    }
}
