/*
 * Runs a cloud-jumping game on a MIDP Canvas: run, meant for its own thread, sleeps frameDelay
 * milliseconds and calls gameTick, which advances whatever the state field selects and asks for
 * repaints, while paint draws the screen for that same state. keyPressed turns keys into state
 * changes, menu moves, cheat digits or the start of a jump. During play the angel jumps straight
 * up from a ladder of clouds fed cyclically from the cloudLayout table; scrolling raises scrollY
 * until the reached cloud sits at the bottom, and clouds and background columns that drop off the
 * screen are recycled to the top. Items caught in flight take effect at the next landing, and a
 * devil roams and then homes in when the angel stays too long without landing, knocking it into a
 * fall that costs a life unless the cheat is on. High scores and a positional snapshot of the play
 * fields live in two records of the "angel" store, written by saveHighScores and saveGameState and
 * read back by initStore and loadGame.
 */
package quanovio;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Main game */
class GameCanvas extends Canvas implements Runnable {

    Display display;
    /**
     * Owning app; in the code here it is used only by the Exit menu item, which calls its
     * destroyApp(true).
     */
    QuanoVio app;
    /**
     * Shared generator behind randomRange; every random layout, item, devil, weather and particle
     * value is drawn through that method.
     */
    Random random = new Random();

    /**
     * Each persistence method assigns a fresh wrapper here and closes it in a finally block before
     * returning, so no method leaves it open for another to reuse.
     */
    RecordStoreWrapper store;

    /**
     * Values of state. paint, gameTick and keyPressed each switch on it separately, so a value
     * that has no case in one of them is simply not drawn, not advanced or not answered to keys
     * there. The values are only compared for equality, never ordered.
     */
    static final int STATE_IDLE = 0;
    static final int STATE_LOGO = 1;
    static final int STATE_SPLASH = 2;
    static final int STATE_MENU = 3;
    static final int STATE_PAUSE = 4;
    static final int STATE_SCORES = 5;
    static final int STATE_PLAYING = 6;
    static final int STATE_GAME_OVER = 7;
    static final int STATE_EXTRA = 9;
    static final int STATE_CREDITS = 10;
    static final int STATE_INSTRUCTIONS = 12;
    static final int STATE_INTRO = 13;
    static final int STATE_FADE = 14;
    static final int STATE_INIT = 16;
    static final int STATE_PRESS_KEY = 17;
    static final int STATE_OPTIONS = 18;
    static final int STATE_WAIT = 19;
    static final int STATE_CHEAT = 20;
    static final int STATE_LOADING = 21;

    /**
     * Motion codes kept in cloudMotion. updateClouds adds the speed for STILL (0 in every still
     * layout row), bounces RIGHT and LEFT between cloudMinX and cloudMaxX, and pairs RIGHT_DOWN
     * with LEFT_UP so the cloud also drifts vertically once scrolling has settled. drawPlayScreen
     * relies on the ordering: codes up to LEFT count as horizontal-only.
     */
    static final int CLOUD_MOTION_STILL = 0;
    static final int CLOUD_MOTION_RIGHT = 1;
    static final int CLOUD_MOTION_LEFT = 2;
    static final int CLOUD_MOTION_RIGHT_DOWN = 3;
    static final int CLOUD_MOTION_LEFT_UP = 4;

    /**
     * Top-left anchor shared by drawImage and drawString calls; TEXT_ANCHOR holds the same value.
     */
    static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;
    static final int TEXT_ANCHOR = Graphics.TOP | Graphics.LEFT;

    static final int PHASE_IDLE = 0;
    static final int PHASE_ACTIVE = 1;

    static final int EVIL_FRAME_COUNT = 6;

    static final int JUMP_RISE = 1;
    static final int JUMP_FALL = 2;

    /**
     * Indices into angelImages for the two jump poses that drawPlayScreen alternates with
     * frameFlip; index 0 is the standing pose.
     */
    static final int JUMP_FRAME_1 = 1;
    static final int JUMP_FRAME_2 = 2;

    static final int SPRITE_STAND = 3;
    static final int SPRITE_JUMP = 4;
    static final int SPRITE_LAND = 5;

    /**
     * itemKind value meaning nothing to show; gameTick parks the item off-screen at -10,-10 for
     * it.
     */
    static final int ITEM_NONE = 0;
    static final int ITEM_FIRST = 1;

    /**
     * Key codes for the left and right soft keys; keyPressed compares them with the raw keyCode
     * rather than with the result of getGameAction.
     */
    static final int SOFT_LEFT = -20;
    static final int SOFT_RIGHT = -21;

    // ---- Graphics Resources ----
    Image[] backgroundImages = new Image[2];
    /**
     * Index 0 is the standing pose, 1 and 2 the jump poses.
     */
    Image[] angelImages = new Image[3];
    /**
     * Four background strips chosen by columnType & 3; even types are drawn right-aligned at
     * screenWidth and odd types left-aligned at 0.
     */
    Image[] cloudBgImages = new Image[4];
    Image[] cloudTiles = new Image[8];
    Image cloudImage;
    /**
     * Drawn over the cloud just left behind during the two ticks when bounceCounter is 2 or 1.
     */
    Image deadCloudImage;
    Image heartImage;
    Image logoImage;
    /**
     * Two-frame devil animation in each facing; frameFlip picks the frame, while evilFrame in play
     * and devilMovingLeft on the title pick which of the two arrays is used.
     */
    Image[] evilImages = new Image[2];
    Image[] evilRevImages = new Image[2];
    /**
     * Item kind k is drawn with itemImages[k - 1], so only kinds 1 to 5 have an image.
     */
    Image[] itemImages = new Image[5];
    Image[] smokeImages = new Image[2];
    Image snowImage;
    Image[] titleImages = new Image[3];
    Image[] buttonImages = new Image[2];
    Image gameOverImage;
    Image pauseImage;
    Image menuImage;
    Image hudImage;

    // ---- Menu / Text Content ----
    static String[] creditLines = { "Game Studio", "Programmer :", "Sam Carter", "Designer :", "Lee Morgan" };
    /**
     * Fifteen lines shown eight at a time by drawListScreen; keyPressed limits scrollIndex to 0..7
     * from this length, so adding lines lengthens the scroll range.
     */
    static String[] instructionLines = { "Use key 5 or arrow", "key pointing up to", "make the angel jump",
            "onto clouds to go", "to heaven. If you", "delay for too long", "a devil will appear",
            "and you will lose", "a life. You can", "collect extra lives", "and special items",
            "throughout the game", "by jumping through", "them when you move", "to a higher cloud." };
    /**
     * Menu labels are matched as text in activateMenuItem, so a renamed entry needs the same text
     * there. continueMenu differs only by its leading Continue entry, which shifts every other
     * index by one.
     */
    String[] newGameMenu = { "New game", "Options", "High scores", "Instructions", "Credits", "Exit" };
    String[] continueMenu = { "Continue", "New game", "Options", "High scores", "Instructions", "Credits", "Exit" };
    /**
     * Menu now drawn and navigated; menuCursor indexes it and drawMenuHeader reuses its selected
     * label as the title of the sub-screen it opened.
     */
    String[] currentMenu;

    // ---- Screen / Layout ----
    int screenWidth = getWidth();
    /**
     * Fixed at 160 rather than read from the canvas like screenWidth; segmentCount, columnCount,
     * panelY and the limits set in resetPlayfield are all derived from it once, at field
     * initialisation or reset. Branches testing screenHeight < 120 switch to a tighter 32-pixel
     * cloud spacing.
     */
    int screenHeight = 160;
    /**
     * Alternates 0 and 1 on every gameTick and selects the frame of two-frame sprites.
     */
    int frameFlip;

    /**
     * Cycles 0, 1, 2 on every gameTick; moveItem subtracts it from itemBaseY so items bob by up to
     * 2 pixels.
     */
    int animPhase;
    /**
     * Counts ticks on the splash and game-over screens; keyPressed ignores keys there until it
     * passes 12 and 4 respectively.
     */
    int timer;
    int resetFlag;
    int menuCursor;

    // ---- Gameplay Objects ----
    int segmentCount = screenHeight / 36 + 1;
    /**
     * With screenHeight 160 there are 160 / 36 + 1 = 5 live clouds and 160 / 40 + 2 = 6 background
     * columns. Every per-cloud and per-column array gets one more slot than that, and
     * saveGameState and loadGame carry that extra slot too.
     */
    int columnCount = screenHeight / 40 + 2;

    /**
     * Parallel per-cloud arrays with index 0 the lowest cloud. cloudX and cloudY are world
     * coordinates (screen y is cloudY + scrollY), cloudMinX and cloudMaxX bound the horizontal
     * bounce, and cloudPattern names the cloudLayout row the cloud was built from.
     */
    int[] cloudX = new int[segmentCount + 1];
    int[] cloudY = new int[segmentCount + 1];
    int[] cloudMotion = new int[segmentCount + 1];
    int[] cloudSpeed = new int[segmentCount + 1];
    int[] cloudMinX = new int[segmentCount + 1];
    int[] cloudMaxX = new int[segmentCount + 1];
    int[] cloudPattern = new int[segmentCount + 1];

    /**
     * 0 before the first scroll, 1 while the world scrolls to bring the reached cloud down to
     * bottomLimit, 2 once it rests there; scoring, item display and vertical cloud drift all wait
     * for 2.
     */
    int scrollPhase;
    /**
     * Screen rows set in resetPlayfield: bottomLimit is where the current cloud rests after
     * scrolling and landingLimit is the row that starts a scroll. updateClouds holds a drifting
     * cloud still while it sits exactly on any of the three.
     */
    int floorLimit;
    int bottomLimit;
    int landingLimit;
    /**
     * Set to 3 on each landing and decremented every tick; drawClouds shows the dead cloud at 2
     * and 1, and the start of a scroll clears it.
     */
    int bounceCounter;
    /**
     * First cloud index drawClouds paints; it becomes the current cloud after a settled landing,
     * hiding the clouds below, and goes back to 0 while scrolling.
     */
    int restartIndex;

    /**
     * Background strips, world y and look, recycled to the top by shiftColumns the same way clouds
     * are.
     */
    int[] columnY = new int[columnCount + 1];
    int[] columnType = new int[columnCount + 1];

    /**
     * Downward world offset added to every world y to get a screen y; during play it only grows,
     * by 5 or 1 per step in updateAngelOnCloud.
     */
    int scrollY;
    int bgVariant;

    /**
     * Angel x during a jump and after a fall; it is copied from the current cloud when the jump
     * starts and stays fixed in flight, so every jump goes straight up.
     */
    int targetX;
    /**
     * Angel world y of the sprite top; standing means playerY equals the cloud's cloudY - 17.
     * playerBaseY is the height the current jump or fall is measured from.
     */
    int playerY;
    int playerBaseY;

    /**
     * Ticks since the current jump or knock began; resetJump clears it, which restarts the curve
     * in updateJumpFall from playerBaseY.
     */
    int fallTicks;
    int hitTicks;
    int pendingHit;

    /**
     * Jump strength: 15 for a player jump, 5 after a devil hit and 0 at rest; gameTick runs
     * updateJumpFall while it is non-zero or jumping is 1.
     */
    int jumpState;
    /**
     * Distances from the angel to the next cloud up, recomputed by checkCloudLanding on every
     * pass.
     */
    int distX;
    int distY;

    /**
     * cloudIndex is the cloud the angel stands on and nextCloudIndex the landing target above it;
     * checkCloudLanding always sets the target to cloudIndex + 1.
     */
    int cloudIndex;
    int nextCloudIndex;
    /**
     * 1 while a player jump is in flight, 0 otherwise; only a flying angel can collect items or
     * score.
     */
    int jumping;
    /**
     * 2 after a landing and 1 after a fall; updateLanding moves restartIndex only in the landed
     * case.
     */
    int landState;
    int angelFrame;
    /**
     * 1 while scrolling carries the angel, which makes keyPressed refuse a jump.
     */
    int onCloud;

    int state;
    /**
     * Starts at 7 and ends the game at 0; the HUD draws lives - 1 hearts, so the last life shows
     * none.
     */
    int lives;
    int score;

    /**
     * Speed, motion and x of the cloud frozen by item effect 2, put back when the effect ends.
     */
    int savedSpeed;
    int savedMotion;
    int savedX;

    /**
     * Item state. itemX and itemY are screen positions, itemKind is 0..6 from spawnItem,
     * itemEffect is the kind waiting to be applied at the next landing and itemHit is 1 once the
     * item was caught.
     */
    int itemX;
    int itemY;
    int itemRange;
    int itemBaseY;
    int itemKind;
    int hitDx;
    int hitDy;
    int itemEffect;
    int itemHit;
    int swapMode;
    int itemPattern;

    /**
     * Play devil position in screen coordinates, compared with playerY + scrollY; smokeX and
     * smokeY keep where it was when it hit.
     */
    int evilX;
    int evilY;
    int smokeX;
    int smokeY;
    int devilDx;
    int devilDy;
    /**
     * evilDir 0 moves right and 1 left; evilFrame selects the sprite array, 0 for evilImages.
     */
    int evilDir;
    int evilFrame;
    /**
     * Counts down from 3 after a hit; the devil is hidden while it is non-zero and the two smoke
     * frames show at 2 and 1.
     */
    int devilEffect;
    /**
     * Ticks since the last landing, fall or hit, capped at 298: the devil roams from 101 to 279
     * and homes in on the angel at 298.
     */
    int devilTicks;

    int itemDir;
    int unusedSide;
    /**
     * Set to 5 whenever an item effect is applied and counted down once per play tick.
     */
    int flashTicks;

