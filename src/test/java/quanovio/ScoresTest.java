/*
 * Checks game over at zero lives, insertion into the three-place high score table, and that the
 * table written at game over is shown after a relaunch. loseLastLife sets one life and makes a
 * jump miss, and SaveTest reuses it.
 */
package quanovio;

import static org.junit.Assert.*;

import org.junit.Test;

public class ScoresTest {

    /** Loses the last life on a jump that misses. */
    static Phone loseLastLife(Phone phone) {
        phone.game.lives = 1;
        PlayTest.nextCloudAway(phone.game);
        return PlayTest.jump(phone);
    }

    @Test
    public void atNoLivesTheGameIsOverAndAKeyReturnsToANewGameMenu() throws Exception {
        Phone phone = Phone.start().play();
        GameCanvas game = phone.game;
        PlayTest.nextCloudAbove(game);
        PlayTest.jump(phone);
        loseLastLife(phone);
        assertEquals(GameCanvas.STATE_GAME_OVER, game.state);
        assertEquals(0, game.lives);
        assertEquals(1, game.score);
        assertEquals(1, game.highScores[0]);
        // Samples the centre pixel of the game-over screen against a fixed colour.
        assertEquals(0x333333, Phone.pixel(phone.paint(), game.screenWidth / 2, game.screenHeight / 2));
        // A key four ticks after game over is ignored, and after the fifth tick it returns to a
        // menu headed by New game.
        phone.ticks(4).press("5");
        assertEquals(GameCanvas.STATE_GAME_OVER, game.state);
        phone.ticks(1).press("5");
        assertEquals(GameCanvas.STATE_MENU, game.state);
        assertEquals("New game", game.currentMenu[0]);
        assertEquals(1, game.difficulty);
    }

    @Test
    public void aScoreEntersTheTableInPlace() throws Exception {
        GameCanvas game = Phone.start().game;
        // Each case gives the score and then the expected table: 11 goes in first, 7 and 4 go in
        // between, and each drops the old 3, while 3 leaves the table at 10, 5, 3.
        int[][] cases = { { 11, 11, 10, 5 }, { 7, 10, 7, 5 }, { 4, 10, 5, 4 }, { 3, 10, 5, 3 } };
        for (int[] c : cases) {
            game.highScores = new int[] { 10, 5, 3 };
            game.score = c[0];
            game.insertScore();
            assertArrayEquals("score " + c[0], new int[] { c[1], c[2], c[3] }, game.highScores);
        }
    }

    @Test
    public void highScoresWrittenAtGameOverAreShownAfterANewStart() throws Exception {
        Phone phone = Phone.start().play();
        phone.game.score = 300;
        loseLastLife(phone);
        Phone next = phone.relaunch().menu().choose("High scores");
        assertEquals(GameCanvas.STATE_SCORES, next.game.state);
        // The 300 written at game over is read back after a relaunch, with the other two places at
        // 0.
        assertArrayEquals(new int[] { 300, 0, 0 }, next.game.highScores);
        next.paint();
        next.press("SOFT1");
        assertEquals(GameCanvas.STATE_MENU, next.game.state);
    }
}
