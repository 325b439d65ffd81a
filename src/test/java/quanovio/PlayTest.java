/*
 * Plays the game tick by tick and checks jumps, landings, lost lives, scrolling, items, the devil,
 * the in-game menu and the cheat code. The helpers set cloud and item fields directly so that a
 * jump's outcome is fixed: nextCloudAbove makes it land, nextCloudAway makes it miss, and collect
 * puts an item in the path. Most tests start from Phone.start().play(), with the angel standing on
 * cloud 0 after one tick.
 */
package quanovio;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {

    /** Puts the next cloud still, straight above the angel's, so that a jump lands on it. */
    static void nextCloudAbove(GameCanvas game) {
        // The next cloud gets the current cloud's x, and its motion and speed are cleared, so it
        // stays lined up during a jump straight up.
        game.cloudX[game.cloudIndex + 1] = game.cloudX[game.cloudIndex];
        game.cloudMotion[game.cloudIndex + 1] = GameCanvas.CLOUD_MOTION_STILL;
        game.cloudSpeed[game.cloudIndex + 1] = 0;
    }

    /** Puts the next cloud still and out of reach. */
    static void nextCloudAway(GameCanvas game) {
        nextCloudAbove(game);
        // Moves the still cloud 50 to the side, which the tests treat as out of reach.
        game.cloudX[game.cloudIndex + 1] += 50;
    }

    /** Jumps with 5 and ticks until the angel stands again. */
    static Phone jump(Phone phone) {
        phone.press("5");
        // The cap of 30 ticks keeps a jump that never ends from hanging the test, and the loop
        // stops when jumping is back at 0.
        for (int i = 0; i < 30 && phone.game.jumping != 0; i++) {
            phone.ticks(1);
        }
        return phone;
    }

    @Test
    public void aJumpWithinReachLandsAndScoresAMissCostsALife() throws Exception {
        Phone phone = Phone.start().play();
        GameCanvas game = phone.game;
        assertEquals(GameCanvas.STATE_PLAYING, game.state);
        // A new game starts with 7 lives.
        assertEquals(7, game.lives);
        nextCloudAbove(game);
        jump(phone);
        assertEquals(1, game.cloudIndex);
        // Standing on a cloud puts playerY at that cloud's y minus 17.
        assertEquals(game.cloudY[1] - 17, game.playerY);
        assertEquals(1, game.score);

        nextCloudAway(game);
        // UP also starts a jump, and after twelve ticks the angel is still in the air, so the 5
        // that jump presses has no effect.
        phone.press("UP").ticks(12);
        assertEquals(1, game.jumping);
        jump(phone);
        // After the miss the angel is back on cloud 1 and inside the screen, with one life fewer
        // and the score unchanged.
        assertTrue(game.playerY + game.scrollY <= game.screenHeight);
        assertEquals(6, game.lives);
        assertEquals(1, game.cloudIndex);
        assertEquals(game.cloudY[1] - 17, game.playerY);
        assertEquals(1, game.score);
        phone.paint();
    }

    @Test
    public void landingOnTheTopCloudScrollsTheScreen() throws Exception {
        Phone phone = Phone.start().play();
        GameCanvas game = phone.game;
        for (int i = 0; i < 4; i++) {
            nextCloudAbove(game);
            jump(phone);
        }
        // Four landings reach the top cloud: the angel stands at landingLimit and scrolling begins
        // in phase 1.
        assertEquals(4, game.score);
        assertEquals(game.landingLimit - 17, game.playerY);
        assertEquals(1, game.scrollPhase);
        assertEquals(1, game.onCloud);
        // While the screen scrolls, 5 does not start a jump.
        phone.press("5");
        assertEquals(0, game.jumping);
        // Ten ticks complete the scroll: cloudIndex returns to 0, and cloud 0 is drawn at
        // bottomLimit because scrollY equals bottomLimit minus landingLimit.
        phone.ticks(10);
        assertEquals(2, game.scrollPhase);
        assertEquals(0, game.cloudIndex);
        assertEquals(game.bottomLimit, game.cloudY[0] + game.scrollY);
        assertEquals(game.bottomLimit - game.landingLimit, game.scrollY);
        nextCloudAbove(game);
        jump(phone);
        // Scoring continues from the scrolled screen, going from 4 to 5.
        assertEquals(5, game.score);
    }

    @Test
    public void theAngelCannotJumpAgainInTheAir() throws Exception {
        Phone phone = Phone.start().play();
        GameCanvas game = phone.game;
        nextCloudAbove(game);
        // Two ticks into the jump, 5 and UP do not restart it, since fallTicks stays at 2 and one
        // more tick lands on cloud 1.
        phone.press("5").ticks(2).press("5", "UP");
        assertEquals(2, game.fallTicks);
        phone.ticks(1);
        assertEquals(0, game.jumping);
        assertEquals(1, game.cloudIndex);
    }

    /** Puts a still item of this kind where the next jump passes on its second tick. */
    static void placeItem(GameCanvas game, int kind) {
        game.itemKind = kind;
        game.itemHit = 0;
        // Only the kind, hit flag and position have a role in these tests; itemPattern is set to
        // the same value every time.
        game.itemPattern = 6;
        game.itemX = game.cloudX[game.cloudIndex];
        // The item's y is in screen space like cloudY plus scrollY, 26 above the cloud the jump
        // starts from, so the climb passes through it.
        game.itemY = game.cloudY[game.cloudIndex] + game.scrollY - 26;
    }

    /** Jumps through an item of this kind on the way to the next cloud. */
    static Phone collect(Phone phone, int kind) {
        GameCanvas game = phone.game;
        nextCloudAbove(game);
        placeItem(game, kind);
        // On the second tick the item is marked as hit while the angel is still airborne, and its
        // effect comes at the landing.
        phone.press("5").ticks(2);
        assertEquals(1, game.itemHit);
        assertEquals(1, game.jumping);
        return jump(phone);
    }

    @Test
    public void anItemTakesEffectAtTheLanding() throws Exception {
        Phone phone = Phone.start().play();
        GameCanvas game = phone.game;
        // Kind 5 raises lives from 6 to 7, and a second one leaves them at 7.
        game.lives = 6;
        collect(phone, 5);
        assertEquals(7, game.lives);
        collect(phone, 5);
        assertEquals(7, game.lives);
        // Kind 3 doubles a right-moving speed of 4 to 8.
        assertSpeedAfter(phone, 3, GameCanvas.CLOUD_MOTION_RIGHT, 4, 8);

        // A new game resets cloudIndex to 0 for the next cases.
        phone = Phone.start().play();
        // Kind 3 raises 12 only to 15, kind 4 lowers 5 to 2, and a still cloud keeps its speed of
        // 6.
        assertSpeedAfter(phone, 3, GameCanvas.CLOUD_MOTION_LEFT, 12, 15);
        assertSpeedAfter(phone, 4, GameCanvas.CLOUD_MOTION_RIGHT, 5, 2);
        assertSpeedAfter(phone, 3, GameCanvas.CLOUD_MOTION_STILL, 6, 6);
    }

    /** Collects an item with the cloud beyond the next one moving so, then checks that cloud's speed. */
    static void assertSpeedAfter(Phone phone, int kind, int motion, int speed, int expected) {
        // collect lands on cloudIndex + 1, so the cloud checked is the one after the landing
        // cloud.
        int beyond = phone.game.cloudIndex + 2;
        phone.game.cloudMotion[beyond] = motion;
        phone.game.cloudSpeed[beyond] = speed;
        collect(phone, kind);
        assertEquals(expected, phone.game.cloudSpeed[beyond]);
    }

    @Test
    public void theScoreItemLiftsTheAngelToTheTopCloud() throws Exception {
        Phone phone = Phone.start().play();
        GameCanvas game = phone.game;
        collect(phone, 1);
        // Kind 1 raises the score from 0 to 4 and puts the angel at landingLimit, so the screen
        // scrolls as after four landings.
        assertEquals(4, game.score);
        assertEquals(game.landingLimit - 17, game.playerY);
        phone.ticks(10);
        assertEquals(game.bottomLimit, game.cloudY[game.cloudIndex] + game.scrollY);
    }

    @Test
    public void theFreezeItemMakesTheNextJumpAStraightClimb() throws Exception {
        Phone phone = Phone.start().play();
        GameCanvas game = phone.game;
        // Cloud 2 moves right at speed 4, starting 40 to the right of cloud 0.
        game.cloudMotion[2] = GameCanvas.CLOUD_MOTION_RIGHT;
        game.cloudSpeed[2] = 4;
        game.cloudX[2] = game.cloudX[0] + 40;
        collect(phone, 2);
        assertEquals(1, game.cloudIndex);
        // Six ticks after the landing, cloud 2 has stopped with speed 0 directly above cloud 1.
        phone.ticks(6);
        assertEquals(game.cloudX[1], game.cloudX[2]);
        assertEquals(0, game.cloudSpeed[2]);
        jump(phone);
        assertEquals(2, game.cloudIndex);
        assertEquals(2, game.score);
        // After the next landing cloud 2 gets its speed of 4 and its rightward motion back.
        assertEquals(4, game.cloudSpeed[2]);
        assertEquals(GameCanvas.CLOUD_MOTION_RIGHT, game.cloudMotion[2]);
    }

    @Test
    public void anItemIsLostWhenTheJumpMisses() throws Exception {
        Phone phone = Phone.start().play();
        GameCanvas game = phone.game;
        game.lives = 5;
        placeItem(game, 5);
        nextCloudAway(game);
        // The missed jump costs a life, 5 becomes 4, and the item it passed is lost, so the next
        // landing adds nothing.
        jump(phone);
        assertEquals(4, game.lives);
        nextCloudAbove(game);
        jump(phone);
        assertEquals(4, game.lives);
    }

    @Test
    public void theDevilPatrolsAfterTheDelayAndTouchingItCostsALife() throws Exception {
        Phone phone = Phone.start().play();
        GameCanvas game = phone.game;
        // With play's first tick included, the devil is still at x 0 after 100 ticks and moves to
        // 5 on the 101st.
        phone.ticks(99);
        assertEquals(0, game.evilX);
        phone.ticks(1);
        assertEquals(5, game.evilX);

        nextCloudAway(game);
        game.evilX = game.cloudX[0] - 5;
        // Puts the devil just left of cloud 0 and 14 above the angel's standing y, so the first
        // tick of the jump touches it.
        game.evilY = game.cloudY[0] - 17 - 14;
        phone.press("5").ticks(1);
        // After the touch the game sets jumpState to 5 and devilTicks back to 0.
        assertEquals(5, game.jumpState);
        assertEquals(0, game.devilTicks);
        jump(phone);
        // The touch and the miss together cost one life, 7 becomes 6.
        assertEquals(6, game.lives);
    }

    @Test
    public void standingTooLongBringsTheDevilDown() throws Exception {
        Phone phone = Phone.start().play();
        GameCanvas game = phone.game;
        // Standing still for 297 ticks costs no life, and within 40 more ticks one life is lost.
        phone.ticks(296);
        assertEquals(7, game.lives);
        for (int i = 0; i < 40 && game.lives == 7; i++) {
            phone.ticks(1);
        }
        assertEquals(6, game.lives);
    }

    @Test
    public void theMenuKeyOpensTheMenuAndContinueResumesTheGame() throws Exception {
        Phone phone = Phone.start().play();
        GameCanvas game = phone.game;
        nextCloudAbove(game);
        jump(phone);
        phone.press("SOFT2");
        assertEquals(GameCanvas.STATE_MENU, game.state);
        // The in-game menu opens with the cursor on Continue.
        assertEquals("Continue", game.currentMenu[game.menuCursor]);
        phone.paint();
        phone.press("SOFT2");
        // Continue goes to the press-key screen and keeps the score, lives and cloudIndex, and any
        // key, here 7, resumes play.
        assertEquals(GameCanvas.STATE_PRESS_KEY, game.state);
        assertEquals(1, game.score);
        assertEquals(7, game.lives);
        assertEquals(1, game.cloudIndex);
        phone.paint();
        phone.press("7");
        assertEquals(GameCanvas.STATE_PLAYING, game.state);
    }

    @Test
    public void theCheatCodeMakesFallsFree() throws Exception {
        Phone phone = Phone.start().play();
        GameCanvas game = phone.game;
        phone.press("ASTERISK");
        assertEquals(GameCanvas.STATE_CHEAT, game.state);
        // ASTERISK opens the code screen, and digits followed by POUND submit the code.
        phone.press("2", "6", "4", "3", "5", "POUND");
        assertTrue(game.cheatEnabled);
        assertTrue(game.cheatChecked);
        phone.paint();
        // The code screen stays for ten ticks and returns to play on the eleventh.
        phone.ticks(10);
        assertEquals(GameCanvas.STATE_CHEAT, game.state);
        phone.ticks(1);
        assertEquals(GameCanvas.STATE_PLAYING, game.state);
        nextCloudAway(game);
        jump(phone);
        // With the cheat on, a missed jump costs no life.
        assertEquals(7, game.lives);
    }

    @Test
    public void theCheatCodeTogglesAndOtherCodesFail() throws Exception {
        Phone phone = Phone.start().play();
        GameCanvas game = phone.game;
        // A short code followed by POUND is not accepted, and the screen keeps waiting, as twenty
        // ticks show.
        phone.press("ASTERISK", "2", "6", "POUND");
        assertFalse(game.cheatEntered);
        phone.ticks(20);
        assertEquals(GameCanvas.STATE_CHEAT, game.state);
        // The digits entered earlier still count, so the rest of the code with POUND turns the
        // cheat on.
        phone.press("4", "3", "5", "POUND").ticks(11);
        assertTrue(game.cheatEnabled);
        // Entering the code again turns the cheat off.
        phone.press("ASTERISK", "2", "6", "4", "3", "5", "POUND").ticks(11);
        assertFalse(game.cheatEnabled);
        assertTrue(game.cheatChecked);
        // A wrong code is marked as entered but not checked, and the cheat stays off.
        phone.press("ASTERISK", "2", "6", "4", "3", "6", "POUND");
        assertTrue(game.cheatEntered);
        assertFalse(game.cheatChecked);
        assertFalse(game.cheatEnabled);
        phone.paint();
        phone.ticks(11);
        nextCloudAway(game);
        jump(phone);
        // With the cheat off, the miss costs a life again.
        assertEquals(6, game.lives);
    }
}
