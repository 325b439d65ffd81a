package quanovio;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

/** Runs QuanoVio in MicroEmulator's headless host and drives it with the device's buttons. */
class Phone {

    QuanoVio midlet;
    GameCanvas game;

    /**
     * Starts the MIDlet as the host does, on a new in-memory record store, then stops the game
     * thread so that each test ticks the game itself.
     */
    static Phone start() throws Exception {
        Headless.main(new String[] { "--appclassloader", "system", "--device", System.getProperty("device"), "quanovio.QuanoVio" });
        Phone phone = new Phone((QuanoVio) MIDletBridge.getCurrentMIDlet());
        phone.game.running = false;
        phone.midlet.thread.join();
        return phone;
    }

    Phone(QuanoVio midlet) {
        this.midlet = midlet;
        game = midlet.gameLoop;
    }

    /** A new launch of the game on the same record store. */
    Phone relaunch() {
        return new Phone(new QuanoVio());
    }

    /** The key code that the device's button of this name sends. */
    static int key(String button) {
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) b).getName().equals(button)) {
                return ((J2SEButton) b).getKeyCode();
            }
        }
        throw new IllegalArgumentException(button);
    }

    Phone press(String... buttons) {
        for (String b : buttons) {
            game.keyPressed(key(b));
        }
        return this;
    }

    Phone ticks(int n) {
        for (int i = 0; i < n; i++) {
            game.gameTick();
        }
        return this;
    }

    Image paint() {
        Image image = Image.createImage(game.screenWidth, game.screenHeight);
        game.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** From the first paint, through the logo and loading, to the title screen. */
    Phone title() {
        if (game.state == GameCanvas.STATE_INIT) {
            paint();
        }
        if (game.state == GameCanvas.STATE_LOGO) {
            game.gameTick();
        }
        return this;
    }

    /** From the title screen, once keys count, a key opens the main menu. */
    Phone menu() {
        return title().ticks(13).press("5");
    }

    /** Chooses the menu item of that name. */
    Phone choose(String item) {
        press("UP", "UP", "UP", "UP", "UP", "UP", "UP");
        for (int i = 0; i < 7 && !game.currentMenu[game.menuCursor].equals(item); i++) {
            press("DOWN");
        }
        assertEquals(item, game.currentMenu[game.menuCursor]);
        return press("SOFT2");
    }

    /** New game from the main menu, with one tick of play. */
    Phone play() {
        return menu().choose("New game").ticks(1);
    }
}
