/*
 * Checks that exiting during play saves the game in record 2 of the "angel" record store, that a
 * relaunch offers Continue and restores the score, lives and clouds, that exiting without playing
 * leaves the record unchanged, and that game over clears the save.
 */
package quanovio;

import static org.junit.Assert.*;

import org.junit.Test;

public class SaveTest {

    static byte[] savedGame() throws Exception {
        RecordStoreWrapper store = new RecordStoreWrapper("angel", false);
        try {
            // The finally block closes the store even when the read throws.
            return store.readRecord(2);
        } finally {
            store.close();
        }
    }

    @Test
    public void exitDuringPlayWritesTheGameAndContinueRestoresIt() throws Exception {
        Phone phone = Phone.start().play();
        GameCanvas game = phone.game;
        PlayTest.nextCloudAbove(game);
        PlayTest.jump(phone);
        PlayTest.nextCloudAway(game);
        PlayTest.jump(phone).ticks(5);
        // Clones the cloud arrays because the restored game fills arrays of its own.
        int[][] clouds = { game.cloudX.clone(), game.cloudY.clone(), game.cloudMinX.clone(), game.cloudMaxX.clone() };
        // Pins the generated layout, so the bounds checked after restoring include a known value.
        assertEquals(133, game.cloudMaxX[3]);
        phone.press("SOFT2").choose("Exit");

        Phone next = phone.relaunch();
        // With a save in the store, the relaunched game's first menu item is Continue.
        assertEquals("Continue", next.game.currentMenu[0]);
        next.menu().choose("Continue");
        game = next.game;
        assertEquals(GameCanvas.STATE_PRESS_KEY, game.state);
        assertEquals(1, game.score);
        assertEquals(6, game.lives);
        assertEquals(1, game.cloudIndex);
        assertArrayEquals(clouds[0], game.cloudX);
        assertArrayEquals(clouds[1], game.cloudY);
        assertArrayEquals(clouds[2], game.cloudMinX);
        assertArrayEquals(clouds[3], game.cloudMaxX);

        next.press("5");
        assertEquals(GameCanvas.STATE_PLAYING, game.state);
        boolean reachedMax = false;
        // Over 80 ticks each moving cloud stays within its restored bounds, and reaching the
        // maximum at least once shows those bounds are in effect.
        for (int t = 0; t < 80; t++) {
            next.ticks(1);
            for (int i = 0; i < game.segmentCount; i++) {
                if (game.cloudMotion[i] != GameCanvas.CLOUD_MOTION_STILL) {
                    assertTrue("cloud " + i + " at " + game.cloudX[i], game.cloudMinX[i] <= game.cloudX[i] && game.cloudX[i] <= game.cloudMaxX[i]);
                    reachedMax |= game.cloudX[i] == game.cloudMaxX[i];
                }
            }
        }
        assertTrue(reachedMax);
    }

    @Test
    public void exitWithoutPlayingKeepsTheSaveAndGameOverClearsIt() throws Exception {
        Phone phone = Phone.start().play();
        PlayTest.nextCloudAbove(phone.game);
        PlayTest.jump(phone).press("SOFT2").choose("Exit");
        byte[] saved = savedGame();

        phone.relaunch().menu().choose("Exit");
        // Exit from the menu without playing leaves the saved record byte for byte the same.
        assertArrayEquals(saved, savedGame());

        Phone next = phone.relaunch().menu().choose("Continue").press("5");
        assertEquals(1, next.game.score);
        ScoresTest.loseLastLife(next);
        assertEquals(GameCanvas.STATE_GAME_OVER, next.game.state);
        // After game over a relaunch offers New game first, so the save is gone.
        assertEquals("New game", next.relaunch().game.currentMenu[0]);
    }
}
