/*
 * Follows a launch from the logo through image loading and the title screen to the menu, and
 * checks that a store without the saved-game record starts on New game.
 */
package quanovio;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsLogoLoadsImagesThenTitleThenMenu() throws Exception {
        Phone phone = Phone.start();
        GameCanvas game = phone.game;
        // Sets the start state by hand so the test sees each step from the first paint.
        game.state = GameCanvas.STATE_INIT;
        game.loadProgress = 0;

        phone.paint();
        assertEquals(GameCanvas.STATE_LOGO, game.state);
        assertEquals(0x336699, Phone.pixel(phone.paint(), game.screenWidth / 2, 50));

        // A single tick loads all image groups at once, sets loadProgress to 18 and shows the
        // title.
        game.gameTick();
        assertEquals(GameCanvas.STATE_SPLASH, game.state);
        assertEquals(18, game.loadProgress);
        Object[][] images = { game.backgroundImages, game.cloudBgImages, game.angelImages, game.evilImages, game.evilRevImages,
                game.itemImages, game.smokeImages, { game.cloudImage, game.deadCloudImage, game.gameOverImage, game.heartImage,
                game.snowImage, game.titleImages[0], game.titleImages[1] } };
        for (Object[] group : images) {
            for (Object image : group) {
                assertNotNull(image);
            }
        }
        assertEquals(0xff9933, Phone.pixel(phone.paint(), 15, 28));

        // A key after 12 ticks is ignored, and after the 13th it opens the menu, the same count
        // that Phone.menu uses.
        phone.ticks(12).press("5");
        assertEquals(GameCanvas.STATE_SPLASH, game.state);
        phone.ticks(1).press("5");
        assertEquals(GameCanvas.STATE_MENU, game.state);
        assertEquals("New game", game.currentMenu[0]);
        assertEquals(0, game.menuCursor);
    }

    @Test
    public void aStoreWithoutTheSavedGameRecordStartsOnNewGame() throws Exception {
        Phone phone = Phone.start();
        RecordStore store = RecordStore.openRecordStore("angel", false);
        // Removes only the saved-game record before the relaunch.
        store.deleteRecord(2);
        store.closeRecordStore();

        assertEquals("New game", phone.relaunch().menu().game.currentMenu[0]);
    }
}