    /**
     * Left edge of a 120-pixel-wide panel centred horizontally, 28 on a 176-pixel-wide screen;
     * cloudLayout and the sub-screens lay themselves out from it.
     */
    int panelX = (screenWidth - 120) >> 1;
    /**
     * (160 - 100) >> 1 = 30, the top of a 100-pixel-high centred panel.
     */
    int panelY = (screenHeight - 100) >> 1;

    boolean firstRun;
    boolean ready;
    boolean gameStarted;
    /**
     * Set once the stored game has been loaded or play was paused to the menu, so Continue then
     * resumes the game in memory instead of reading the record again.
     */
    boolean savedLoaded;
    boolean stateDirty;

    /**
     * Milliseconds run sleeps between ticks: 150 in menus and 70 during play.
     */
    int frameDelay;
    /**
     * 0, 1 or 2; gameTick moves clouds every third, every second or every tick. Defaults to 1 and
     * is set back to 1 at game over.
     */
    int difficulty;
    /**
     * Non-zero in the stored record marks a game that can be continued; hasSavedGame reads it at a
     * fixed offset.
     */
    int continueFlag;
    /**
     * First instruction line shown by drawListScreen.
     */
    int scrollIndex;
    /**
     * Difficulty being chosen on the options screen; it is copied to difficulty only by the right
     * soft key.
     */
    int optionSelection;
    int bonusTimer;
    int cycleTicks;

    /**
     * Title-screen devil, animated in drawTitleScreen and kept apart from the play devil in evilX
     * and evilY.
     */
    int devilX;
    int devilY;
    int devilStep;
    boolean devilMovingLeft;

    /**
     * Top three scores, highest first; stored as twelve big-endian bytes in record 1.
     */
    int[] highScores = new int[3];

    /**
     * Fifty cloud rows used cyclically through cloudPattern; each row is start x, motion code,
     * speed, min x and max x, all relative to panelX. Row 1, for example, starts at panelX + 8
     * moving right at speed 4 between panelX + 10 and panelX + 105. The table reads panelX, so it
     * must stay declared after panelX for field initialisation to see its value.
     */
    int[][] cloudLayout = {
        { panelX + 60, 0, 0, panelX + 10, panelX + 105 },
        { panelX + 8, 1, 4, panelX + 10, panelX + 105 },
        { panelX + 90, 0, 0, panelX + 10, panelX + 105 },
        { panelX + 100, 2, 5, panelX + 10, panelX + 105 },
        { panelX + 40, 1, 3, panelX + 40, panelX + 105 },
        { panelX + 60, 0, 0, panelX + 10, panelX + 105 },
        { panelX + 80, 2, 4, panelX + 10, panelX + 105 },
        { panelX + 60, 4, 5, panelX + 10, panelX + 105 },
        { panelX + 60, 0, 0, panelX + 10, panelX + 105 },
        { panelX + 60, 2, 2, panelX + 20, panelX + 100 },
        { panelX + 8, 1, 4, panelX + 10, panelX + 105 },
        { panelX + 60, 4, 3, panelX + 10, panelX + 105 },
        { panelX + 90, 0, 0, panelX + 10, panelX + 105 },
        { panelX + 110, 2, 4, panelX + 10, panelX + 105 },
        { panelX + 8, 3, 4, panelX + 10, panelX + 105 },
        { panelX + 40, 0, 0, panelX + 10, panelX + 105 },
        { panelX + 30, 3, 2, panelX + 30, panelX + 60 },
        { panelX + 30, 1, 2, panelX + 30, panelX + 80 },
        { panelX + 50, 0, 0, panelX + 10, panelX + 105 },
        { panelX + 8, 1, 4, panelX + 10, panelX + 105 },
        { panelX + 110, 4, 4, panelX + 10, panelX + 105 },
        { panelX + 60, 2, 3, panelX + 10, panelX + 105 },
        { panelX + 70, 0, 0, panelX + 10, panelX + 105 },
        { panelX + 80, 3, 5, panelX + 10, panelX + 105 },
        { panelX + 80, 2, 5, panelX + 10, panelX + 105 },
        { panelX + 60, 3, 2, panelX + 60, panelX + 90 },
        { panelX + 120, 2, 5, panelX + 60, panelX + 105 },
        { panelX + 50, 3, 5, panelX + 40, panelX + 80 },
        { panelX + 50, 0, 0, panelX + 10, panelX + 105 },
        { panelX + 20, 2, 5, panelX + 10, panelX + 105 },
        { panelX + 60, 1, 4, panelX + 15, panelX + 105 },
        { panelX + 20, 0, 0, panelX + 15, panelX + 105 },
        { panelX + 110, 2, 2, panelX + 15, panelX + 90 },
        { panelX + 90, 0, 0, panelX + 15, panelX + 105 },
        { panelX + 40, 3, 4, panelX + 15, panelX + 105 },
        { panelX + 60, 1, 6, panelX + 15, panelX + 105 },
        { panelX + 80, 4, 5, panelX + 15, panelX + 105 },
        { panelX + 60, 0, 0, panelX + 15, panelX + 105 },
        { panelX + 60, 1, 4, panelX + 30, panelX + 105 },
        { panelX + 60, 2, 2, panelX + 20, panelX + 80 },
        { panelX + 60, 0, 0, panelX + 15, panelX + 105 },
        { panelX + 10, 3, 6, panelX + 15, panelX + 105 },
        { panelX + 110, 2, 5, panelX + 15, panelX + 105 },
        { panelX + 90, 0, 0, panelX + 15, panelX + 105 },
        { panelX + 40, 1, 5, panelX + 40, panelX + 90 },
        { panelX + 60, 1, 6, panelX + 15, panelX + 105 },
        { panelX + 80, 4, 3, panelX + 40, panelX + 100 },
        { panelX + 60, 0, 0, panelX + 15, panelX + 105 },
        { panelX + 60, 2, 2, panelX + 15, panelX + 105 },
        { panelX + 60, 1, 5, panelX + 15, panelX + 105 }
    };

    /**
     * Twenty fixed star positions, x then y, filled once in loadImages.
     */
    int[][] sparkles = new int[20][2];
    /**
     * Six title clouds with x and a non-zero signed speed, bounced by drawTitleScreen.
     */
    int[] titleCloudX = new int[6];
    int[] titleCloudSpeed = new int[6];

    int[][] spriteSizes = { { 10, 10 }, { 8, 8 }, { 8, 8 }, { 8, 8 }, { 9, 8 } };
    int[][] hitBoxes = { { 66, 15 }, { 77, 16 }, { 41, 15 }, { 77, 16 }, { 84, 15 }, { 60, 16 }, { 54, 16 }, { 28, 14 } };

    boolean running;
    /**
     * Set by hideNotify and cleared by showNotify; run keeps sleeping but skips gameTick while it
     * is set.
     */
    boolean paused;

    /**
     * Cheat entry: cheatIndex is the next digit slot, cheatDigits holds entered digits with 10
     * meaning empty, cheatEntered marks the pound key, cheatChecked a matching code and
     * cheatEnabled the toggled result.
     */
    int cheatIndex;
    boolean cheatEntered;
    boolean cheatChecked;
    boolean cheatEnabled;
    int[] cheatDigits = new int[5];
    /**
     * Ticks the cheat result stays up before play resumes.
     */
    int cheatTicks;
    /**
     * Ticks since clouds last moved, compared against the difficulty pace in gameTick.
     */
    int animCounter;
    /**
     * Segments shown by the loading bar; each paint in the loading state adds one.
     */
    int loadProgress;
    /**
     * 0 clear, 1 rain, 2 snow; while non-zero the landing window is one pixel narrower.
     */
    int weatherState;

    /**
     * Eighty snowflakes spread over eight 17-pixel columns.
     */
    int[] snowX = new int[80];
    int[] snowY = new int[80];
    int[] snowSpeed = new int[80];
    /**
     * Thirty falling lines, each with its own length and per-paint x and y steps.
     */
    int[] rainX = new int[30];
    int[] rainY = new int[30];
    int[] rainLength = new int[30];
    int[] rainDx = new int[30];
    int[] rainDy = new int[30];

    byte[][] recordBuffers = new byte[4][];

    // -------------------------
    // Constructors
    // -------------------------

    /**
     * Creates the game instance, opens or creates storage records and
     * initializes the default menu state.
     */
    public GameCanvas(Display disp, QuanoVio app) {
        display = disp;
        this.app = app;
        // initStore runs first because hasSavedGame below reads record 2, which initStore creates
        // on a first launch.
        initStore();
        // Middle difficulty by default.
        difficulty = 1;
        // The menu is picked once here; afterwards pausing switches to continueMenu and game over
        // to newGameMenu.
        if (hasSavedGame()) {
            currentMenu = continueMenu;
        } else {
            currentMenu = newGameMenu;
        }
        running = true;
        firstRun = true;
        ready = true;
        // Leaves the canvas in STATE_INIT, which the first paint turns into the logo state;
        // nothing is loaded until gameTick handles that.
        resetSession();
    }

    // -------------------------
    // Initialization / Resources
    // -------------------------

