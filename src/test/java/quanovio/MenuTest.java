/*
 * Drives the main menu and the screens it opens by pressing named device buttons through Phone,
 * then reads GameCanvas fields directly to check the cursor, state and difficulty. Each test
 * starts a new Phone and reaches the menu with menu(). cloudMoves measures how difficulty paces
 * the clouds by counting the ticks in which one cloud's x changes.
 */
package quanovio;

import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {

    @Test
    public void upAndDownStopAtTheEndsAndSelectOpensTheItem() throws Exception {
        Phone phone = Phone.start().menu();
        GameCanvas game = phone.game;
        // At the first item UP does not wrap, so the cursor stays at 0.
        phone.press("UP");
        assertEquals(0, game.menuCursor);
        phone.press("DOWN", "DOWN");
        assertEquals(2, game.menuCursor);
        // Ten DOWN presses in all are more than the list holds, so the cursor stops on the last
        // item, Exit.
        for (int i = 0; i < 8; i++) {
            phone.press("DOWN");
        }
        assertEquals("Exit", game.currentMenu[game.menuCursor]);
        // Two UPs from Exit reach the item two above it, and SOFT2 opens that item as the
        // instructions screen.
        phone.press("UP", "UP", "SOFT2");
        assertEquals(GameCanvas.STATE_INSTRUCTIONS, game.state);
    }

    @Test
    public void optionsOkSetsTheDifficultyAndBackLeavesIt() throws Exception {
        Phone phone = Phone.start().menu().choose("Options");
        GameCanvas game = phone.game;
        assertEquals(GameCanvas.STATE_OPTIONS, game.state);
        assertEquals(1, game.optionSelection);
        // Selection clamps at both ends: two LEFTs from 1 stop at 0, and three RIGHTs from 0 stop
        // at 2.
        phone.press("LEFT", "LEFT");
        assertEquals(0, game.optionSelection);
        phone.press("RIGHT", "RIGHT", "RIGHT");
        assertEquals(2, game.optionSelection);
        // Paints the options screen with the selection at its top end; the test only needs this
        // not to throw.
        phone.paint();
        phone.press("SOFT2");
        assertEquals(GameCanvas.STATE_MENU, game.state);
        assertEquals(2, game.difficulty);

        // SOFT1 leaves without applying, so difficulty stays 2 although the selection was moved to
        // 0.
        phone.choose("Options").press("LEFT", "LEFT", "SOFT1");
        assertEquals(GameCanvas.STATE_MENU, game.state);
        assertEquals(2, game.difficulty);
        // At difficulty 2 the cloud moves on each of the 12 ticks.
        assertEquals(12, cloudMoves(phone.choose("New game"), 12));
    }

    @Test
    public void lowerDifficultiesMoveTheCloudsLessOften() throws Exception {
        Phone phone = Phone.start().menu().choose("Options").press("LEFT", "SOFT2");
        assertEquals(0, phone.game.difficulty);
        // At difficulty 0 the cloud moves on 4 of 12 ticks, which is every third tick.
        assertEquals(4, cloudMoves(phone.choose("New game"), 12));
        // Difficulty 0 can leave the tick count at 3, past the 2 that difficulty 1 waits for.
        phone.game.animCounter = 3;
        // Opens the menu from play with SOFT2, raises the difficulty to 1, chooses Continue, and
        // then 5 resumes play from the press-key screen.
        phone.press("SOFT2").choose("Options").press("RIGHT", "SOFT2").choose("Continue").press("5");
        assertEquals(1, phone.game.difficulty);
        // At difficulty 1 the cloud moves on 6 of 12 ticks, which is every second tick.
        assertEquals(6, cloudMoves(phone, 12));
    }

    /** In how many of these ticks, after three to settle, the first moving cloud moved. */
    static int cloudMoves(Phone phone, int ticks) {
        int moves = 0;
        phone.ticks(3);
        for (int i = 0; i < ticks; i++) {
            int x = phone.game.cloudX[1];
            phone.ticks(1);
            // A tick counts once whatever the step's size or direction.
            if (phone.game.cloudX[1] != x) {
                moves++;
            }
        }
        return moves;
    }

    @Test
    public void instructionsScrollWithinTheListAndBackReturns() throws Exception {
        Phone phone = Phone.start().menu().choose("Instructions");
        GameCanvas game = phone.game;
        assertEquals(GameCanvas.STATE_INSTRUCTIONS, game.state);
        phone.press("UP");
        assertEquals(0, game.scrollIndex);
        // Scrolling clamps at length minus 8: with 20 lines, for example, ten DOWNs stop at 12.
        for (int i = 0; i < 10; i++) {
            phone.press("DOWN");
        }
        assertEquals(GameCanvas.instructionLines.length - 8, game.scrollIndex);
        phone.paint();
        phone.press("UP");
        // One UP from the bottom moves back exactly one line.
        assertEquals(GameCanvas.instructionLines.length - 9, game.scrollIndex);
        phone.press("SOFT1");
        assertEquals(GameCanvas.STATE_MENU, game.state);
    }

    @Test
    public void creditsAreShownAndBackReturns() throws Exception {
        Phone phone = Phone.start().menu().choose("Credits");
        assertEquals(GameCanvas.STATE_CREDITS, phone.game.state);
        // Samples one pixel of the painted credits screen against a fixed colour.
        assertEquals(0x006600, Phone.pixel(phone.paint(), 150, 140));
        // A number key does not leave the credits; only SOFT1 returns to the menu.
        phone.press("5");
        assertEquals(GameCanvas.STATE_CREDITS, phone.game.state);
        phone.press("SOFT1");
        assertEquals(GameCanvas.STATE_MENU, phone.game.state);
    }
}