    /**
     * initStore creates the storage records used to persist high scores
     * and saved game state if they are missing, then loads the high scores.
     */
    private void initStore() {
        // The store is first opened with the flag false; only if that throws is it opened again
        // with the flag true, and a second failure leaves store null.
        try {
            store = new RecordStoreWrapper("angel", false);
        } catch (Exception e) {
            store = null;
            try {
                store = new RecordStoreWrapper("angel", true);
            } catch (Exception e1) { }
        }
        
        // Record sizes: 12 bytes for three scores, and 91 + 6 * 11 + 7 * 5 = 192 bytes for the
        // saved game. saveGameState, clearSavedGame and hasSavedGame use the same formula, so a
        // change to the save layout must reach all four places.
        try {
            byte[] scoreData = new byte[12];
            byte[] saveData = new byte[91 + ((segmentCount + 1) * 11) + ((columnCount + 1) * 5)];
            for (int i = 0; i < scoreData.length; i++) {
                scoreData[i] = 0;
            }
            for (int i = 0; i < saveData.length; i++) {
                saveData[i] = 0;
            }
            // Records are added only to an empty store, scores first and saved game second; the
            // rest of the class reads and writes them as records 1 and 2.
            if (store.isEmpty()) {
                store.addRecord(scoreData);
                store.addRecord(saveData);
            }
        } catch (Exception e) {
        } finally {
            // Closed and cleared whether or not setup succeeded, so the score read below always
            // reopens it.
            try {
                store.close();
                store = null;
            } catch (Exception e) { }
        }
        
        try {
            store = new RecordStoreWrapper("angel", false);
            // Each score is four big-endian bytes; the & 0xff masks stop a negative byte from
            // spreading its sign into the higher bits. If the read fails the scores stay 0.
            byte[] scoreData = store.readRecord(1);
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = (((scoreData[0 + (i * 4)] & 0xff) << 24) | ((scoreData[1 + (i * 4)] & 0xff) << 16) | ((scoreData[2 + (i * 4)] & 0xff) << 8) | (scoreData[3 + (i * 4)] & 0xff));
            }
        } catch (Exception e) {
        } finally {
            try {
                store.close();
                store = null;
            } catch (Exception e) {
            }
        }
    }

    /**
     * loadImages loads all game graphics from the resource files and
     * initializes title animation data.
     */
    void loadImages() {
        try {
            // Each repaint covers only the loading bar's rectangle and serviceRepaints forces the
            // paint at once, which runs drawLoadingBar while state is STATE_LOADING. There are 18
            // such calls, so with one paint per call the bar shows 18 segments of 4 pixels, from x
            // 24 to 95, inside its frame.
            for (int i = 0; i < 2; i++) {
                backgroundImages[i] = Image.createImage("/bg" + i + ".png");
                this.repaint(23, 134, 74, 12);  
                serviceRepaints();
            }
            
            for (int i = 0; i < 4; i++) {
                cloudBgImages[i] = Image.createImage("/bgcloud" + i + ".png");
                this.repaint(23, 134, 74, 12);
                serviceRepaints();
            }
            
            for (int i = 0; i < 3; i++) {
                angelImages[i] = Image.createImage("/angel" + i + ".png");
            }
            this.repaint(23, 134, 74, 12);
            serviceRepaints();
            
            cloudImage = Image.createImage("/cloud.png");
            this.repaint(23, 134, 74, 12);
            serviceRepaints();
            
            deadCloudImage = Image.createImage("/dis_cloud.png");
            this.repaint(23, 134, 74, 12);
            serviceRepaints();
            
            evilImages[0] = Image.createImage("/evil0.png");
            evilImages[1] = Image.createImage("/evil1.png");
            this.repaint(23, 134, 74, 12);
            serviceRepaints();
            
            evilRevImages[0] = Image.createImage("/evilrev0.png");
            evilRevImages[1] = Image.createImage("/evilrev1.png");
            this.repaint(23, 134, 74, 12);
            serviceRepaints();
            
            gameOverImage = Image.createImage("/gameover.png");
            this.repaint(23, 134, 74, 12);
            serviceRepaints();
            
            heartImage = Image.createImage("/heart.png");
            this.repaint(23, 134, 74, 12);
            serviceRepaints();
            
            for (int i = 0; i < itemImages.length; i++) {
                itemImages[i] = Image.createImage("/item" + i + ".png");
            }
            this.repaint(23, 134, 74, 12);
            serviceRepaints();
            
            for (int i = 0; i < 2; i++) {
                smokeImages[i] = Image.createImage("/smoke" + i + ".png");
            }
            this.repaint(23, 134, 74, 12);
            serviceRepaints();
            
            snowImage = Image.createImage("/snow.png");
            this.repaint(23, 134, 74, 12);
            serviceRepaints();
            
            titleImages[0] = Image.createImage("/title0.png");
            this.repaint(23, 134, 74, 12);
            serviceRepaints();
            
            titleImages[1] = Image.createImage("/title1.png");
            this.repaint(23, 134, 74, 12);
            serviceRepaints();
            
            // Stars get fixed random spots: x from 10 to screenWidth - 11 and y from 10 to 99.
            for (int i = 0; i < 20; i++) {
                sparkles[i][0] = randomRange(10, screenWidth - 10);
                sparkles[i][1] = randomRange(10, 100);
            }
            
            // randomRange(-6, 7) gives -6..6; a zero speed is replaced by 2..5 so every title
            // cloud moves.
            for (int i = 0; i < 6; i++) {
                titleCloudX[i] = randomRange(20, 100);
                titleCloudSpeed[i] = randomRange(-6, 7);
                if (titleCloudSpeed[i] == 0) {
                    titleCloudSpeed[i] = randomRange(2, 6);
                }
            }
        } catch (Exception e) {
            // An exception skips every load after the failing one, and those images stay null.
            System.out.println(e);
        }
    }

    // -------------------------
    // UI / Rendering
    // -------------------------

    // Draw logo/splash
    /**
     * drawLogo paints the splash logo image on the canvas.
     */
    void drawLogo(Graphics g) {
        try {
            // The logo is read from its resource each time this paints; any failure is ignored and
            // nothing is drawn.
            g.drawImage(Image.createImage("/logo.png"), screenWidth >> 1, 5, Graphics.TOP | Graphics.HCENTER);
        } catch (Exception e) {
        }
    }

    // Loading progress bar
    /**
     * drawLoadingBar renders the simple resource loading progress bar.
     */
    void drawLoadingBar(Graphics g) {
        g.setColor(0xff);
        g.drawRect(23, 134, 73, 11);
        // Every paint adds a segment and redraws them all; segment i sits at x 24 + 4i and its red
        // falls by 4 per segment, from 0xff to 0xbb at segment 17.
        loadProgress++;
        for (int i = 0; i < loadProgress; i++) {
            g.setColor(0xff - (i << 2), 0x21, 0x21);
            g.fillRect(24 + (i << 2), 135, 4, 10);
        }
    }

    /**
     * paint is the main rendering routine and dispatches drawing based on
     * the current game `state`.
     */
    public void paint(Graphics g) {
        // Drawing only; a state with no case here leaves the canvas as it was.
        switch (state) {
            case STATE_LOGO:
                drawLogo(g);
                break;
            case STATE_SPLASH:
                drawTitleScreen(g);
                break;
            case STATE_LOADING:
                drawLoadingBar(g);
                break;
            case STATE_PLAYING:
                drawPlayScreen(g);
                break;
            case STATE_MENU:
                drawMainMenu(g);
                break;
            case STATE_CHEAT:
                drawCheatPanel(g);
                break;
            case STATE_CREDITS:
                drawCredits(g);
                break;
            case STATE_SCORES:
                drawHighScores(g);
                break;
            case STATE_INSTRUCTIONS:
                drawListScreen(g, "Instruction", instructionLines);
                break;
            case STATE_GAME_OVER:
                drawGameOver(g);
                break;
            case STATE_OPTIONS:
                // optionSelection 0..2 is shown as 1..3 out of 3.
                drawOptions(g, 3, optionSelection + 1);
                break;
            case STATE_PRESS_KEY:
                // The play scene is drawn under the prompt; gameTick has no case for this state,
                // so play stays frozen until a key is pressed.
                drawPlayScreen(g);
                g.setColor(0xFF3300);
                g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString("Press any key", screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
                break;
            case STATE_INIT:
                // The first paint after resetSession only moves to STATE_LOGO; gameTick then shows
                // the logo and loads resources.
                state = STATE_LOGO;
                break;
        }
    }

    /**
     * hideNotify is called when the canvas is hidden (pause running timers).
     */
    public void hideNotify() {
        // run checks this flag before each tick, so the game freezes while the canvas is hidden.
        paused = true;
    }

    /**
     * showNotify is called when the canvas is shown (resume running timers).
     */
    public void showNotify() {
        paused = false;
    }

    /**
     * run is the main game loop executed on a background thread.
     */
    public void run() {
        // Sleeps first and then ticks, so the real frame time is frameDelay plus the tick's own
        // work; an interrupted sleep is ignored.
        while (running) {
            try {
                Thread.sleep(frameDelay);
            } catch (Exception e) {
            }
            if (!paused) {
                gameTick();
            }
        }
    }

    // -------------------------
    // Game Setup & Flow
    // -------------------------

    /**
     * resetSession resets per-session state and prepares for a new run.
     */
    void resetSession() {
        scrollY = 0;
        bgVariant = 0;
        itemHit = 0;
        resetPlayfield();
        resetFlag = 0;
        // Back in STATE_INIT, the logo, loading and splash sequence restarts from the next paint.
        state = STATE_INIT;
        timer = 0;
        // Menu pace; starting or continuing play switches to 70.
        frameDelay = 150;
    }

    /**
     * resetPlayfield initializes gameplay variables, cloud layout and
     * other world state before starting (or restarting) play.
     */
    void resetPlayfield() {
        // Clears the weather and its 450-paint reroll counter, so each new game starts clear.
        weatherState = 0;
        cycleTicks = 0;
        cloudIndex = 0;
        nextCloudIndex = cloudIndex + 1;
        // With screenHeight 160: bottomLimit = 151, floorLimit = 151 - 4 * 34 = 15 and
        // landingLimit = 151 - (150 / 35) * 34 = 15, so at this height the floor and landing rows
        // coincide. The 32-pixel branch serves screens under 120 pixels.
        bottomLimit = screenHeight - 9;
        if (screenHeight < 120) {
            floorLimit = bottomLimit - (screenHeight / 36) * 32 + 3;
            landingLimit = bottomLimit - ((screenHeight - 10) / 35) * 32;
        } else {
            floorLimit = bottomLimit - (screenHeight / 36) * 34;
            landingLimit = bottomLimit - ((screenHeight - 10) / 35) * 34;
        }
        jumping = 0;
        landState = 0;

        lives = 7;
        score = 0;

        // Columns start 40 pixels apart upward from the screen bottom: with six columns y is 120,
        // 80, 40, 0, -40, -80 and the types are 0..5.
        for (int i = 0; i < columnCount; i++) {
            columnType[i] = i % columnCount;
            columnY[i] = screenHeight - 40 * (i + 1);
        }

        bgVariant = 0;
        scrollY = 0;
        scrollPhase = 0;
        // playerBaseY = 160 - 26 = 134, which equals cloudY[0] - 17 with the first cloud at 151,
        // so the angel starts standing on the lowest cloud.
        targetX = 50;
        playerBaseY = screenHeight - 26;
        playerY = playerBaseY;
        jumpState = 0;
        fallTicks = 0;
        bounceCounter = 0;
        restartIndex = 0;
        savedMotion = 0;
        savedX = 0;
        savedSpeed = 0;
        swapMode = 0;
        itemKind = ITEM_NONE;
        itemEffect = 0;
        itemHit = 0;
        flashTicks = 0;
        devilTicks = 0;
        devilEffect = 0;
        evilFrame = 0;
        evilDir = 0;
        evilX = 0;
        evilY = 0;
        itemRange = 0;
        // Off-screen parking spot until spawnItem places an item.
        itemX = -10;
        itemY = -10;
        itemDir = 0;
        unusedSide = 0;

        // Clouds come after the limits because initClouds stacks them from bottomLimit.
        initClouds();
        initSnow();
        initRain();
    }

    /**
     * initRain seeds the falling line particles drawn by drawRain.
     */
    void initRain() {
        for (int i = 0; i < rainX.length; i++) {
            // Thirty lines fill eight 17-pixel columns (i & 7) and start in bands 40 pixels apart
            // above the screen (i / 8), so they enter staggered. Each falls 15..29 pixels per
            // paint, slants by -3..3 and is 20..39 pixels long.
            rainX[i] = randomRange((i & 7) * 17, (i & 7) * 17 + 17);
            rainY[i] = randomRange(-(i / 8) * 40 - 6, -(i / 8) * 40);
            rainDy[i] = randomRange(15, 30);
            rainLength[i] = randomRange(20, 40);
            rainDx[i] = randomRange(-3, 4);
        }
    }

    /**
     * initSnow initializes snow particle positions and speeds.
     */
    void initSnow() {
        for (int i = 0; i < snowX.length; i++) {
            // Flake i goes in column i & 7 and starts in a band 16 * (i >> 3) pixels above the
            // top: flake 20 lands in column 4 (x 68..84) between y -38 and -33. Sideways drift is
            // -1, 0 or 1 per paint.
            snowX[i] = randomRange((i & 7) * 17, (i & 7) * 17 + 17);
            snowY[i] = randomRange(-(i >> 3) * 16 - 6, -(i >> 3) * 16);
            snowSpeed[i] = randomRange(-1, 2);
        }
    }

    /**
     * initClouds populates the cloud arrays from a layout pattern.
     */
    void initClouds() {
        for (int i = 0; i < segmentCount; i++) {
            // Cloud i takes layout row i % 50 and sits one spacing above the previous cloud: with
            // five clouds at 34 pixels y is 151, 117, 83, 49, 15, so the top cloud starts on
            // landingLimit. The extra array slot is left as it was.
            cloudPattern[i] = i % 50;

            if (screenHeight < 120) {
                cloudY[i] = bottomLimit - 32 * i;
            } else {
                cloudY[i] = bottomLimit - 34 * i;
            }
            cloudX[i] = cloudLayout[cloudPattern[i]][0];
            cloudMotion[i] = cloudLayout[cloudPattern[i]][1];
            cloudSpeed[i] = cloudLayout[cloudPattern[i]][2];
            cloudMinX[i] = cloudLayout[cloudPattern[i]][3];
            cloudMaxX[i] = cloudLayout[cloudPattern[i]][4];
        }
    }

    // -------------------------
    // Gameplay Helpers / Items
    // -------------------------

    /**
     * spawnItem places a new collectible item near a cloud at a
     * random horizontal offset.
     */
    void spawnItem() {
        // Kind is 0..6; only kinds 1 to 5 are drawn or have an effect, and gameTick parks kind 0
        // off-screen.
        itemKind = randomRange(0, 7);
        // x runs from 10 to screenWidth - 20.
        itemX = randomRange(10, screenWidth - 19);
        if (screenHeight < 120) {
            itemY = cloudY[1] + scrollY + 20;
        } else {
            // Kinds 1 and 2 go 20 pixels below the second cloud; the others go 10..30 pixels below
            // a random cloud from 0 to segmentCount - 2.
            if (itemKind == 1 || itemKind == 2) {
                itemY = cloudY[1] + scrollY + 20;
            } else {
                int idx = randomRange(0, segmentCount - 1);
                itemY = cloudY[idx] + scrollY + randomRange(10, 31);
            }
        }
        // itemBaseY keeps the spawn height, and moveItem bobs itemY 0..2 px above it. itemY
        // includes scrollY, so it is a screen position.
        itemBaseY = itemY;
        // Pattern 0..5 chooses the moveItem path.
        itemPattern = randomRange(0, 6);
        // Re-arms collection for the new item.
        itemHit = 0;
    }

    /** Return a pseudo-random integer within [min,max) */
    int randomRange(int min, int max) {
        // Drops the sign and reduces modulo the width of the range: randomRange(-3, 4) maps n to n
        // % 7 - 3, giving -3..3, and the result never reaches max. max must exceed min, or the
        // modulo divides by zero.
        int n = random.nextInt();
        if (n < 0) {
            n = -n;
        }
        return n % (max - min) + min;
    }

    /**
     * setEvilSpawn initializes the spawn position and initial movement
     * parameters for the enemy (evil) entity.
     */
    void setEvilSpawn() {
        // The devil reappears near the top at y 10, with frame 0 or 1 chosen at random and x 10 or
        // 110 following from it.
        evilFrame = randomRange(0, 2);
        evilX = 10 + evilFrame * 100;
        evilY = 10;
    }

    /**
     * moveItem moves the current item back and forth according to its
     * movement pattern, mostly around the next cloud.
     */
    void moveItem() {
        // The swing range is rerolled to 5..59 on every call, so the turning points around the
        // next cloud shift from tick to tick.
        itemRange = randomRange(5, 60);
        switch (itemPattern) {
            // Patterns 0 and 1 swing 3 pixels per tick around the next cloud's x, turning at the
            // range or at the margins 10 and screenWidth - 15; they differ only in which way
            // itemDir 0 moves.
            case 0:
                if (itemDir == 0) {
                    itemX = itemX + 3;
                    if (itemX > cloudX[nextCloudIndex] + itemRange || itemX > screenWidth - 15) {
                        itemDir = 1;
                    }
                } else if (itemDir == 1) {
                    itemX = itemX - 3;
                    if (itemX < cloudX[nextCloudIndex] - itemRange || itemX < 10) {
                        itemDir = 0;
                    }
                }
                itemY = itemBaseY - animPhase;
                break;
            case 1:
                if (itemDir == 0) {
                    itemX = itemX - 3;
                    if (itemX < cloudX[nextCloudIndex] - itemRange || itemX < 10) {
                        itemDir = 1;
                    }
                } else if (itemDir == 1) {
                    itemX = itemX + 3;
                    if (itemX > cloudX[nextCloudIndex] + itemRange || itemX > screenWidth - 15) {
                        itemDir = 0;
                    }
                }
                itemY = itemBaseY - animPhase;
                break;
            case 2:
            // Patterns 2 to 5 sweep the whole width 6 pixels per tick, clamped at x 20 and
            // screenWidth - 15.
            case 3:
            case 4:
            case 5:
                if (itemDir == 0) {
                    itemX = itemX - 6;
                    if (itemX <= 20) {
                        itemX = 20;
                        itemDir = 1;
                    }
                } else if (itemDir == 1) {
                    itemX = itemX + 6;
                    if (itemX >= screenWidth - 15) {
                        itemX = screenWidth - 15;
                        itemDir = 0;
                    }
                }
                itemY = itemBaseY - animPhase;
                break;
        }
    }

    /**
     * resetJump resets the fall timer and the hit counters before a new
     * jump or fall.
     */
    void resetJump() {
        // Called when a jump starts, on landing and after a fall; clearing fallTicks restarts the
        // jump curve from playerBaseY.
        hitTicks = 0;
        pendingHit = 100;
        fallTicks = 0;
    }

    /**
     * shiftColumns advances the column set upward/down and updates
     * associated column types and heights. Used to scroll the world.
     */
    void shiftColumns() {
        // Drops column 0 by moving every entry down one slot, then builds a new top column 40
        // pixels above the previous top with the next type mod 6, so type 5 is followed by 0.
        for (int i = 0; i < columnCount - 1; i++) {
            columnType[i] = columnType[i + 1];
            columnY[i] = columnY[i + 1];
        }
        columnY[columnCount - 1] = columnY[columnCount - 2] - 40;
        columnType[columnCount - 1] = (columnType[columnCount - 2] + 1) % 6;
    }

    /**
     * trimColumns trims off-screen columns and reconfigures data to keep
     * the number of columns constant while recycling visuals.
     */
    void trimColumns() {
        boolean loop;
        // Repeats until the lowest column's screen y is back within the screen, so a large scroll
        // recycles several columns in one call.
        do {
            loop = false;
            if (columnY[0] + scrollY > screenHeight) {
                shiftColumns();
                loop = true;
            }
        } while (loop);
    }

    /**
     * shiftClouds shifts cloud arrays upward and recycles off-screen
     * entries to the top of the world.
     */
    void shiftClouds() {
        // Drops cloud 0 and slides the rest down one slot; the top slot then gets the next layout
        // row mod 50, so row 49 wraps to row 0.
        for (int i = 0; i < segmentCount - 1; i++) {
            cloudPattern[i] = cloudPattern[i + 1];
            cloudX[i] = cloudX[i + 1];
            cloudY[i] = cloudY[i + 1];
            cloudMotion[i] = cloudMotion[i + 1];
            cloudSpeed[i] = cloudSpeed[i + 1];
            cloudMinX[i] = cloudMinX[i + 1];
            cloudMaxX[i] = cloudMaxX[i + 1];
        }
        cloudPattern[segmentCount - 1] = (cloudPattern[segmentCount - 2] + 1) % 50;
        // The loop rewrites the top slot on each pass; its last pass reads
        // cloudPattern[segmentCount - 1], so the slot ends with the new row's x, motion, speed and
        // bounds.
        for (int i = 0; i < segmentCount; i++) {
            cloudX[segmentCount - 1] = cloudLayout[cloudPattern[i]][0];
            cloudMotion[segmentCount - 1] = cloudLayout[cloudPattern[i]][1];
            cloudSpeed[segmentCount - 1] = cloudLayout[cloudPattern[i]][2];
            cloudMinX[segmentCount - 1] = cloudLayout[cloudPattern[i]][3];
            cloudMaxX[segmentCount - 1] = cloudLayout[cloudPattern[i]][4];
        }
        // The new top cloud sits one spacing above the old top, keeping the ladder even.
        if (screenHeight < 120) {
            cloudY[segmentCount - 1] = cloudY[segmentCount - 2] - 32;
        } else {
            cloudY[segmentCount - 1] = cloudY[segmentCount - 2] - 34;
        }
    }

    /**
     * trimClouds trims off-screen cloud entries and recycles them so the
     * cloud generator can continuously produce visuals.
     */
    void trimClouds() {
        boolean loop;
        // Shifts while the lowest cloud's screen y is past screenHeight; every shift moves all
        // cloud indices down by one, and checkCloudLanding later finds cloudIndex again from
        // playerY while the angel stands.
        do {
            loop = false;
            if (cloudY[0] + scrollY > screenHeight) {
                shiftClouds();
                loop = true;
            }
        } while (loop);
    }

    /**
     * checkItemCollect checks collision between the player and any
     * collectible item and applies the item effect when overlapping.
     */
    void checkItemCollect() {
        // hitDy measures from the angel's feet (screen y + 17): an angel at screen y 60 and an
        // item at y 70 give hitDy 7, caught if hitDx is also under 10.
        hitDx = abs(itemX - targetX);
        hitDy = playerY + scrollY + 17 - itemY;
        
        // Only a jump in flight collects, and the effect waits in itemEffect until applyItem runs
        // at the next landing. Catching kind 2 also sets swapMode 1, so that landing freezes
        // clouds instead of restoring them.
        if (jumping == 1) {
            if (hitDx < 10 && hitDy < 10 && hitDy > -10) {
                switch (itemKind) {
                    case 1:
                        itemEffect = 1;
                        break;
                    case 2:
                        itemEffect = 2;
                        swapMode = 1;
                        break;
                    case 3:
                        itemEffect = 3;
                        break;
                    case 4:
                        itemEffect = 4;
                        break;
                    case 5:
                        itemEffect = 5;
                        break;
                }
                // Marks the item taken even for kinds with no case here; gameTick then parks it
                // off-screen and stops moving it.
                itemHit = 1;
            }
        }
    }

    /**
     * updateLanding updates bookkeeping when the player lands on a
     * platform and adjusts jump counters.
     */
    void updateLanding() {
        // After a settled landing the clouds below the current one stop being drawn; once
        // scrolling starts all clouds are drawn again and the dead-cloud flash is cut short.
        if (landState == 2 && scrollPhase == 2) {
            restartIndex = cloudIndex;
        } else if (scrollPhase == 1) {
            restartIndex = 0;
            bounceCounter = 0;
        }
    }

    /**
     * updateAngelOnCloud updates the player's position while the angel is
     * standing on a cloud and scrolls the world as needed.
     */
    void updateAngelOnCloud() {
        for (int i = 0; i < segmentCount; i++) {
            // Scrolling (scrollPhase 1) starts only when the current cloud sits exactly on
            // landingLimit. It settles (scrollPhase 2) only when that cloud sits exactly on
            // bottomLimit. On a 160-high screen these are rows 15 and 151.
            if (cloudY[cloudIndex] + scrollY == landingLimit) {
                scrollPhase = 1;
            } else if (cloudY[cloudIndex] + scrollY == bottomLimit) {
                scrollPhase = 2;
            }
            // Scrolling moves only while the angel stands on the current cloud: 5 pixels per pass
            // until the cloud's screen y reaches screenHeight - 15 (145), then 1 per pass up to
            // bottomLimit. From row 15 that is 26 steps of 5 and 6 steps of 1, and since the body
            // runs segmentCount times per call one call can take several steps.
            if (scrollPhase == 1 && playerY == cloudY[cloudIndex] - 17) {
                if (cloudY[cloudIndex] + scrollY < screenHeight - 15) {
                    scrollY = scrollY + 5;
                } else if (screenHeight - 15 <= cloudY[cloudIndex] + scrollY && cloudY[cloudIndex] + scrollY < bottomLimit) {
                    scrollY = scrollY + 1;
                }
                // Blocks jumping in keyPressed for as long as scrolling carries the angel; the
                // value left is whatever the last pass of the loop set.
                onCloud = 1;
            } else {
                onCloud = 0;
            }
        }
    }

    /**
     * updateClouds animates cloud movement. Different cloud motion types
     * implement horizontal oscillation and vertical movement.
     */
    void updateClouds() {
        for (int i = 0; i < segmentCount; i++) {
            // Taken before the move, so the row checks below use where the cloud was at the start
            // of this update.
            int screenY = cloudY[i] + scrollY;
            switch (cloudMotion[i]) {
                case CLOUD_MOTION_STILL:
                    // Adds the speed, which every still row of the layout sets to 0; item effects
                    // 3 and 4 skip still clouds, so they stay put.
                    cloudX[i] = cloudX[i] + cloudSpeed[i];
                    break;
                case CLOUD_MOTION_RIGHT:
                    cloudX[i] = cloudX[i] + cloudSpeed[i];
                    if (cloudX[i] >= cloudMaxX[i]) {
                        cloudX[i] = cloudMaxX[i];
                        cloudMotion[i] = CLOUD_MOTION_LEFT;
                    }
                    break;
                case CLOUD_MOTION_LEFT:
                    cloudX[i] = cloudX[i] - cloudSpeed[i];
                    if (cloudX[i] <= cloudMinX[i]) {
                        cloudX[i] = cloudMinX[i];
                        cloudMotion[i] = CLOUD_MOTION_RIGHT;
                    }
                    break;
                case CLOUD_MOTION_RIGHT_DOWN:
                    cloudX[i] = cloudX[i] + cloudSpeed[i];
                    // Vertical drift waits until scrolling has settled, goes one pixel per update
                    // and halts while the cloud sits exactly on floorLimit, bottomLimit or
                    // landingLimit, which updateAngelOnCloud tests by equality.
                    if (scrollPhase == 2 && screenY != floorLimit) {
                        if (screenY != bottomLimit) {
                            if (screenY != landingLimit) {
                                cloudY[i]++;
                            }
                        }
                    }
                    if (cloudX[i] >= cloudMaxX[i]) {
                        cloudX[i] = cloudMaxX[i];
                        cloudMotion[i] = CLOUD_MOTION_LEFT_UP;
                    }
                    break;
                // Mirrors right-down: it rises one pixel per update under the same conditions and
                // turns back at cloudMinX.
                case CLOUD_MOTION_LEFT_UP:
                    cloudX[i] = cloudX[i] - cloudSpeed[i];
                    if (scrollPhase == 2 && screenY != floorLimit) {
                        if (screenY != bottomLimit) {
                            if (screenY != landingLimit) {
                                cloudY[i]--;
                            }
                        }
                    }
                    if (cloudX[i] <= cloudMinX[i]) {
                        cloudX[i] = cloudMinX[i];
                        cloudMotion[i] = CLOUD_MOTION_RIGHT_DOWN;
                    }
                    break;
            }
        }
    }

    /**
     * updateJumpFall computes vertical movement for jumping/falling and
     * resets relevant flags when the player falls off the screen.
     */
    void updateJumpFall() {
        int offset;
        
        fallTicks++;
        // The rise above playerBaseY is offset * fallTicks, with offset = jumpState - 196 *
        // fallTicks / 150 in integer division. For a jump of strength 15 the rise runs 14, 26, 36,
        // 40, 45, peaks at 48 on tick 6, is 0 again on tick 12 and then goes negative, so the
        // angel drops.
        offset = jumpState - ((98 * fallTicks << 1) / 150);
        playerY = playerBaseY - offset * fallTicks;
        // Dropping below the screen bottom ends the jump: the angel goes back onto the current
        // cloud, the devil timer restarts, and a life is lost unless the cheat is on or lives is
        // already 0.
        if (playerY + scrollY > screenHeight) {
            devilTicks = 0;
            jumping = 0;
            targetX = cloudX[cloudIndex];
            playerY = cloudY[cloudIndex] - 17;
            playerBaseY = playerY;
            resetJump();
            jumpState = 0;
            // A pending freeze from item 2 ends here too; with swapMode 0 the next cloud gets its
            // saved speed and motion back, while with swapMode 1 the values of the cloud above are
            // saved instead.
            if (itemEffect == 2) {
                if (swapMode == 1) {
                    savedSpeed = cloudSpeed[nextCloudIndex + 1];
                    savedMotion = cloudMotion[nextCloudIndex + 1];
                    itemEffect = 0;
                } else if (swapMode == 0) {
                    cloudSpeed[nextCloudIndex] = savedSpeed;
                    cloudMotion[nextCloudIndex] = savedMotion;
                    itemEffect = 0;
                }
            } else {
                itemEffect = 0;
            }
            landState = 1;
            if (lives > 0) {
                if (!cheatEnabled) {
                    lives--;
                }
            }
        }
    }

    /**
     * applyItem processes the effect of a collected item triggering the
     * appropriate modifiers (extra life, movement change, bonus, etc.).
     */
    void applyItem() {
        switch (itemEffect) {
            case 1:
                // Effect 1 puts the angel on the landingLimit row of the screen (playerY is a
                // world y, so scrollY is subtracted) and adds segmentCount - 2 points, which is 3
                // with five clouds.
                playerY = landingLimit - 17 - scrollY; 
                score += segmentCount - 2;
                itemEffect = 0;
                playerBaseY = playerY;
                flashTicks = 5;
                break;
            case 2:
                // At landing cloudIndex still names the cloud jumped from, so cloudIndex + 1 is
                // the cloud just reached and nextCloudIndex + 1 the one above it. Effect 2 saves
                // the upper cloud's values, stops both and stacks the upper one exactly one
                // spacing above the lower; itemEffect stays 2 until the restore.
                if (swapMode == 1) {
                    savedSpeed = cloudSpeed[nextCloudIndex + 1];
                    savedMotion = cloudMotion[nextCloudIndex + 1];
                    savedX = cloudX[nextCloudIndex + 1];
                    cloudSpeed[cloudIndex + 1] = 0;
                    cloudSpeed[nextCloudIndex + 1] = 0;
                    cloudMotion[cloudIndex + 1] = CLOUD_MOTION_STILL;
                    cloudMotion[nextCloudIndex + 1] = CLOUD_MOTION_STILL;
                    cloudX[nextCloudIndex + 1] = cloudX[cloudIndex + 1];
                    if (screenHeight < 120) {
                        cloudY[nextCloudIndex + 1] = cloudY[cloudIndex + 1] - 32;
                    } else {
                        cloudY[nextCloudIndex + 1] = cloudY[cloudIndex + 1] - 34;
                    }
                    flashTicks = 5;
                } else if (swapMode == 0) {
                    cloudSpeed[nextCloudIndex] = savedSpeed;
                    cloudMotion[nextCloudIndex] = savedMotion;
                    if (cloudMotion[nextCloudIndex] == CLOUD_MOTION_STILL) {
                        cloudX[nextCloudIndex] = savedX;
                    }
                    itemEffect = 0;
                }
                break;
            case 3:
                // Effect 3 speeds up the cloud above the one just reached: speeds over 10 gain 3
                // and others double, so 4 becomes 8 and 12 becomes 15.
                if (cloudMotion[nextCloudIndex + 1] != CLOUD_MOTION_STILL) {
                    if (cloudSpeed[nextCloudIndex + 1] > 10) {
                        cloudSpeed[nextCloudIndex + 1] = cloudSpeed[nextCloudIndex + 1] + 3;
                    } else {
                        cloudSpeed[nextCloudIndex + 1] = cloudSpeed[nextCloudIndex + 1] << 1;
                    }
                }
                itemEffect = 0;
                flashTicks = 5;
                break;
            case 4:
                if (cloudMotion[nextCloudIndex + 1] != CLOUD_MOTION_STILL) {
                    // Effect 4 halves the speed with a shift, so 5 becomes 2 and 1 becomes 0.
                    cloudSpeed[nextCloudIndex + 1] = cloudSpeed[nextCloudIndex + 1] >> 1;
                }
                itemEffect = 0;
                flashTicks = 5;
                break;
            case 5:
                // Effect 5 adds a life up to the starting maximum of 7.
                if (lives < 7) {
                    lives++;
                }
                itemEffect = 0;
                flashTicks = 5;
                break;
        }
    }

    /**
     * bounceDevil updates the enemy movement and bounce behaviour.
     */
    void bounceDevil() {
        // While the angel stands, the devil drops 5 pixels per tick until it is within 20 pixels
        // above the angel's screen y.
        if (jumping == 0) {
            if (evilY < playerY + scrollY - 20) {
                evilY = evilY + 5;
            }
        }
        // Sideways it moves 5 pixels per tick and turns at the edges, snapping to screenWidth - 20
        // on the right and 10 on the left; evilFrame follows the direction so the matching sprite
        // is drawn.
        if (evilDir == 0) {
            evilX = evilX + 5;
            evilFrame = 0;
            if (evilX >= screenWidth - 15) {
                evilX = screenWidth - 20;
                evilDir = 1;
            }
        } else if (evilDir == 1) {
            evilX = evilX - 5;
            evilFrame = 1;
            if (evilX <= 15) {
                evilX = 10;
                evilDir = 0;
            }
        }
    }

    /** Math.abs replacement */
    int abs(int n) {
        return n < 0 ? -n : n;
    }

    /**
     * checkDevilHit detects collision between the player and the enemy
     * and triggers the death/knock response when hit.
     */
    void checkDevilHit() {
        // A hit needs both distances under 15 pixels. The jump strength drops to 5, which caps any
        // further rise at 6 pixels, too little to reach the next cloud, after which updateJumpFall
        // brings the angel down; smoke stays where the devil was and the devil restarts at the top
        // with its timer at 0.
        devilDx = abs(evilX - targetX);
        devilDy = abs(evilY - (playerY + scrollY));
        if (devilDx < 15 && devilDy < 15) {
            jumpState = 5;
            devilEffect = 3;
            smokeX = evilX;
            smokeY = evilY;
            setEvilSpawn();
            devilTicks = 0;
        }
    }

    /**
     * checkCloudLanding determines whether the player has landed on a
     * cloud and aligns player position and state when a landing occurs.
     */
    void checkCloudLanding() {
        // Rain or snow narrow the horizontal landing window from under 7 to under 6 pixels.
        int weatherPenalty = 0;
        if (weatherState > 0) {
            weatherPenalty = 1;
        }
        for (int i = 0; i < segmentCount; i++) {
            // While standing, the cloud whose top is exactly 17 pixels below playerY becomes the
            // current one, and the cloud above it is the landing target.
            if (playerY == cloudY[i] - 17 && jumping == 0) {
                cloudIndex = i;
            }
            nextCloudIndex = cloudIndex + 1;
            distY = cloudY[nextCloudIndex] - playerY;
            distX = abs(targetX - cloudX[nextCloudIndex]);
            if (distX >= 0) {
                // A landing needs the angel inside the horizontal window and 19..26 pixels above
                // the target's top; with the 34-pixel spacing distY is rise - 17, so the rise must
                // be 36..43. A jump of strength 15 is in that band on ticks 3, 4, 7, 8 and 9 (rise
                // 36, 40, 42, 40, 36), so the target has those ticks to come within range.
                if (distX < 7 - weatherPenalty && distY < 27 && distY > 18) {
                    // Snaps onto the target, applies any collected item while cloudIndex still
                    // names the old cloud, then clears the jump and sends the devil back to the
                    // top.
                    playerY = cloudY[nextCloudIndex] - 17;
                    playerBaseY = playerY;
                    applyItem();
                    resetJump();
                    setEvilSpawn();
                    jumpState = 0;
                    // Only jumps made after scrolling has settled score, and the score is what the
                    // high-score screen lists as steps.
                    if (scrollPhase == 2) {
                        if (jumping != 0) {
                            score++;
                        }
                    }
                    devilTicks = 0;
                    landState = 2;
                    jumping = 0;
                    bounceCounter = 3;
                }
            }
        }
    }

    /**
     * keyPressed handles user key input for movement, menu navigation and
     * in-game actions. Behavior depends on the current game `state`.
     */
    public void keyPressed(int keyCode) {
        // Arrows and jump keys are read as game actions, so any key the device maps to them works;
        // soft keys, digits, star and pound are matched on the raw keyCode.
        int key = getGameAction(keyCode);
        switch (state) {
            case STATE_SPLASH:
                // Keys do nothing for the first 13 splash ticks, about 2 seconds at 150 ms, and
                // then open the menu.
                if (timer > 12) {
                    timer = 0;
                    state = STATE_MENU;
                    menuCursor = 0;
                    repaint(0, 0, screenWidth, screenHeight);
                    System.gc();
                }
                break;
            case STATE_MENU:
                // Soft keys arrive as negative device key codes, so they are compared with
                // keyCode, not the game action. SOFT_RIGHT activates the item before arrows are
                // handled.
                if (keyCode == SOFT_RIGHT) {
                    activateMenuItem();
                }
                switch (key) {
                    case UP:
                        if (menuCursor > 0) {
                            menuCursor--;
                        }
                        break;
                    case DOWN:
                        // The cursor is clamped to the current menu, which is one item longer when
                        // Continue is present.
                        if (menuCursor < currentMenu.length - 1) {
                            menuCursor++;
                        }
                        break;
                }
                break;
            case STATE_SCORES:
                if (keyCode == SOFT_LEFT) {
                    state = STATE_MENU;
                    return;
                }
                break;
            case STATE_PLAYING:
                // A jump is allowed only while standing and not scrolling, since onCloud is 1
                // during scrollPhase 1. It rises straight from the current cloud's x, so it lands
                // only if the next cloud has moved within range by then.
                if (key == FIRE || key == UP) {
                    if (jumping == 0) {
                        if (onCloud == 0) {
                            jumpState = 15;
                            jumping = 1;
                            resetJump();
                            targetX = cloudX[cloudIndex];
                            swapMode = 0;
                        }
                    }
                } else if (keyCode == SOFT_RIGHT) {
                    // The right soft key pauses to the menu with Continue first; savedLoaded stops
                    // Continue from reading the stored record over the game in memory.
                    frameDelay = 150;
                    menuCursor = 0;
                    currentMenu = continueMenu;
                    savedLoaded = true;
                    state = STATE_MENU;
                } else if (keyCode == KEY_STAR) {
                    // Star opens cheat entry with all five digits shown empty (10).
                    state = STATE_CHEAT;
                    cheatIndex = 0;
                    cheatEntered = false;
                    cheatChecked = false;
                    for (int i = 0; i < cheatDigits.length; i++) {
                        cheatDigits[i] = 10;
                    }
                    repaint(0, 0, screenWidth, screenHeight);
                }
                return;
            case STATE_GAME_OVER:
                // The game-over screen holds for more than 4 ticks before a key returns to a fresh
                // menu without Continue.
                if (timer > 4) {
                    menuCursor = 0;
                    bgVariant = 0;
                    frameDelay = 150;
                    currentMenu = newGameMenu;
                    state = STATE_MENU;
                }
                break;
            case STATE_CREDITS:
                if (keyCode == SOFT_LEFT) {
                    state = STATE_MENU;
                    return;
                }
                break;
            case STATE_INSTRUCTIONS:
                if (keyCode == SOFT_LEFT) {
                    state = STATE_MENU;
                    return;
                }
                switch (key) {
                    case UP:
                        if (scrollIndex > 0) {
                            scrollIndex--;
                        }
                        break;
                    case DOWN:
                        // Keeps scrollIndex between 0 and lines.length - 8 (7) so eight lines
                        // always fit.
                        if (scrollIndex < instructionLines.length - 8) {
                            scrollIndex++;
                        }
                        break;
                }
                break;
            case STATE_PRESS_KEY:
                // Any key resumes play after Continue.
                state = STATE_PLAYING;
                break;
            case STATE_OPTIONS:
                switch (key) {
                    // Arrows return at once, so the soft-key checks below only see other keys;
                    // optionSelection stays within 0..2.
                    case LEFT:
                        if (optionSelection > 0) {
                            optionSelection--;
                        }
                        return;
                    case RIGHT:
                        if (optionSelection < 2) {
                            optionSelection++;
                        }
                        return;
                }
                if (keyCode == SOFT_RIGHT) {
                    // Only the right soft key commits the choice; the left one leaves difficulty
                    // unchanged.
                    difficulty = optionSelection;
                    state = STATE_MENU;
                } else if (keyCode == SOFT_LEFT) {
                    state = STATE_MENU;
                }
                break;
            case STATE_CHEAT:
                // Digits fill the five slots in order and extra digits are ignored. Pound counts
                // only once all five are in; a match with the fixed sequence toggles the cheat, so
                // entering it again turns it off, and a wrong code leaves cheatChecked false,
                // which the panel shows as a failure.
                if (cheatIndex < 5) {
                    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
                        cheatDigits[cheatIndex] = keyCode - KEY_NUM0;
                        cheatIndex++;
                    }
                }
                if (keyCode == KEY_POUND && cheatIndex == 5) {
                    cheatEntered = true;
                    if (cheatDigits[0] == 2 && cheatDigits[1] == 6 && cheatDigits[2] == 4 && cheatDigits[3] == 3 && cheatDigits[4] == 5) {
                        cheatEnabled = !cheatEnabled;
                        cheatChecked = true;
                    }
                }
                repaint(0, 0, screenWidth, screenHeight);
                break;
        }
    }

    /**
     * initDevil chooses an initial demon speed and position for the title
     * animation.
     */
    void initDevil() {
        // The title devil starts at x 0..99 with a step of 5..9 pixels per paint.
        devilStep = randomRange(5, 10);
        devilY = 80;
        devilX = randomRange(0, 100);
    }

    /**
     * gameTick is the main per-frame update called by the game loop. It
     * handles timing, state transitions and rendering calls.
     */
    void gameTick() {
        // Runs on every tick whatever the state, so sprite frames keep alternating on every
        // screen.
        frameFlip++;
        frameFlip &= 1;
        if (animPhase == 0) {
            animPhase = 1;
        } else if (animPhase == 1) {
            animPhase = 2;
        } else {
            animPhase = 0;
        }
        switch (state) {
            case STATE_LOGO:
                // Start-up happens in one tick on this thread: show the logo, wait a second,
                // switch to the loading state so forced paints draw the bar, load the images and
                // only then show the splash.
                repaint(0, 0, screenWidth, screenHeight);
                try { Thread.sleep(1000); } catch (Exception e) { }
                state = STATE_LOADING;
                loadImages();
                initDevil();
                state = STATE_SPLASH;
                timer = 0;
                resetFlag = 0;
                break;
            case STATE_SPLASH:
                repaint(0, 0, screenWidth, screenHeight);
                timer++;
                break;
            case STATE_MENU:
                repaint(0, 0, screenWidth, screenHeight);
                break;
            case STATE_PLAYING:
                // Play changes the state, so exit writes it (QuanoVio.destroyApp).
                stateDirty = true;
                // Order within a play tick matters: the jump moves, landing is tested against the
                // clouds as they are, then clouds move, scrolling and recycling run, and items and
                // the devil are handled against the new positions.
                if (jumping == 1 || jumpState != 0) {
                    updateJumpFall();
                }
                checkCloudLanding();
                // Difficulty paces cloud movement: 2 moves clouds every tick, 1 every second tick
                // and 0 every third, since animCounter must climb back to 2 or 3 after each reset.
                if (difficulty == 2) {
                    updateClouds();
                    animCounter = 0;
                } else if (difficulty == 1) {
                    if (animCounter >= 2) {
                        updateClouds();
                        animCounter = 0;
                    }
                } else if (difficulty == 0) {
                    if (animCounter >= 3) {
                        updateClouds();
                        animCounter = 0;
                    }
                }
                animCounter++;
                updateAngelOnCloud();
                trimClouds();
                trimColumns();
                if (bounceCounter > 0) {
                    bounceCounter--;
                }
                updateLanding();
                checkItemCollect();
                if (scrollPhase == 1) {
                    // This runs on every scrolling tick, so the item's final place comes from the
                    // last scrolling tick. Items are drawn only once scrollPhase is 2.
                    spawnItem();
                }
                if (itemHit == 0) {
                    moveItem();
                }
                // Kind 0 and a caught item are parked at -10,-10 on every tick, just off the
                // top-left corner.
                if (itemKind == ITEM_NONE || itemHit == 1) {
                    itemX = -10;
                    itemY = -10;
                }
                if (flashTicks > 0) {
                    flashTicks--;
                }
                // devilTicks climbs to 298 and stays there until reset. From 101 to 279 the devil
                // patrols and can hit only a jumping angel; from 280 to 297 it waits; at 298 it
                // takes the angel's x each tick, drops 5 pixels until level and can hit a standing
                // angel too.
                if (devilTicks < 298) {
                    devilTicks++;
                }
                if (devilTicks > 100 && devilTicks < 280) {
                    bounceDevil();
                    if (jumping == 1) {
                        checkDevilHit();
                    }
                } else if (devilTicks == 298) {
                    evilX = targetX;
                    if (evilY <= playerY + scrollY) {
                        evilY = evilY + 5;
                    }
                    checkDevilHit();
                }
                if (devilEffect > 0) {
                    devilEffect--;
                }
                // Game over records the score, zeroes the stored game and puts difficulty back to
                // the default for the next run.
                if (lives == 0) {
                    state = STATE_GAME_OVER;
                    timer = 0;
                    continueFlag = 0;
                    difficulty = 1;
                    optionSelection = 1;
                    saveHighScores();
                    clearSavedGame();
                }
                repaint(0, 0, screenWidth, screenHeight);
                break;
            case STATE_GAME_OVER:
                repaint(0, 0, screenWidth, screenHeight);
                timer++;
                break;
            case STATE_CREDITS:
                repaint(0, 0, screenWidth, screenHeight);
                break;
            case STATE_INSTRUCTIONS:
                repaint(0, 0, screenWidth, screenHeight);
                break;
            case STATE_OPTIONS:
                repaint(0, 0, screenWidth, screenHeight);
                break;
            case STATE_CHEAT:
                // After pound the result panel stays for 11 ticks and then play resumes; this
                // state never repaints here, so the panel shows what keyPressed last painted.
                if (cheatEntered) {
                    cheatTicks++;
                    if (cheatTicks > 10) {
                        state = STATE_PLAYING;
                        cheatTicks = 0;
                        return;
                    }
                }
                break;
            case STATE_SCORES:
                repaint(0, 0, screenWidth, screenHeight);
                break;
        }
    }

    // -------------------------
    // UI Drawing Routines
    // -------------------------

    /**
     * drawMenuHeader draws the common menu header and command labels.
     */
    void drawMenuHeader(Graphics g) {
        // Sub-screens reuse the selected menu label as their title, so menuCursor must still point
        // at the item that opened them. The left soft key is labelled Back on every such screen
        // and Ok appears only on the options screen.
        g.setColor(0x6600);
        g.fillRect(0, 0, screenWidth, screenHeight);
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(f);
        g.setColor(0xff33);
        g.drawString(currentMenu[menuCursor], screenWidth >> 1, 1, Graphics.TOP | Graphics.HCENTER);
        g.drawLine(0, f.getHeight() + 2, screenWidth - 1, f.getHeight() + 2);
        g.drawString("Back", 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        if (state == STATE_OPTIONS) {
            g.drawString("Ok", screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * drawTitleScreen renders the game title and animated background used
     * on the splash and title screens.
     */
    void drawTitleScreen(Graphics g) {
        // Painting here also advances the title animation, so cloud and devil positions change per
        // paint rather than per tick.
        g.drawImage(backgroundImages[0], 0, 0, TOP_LEFT);

        // Same column placement as drawBackground: types 0 and 2 right-aligned, 1 and 3
        // left-aligned.
        for (int i = 0; i < columnCount; i++) {
            switch (columnType[i] & 3) {
                case 0:
                    g.drawImage(cloudBgImages[0], screenWidth, columnY[i] + scrollY, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 1:
                    g.drawImage(cloudBgImages[1], 0, columnY[i] + scrollY, TOP_LEFT);
                    break;
                case 2:
                    g.drawImage(cloudBgImages[2], screenWidth, columnY[i] + scrollY, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 3:
                    g.drawImage(cloudBgImages[3], 0, columnY[i] + scrollY, TOP_LEFT);
                    break;
            }
        }

        // Title clouds bounce between x 10 and screenWidth - 16 on rows 32 pixels apart from y 10.
        for (int i = 0; i < 6; i++) {
            titleCloudX[i] += titleCloudSpeed[i];
            if (titleCloudX[i] < 10) {
                titleCloudX[i] = 10;
                titleCloudSpeed[i] = -titleCloudSpeed[i];
            } else if (titleCloudX[i] > screenWidth - 16) {
                titleCloudX[i] = screenWidth - 16;
                titleCloudSpeed[i] = -titleCloudSpeed[i];
            }
            g.drawImage(cloudImage, titleCloudX[i], 10 + i * 32, TOP_LEFT);
        }

        // The angel rides the fifth cloud (row y 138), drawn 16 pixels above it.
        g.drawImage(angelImages[0], titleCloudX[4], 122, TOP_LEFT);

        // The devil bounces between 0 and screenWidth - 23; at the left edge its step is set to a
        // fixed 5, so after its first left bounce it moves at 5 pixels whatever step initDevil
        // chose.
        devilX += devilStep;
        if (devilX > screenWidth - (10 + 13)) {
            devilX = screenWidth - (10 + 13);
            devilMovingLeft = true;
            devilStep = -devilStep;
        } else if (devilX < 0) {
            devilX = 0;
            devilStep = 5;
            devilMovingLeft = false;
        }
        if (devilMovingLeft) {
            g.drawImage(evilImages[frameFlip], devilX, 80, TOP_LEFT);
        } else {
            g.drawImage(evilRevImages[frameFlip], devilX, 80, TOP_LEFT);
        }
        // The title images and footer text appear only on the splash; the menu draws its items
        // over the same scene instead.
        if (state == STATE_SPLASH) {
            g.drawImage(titleImages[0], 10, 23, TOP_LEFT);
            g.drawImage(titleImages[1], 44, 43, TOP_LEFT);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(0xFF3300);
            g.drawString("www.gamestudio.example", screenWidth >> 1, screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * drawMainMenu renders the main menu with selectable items.
     */
    void drawMainMenu(Graphics g) {
        drawTitleScreen(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // Items are 18 pixels apart from y 20, and the angel marker, 7 pixels higher at the left
        // margin, acts as the cursor.
        for (int i = 0; i < currentMenu.length; i++) {
            if (i == menuCursor) {
                g.setColor(0xFF3300);
            } else {
                g.setColor(0x9933);
            }
            g.drawString(currentMenu[i], screenWidth >> 1, 20 + i * 18, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawImage(angelImages[0], 1, 13 + menuCursor * 18, TOP_LEFT);
        g.setColor(0);
        g.drawString("Select", screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * drawListScreen draws a scrollable list used by the instructions
     * screen.
     */
    void drawListScreen(Graphics g, String title, String[] lines) {
        drawMenuHeader(g);
        g.drawLine(panelX + 117, 26, panelX + 117, screenHeight - 16);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xff33);
        // Shows lines scrollIndex to scrollIndex + 7; the caller keeps scrollIndex within
        // lines.length - 8 so every index is valid.
        for (int i = scrollIndex; i < scrollIndex + 8; i++) {
            g.drawString(lines[i], panelX + 1, 26 + (i - scrollIndex) * 14, TOP_LEFT);
        }
        // The thumb is 112 / (lines.length - 7) high, 112 / 8 = 14 for fifteen lines, and moves 14
        // pixels per line; at the last position it is pinned to the bottom of the track at
        // screenHeight - 30.
        int barHeight = 112 / (lines.length - 7);
        if (scrollIndex < lines.length - 8) {
            g.fillRect(panelX + 116, 26 + scrollIndex * barHeight, 3, barHeight);
        } else {
            g.fillRect(panelX + 116, screenHeight - 16 - barHeight, 3, barHeight);
        }
    }

    /**
     * drawPlayScreen composes the main playscreen drawing: background,
     * clouds, player, items and HUD.
     */
    void drawPlayScreen(Graphics g) {
        int savedCloudIdx = 0;
        
        drawBackground(g);
        drawClouds(g);
        // Standing uses pose 0; a jump alternates poses 1 and 2 with frameFlip.
        if (jumping == 0) {
            angelFrame = 0;
        } else if (jumping == 1) {
            if (frameFlip == 0) {
                angelFrame = JUMP_FRAME_1;
            } else {
                angelFrame = JUMP_FRAME_2;
            }
        }
        if (jumping == 0) {
            // Finds the cloud whose top is 17 pixels below the angel; if none matches the index
            // stays 0.
            for (int i = 0; i < segmentCount; i++) {
                if (playerY == cloudY[i] - 17) {
                    savedCloudIdx = i;
                }
            }

            // On a settled cloud with vertical drift (motions 3 and 4) the angel is drawn from
            // that cloud's current top, because drift moves cloudY without touching playerY.
            // Otherwise it is drawn at playerY on the matched cloud's x, which lets it follow
            // horizontal motion.
            if (cloudMotion[cloudIndex] <= CLOUD_MOTION_LEFT || scrollPhase != 2) {
                g.drawImage(angelImages[angelFrame], cloudX[savedCloudIdx], playerY + scrollY, TOP_LEFT);
            } else {
                g.drawImage(angelImages[angelFrame], cloudX[cloudIndex], cloudY[cloudIndex] + scrollY - 17, TOP_LEFT);
            }
        } else {
            // In flight the angel keeps the x the jump started from.
            g.drawImage(angelImages[angelFrame], targetX, playerY + scrollY, TOP_LEFT);
        }
        // The devil shows after 100 ticks without landing and is hidden while its smoke plays.
        if (devilTicks > 100 && devilEffect == 0) {
            if (evilFrame == 0) {
                g.drawImage(evilImages[frameFlip], evilX, evilY, TOP_LEFT);
            } else {
                g.drawImage(evilRevImages[frameFlip], evilX, evilY, TOP_LEFT);
            }
        }
        if (devilEffect == 2) {
            g.drawImage(smokeImages[0], smokeX, smokeY, TOP_LEFT);
        } else if (devilEffect == 1) {
            g.drawImage(smokeImages[1], smokeX, smokeY, TOP_LEFT);
        }
        // Items appear only once scrolling has settled, because spawnItem keeps placing a new one
        // on every scrolling tick.
        if (scrollPhase == 2 && itemKind < 6 && itemKind > 0) {
            g.drawImage(itemImages[itemKind - 1], itemX, itemY, TOP_LEFT);
        }
        drawHud(g);
    }

    /**
     * drawClouds renders visible clouds and the temporary collapsed cloud
     * visuals used during cloud removal events.
     */
    void drawClouds(Graphics g) {
        // Clouds below restartIndex are skipped, so after a settled landing the ones left behind
        // vanish.
        for (int i = restartIndex; i < segmentCount; i++) {
            g.drawImage(cloudImage, cloudX[i], cloudY[i] + scrollY, TOP_LEFT);
        }
        // For two ticks after a landing the cloud just left is drawn again with the dead-cloud
        // image.
        if (bounceCounter == 2 || bounceCounter == 1) {
            g.drawImage(deadCloudImage, cloudX[cloudIndex - 1], cloudY[cloudIndex - 1] + scrollY, TOP_LEFT);
        }
    }

    /**
     * drawBackground draws background layers and handles weather particle
     * updates (snow and falling lines) for the scene.
     */
    void drawBackground(Graphics g) {
        // The background changes every 20 points in an 80-point cycle: image 0, night fill with
        // stars, image 1, night fill again. Score 45, for example, gives 45 % 80 = 45, which is
        // bgVariant 1 and image 1.
        int v = score % 80;
        if (v < 20) {
            bgVariant = 0;
        } else if (v < 40) {
            bgVariant = 2;
        } else if (v < 60) {
            bgVariant = 1;
        } else if (v < 80) {
            bgVariant = 3;
        }
        // cycleTicks counts draw calls. Every 450 calls the weather is rerolled: 0..3 is clear
        // (40%), 4..6 is rain and 7..9 is snow. Particles are reseeded only when the weather
        // changes.
        cycleTicks++;
        if (cycleTicks == 450) {
            int prev = weatherState;
            weatherState = randomRange(0, 10);
            weatherState = weatherState < 4 ? 0 : (weatherState < 7 ? 1 : 2);
            cycleTicks = 0;
            if (weatherState == 2 && prev != 2) {
                initSnow();
            }
            if (weatherState == 1 && prev != 1) {
                initRain();
            }
        }
        // Variants 0 and 1 are images; 2 and 3 both draw the plain dark fill with stars.
        if (bgVariant == 0 || bgVariant == 1) {
            g.drawImage(backgroundImages[bgVariant & 1], 0, 0, TOP_LEFT);
        } else {
            g.setColor(0x33);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawSparkles(g);
        }
        for (int i = 0; i < columnCount; i++) {
            switch (columnType[i] & 3) {
                case 0:
                    g.drawImage(cloudBgImages[0], screenWidth, columnY[i] + scrollY, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 1:
                    g.drawImage(cloudBgImages[1], 0, columnY[i] + scrollY, TOP_LEFT);
                    break;
                case 2:
                    g.drawImage(cloudBgImages[2], screenWidth, columnY[i] + scrollY, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 3:
                    g.drawImage(cloudBgImages[3], 0, columnY[i] + scrollY, TOP_LEFT);
                    break;
            }
        }
        // The Menu label over the right soft key appears only during play.
        if (state == STATE_PLAYING) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            g.setColor(0xFF3300);
            g.drawString("Menu", screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
        // Weather goes on top of sky and columns; its particles advance inside these draw methods,
        // so weather moves per paint.
        if (weatherState == 1) {
            drawRain(g);
        } else if (weatherState == 2) {
            drawSnow(g);
        }
    }

    /**
     * drawSparkles renders decorative sparkles in the night sky background.
     */
    void drawSparkles(Graphics g) {
        // Twenty 2-pixel stars in four groups of five, from full yellow to pale yellow.
        for (int i = 0; i < 20; i++) {
            if (i < 5) {
                g.setColor(0xFFFF00);
            } else if (i < 10) {
                g.setColor(0xFFFF33);
            } else if (i < 15) {
                g.setColor(0xFFFF66);
            } else {
                g.setColor(0xFFFF99);
            }
            g.fillRect(sparkles[i][0], sparkles[i][1], 2, 2);
        }
    }

    /** drawSnow simulates simple falling and drifting snow particles. */
    void drawSnow(Graphics g) {
        for (int i = 0; i < snowX.length; i++) {
            // Each flake drifts sideways and reverses after leaving its 17-pixel column, falls one
            // pixel per paint and is drawn only once below y -6; past screenHeight + 4 it restarts
            // just above the top in the same column.
            snowX[i] += snowSpeed[i];
            if (snowY[i] > -6) {
                g.drawImage(snowImage, snowX[i], snowY[i], TOP_LEFT);
            }
            if (snowX[i] > (i & 7) * 17 + 17 || snowX[i] < (i & 7) * 17) {
                snowSpeed[i] = -snowSpeed[i];
            }
            if (snowY[i] > screenHeight + 4) {
                snowY[i] = randomRange(-6, 0);
            }
            snowY[i]++;
        }
    }

    /** drawRain draws and moves falling line particles, looping them back to the top. */
    void drawRain(Graphics g) {
        g.setColor(0x999999);
        for (int i = 0; i < rainX.length; i++) {
            // Each line is drawn from its head down its length with its slant, then moves by its
            // own step. When it leaves the bottom it is reseeded over ten 17-pixel columns (i %
            // 10) and 40-pixel bands above the top (i / 10), a wider spread than initRain's eight
            // columns.
            g.drawLine(rainX[i], rainY[i], rainX[i] + rainDx[i], rainY[i] + rainLength[i]);
            rainX[i] += rainDx[i];
            rainY[i] += rainDy[i];
            if (rainY[i] > screenHeight) {
                rainX[i] = randomRange((i % 10) * 17, (i % 10) * 17 + 17);
                rainY[i] = randomRange(-(i / 10) * 40 - 6, -(i / 10) * 40);
            }
        }
    }

    /**
     * drawHud draws the heads-up display (lives and score).
     */
    void drawHud(Graphics g) {
        // One heart fewer than lives, 7 pixels apart, so 7 lives show 6 hearts.
        int heartCount = lives - 1;
        for (int i = 0; i < heartCount; i++) {
            g.drawImage(heartImage, 2 + i * 7, 0, TOP_LEFT);
        }
        g.setColor(0xffffff);
        // A 70-pixel white score box with a black border against the right edge.
        g.fillRect(screenWidth - 71, 1, 70, 10);
        g.setColor(0);
        g.drawRect(screenWidth - 72, 0, 71, 11);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("Score:" + score, screenWidth - 70, 1, TOP_LEFT);
    }

    /**
     * drawCheatPanel draws the small cheat code entry UI.
     */
    void drawCheatPanel(Graphics g) {
        g.setColor(0xfffff);
        g.fillRect(40, 80, 96, 46);
        g.setColor(0);
        g.drawRect(40, 80, 95, 45);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Three views: entry with empty slots shown as *, the toggle result after a matching code,
        // or a failure message after a wrong one.
        if (!cheatEntered) {
            g.drawString("Input cheat code", screenWidth >> 1, 85, Graphics.TOP | Graphics.HCENTER);
            for (int i = 0; i < cheatDigits.length; i++) {
                if (cheatDigits[i] == 10) {
                    g.drawString("*", 55 + i * 16, 105, TOP_LEFT);
                } else {
                    g.drawString("" + cheatDigits[i], 55 + i * 16, 105, TOP_LEFT);
                }
            }
        } else if (cheatChecked) {
            if (cheatEnabled) {
                g.drawString("Cheat Enable", screenWidth >> 1, 100, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString("Cheat Disable", screenWidth >> 1, 100, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            g.drawString("Cheat Failed", screenWidth >> 1, 100, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * drawHighScores displays the current top scores list.
     */
    void drawHighScores(Graphics g) {
        drawMenuHeader(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // Rank, score and a steps label, 20 pixels apart from panelY + 30.
        for (int i = 0; i < highScores.length; i++) {
            g.drawString("" + (i + 1) + ".   " + highScores[i] + " steps", panelX + 2, panelY + 30 + i * 20, TOP_LEFT);
        }
    }

    /**
     * drawCredits displays game credit lines.
     */
    void drawCredits(Graphics g) {
        drawMenuHeader(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // Lines are centred, 18 pixels apart from y 30.
        for (int i = 0; i < creditLines.length; i++) {
            g.drawString(creditLines[i], screenWidth >> 1, 30 + i * 18, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * drawOptions renders the options screen bar showing the
     * selected difficulty out of the total.
     */
    void drawOptions(Graphics g, int total, int done) {
        drawMenuHeader(g);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // The 110-pixel bar is split into total parts and 36 * done - 2 columns are filled when
        // total is 3, so level 2 fills 70. Each column's green rises by 2 per pixel, giving a
        // gradient.
        int barStep = 110 / total;
        int cx = panelX + 5;
        int cy = (screenHeight >> 1) - 8;
        // The frame is filled in the colour drawMenuHeader left set, then the gradient is drawn
        // inside it.
        g.fillRect(cx, cy, 110, 16);
        int width = barStep * done - 2;
        int green = 0;
        for (int x = 0; x < width; x++) {
            if (x <= 127) {
                green = x << 1;
                g.setColor(0xAA, green, 0xAA);
            } else {
                green = 0xFF;
                g.setColor(0xAA, green, 0xAA);
            }
            g.drawLine(cx + 1 + x, cy + 2, cx + 1 + x, cy + 13);
        }
        g.setColor(0xff33);
        g.drawString("" + done + "/" + total, cx + 1, cy + 22, TOP_LEFT);
    }

    /**
     * drawGameOver displays the game over screen with final score.
     */
    void drawGameOver(Graphics g) {
        // The last play scene stays behind the game-over image, with the final score in a white
        // box near the bottom.
        drawBackground(g);
        drawClouds(g);
        g.drawImage(gameOverImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(0xffffff);
        g.fillRect(panelX + 10, screenHeight - 45, 100, 21);
        g.setColor(0xff);
        g.drawRect(panelX + 10, screenHeight - 45, 99, 20);
        g.setColor(0);
        g.drawString("Score :" + score, screenWidth >> 1, screenHeight - 42, Graphics.TOP | Graphics.HCENTER);
    }

    // -------------------------
    // Persistence / High Scores
    // -------------------------

    /**
     * insertScore inserts the current run score into the high score table
     * if it qualifies.
     */
    void insertScore() {
        // Keeps the table sorted highest first by shifting lower entries down: {50, 30, 10} with a
        // score of 40 becomes {50, 40, 30}. A score equal to an entry does not displace it.
        if (highScores[0] < score) {
            highScores[2] = highScores[1];
            highScores[1] = highScores[0];
            highScores[0] = score;
        } else if (highScores[1] < score) {
            highScores[2] = highScores[1];
            highScores[1] = score;
        } else if (highScores[2] < score) {
            highScores[2] = score;
        }
    }

    /**
     * saveHighScores persists the high score list into the record store.
     */
    void saveHighScores() {
        // Inserts the current score first, then writes all three as big-endian four-byte ints, the
        // layout initStore reads.
        byte[] b = new byte[12];
        insertScore();
        for (int i = 0; i < highScores.length; i++) {
            b[0 + i * 4] = (byte) (highScores[i] >> 24);
            b[1 + i * 4] = (byte) (highScores[i] >> 16);
            b[2 + i * 4] = (byte) (highScores[i] >> 8);
            b[3 + i * 4] = (byte) (highScores[i]);
        }
        // Failures are ignored; the table in memory still holds the new score.
        try {
            store = new RecordStoreWrapper("angel", false);
            store.writeRecord(1, b);
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * clearSavedGame clears the saved game record by writing zeroed data.
     */
    void clearSavedGame() {
        // Overwrites record 2 with the same 192 zero bytes initStore writes on a first launch.
        byte[] data = new byte[91 + ((segmentCount + 1) * 11) + ((columnCount + 1) * 5)];
        try {
            store = new RecordStoreWrapper("angel", false);
            store.writeRecord(2, data);
        } catch (Exception e) {
        } finally {
            try {
                store.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * saveGameState performs the detailed marshalling of runtime arrays
     * and primitive state into the saved-game byte blob.
     */
    void saveGameState() {
        // The layout is positional: loadGame reads the same fields in the same order, so adding or
        // moving a field needs the same change there, in the size formula and in the continueFlag
        // offset hasSavedGame uses.
        int idx = -1;
        byte[] b = new byte[91 + ((segmentCount + 1) * 11) + ((columnCount + 1) * 5)];
        
        // Seven header bytes: frameFlip, animPhase, timer, then scrollY as four big-endian bytes.
        b[++idx] = (byte) frameFlip;
        b[++idx] = (byte) animPhase;
        b[++idx] = (byte) timer;
        b[++idx] = (byte)((scrollY >> 24) & 0xff);
        b[++idx] = (byte)((scrollY >> 16) & 0xff);
        b[++idx] = (byte)((scrollY >> 8) & 0xff);
        b[++idx] = (byte)(scrollY & 0xff);
                
        for (int i = 0; i < segmentCount + 1; i++) {
            // These values are split into value / 100 and value % 100 in two signed bytes and
            // rebuilt as hi * 100 + lo. For example 135 becomes 1 and 35, and -10 becomes 0 and
            // -10, so small negatives survive. Fields stored in a single byte come back in the
            // range -128 to 127, except cloudMinX and cloudMaxX, which loadGame reads as 0 to 255.
            b[++idx] = (byte) (cloudX[i] / 100);
            b[++idx] = (byte) (cloudX[i] % 100);
        }
        
        for (int i = 0; i < segmentCount + 1; i++) {
            // World y values grow large or negative as the world scrolls, so they take all four
            // bytes.
            b[++idx] = (byte)((cloudY[i] >> 24) & 0xff);
            b[++idx] = (byte)((cloudY[i] >> 16) & 0xff);
            b[++idx] = (byte)((cloudY[i] >> 8) & 0xff);
            b[++idx] = (byte)(cloudY[i] & 0xff);
        }

        // Motion, speed, bounds and pattern take one byte each, making 11 bytes per cloud in all.
        for (int i = 0; i < segmentCount + 1; i++) {
            b[++idx] = (byte) cloudMotion[i];
        }
        
        for (int i = 0; i < segmentCount + 1; i++) {
            b[++idx] = (byte) cloudSpeed[i];
        }
        
        for (int i = 0; i < segmentCount + 1; i++) {
            b[++idx] = (byte) cloudMinX[i];
        }
        
        for (int i = 0; i < segmentCount + 1; i++) {
            b[++idx] = (byte) cloudMaxX[i];
        }
        
        for (int i = 0; i < segmentCount + 1; i++) {
            b[++idx] = (byte) cloudPattern[i];
        }
        
        // Columns take four bytes of y and one of type, 5 bytes each.
        for (int i = 0; i < columnCount + 1; i++) {
            b[++idx] = (byte) ((columnY[i] >> 24) & 0xff);
            b[++idx] = (byte) ((columnY[i] >> 16) & 0xff);
            b[++idx] = (byte) ((columnY[i] >> 8) & 0xff);
            b[++idx] = (byte) (columnY[i] & 0xff);
        }

        for (int i = 0; i < columnCount + 1; i++) {
            b[++idx] = (byte) columnType[i];
        }

        // The trailer starts here and runs 84 bytes, through the two bytes of cycleTicks.
        b[++idx] = (byte) segmentCount;
        b[++idx] = (byte) scrollPhase;
        b[++idx] = (byte)((floorLimit >> 24) & 0xff);
        b[++idx] = (byte)((floorLimit >> 16) & 0xff);
        b[++idx] = (byte)((floorLimit >> 8) & 0xff);
        b[++idx] = (byte)(floorLimit & 0xff);
        b[++idx] = (byte)((bottomLimit >> 24) & 0xff);
        b[++idx] = (byte)((bottomLimit >> 16) & 0xff);
        b[++idx] = (byte)((bottomLimit >> 8) & 0xff);
        b[++idx] = (byte)(bottomLimit & 0xff);
        b[++idx] = (byte)((landingLimit >> 24) & 0xff);
        b[++idx] = (byte)((landingLimit >> 16) & 0xff);
        b[++idx] = (byte)((landingLimit >> 8) & 0xff);
        b[++idx] = (byte)(landingLimit & 0xff);
        b[++idx] = (byte) bounceCounter;
        b[++idx] = (byte) restartIndex;
        b[++idx] = (byte) columnCount;
        b[++idx] = (byte) bgVariant;
        b[++idx] = (byte) (targetX / 100);
        b[++idx] = (byte) (targetX % 100);
        b[++idx] = (byte)((playerY >> 24) & 0xff);
        b[++idx] = (byte)((playerY >> 16) & 0xff);
        b[++idx] = (byte)((playerY >> 8) & 0xff);
        b[++idx] = (byte)(playerY & 0xff);
        b[++idx] = (byte)((playerBaseY >> 24) & 0xff);
        b[++idx] = (byte)((playerBaseY >> 16) & 0xff);
        b[++idx] = (byte)((playerBaseY >> 8) & 0xff);
        b[++idx] = (byte)(playerBaseY & 0xff);
        b[++idx] = (byte) fallTicks;
        b[++idx] = (byte) jumpState;
        b[++idx] = (byte) distX;
        b[++idx] = (byte) distY;
        b[++idx] = (byte) cloudIndex;
        b[++idx] = (byte) nextCloudIndex;
        b[++idx] = (byte) landState;
        b[++idx] = (byte) angelFrame;
        b[++idx] = (byte) onCloud;
        b[++idx] = (byte) lives;
        b[++idx] = (byte)((score >> 24) & 0xff);
        b[++idx] = (byte)((score >> 16) & 0xff);
        b[++idx] = (byte)((score >> 8) & 0xff);
        b[++idx] = (byte)(score & 0xff);
        b[++idx] = (byte) savedSpeed;
        b[++idx] = (byte) savedMotion;
        b[++idx] = (byte) (savedX / 100);
        b[++idx] = (byte) (savedX % 100);
        b[++idx] = (byte) (itemX / 100);
        b[++idx] = (byte) (itemX % 100);
        b[++idx] = (byte) (itemY / 100);
        b[++idx] = (byte) (itemY % 100);
        b[++idx] = (byte) (itemRange / 100);
        b[++idx] = (byte) (itemRange % 100);
        b[++idx] = (byte) (itemBaseY / 100);
        b[++idx] = (byte) (itemBaseY % 100);
        b[++idx] = (byte) itemKind;
        b[++idx] = (byte) hitDx;
        b[++idx] = (byte) hitDy;
        b[++idx] = (byte) itemEffect;
        b[++idx] = (byte) itemHit;
        b[++idx] = (byte) swapMode;
        b[++idx] = (byte) itemPattern;
        b[++idx] = (byte) (evilX / 100);
        b[++idx] = (byte) (evilX % 100);
        b[++idx] = (byte) (evilY / 100);
        b[++idx] = (byte) (evilY % 100);
        b[++idx] = (byte) (smokeX / 100);
        b[++idx] = (byte) (smokeX % 100);
        b[++idx] = (byte) (smokeY / 100);
        b[++idx] = (byte) (smokeY % 100);
        b[++idx] = (byte) devilDx;
        b[++idx] = (byte) devilDy;
        b[++idx] = (byte) evilDir;
        b[++idx] = (byte) evilFrame;
        b[++idx] = (byte) devilEffect;
        b[++idx] = (byte) (devilTicks / 100);
        b[++idx] = (byte) (devilTicks % 100);
        b[++idx] = (byte) itemDir;
        b[++idx] = (byte) unusedSide;
        b[++idx] = (byte) flashTicks;
        b[++idx] = (byte) continueFlag;
        b[++idx] = (byte) difficulty;
        b[++idx] = (byte) weatherState;
        // cycleTicks stays below 450, so a value such as 437 is stored as 4 and 37.
        b[++idx] = (byte) (cycleTicks / 100);
        b[++idx] = (byte) (cycleTicks % 100);
        
        try {
            store = new RecordStoreWrapper("angel", false);
            store.writeRecord(2, b);
        } catch (Exception e) {
        } finally {
            try {
                store.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * hasSavedGame checks if a saved game exists in persistent storage.
     */
    boolean hasSavedGame() {
        byte[] data = null;
        
        try {
            store = new RecordStoreWrapper("angel", false);
            data = store.readRecord(2);
            // This byte is continueFlag. It follows 7 header bytes and 79 trailer bytes (86 in
            // all), plus 6 cloud slots of 11 bytes and 7 column slots of 5 bytes. With the default
            // counts that is index 187. A zero-filled record, as written by initStore and
            // clearSavedGame, reads as no saved game.
            if (data[86 + ((segmentCount + 1) * 11) + ((columnCount + 1) * 5)] == 0) {
                return false;
            }
        } catch (Exception e) {
            // A missing store or unreadable record also counts as no saved game.
            return false;
        } finally {
            try {
                store.close();
            } catch (Exception e) {
            }
        }
        // Restores continueFlag in memory when a saved game exists.
        continueFlag = data[86 + ((segmentCount + 1) * 11) + ((columnCount + 1) * 5)];
        return true;
    }

    /**
     * loadGame reads saved game data from storage and restores runtime
     * variables and arrays so play may continue from where it left off.
     */
    void loadGame() {
        byte[] data = null;
        int idx = -1;
        
        try {
            store = new RecordStoreWrapper("angel", false);
            data = store.readRecord(2);
        } catch (Exception e) {
            // If the record cannot be read no field is changed.
            return;
        } finally {
            try {
                store.close();
            } catch (Exception e) {
            }
        }
        // Reads in exactly saveGameState's order, advancing idx before each byte.
        idx++;
        frameFlip = data[idx];
        idx++;
        animPhase = data[idx];
        idx++;
        timer = data[idx];
        idx++;
        // Each byte is shifted into place and masked so a negative byte does not spread its sign
        // over the higher bytes; bytes FF FF FF F6 give -10.
        scrollY = (data[idx] << 24) & 0xFF000000;
        idx++;
        scrollY |= (data[idx] << 16) & 0x00FF0000;
        idx++;
        scrollY |= (data[idx] << 8) & 0x0000FF00;
        idx++;
        scrollY |= (data[idx]) & 0x000000FF;
        
        for (int i = 0; i < segmentCount + 1; i++) {
            idx++;
            // Two-byte fields come back as hi * 100 + lo from the signed bytes.
            cloudX[i] = data[idx] * 100;
            idx++;
            cloudX[i] += data[idx];
        }
        
        for (int i = 0; i < segmentCount + 1; i++) {
            idx++;
            cloudY[i] = (data[idx] << 24) & 0xFF000000;
            idx++;
            cloudY[i] |= (data[idx] << 16) & 0x00FF0000;
            idx++;
            cloudY[i] |= (data[idx] << 8) & 0x0000FF00;
            idx++;
            cloudY[i] |= (data[idx]) & 0x000000FF;
        }
        
        for (int i = 0; i < segmentCount + 1; i++) {
            idx++;
            cloudMotion[i] = data[idx];
        }
        
        for (int i = 0; i < segmentCount + 1; i++) {
            idx++;
            cloudSpeed[i] = data[idx];
        }
        
        for (int i = 0; i < segmentCount + 1; i++) {
            idx++;
            // Bounds are read unsigned, 0..255, since values such as panelX + 105 (133 on a
            // 176-pixel screen) exceed a signed byte.
            cloudMinX[i] = data[idx] & 0xff;
        }
        
        for (int i = 0; i < segmentCount + 1; i++) {
            idx++;
            cloudMaxX[i] = data[idx] & 0xff;
        }
        
        for (int i = 0; i < segmentCount + 1; i++) {
            idx++;
            cloudPattern[i] = data[idx];
        }
        
        for (int i = 0; i < columnCount + 1; i++) {
            idx++;
            columnY[i] = (data[idx] << 24) & 0xFF000000;
            idx++;
            columnY[i] |= (data[idx] << 16) & 0x00FF0000;
            idx++;
            columnY[i] |= (data[idx] << 8) & 0x0000FF00;
            idx++;
            columnY[i] |= (data[idx]) & 0x000000FF;
        }
        
        for (int i = 0; i < columnCount + 1; i++) {
            idx++;
            columnType[i] = data[idx];
        }
  
        idx++;
        // segmentCount and columnCount are taken from the record only after the per-cloud and
        // per-column arrays were read with the current counts.
        segmentCount = data[idx];
        idx++;
        scrollPhase = data[idx];
        idx++;
        floorLimit = (data[idx] << 24) & 0xFF000000;
        idx++;
        floorLimit |= (data[idx] << 16) & 0x00FF0000;
        idx++;
        floorLimit |= (data[idx] << 8) & 0x0000FF00;
        idx++;
        floorLimit |= (data[idx]) & 0x000000FF;
        idx++;
        bottomLimit = (data[idx] << 24) & 0xFF000000;
        idx++;
        bottomLimit |= (data[idx] << 16) & 0x00FF0000;
        idx++;
        bottomLimit |= (data[idx] << 8) & 0x0000FF00;
        idx++;
        bottomLimit |= (data[idx]) & 0x000000FF;
        idx++;
        landingLimit = (data[idx] << 24) & 0xFF000000;
        idx++;
        landingLimit |= (data[idx] << 16) & 0x00FF0000;
        idx++;
        landingLimit |= (data[idx] << 8) & 0x0000FF00;
        idx++;
        landingLimit |= (data[idx]) & 0x000000FF;
        idx++;
        bounceCounter = data[idx];
        idx++;
        restartIndex = data[idx];
        idx++;
        columnCount = data[idx];
        idx++;
        bgVariant = data[idx];
        idx++;
        targetX = data[idx] * 100;
        idx++;
        targetX += data[idx];
        idx++;
        playerY = (data[idx] << 24) & 0xFF000000;
        idx++;
        playerY |= (data[idx] << 16) & 0x00FF0000;
        idx++;
        playerY |= (data[idx] << 8) & 0x0000FF00;
        idx++;
        playerY |= (data[idx]) & 0x000000FF;
        idx++;
        playerBaseY = (data[idx] << 24) & 0xFF000000;
        idx++;
        playerBaseY |= (data[idx] << 16) & 0x00FF0000;
        idx++;
        playerBaseY |= (data[idx] << 8) & 0x0000FF00;
        idx++;
        playerBaseY |= (data[idx]) & 0x000000FF;
        idx++;
        fallTicks = data[idx];
        idx++;
        jumpState = data[idx];
        idx++;
        distX = data[idx];
        idx++;
        distY = data[idx];
        idx++;
        cloudIndex = data[idx];
        idx++;
        nextCloudIndex = data[idx];
        idx++;
        landState = data[idx];
        idx++;
        angelFrame = data[idx];
        idx++;
        onCloud = data[idx];
        idx++;
        lives = data[idx];
        idx++;
        score = (data[idx] << 24) & 0xFF000000;
        idx++;
        score |= (data[idx] << 16) & 0x00FF0000;
        idx++;
        score |= (data[idx] << 8) & 0x0000FF00;
        idx++;
        score |= (data[idx]) & 0x000000FF;
        idx++;
        savedSpeed = data[idx];
        idx++;
        savedMotion = data[idx];
        idx++;
        savedX = data[idx] * 100;
        idx++;
        savedX += data[idx];
        idx++;
        itemX = data[idx] * 100;
        idx++;
        itemX += data[idx];
        idx++;
        itemY = data[idx] * 100;
        idx++;
        itemY += data[idx];
        idx++;
        itemRange = data[idx] * 100;
        idx++;
        itemRange += data[idx];
        idx++;
        itemBaseY = data[idx] * 100;
        idx++;
        itemBaseY += data[idx];
        idx++;
        itemKind = data[idx];
        idx++;
        hitDx = data[idx];
        idx++;
        hitDy = data[idx];
        idx++;
        itemEffect = data[idx];
        idx++;
        itemHit = data[idx];
        idx++;
        swapMode = data[idx];
        idx++;
        itemPattern = data[idx];
        idx++;
        evilX = data[idx] * 100;
        idx++;
        evilX += data[idx];
        idx++;
        evilY = data[idx] * 100;
        idx++;
        evilY += data[idx];
        idx++;
        smokeX = data[idx] * 100;
        idx++;
        smokeX += data[idx];
        idx++;
        smokeY = data[idx] * 100;
        idx++;
        smokeY += data[idx];
        idx++;
        devilDx = data[idx];
        idx++;
        devilDy = data[idx];
        idx++;
        evilDir = data[idx];
        idx++;
        evilFrame = data[idx];
        idx++;
        devilEffect = data[idx];
        idx++;
        devilTicks = data[idx] * 100;
        idx++;
        devilTicks += data[idx];
        idx++;
        itemDir = data[idx];
        idx++;
        unusedSide = data[idx];
        idx++;
        flashTicks = data[idx];
        idx++;
        continueFlag = data[idx];
        idx++;
        difficulty = data[idx];
        idx++;
        weatherState = data[idx];
        idx++;
        cycleTicks = data[idx] * 100;
        idx++;
        cycleTicks += data[idx];
    }

    /**
     * activateMenuItem performs the action associated with the selected
     * menu item, starting gameplay, showing screens or exiting.
     */
    public void activateMenuItem() {
        // Dispatch goes by label text, so it works for either menu even though Continue shifts the
        // indices.
        if (currentMenu[menuCursor].equals("New game")) {
            // New game starts play at once at 70 ms per tick, with continueFlag 1 so a later save
            // counts as resumable.
            gameStarted = true;
            resetPlayfield();
            state = STATE_PLAYING;
            frameDelay = 70;
            continueFlag = 1;
            repaint(0, 0, screenWidth, screenHeight);
        } else if (currentMenu[menuCursor].equals("Continue")) {
            // The stored game is read only the first time; after a pause to the menu the game in
            // memory resumes. Play then waits in STATE_PRESS_KEY for a key.
            if (!savedLoaded) {
                loadGame();
                savedLoaded = true;
            }
            gameStarted = true;
            state = STATE_PRESS_KEY;
            continueFlag = 1;
            frameDelay = 70;
            repaint(0, 0, screenWidth, screenHeight);
        } else if (currentMenu[menuCursor].equals("High scores")) {
            state = STATE_SCORES;
            repaint(0, 0, screenWidth, screenHeight);
        } else if (currentMenu[menuCursor].equals("Options")) {
            // The options screen starts at the current difficulty.
            optionSelection = difficulty;
            state = STATE_OPTIONS;
            repaint(0, 0, screenWidth, screenHeight);
        } else if (currentMenu[menuCursor].equals("Instructions")) {
            state = STATE_INSTRUCTIONS;
            // Instructions always open at the first line.
            scrollIndex = 0;
            repaint(0, 0, screenWidth, screenHeight);
        } else if (currentMenu[menuCursor].equals("Credits")) {
            state = STATE_CREDITS;
            repaint(0, 0, screenWidth, screenHeight);
        } else if (currentMenu[menuCursor].equals("Exit")) {
            // Exit is handed to the owning app.
            app.destroyApp(true);
        }
    }
}
