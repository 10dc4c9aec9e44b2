/*
 * Runs a side-scrolling game and its menus on one full-screen canvas. Each timer tick (run)
 * handles the one buffered key press, advances the current state, then repaints synchronously. The
 * state field picks both the update branch in run and the drawing branch in paint, and states 0 to
 * 4 also index rows of the three per-language menu label tables. A game run builds its sprites and
 * two leapfrogging seabed tile segments in resetGame, regenerates each segment with
 * generateTerrain as it scrolls out of view, and places pooled obstacles and a bonus sprite into
 * it. Scores are kept in a five-slot array mirrored to a record store and sorted on reload through
 * compare, while shared static font metrics and a static wrapped-line buffer tie setFontSize and
 * wrapText calls to the drawing that follows them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Implements Runnable for the per-tick run method, and RecordComparator so that loadHighScores can
 * enumerate score records through compare in ascending score order.
 */
public final class SubmarineCanvas extends GameCanvas implements Runnable, RecordComparator {

    /**
     * STATE
     */
    public static final int STATE_SPLASHSCREEN_INIT = -1;
    /**
     * The first state, set by the constructor: paint shows the wrapped sound prompt with YES and
     * NO soft keys, and either answer moves on to STATE_SPLASHSCREEN_INIT.
     */
    public static final int STATE_SPLASHSCREEN_BACK = -2;
    /**
     * States 0 to 4 double as row indices into menuTextsTraditional, menuTextsSimplified and
     * menuTextsEnglish, so refreshMenu and paint read a menu's labels straight from state;
     * renumbering them would misalign the labels.
     */
    public static final int STATE_MAIN_MENU = 0;
    public static final int STATE_SOUND_MENU = 2;
    public static final int STATE_LANGUAGE_MENU = 3;
    public static final int STATE_CONTINUE_MENU = 4;
    /**
     * During play, any key other than the two soft keys sets surfaceRequested instead of
     * navigating.
     */
    public static final int STATE_RUNNING = 20;
    /**
     * Row 1 of the menu tables (RESUME, SOUNDS, QUIT); declared out of numeric order but it must
     * stay 1.
     */
    public static final int STATE_GAME_MENU = 1;
    public static final int STATE_INSTRUCTIONS_MAN = 10;
    public static final int STATE_INSTRUCTIONS_ABT = 11;
    /**
     * Name entry: keyReleased fills nameChars while enteringName is set, and RSK with at least one
     * character saves the score.
     */
    public static final int STATE_NEW_SCORE = 12;
    public static final int STATE_HIGH_SCORE = 13;
    /**
     * Waits 2 s from stateStartTime, then goes to name entry or the score table, depending on
     * isHighScore(0).
     */
    public static final int STATE_GAME_OVER = 21;
    /**
     * Quit confirmation from the game menu: key -6 goes to the main menu and RSK returns to the
     * game menu.
     */
    public static final int STATE_QUIT_LEVEL = 22;
    /**
     * Exit confirmation: key -6 clears running and RSK returns to the main menu.
     */
    public static final int STATE_EXIT_CONFIRM = 23;
    /**
     * paint shows an expiry message with one soft key, and RSK in run clears running.
     */
    public static final int STATE_EXIT = 50;
    /**
     * Entered from hideNotify with previousState saved; handleSelect returns to previousState.
     */
    public static final int STATE_PAUSE = 30;

    /**
     * Used only to call destroyApp once running has been cleared.
     */
    private GameMIDlet midlet;
    /**
     * Set by startTimer; cleared by confirming exit or by RSK in STATE_EXIT, after which the next
     * run call shuts down instead of updating.
     */
    private boolean running;
    private int state;
    /**
     * Death animation of 24 entries, frames 3 to 8 each repeated four times; paint advances it one
     * entry per repaint and hides the player on the last one.
     */
    private int[] fishFrameSequence = new int[]{
        3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 7,
        7, 7, 7, 8, 8, 8, 8
    };
    /**
     * 0, 1 or 2 in the order of the language menu (traditional Chinese, simplified Chinese,
     * English). It starts at 2, so the constructor wraps the English sound prompt.
     */
    private int language = 2;
    private int leftKeyX;
    private int rightKeyX;
    private int softKeyY;
    private int splashIndex;
    private Image[] splashImages;
    /**
     * Start time for the 2 s timers of the splash and game-over states.
     */
    private long stateStartTime;
    /**
     * keyPressed keeps only the latest code. A second press before the next tick replaces the
     * first, and run consumes the stored press once by clearing keyPending.
     */
    private int pendingKeyCode;
    private boolean keyPending;
    /**
     * Set by drawScrollingText during paint from the available height; run reads it to stop
     * scrolling past the last line, so it holds the value from the most recent text-screen paint.
     */
    private static int visibleLines;
    /**
     * Number of lines filled by the latest wrapText call.
     */
    private static int totalLines;
    /**
     * Static buffer shared by every text screen. Each wrapText call replaces it with a new
     * 150-slot array, so only the most recently wrapped text can be drawn.
     */
    private static String[] wrappedLines;
    /**
     * These are layout numbers only: setFontSize changes them, but the Graphics font is never
     * changed. Every width or height worked out from them depends on whichever setFontSize call
     * ran last.
     */
    private static int fontWidth;
    private static int fontHeight;
    /**
     * Index of the first wrapped line shown; reset to 0 whenever new text is wrapped.
     */
    private static int lineScroll;
    /**
     * Set once the dead player has sunk below the canvas; paint then shows the result text and
     * CONTINUE.
     */
    private boolean gameOver = false;
    private boolean paused = false;
    /**
     * Labels for language 0, one row per menu state 0 to 4; the row length becomes menuItemCount
     * in refreshMenu.
     */
    private String[][] menuTextsTraditional = {
        /* STATE_MAIN_MENU */
        {"\u958b\u59cb", "\u5206\u6578", "\u8072\u97f3", "\u8a9e\u8a00", "\u5e6b\u52a9", "\u95dc\u65bc", "\u9000\u51fa"},
        /* STATE_GAME_MENU */
        {"\u91cd\u65b0\u958b\u59cb", "\u8072\u97f3", "\u96e2\u958b"},
        /* STATE_SOUND_MENU */
        {"\u95dc", "\u4f4e", "\u4e2d", "\u9ad8"},
        /* STATE_LANGUAGE_MENU */
        {"\u7e41\u9ad4\u4e2d\u6587", "\u7c21\u9ad4\u4e2d\u6587", "\u82f1\u6587"},
        /* STATE_CONTINUE_MENU */
        {"\u7e7c\u7e8c", "\u65b0\u904a\u6232"},};

    /**
     * SIMPLIFIED
     */
    private String[][] menuTextsSimplified = {
        /* STATE_MAIN_MENU */
        {"\u5f00\u59cb", "\u5206\u6570", "\u58f0\u97f3", "\u8a9e\u8a00", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"},
        /* STATE_GAME_MENU */
        {"\u91cd\u65b0\u5f00\u59cb", "\u58f0\u97f3", "\u79bb\u5f00"},
        /* STATE_SOUND_MENU */
        {"\u5173", "\u4f4e", "\u4e2d", "\u9ad8"},
        /* STATE_LANGUAGE_MENU */
        {"\u7e41\u4f53\u4e2d\u6587", "\u7b80\u4f53\u4e2d\u6587", "\u82f1\u6587"},
        /* STATE_CONTINUE_MENU */
        {"\u7ee7\u7eed", "\u65b0\u6e38\u620f"}
    };

    /**
     * ENGLISH
     */
    private String[][] menuTextsEnglish = {
        /* STATE_MAIN_MENU */
        {"PLAY GAME", "HIGHSCORES", "SOUNDS", "LANGUAGE", "HELP", "ABOUT", "EXIT"},
        /* STATE_GAME_MENU */
        {"RESUME", "SOUNDS", "QUIT"},
        /* STATE_SOUND_MENU */
        {"OFF", "LOW", "MEDIUM", "HIGH"},
        /* STATE_LANGUAGE_MENU */
        {"TRADITIONAL CHINESE", "SIMPLIFIED CHINESE", "ENGLISH"},
        /* STATE_CONTINUE_MENU */
        {"CONTINUE GAME", "NEW GAME"}
    };
    /**
     * Each '~' in these texts forces a line break in wrapText.
     */
    private String aboutTextTraditional = " \u6d77\u5e95\u7e3d\u52d5\u54e1\u4e4b\u5947\u5e7b\u6b77\u96aa 1.0\u00a9 2009~ ~\u7248\u6b0a\u6240\u6709.~ ~\u904a\u6232\u958b\u767c\u548c\u767c\u884c: NORTHWIND STUDIO~";
    private String aboutTextSimplified = " \u6d77\u5e95\u603b\u52a8\u5458\u4e4b\u5947\u5e7b\u5386\u9669 1.0\u00a9 2009 ~ ~\u7248\u6743\u6240\u6709.~ ~\u6e38\u620f\u5f00\u53d1\u548c\u53d1\u884c :NORTHWIND STUDIO~";
    private String aboutTextEnglish = " SUBMARINE VERSION 1.0 ~ [C] 2010 ALL RIGHTS RESERVED.~ ~GAME DEVELOPED AND PUBLISHED BY NORTHWIND STUDIO~";
    private String helpTextTraditional = "\u5118\u53ef\u80fd\u6e38\u5f97\u8d8a\u9060\u8d8a\u597d.~ \u6d77\u8349\u662f\u4e0d\u6703\u50b7\u5bb3\u4f60, ~\u5343\u842c\u5225\u6389\u5230\u5ca9\u77f3\u6216~\u78b0\u5230\u523a\u4eba\u7684\u6c34\u6bcd.~\u6309\u4efb\u4e00\u9375\u5c31\u53ef\u5f80~\u6c34\u9762\u4e0a\u6e38. ~\u5047\u5982\u770b\u5230\u87f2\u5b50, ~\u628a\u5b83\u5403\u6389\u5c31\u53ef\u6703~\u5f97\u5206\u6578.~\u6309\u5de6\u53f3\u8edf\u9375\u53ef\u66ab~\u505c\u904a\u6232";
    private String helpTextSimplified = "\u5c3d\u53ef\u80fd\u6e38\u5f97\u8d8a\u8fdc\u8d8a\u597d. ~\u6d77\u8349\u662f\u4e0d\u4f1a\u4f24\u5bb3\u4f60, ~\u5343\u4e07\u522b\u6389\u5230\u5ca9\u77f3\u6216~\u78b0\u5230\u523a\u4eba\u7684\u6c34\u6bcd.~\u6309\u4efb\u4e00\u952e\u5c31\u53ef\u5f80\u6c34~\u9762\u4e0a\u6e38. ~\u5047\u5982\u770b\u5230\u866b\u5b50, ~\u628a\u5b83\u5403\u6389\u5c31\u53ef\u4f1a\u5f97\u5206\u6570.~\u6309\u5de6\u53f3\u8f6f\u952e\u53ef\u6682~\u505c\u6e38\u620f";
    private String helpTextEnglish = "Avoid the enemy mines and collisions as you guide your submarine through treacherous waters. Silence and stealth are your weapons~PRESS ANY KEY TO SWIM UP TOWARDS THE SURFACE.~PRESS LSK/RSK TO PAUSE THE GAME.";
    /**
     * Wrapped when QUIT is chosen in the game menu, then shown by the shared text-screen branch of
     * paint.
     */
    private String quitConfirmTraditional = "\u78ba\u8a8d\u96e2\u958b\u904a\u6232?";
    private String quitConfirmSimplified = "\u786e\u8ba4\u79bb\u5f00\u6e38\u620f?";
    private String quitConfirmEnglish = "ARE YOU SURE YOU WANT TO QUIT THE GAME?";
    /**
     * Wrapped when EXIT is chosen in the main menu.
     */
    private String exitConfirmTraditional = "\u78ba\u8a8d\u9000\u51fa\u904a\u6232?";
    private String exitConfirmSimplified = "\u786e\u8ba4\u9000\u51fa\u6e38\u620f ?";
    private String exitConfirmEnglish = "ARE YOU SURE YOU WANT TO EXIT THE GAME?";
    /**
     * Wrapped in the constructor for the first screen, STATE_SPLASHSCREEN_BACK.
     */
    private String soundPromptTraditional = "\u904a\u6232\u9032\u884c\u4e2d\u958b\u8072\u97f3?";
    private String soundPromptSimplified = "\u6e38\u620f\u8fdb\u884c\u4e2d\u5f00\u58f0\u97f3?";
    private String soundPromptEnglish = "DO YOU WANT SOUND IN THE GAME?";
    /**
     * Item count of the current menu, used to wrap selectedIndex around at either end.
     */
    private int menuItemCount;
    /**
     * Y of the first menu item, set by refreshMenu; paint shifts it for the duration of a frame
     * when a menu has a header.
     */
    private int menuTextY;
    /**
     * Highlighted menu item; refreshMenu resets it to 0.
     */
    private int selectedIndex;
    /**
     * Five slots, best first after loadHighScores. Index 0 is shown as BEST during play, and index
     * 4 is the lowest, which isHighScore compares against and saveScore overwrites.
     */
    private String[] highScoreNames;
    private int[] highScores;
    /**
     * Closed after each load or rewrite, which is why saveScore reopens it before reloading.
     */
    private RecordStore scoreStore;
    private Image skyImage;
    private Image fishImage;
    private Image titleImage;
    private Image arrowImage;
    /**
     * 0 means sound off: playSound returns at once and the end-of-tick music check is skipped. 1
     * to 3 is the chosen level.
     */
    private int soundMenuIndex;
    private int languageMenuIndex;
    /**
     * One player per musicFiles entry, at the same index.
     */
    private Player[] musicPlayers;
    /**
     * Flag reused across screens. It is 1 when the sound menu was opened from the game menu, so
     * back returns there, and 1 when the score table follows name entry, so its right soft key
     * reads NEXT; otherwise it is 0.
     */
    private int highScorePage;
    private long lastFrameTime;
    /**
     * State to restore when select is pressed in STATE_PAUSE.
     */
    private int previousState;
    /**
     * Player image drawn beside the highlighted menu item, alternating frames 0 and 1 each tick.
     */
    private Sprite menuCursor;
    private Timer gameTimer;
    /**
     * Matches the six slots of nameChars; name entry adds no characters past this count.
     */
    private static int MAX_NAME_LENGTH = 6;
    /**
     * True from entering STATE_NEW_SCORE until key code -5 is released with at least one character
     * typed.
     */
    private boolean enteringName;
    private char[] nameChars = {
        ' ', ' ', ' ', ' ', ' ', ' '
    };
    /**
     * Number of characters typed, 0 to 6, which is also the slot the next character goes into.
     */
    private int nameCursor;
    /**
     * Extra taps of the same key inside the repeat window; selects which letter of that key is
     * written.
     */
    private int keyRepeatCount;
    private int lastKey = -1;
    /**
     * Until this time, a repeat of lastKey replaces the last character instead of adding one.
     */
    private long keyRepeatDeadline;
    /**
     * Multi-tap window in milliseconds.
     */
    private static long keyRepeatTimer = 1000L;
    /**
     * Set by any non-soft key press during play and cleared on its release, so a held key that the
     * game-action key states may not include still makes the player rise.
     */
    private boolean surfaceRequested;
    /**
     * Rebuilt in resetGame; the append order puts the player in front and the two backgrounds
     * behind everything.
     */
    private LayerManager layers;
    /**
     * Segments generated since resetGame. A ceiling appears once it exceeds 3, and the dragonfly
     * can appear once it exceeds 5.
     */
    private int segmentCount;
    /**
     * Elapsed tick time in seconds as 13-bit fixed point, passed to every sprite and animator
     * update.
     */
    private int frameDelta;
    private Image playerImage;
    private ActorSprite playerFish;
    /**
     * Pixels the player advanced this tick. The camera and backgrounds move by the same amount, so
     * the player keeps its screen x.
     */
    private int scrollDx;
    private SpriteAnimator playerAnimator;
    private boolean playerDead;
    private boolean swimUp;
    private Image dragonflyImage;
    private ActorSprite dragonfly;
    /**
     * Time in milliseconds, cast to int, until which the dragonfly keeps pace with the player; 0
     * means it is not yet set for the current pass.
     */
    private int dragonflyTimer;
    private SpriteAnimator dragonflyAnimator;
    private Image pointsImage;
    private Sprite pointsSprite;
    /**
     * Each plays four frames of pointsImage on the one pointsSprite; currentPointsAnimator is the
     * one started by the latest catch.
     */
    private SpriteAnimator pointsAnimator2000Max;
    private SpriteAnimator pointsAnimator500;
    private SpriteAnimator pointsAnimator1000;
    private SpriteAnimator pointsAnimator2000;
    private SpriteAnimator currentPointsAnimator;
    private Image bubbleImage;
    private Sprite[] bubbles;
    /**
     * Next bubble to reuse from the ring of 12.
     */
    private int bubbleIndex;
    private Image jellyfishImage;
    private ActorSprite[] jellyfish;
    private SpriteAnimator[] jellyfishAnimators;
    private boolean[] jellyfishTop;
    /**
     * Flips after every placement, so consecutive obstacles start from opposite sides.
     */
    private boolean nextObstacleTop;
    /**
     * World x of the last obstacle placed; a new one needs a random minimum spacing from it.
     */
    private int lastObstacleX;
    private Image backgroundImage;
    private Sprite backgroundSprite1;
    private Sprite backgroundSprite2;
    /**
     * The background sprite currently on the left, which is the next to jump ahead.
     */
    private Sprite currentBackground;
    private Image tilesImage;
    private TiledLayer seabedLayer1;
    private TiledLayer seabedLayer2;
    /**
     * The seabed segment currently on the left, which is the next to be moved and regenerated.
     */
    private TiledLayer currentSeabed;
    /**
     * Last ceiling and floor steps: 0 moves the row index down one, 1 keeps it, 2 moves it up one.
     * generateTerrain never reverses direction on the very next column.
     */
    private int prevTopType;
    private int prevBottomType;
    /**
     * Tile row of the ceiling edge; below 1, no ceiling tile is placed. It starts at -2 and
     * carries across segments.
     */
    private int topHeight;
    /**
     * Tile row of the floor surface. generateTerrain keeps it between 9 and 12, and it carries
     * across segments so they join up.
     */
    private int floorRow;
    /**
     * Minimum floor-to-ceiling gap in tile rows, dropping from 10 toward 7 as distance grows. It
     * limits how low the ceiling can go and keeps obstacles out of narrow columns.
     */
    private int obstacleLevel;
    /**
     * Per column of the latest generated segment: floor row and ceiling row. ceilingHeights keeps
     * its previous values in columns where no ceiling tile was placed.
     */
    private int[] floorHeights;
    private int[] ceilingHeights;
    /**
     * Player world x divided by 6; added to bonusScore to give the score.
     */
    private int distance;
    private int bonusScore;
    private int bestThisRun;
    /**
     * Points for the next dragonfly catch: 250, stepping up per consecutive catch to 2000, and
     * back to 250 when one escapes.
     */
    private int pointsValue;
    private int cameraX;
    private int cameraY;
    private int viewWidth;
    private int viewHeight;
    private int unusedCounter;
    /**
     * Fixed at 176 by 220 in resetGame; paint also hard-codes this size and centres text at 88,
     * 110.
     */
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Index 0 loops on menus through the end-of-tick check, 1 plays when the player reaches the
     * surface moving up, 2 on a catch and 3 on death.
     */
    private String[] musicFiles = {"/latrendy.mid", "fish_swim_up.mid", "fish_catch_fly.mid", "fish_die.mid"};
    /**
     * Index of the last started player, or -1 before any; stopSound stops only this one.
     */
    private int currentTrack;
    private VolumeControl volumeControl;
    /**
     * 1 to 3; setVolume applies this value times 30 to all four players.
     */
    private int volumeLevel;
    /**
     * 24-bit linear congruential state shared by nextRandom and the bubble drift, seeded from the
     * clock.
     */
    private int randomSeed;
    /**
     * Fraction bits of the fixed-point format: with 13, the value 1.0 is 8192.
     */
    private static int FP_BIT = 13;
    private static int QResShift = 0;
    private static int QResMask = 0;
    private static int NFracdec;
    private static int Rs10n;
    private static int QRESOLUTION;
    private static int QR32_MID;
    /**
     * Coefficient tables with 31 or 30 fraction bits; the static block stores copies shifted down
     * to FP_BIT fraction bits in QA10232, QB10230, QC10232 and QD10232.
     */
    private static final int[] QA3232 = new int[]{16342350, 356589659};
    private static int[] QA10232 = new int[QA3232.length];
    private static final int[] QB3030 = new int[]{-20110432, 79737141, 227756102, 1686557206};
    private static int[] QB10230 = new int[QB3030.length];
    private static final int[] QC3232 = new int[]{1431655765, 858993459, 613566760, 477218077,
        390489238, 328862160, 317788895};
    private static int[] QC10232 = new int[QC3232.length];
    private static final int[] QD3232 = new int[]{357913941, -5965232, 142029, -3550,
        88};
    private static int[] QD10232 = new int[QD3232.length];

    /**
     * Order matters here: stage 1 images must load before the cursor sprite uses fishImage, and
     * the title image must exist before any refreshMenu call. The high scores are read in the
     * finally block, so loading is attempted even when opening the store throws, and
     * loadHighScores catches its own errors.
     */
    public SubmarineCanvas(GameMIDlet pMIDlet) {
        // Passing false keeps keyPressed and keyReleased delivered for game keys, which the
        // buffered key handling depends on.
        super(false);
        midlet = pMIDlet;
        randomSeed = (int) System.currentTimeMillis();
        setFullScreenMode(true);
        splashImages = new Image[2];
        // load the assets
        loadImages(1);
        menuCursor = new Sprite(fishImage, 55, 44);
        menuCursor.setFrame(0);
        setFontSize(0);
        // fontHeight is 12 from the preceding setFontSize(0), so the soft key row is at 220 - 12 -
        // 6 = 202, and labels are drawn 2 px below that.
        softKeyY = 220 - fontHeight - 6;
        leftKeyX = 6;
        rightKeyX = 170;
        // Five entries, best first once loaded.
        highScoreNames = new String[5];
        highScores = new int[5];
        // Open (or create) the high score store and read it.
        try {
            scoreStore = RecordStore.openRecordStore("HighScore", true);
        } catch (RecordStoreNotFoundException pRecordStoreNotFound) {
        } catch (RecordStoreException pRecordStoreException) {
            System.out.println("Record Store Exception " + pRecordStoreException);
        } finally {
            loadHighScores();
        }
        // Wrapped now because STATE_SPLASHSCREEN_BACK paints wrappedLines from its first frame;
        // language is still 2 at this point.
        if (language == 0) {
            totalLines = wrapText(soundPromptTraditional, 166, 1);
        } else if (language == 1) {
            totalLines = wrapText(soundPromptSimplified, 166, 1);
        } else {
            totalLines = wrapText(soundPromptEnglish, 166, 1);
        }
        lineScroll = 0;
        // Play begins on the sound prompt, before the splash images.
        state = STATE_SPLASHSCREEN_BACK;
        loadSounds();
        loadTextImage();
    }

    /**
     * run only updates while running is true, so this must be called first. A new Timer fires a
     * GameTickTask built with this canvas every 75 ms at a fixed rate, starting immediately.
     */
    public final void startTimer() {
        running = true;
        gameTimer = new Timer();
        gameTimer.scheduleAtFixedRate(new GameTickTask(this, this), 0L, 75L);
    }

    /**
     * One tick: measure elapsed time, act on the buffered key, update the current state, repaint,
     * then keep the menu music going. Once running is false it shuts the MIDlet down instead. Any
     * exception is printed and ends only the current tick.
     */
    public final void run() {
        try {
            if (running) {
                // ---------------------------------------
                // time elapsed since the previous frame, capped at 100 ms
                // ---------------------------------------
                long currentTime = System.currentTimeMillis();
                // A 250 ms stall still counts as 100 ms, so sprites never jump more than a tenth
                // of a second's movement in one tick.
                int frameMs = (int) (currentTime - lastFrameTime);
                if (frameMs > 100) {
                    frameMs = 100;
                }
                // frameMs/1000 in 13-bit fixed point. For 75 ms, fixedDivide(614400, 8192000)
                // returns 614, about 0.075 times 8192.
                frameDelta = fixedDivide(toFixed(frameMs), toFixed(1000));
                lastFrameTime = currentTime;
                // ---------------------------------------
                // IF THERE IS A KEY PRESSED
                // ---------------------------------------
                if (keyPending) {
                    // Cleared first, so each press is handled in exactly one tick.
                    keyPending = false;
                    // Key -6 always goes to handleSelect, whatever the state, and handleSelect
                    // decides what it means.
                    if (pendingKeyCode == -6) {
                        handleSelect();
                    } else if (pendingKeyCode == -7) {// RSK
                        // RSK returns from help and about to the main menu.
                        if (state == STATE_INSTRUCTIONS_MAN || state == STATE_INSTRUCTIONS_ABT) {
                            state = STATE_MAIN_MENU;
                            refreshMenu();
                        } else if (state == STATE_RUNNING) {
                            // During play, RSK opens the game menu only while the player is alive;
                            // after death it does nothing.
                            if (!playerDead) {
                                state = STATE_GAME_MENU;
                                refreshMenu();
                            }
                        } else if (state == STATE_NEW_SCORE && nameCursor > 0) {
                            highScorePage = 1;
                            // saveScore writes this total into slot 4, rewrites the store and
                            // reloads the sorted list.
                            saveScore(distance + bonusScore);
                            state = STATE_HIGH_SCORE;
                        } else if (state == STATE_HIGH_SCORE) {
                            state = STATE_MAIN_MENU;
                            refreshMenu();
                        } else if (state == STATE_EXIT) {
                            running = false;
                        } else if (state == STATE_QUIT_LEVEL) {
                            state = STATE_GAME_MENU;
                            refreshMenu();
                        } else if (state == STATE_EXIT_CONFIRM) {
                            state = STATE_MAIN_MENU;
                            refreshMenu();
                        } else if (state == STATE_SPLASHSCREEN_BACK) {
                            soundMenuIndex = 0;
                            languageMenuIndex = 0;
                            state = STATE_SPLASHSCREEN_INIT;
                            splashIndex = 0;
                            stateStartTime = System.currentTimeMillis();
                        } else if (state == STATE_SOUND_MENU || state == STATE_LANGUAGE_MENU) {
                            // highScorePage 1 marks a sound menu opened from the game menu, so
                            // back returns there.
                            if (highScorePage == 1) {
                                state = STATE_GAME_MENU;
                                refreshMenu();
                            } else {
                                state = STATE_MAIN_MENU;
                                refreshMenu();
                            }
                        }

                    } else if (state != STATE_RUNNING) {
                        // Navigation happens only outside play, using the device's mapping of key
                        // codes to game actions.
                        switch (getGameAction(pendingKeyCode)) {
                            case Canvas.UP:
                                // Menu states 0 to 4; moving up from the first item wraps to the
                                // last.
                                if (state >= STATE_MAIN_MENU && state <= STATE_CONTINUE_MENU) {
                                    if (selectedIndex <= 0) {
                                        selectedIndex = menuItemCount - 1;
                                    } else {
                                        selectedIndex--;
                                    }

                                    // Volume changes as soon as a level is highlighted: LOW,
                                    // MEDIUM and HIGH are 1 to 3, giving 30, 60 and 90. OFF (0)
                                    // clears soundMenuIndex and stops the current track, leaving
                                    // the players' volume as it was.
                                    if (state == STATE_SOUND_MENU) {
                                        soundMenuIndex = selectedIndex;
                                        if (selectedIndex >= 1) {
                                            volumeLevel = selectedIndex;
                                            setVolume(0);
                                        } else {
                                            stopSound();
                                        }
                                    }
                                    // Highlighting a language applies it at once and reloads the
                                    // title image for it.
                                    if (state == STATE_LANGUAGE_MENU) {
                                        languageMenuIndex = selectedIndex;
                                        language = selectedIndex;
                                        loadTextImage();
                                    }
                                }

                                // Scrolls up one wrapped line, stopping at the first.
                                if (state == STATE_INSTRUCTIONS_MAN
                                        || state == STATE_INSTRUCTIONS_ABT) {
                                    if (lineScroll > 0) {
                                        lineScroll--;
                                    }
                                }

                                break;

                            case Canvas.DOWN:
                                if (state >= STATE_MAIN_MENU && state <= STATE_CONTINUE_MENU) {
                                    // Moving down from the last item wraps back to the first.
                                    if (selectedIndex >= menuItemCount - 1) {
                                        selectedIndex = 0;
                                    } else {
                                        selectedIndex++;
                                    }
                                    if (state == STATE_SOUND_MENU) {
                                        soundMenuIndex = selectedIndex;
                                        if (selectedIndex >= 1) {
                                            volumeLevel = selectedIndex;
                                            setVolume(0);
                                        } else {
                                            stopSound();
                                        }
                                    }
                                    if (state == STATE_LANGUAGE_MENU) {
                                        languageMenuIndex = selectedIndex;
                                        language = selectedIndex;
                                        loadTextImage();
                                    }
                                }
                                if (state == STATE_INSTRUCTIONS_MAN
                                        || state == STATE_INSTRUCTIONS_ABT) {
                                    // Stops once the last wrapped line is visible, using
                                    // visibleLines from the latest paint.
                                    if (lineScroll + visibleLines < totalLines) {
                                        lineScroll++;
                                    }
                                }
                                break;

                            case Canvas.FIRE:
                                // FIRE acts like -6 except in play, name entry, the two
                                // confirmation screens and the sound prompt, where only -6
                                // confirms.
                                if (state != STATE_RUNNING && state != STATE_NEW_SCORE
                                        && state != STATE_QUIT_LEVEL && state != STATE_EXIT_CONFIRM
                                        && state != STATE_SPLASHSCREEN_BACK) {
                                    handleSelect();
                                }
                                break;

                            default:
                                break;
                        }
                    } else {
                        // In play, any other key marks a surface request, which keyReleased
                        // clears.
                        surfaceRequested = true;
                    }
                }
                //------------------------------------------------------------------------------------------------------------------------------------------------------
                //                  STATE UPDATE
                //------------------------------------------------------------------------------------------------------------------------------------------------------
                switch (state) {
                    case STATE_SPLASHSCREEN_INIT:
                        // Each splash image stays up a little over 2 s. splashIndex indexes
                        // splashImages, and the state changes in the same tick it reaches 2, so
                        // paint never reads index 2.
                        if (System.currentTimeMillis() - stateStartTime > 2000L) {
                            splashIndex++;
                            if (splashIndex >= 2) {
                                state = STATE_MAIN_MENU;
                                refreshMenu();
                                // The splash images are released once both have been shown.
                                unloadImages(1);
                            }
                            // Restarting the clock here times the next splash image.
                            stateStartTime = System.currentTimeMillis();
                        }
                        break;

                    case STATE_MAIN_MENU:
                    case STATE_GAME_MENU:
                    case STATE_SOUND_MENU:
                    case STATE_LANGUAGE_MENU:
                    case STATE_CONTINUE_MENU:
                        // animate the menu cursor
                        menuCursor.nextFrame();
                        // Frames 0 and 1 alternate: reaching frame 2 jumps back to 0.
                        if (menuCursor.getFrame() == 2) {
                            menuCursor.setFrame(0);
                        }
                        break;


                    case STATE_RUNNING: {
                        // Game-action key states; any held game key makes swimUp true.
                        int keyStates = getKeyStates();
                        if (!playerDead) {

                            // sets if the player is swimming up
                            swimUp = (keyStates != 0);
                            // Covers held keys that do not show up in getKeyStates.
                            if (surfaceRequested) {
                                swimUp = true;
                            }

                            // simulate gravity
                            playerFish.setAccelerationY(300);

                            int playerFishVelocity = playerFish.getVelocityY();
                            int playerFishRefY = playerFish.getRefPixelY();
                            // Reference y 0 is the surface line. playerIsSwimmingUp means below it
                            // and rising, playerIsDeep means more than the player's own height
                            // below it, and playerHitTop means at or above it and still rising.
                            boolean playerIsSwimmingUp = playerFishRefY > 0 && playerFishVelocity < 0;
                            boolean playerIsDeep = playerFishRefY > playerFish.getHeight();
                            boolean playerHitTop = playerFishRefY <= 0 && playerFishVelocity < 0;

                            // push the fish upwards while a key is held, harder when it is sinking
                            if (swimUp && (playerIsSwimmingUp || playerIsDeep)) {
                                // A sinking player gets twice the push (-1300 against -650), so a
                                // fall reverses quickly.
                                if (playerFishVelocity > 0) {
                                    playerFish.applyImpulseY(-1300);
                                } else {
                                    playerFish.applyImpulseY(-650);
                                }
                            } else if (playerHitTop) {
                                playSound(1);
                            }
                            // update fish object sprite position dX

                            int startX0 = playerFish.getRefPixelX();
                            playerFish.update(frameDelta);
                            scrollDx = playerFish.getRefPixelX() - startX0;
                            // The animator runs at speed 20 while sinking and 80 while rising;
                            // setSpeed is called only when the speed changes.
                            if (!swimUp) {
                                if (playerAnimator.getSpeed() != 20) {
                                    playerAnimator.setSpeed(20);
                                }
                            } else if (playerAnimator.getSpeed() != 80) {
                                playerAnimator.setSpeed(80);
                            }

                            // Same two-frame cycle as the menu cursor: frame 2 resets to 0.
                            playerFish.nextFrame();
                            if (playerFish.getFrame() == 2) {
                                playerFish.setFrame(0);
                            }

                            // ------
                            //  Emit a bubble from the fish while it is below the surface
                            if (playerFish.getY() > 0) {
                                // Each tick spent below the surface reuses the next bubble of the
                                // 12-bubble ring, so at most 12 are in flight and the oldest one
                                // is recycled.
                                Sprite bubble = bubbles[bubbleIndex];
                                bubbleIndex++;
                                if (bubbleIndex == bubbles.length) {
                                    bubbleIndex = 0;
                                }
                                bubble.setVisible(true);
                                // Placed half the player's width left of its reference point and 5
                                // px below it.
                                bubble.setRefPixelPosition(
                                        playerFish.getRefPixelX() - (playerFish.getWidth() / 2),
                                        playerFish.getRefPixelY() + 5);
                            }
                        } else {
                            //player die
                            if (playerFish.getY() > canvasHeight) {
                                // Set once the player's top is below y 220. The dead player sinks
                                // 8 px per tick with no physics update.
                                gameOver = true;
                            }
                            // .. and down down down..
                            playerFish.move(0, 8);
                        }
                        // Every bubble moves each tick, visible or not, and each one consumes one
                        // step of randomSeed.
                        for (int i = 0; i < bubbles.length; i++) {
                            Sprite sprite = bubbles[i];
                            // bubbles drift randomly sideways while rising
                            randomSeed = randomSeed * -554899859 + 11 & 0x00ffffff;
                            // (randomSeed >>> 8) is 0 to 65535, so % 4 - 2 moves the bubble -2 to
                            // 1 px sideways while it rises 2 px.
                            sprite.move((randomSeed >>> 8) % 4 - 2, -2);

                            // Hidden at reference y 32 or less, or when touching either seabed
                            // segment, tested pixel by pixel.
                            if (sprite.getRefPixelY() <= 32
                                    || sprite.collidesWith(seabedLayer1, true)
                                    || sprite.collidesWith(seabedLayer2, true)) {
                                sprite.setVisible(false);
                            }
                        }

                        // Visible obstacles animate and move. A moving one stops once it leaves
                        // the 0 to 208 band or touches either segment's bounding boxes, and it
                        // returns to the pool (hidden) when its 41 px width is fully left of the
                        // camera.
                        for (int i = 0; i < jellyfish.length; i++) {
                            ActorSprite sprite = jellyfish[i];
                            if (sprite.isVisible()) {
                                jellyfishAnimators[i].update(frameDelta);
                                sprite.update(frameDelta);
                                if (sprite.isMoving()) {
                                    // 208 is canvasHeight - 12, the bottom of the 13-row seabed; y
                                    // + 32 is the obstacle's lower edge.
                                    if (sprite.getY() < 0
                                            || sprite.getY() + 32 >= canvasHeight - 12
                                            || sprite.collidesWith(seabedLayer1, false)
                                            || sprite.collidesWith(seabedLayer2, false)) {
                                        sprite.setMoving(false);
                                    }
                                }
                                if (sprite.getX() + 41 < cameraX) {
                                    sprite.setVisible(false);
                                }
                            }
                        }

                        // Dragonfly
                        if (dragonfly.isVisible()) {
                            // Missing the dragonfly, so that it leaves the view on the left,
                            // resets the catch value to 250.
                            if (dragonfly.getX() + dragonfly.getWidth() <= cameraX) {
                                dragonfly.setVelocityX(0);
                                dragonfly.setVisible(false);
                                dragonflyAnimator.stop();
                                pointsValue = 250;
                            } else {
                                // Once the player has passed it, the dragonfly matches the
                                // player's x speed for 3, 4 or 5 s and then drops back to 75 and
                                // falls behind. While ahead of the player it also flies at 75, so
                                // the faster player catches up.
                                if (dragonfly.getRefPixelX() <= playerFish.getRefPixelX()) {
                                    if (dragonflyTimer == 0) {
                                        // 3 + nextRandom(3000) / 1000 is 3, 4 or 5, giving 3000 to
                                        // 5000 ms from now.
                                        dragonflyTimer = (int) System.currentTimeMillis() + (3 + nextRandom(3000) / 1000) * 1000;
                                    }
                                    if ((int) System.currentTimeMillis() < dragonflyTimer) {
                                        dragonfly.setVelocityX(playerFish.getVelocityX());
                                    } else {
                                        dragonfly.setVelocityX(75);
                                    }
                                } else {
                                    dragonfly.setVelocityX(75);
                                }
                                dragonfly.update(frameDelta);
                                dragonflyAnimator.update(frameDelta);
                            }
                        }

                        // Points 
                        if (pointsSprite.isVisible()) {
                            // The points display ends when it scrolls off the left edge.
                            if (pointsSprite.getX() + pointsSprite.getWidth() < cameraX) {
                                pointsSprite.setVisible(false);
                                currentPointsAnimator.stop();
                            } else {
                                currentPointsAnimator.update(frameDelta);
                            }
                        }

                        // Collisions only matter while the player is alive.
                        if (!playerDead) {
                            boolean playerHit = false;
                            for (int i = 0; i < jellyfish.length; i++) {
                                ActorSprite jellyfish1 = jellyfish[i];
                                if (jellyfish1.isVisible()) {
                                    // Obstacles and seabed are tested pixel by pixel; the
                                    // dragonfly catch below uses bounding boxes.
                                    if (jellyfish1.collidesWith(playerFish, true)) {
                                        playerHit = true;
                                        break;
                                    }
                                }
                            }
                            if (playerHit || playerFish.collidesWith(seabedLayer1, true) || playerFish.collidesWith(seabedLayer2, true)) {
                                playSound(3);
                                // scrollDx stays 0 from here on, because only the living branch
                                // recomputes it, so the camera and backgrounds stop while the
                                // player sinks.
                                scrollDx = 0;
                                playerDead = true;
                                // The death frame sequence replaces the swim frames, and paint
                                // steps through it.
                                playerFish.setFrameSequence(fishFrameSequence);
                                playerFish.setAccelerationY(0);
                                playerFish.setVelocityX(0);
                                playerFish.setVelocityY(-playerFish.getHeight() / 2);
                            }

                            if (dragonfly.isVisible() && playerFish.collidesWith(dragonfly, false)) {
                                dragonfly.setVisible(false);
                                dragonflyAnimator.stop();
                                // The current value is added before it steps up: three catches in
                                // a row add 250 + 500 + 1000 = 1750.
                                bonusScore += pointsValue;
                                // The animator started is the one paired with the new value. At
                                // 2000 the value stays the same and the Max animator is used.
                                switch (pointsValue) {
                                    case 250:
                                        pointsValue = 500;
                                        currentPointsAnimator = pointsAnimator500;
                                        break;

                                    case 500:
                                        pointsValue = 1000;
                                        currentPointsAnimator = pointsAnimator1000;
                                        break;

                                    case 1000:
                                        pointsValue = 2000;
                                        currentPointsAnimator = pointsAnimator2000;
                                        break;


                                    case 2000:
                                        pointsValue = 2000;
                                        currentPointsAnimator = pointsAnimator2000Max;
                                        break;
                                }

                                pointsSprite.setVisible(true);
                                // Shown at the top of the world, one points-sprite width to the
                                // right of the player's left edge.
                                pointsSprite.setRefPixelPosition(
                                        playerFish.getX() + pointsSprite.getWidth(), 0);
                                currentPointsAnimator.start();
                                playSound(2);
                            }

                        }

                        // At world x 6000, distance reaches 1000, the first narrowing of the gap.
                        distance = playerFish.getRefPixelX() / 6;
                        // -------------------------
                        //  minimum gap between floor and ceiling, narrowing with distance
                        // -------------------------
                        if (distance >= 3000 && !dragonfly.isVisible()) {
                            // Levels 8 and 7 apply only while no dragonfly is visible; with one on
                            // screen, any distance from 1000 up keeps level 9.
                            obstacleLevel = 7;
                        } else if (distance >= 2000 && !dragonfly.isVisible()) {
                            obstacleLevel = 8;
                        } else if (distance >= 1000) {
                            obstacleLevel = 9;
                        } else {
                            obstacleLevel = 10;
                        }
                        /* CAMERA SECTION */
                        int playerY = playerFish.getY();
                        int playerBottomY = playerFish.getY() + playerFish.getHeight();
                        // At or above the surface, the camera jumps to the player's y, showing the
                        // sky.
                        if (playerY <= 0) {
                            cameraY = playerY;
                        }
                        // Dead zone between one third and two thirds of the view (73 and 146 px
                        // for a 220 px view); the camera moves only when the player leaves it.
                        int topThreshold = (cameraY + (viewHeight / 3));
                        int bottomThreshold = (cameraY + (viewHeight * 2) / 3);
                        if (cameraY > 0 && playerY < topThreshold) {
                            cameraY -= topThreshold - playerY;
                        } else if (playerBottomY > bottomThreshold) {
                            cameraY += playerBottomY - bottomThreshold;
                        }

                        // Clamp to the bottom of the seabed at 208. With a 220 px view this caps
                        // cameraY at 208 - 220 = -12.
                        if (cameraY + viewHeight > canvasHeight - 12) {
                            cameraY = (canvasHeight - 12) - viewHeight;
                        }

                        // update the viewport
                        cameraX += scrollDx;
                        layers.setViewWindow(cameraX, cameraY, viewWidth, viewHeight);
                        if (!playerDead) {
                            // Backgrounds move 1 px less than the camera, so on screen they drift
                            // left 1 px per tick, slower than the terrain.
                            backgroundSprite1.move(scrollDx - 1, 0);
                            backgroundSprite2.move(scrollDx - 1, 0);

                            // move the background sprite that left the view behind the other one
                            int width = currentBackground.getWidth();
                            int spriteX = currentBackground.getX();
                            // When the left background is fully behind the camera, it jumps two
                            // widths ahead, past its partner, and the partner becomes the left
                            // one.
                            if (spriteX + width <= cameraX) {
                                currentBackground.move(currentBackground.getWidth() * 2, 0);
                                currentBackground = currentBackground.equals(backgroundSprite1) ? backgroundSprite2 : backgroundSprite1;
                            }

                            // One segment is 11 tiles of 16 px, which is 176 px, one screen.
                            int screenWidth = 11 * 16;
                            int currentSegmentX = currentSeabed.getX();
                            // A segment fully left of the camera jumps 352 px, past its partner,
                            // and is regenerated. Its floor and ceiling continue from where the
                            // previous segment ended.
                            if (currentSegmentX + screenWidth <= cameraX) {
                                currentSeabed.move(screenWidth * 2, 0);
                                generateTerrain(currentSeabed);
                                for (int col = 0; col < 11; col++) {
                                    // A column is skipped when it has a recorded ceiling row and
                                    // its floor-to-ceiling gap in rows is at most obstacleLevel.
                                    // For example, floor 11 and ceiling 2 leave 9 rows, which
                                    // blocks levels 9 and 10 but not 7 or 8.
                                    boolean topBlocked = ceilingHeights[col] >= 0;
                                    boolean bottomBlocked = floorHeights[col] - ceilingHeights[col] <= obstacleLevel;
                                    // Column world x is segment x plus col * 16; col is under 16,
                                    // so & 0xf leaves it unchanged. The minimum spacing is the
                                    // player's width times 3 to 5, which is 165 to 275 px for the
                                    // 55 px frame. nextRandom is drawn for every column, whether
                                    // an obstacle is placed or not.
                                    boolean tooCloseToLast = (currentSeabed.getX() + ((col & 0xf) << 4)) - lastObstacleX < playerFish.getWidth() * (3 + nextRandom(3));
                                    /* No obstacle if it is too close to the previous one,
                                    or where the ceiling leaves too narrow a gap */
                                    if (tooCloseToLast) {
                                        continue;
                                    }
                                    if (topBlocked && bottomBlocked) {
                                        continue;
                                    }

                                    ActorSprite o = null;
                                    int j;
                                    // Takes the first hidden obstacle from the pool of four and
                                    // reactivates it.
                                    for (j = 0; j < jellyfish.length; j++) {
                                        o = jellyfish[j];
                                        if (!o.isVisible()) {
                                            o.setVisible(true);
                                            o.setMoving(true);
                                            break;
                                        }
                                    }
                                    // If none is free, no further obstacles go into this segment.
                                    if (j == jellyfish.length) {
                                        break;// ran out of reusable obstacle objects
                                    }

                                    int obstacleX = currentSeabed.getX() + ((col & 0xf) << 4);
                                    lastObstacleX = obstacleX;
                                    // One side starts near the bottom of the view (y 156) moving
                                    // up at -28, the other at y 32 moving down at 28. Each is
                                    // stepped 2 px at a time until it no longer overlaps filled
                                    // cells of the new segment.
                                    if (nextObstacleTop) {
                                        o.setRefPixelPosition(obstacleX, viewHeight - 64);
                                        o.setVelocityY(-28); // up
                                        // move up out of the terrain
                                        while (o.collidesWith(currentSeabed, false)) {
                                            o.move(0, -2);
                                        }
                                    } else {
                                        o.setRefPixelPosition(obstacleX, 32);
                                        o.setVelocityY(28); // down
                                        // move down out of the terrain
                                        while (o.collidesWith(currentSeabed, false)) {
                                            o.move(0, 2);
                                        }
                                    }
                                    // alternate the starting side of the next obstacle
                                    jellyfishTop[j] = nextObstacleTop;
                                    nextObstacleTop = !nextObstacleTop;
                                }// ends the generation of obstacles

                                // Spawns at the top of the new segment's right end. segmentCount >
                                // 5 means from the sixth generated segment on, counting the two
                                // made in resetGame.
                                if (segmentCount > 5 && !dragonfly.isVisible()) {
                                    dragonfly.setRefPixelPosition(
                                            currentSeabed.getX() + screenWidth - dragonfly.getWidth(), 0);
                                    dragonfly.setVisible(true);
                                    dragonflyTimer = 0;
                                    dragonflyAnimator.start();
                                }
                                // The other segment is now the leftmost one.
                                currentSeabed = currentSeabed.equals(seabedLayer1) ? seabedLayer2 : seabedLayer1;
                            } // ends the generation of new terrain
                        }

                        break;
                    }

                    case STATE_GAME_OVER:

                        // After 2 s, isHighScore(0) holds only while the lowest table entry is 0
                        // or less.
                        if (System.currentTimeMillis() - stateStartTime > 2000L) {
                            if (isHighScore(0)) {
                                state = STATE_NEW_SCORE;
                                // Clears all six name slots before entry begins.
                                for (int i = MAX_NAME_LENGTH - 1; i >= 0; i--) {
                                    nameChars[i] = ' ';
                                }

                                nameCursor = 0;
                                enteringName = true;
                            } else {
                                state = STATE_HIGH_SCORE;
                            }
                        }
                        break;

                    default:
                        break;
                }

                // serviceRepaints waits until paint has run, so the frame shows exactly the state
                // this tick produced.
                repaint();
                serviceRepaints();

                // Menu music: while sound is on and the canvas is shown, track 0 is restarted
                // whenever it is not playing, except on the sound prompt, the game menu, pause and
                // play.
                if (isShown()) {
                    if (soundMenuIndex >= 1
                            && !((state == STATE_SPLASHSCREEN_BACK)
                            || (state == STATE_GAME_MENU) || (state == STATE_PAUSE) || (state == STATE_RUNNING))) {
                        if (musicPlayers[0].getState() != Player.STARTED) {
                            playSound(0);
                        }
                    }
                }
            } else {
                // running is cleared by confirming exit (STATE_EXIT_CONFIRM) or by RSK in STATE_EXIT.
                // Images are dropped after destroyApp.
                midlet.destroyApp(true);
                unloadImages(2);
                return;
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed here instead of leaving run.
            System.out.println(" Exception in the main thread " + e.getMessage());
        }
    }

    /**
     * Draws the screen for the current state on a fixed 176 by 220 area. Several branches change
     * the shared font metrics through setFontSize, so positions depend on the calls made earlier
     * in the same branch. During play it also advances the death animation, so that animation is
     * paced by repaints.
     */
    public final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 176, 220);
        int savedMenuTextY = 0;
        switch (state) {
            case STATE_SPLASHSCREEN_INIT:
                // splashIndex is 0 or 1 here; the second image also gets the title.
                g.drawImage(splashImages[splashIndex], 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                if (splashIndex == 1) {
                    g.drawImage(titleImage, 88, 12, Graphics.HCENTER | Graphics.TOP);
                }
                break;

            case STATE_MAIN_MENU:
            case STATE_GAME_MENU:
            case STATE_SOUND_MENU:
            case STATE_LANGUAGE_MENU:
                // Reloaded on each menu paint, so the title follows language changes immediately.
                loadTextImage();

                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(titleImage, 88, 12, Graphics.HCENTER | Graphics.TOP);
                // Saved so that a header can push the items down and the original Y can be
                // restored at the end.
                savedMenuTextY = menuTextY;

                setFontSize(0);

                // The header is drawn with size 0 metrics, then the items switch to size 1, so
                // their spacing becomes 9 + 5 = 14 px instead of 17.
                if (state == STATE_SOUND_MENU) {
                    String soundString = "";

                    if (language == 0) {
                        soundString = "\u8072\u97F3";
                    } else if (language == 1) {
                        soundString = "\u58F0\u97F3";
                    } else {
                        soundString = "SOUNDS";
                    }

                    drawOutlinedString(g, soundString, 88, menuTextY, Graphics.HCENTER | Graphics.TOP, 1);
                    savedMenuTextY = menuTextY;
                    // fontHeight is still 12 here, so the items start 17 px below the header.
                    menuTextY = menuTextY + fontHeight + 5;

                    setFontSize(1);
                }

                if (state == STATE_LANGUAGE_MENU) {// language settings
                    String languageTitle = "";

                    if (language == 0) {
                        languageTitle = "\u8a9e\u8a00";
                    } else if (language == 1) {
                        languageTitle = "\u8a9e\u8a00";
                    } else {
                        languageTitle = "LANGUAGE";
                    }

                    drawOutlinedString(g, languageTitle, 88, menuTextY, Graphics.HCENTER | Graphics.TOP, 1);
                    savedMenuTextY = menuTextY;
                    menuTextY = menuTextY + fontHeight + 5;

                    setFontSize(1);
                }

                // Items are fontHeight + 5 apart from menuTextY. The label row is state itself,
                // which works only for the menu states 0 to 4.
                for (int i = 0; i < menuItemCount; i++) {
                    if (i == selectedIndex) {
                        if (language == 0) {
                            // The cursor sprite sits 10 px above the item for the Chinese label
                            // sets and 20 px above for English.
                            menuCursor.setPosition(0, menuTextY + (i * (fontHeight + 5)) - 10);
                        } else if (language == 1) {
                            menuCursor.setPosition(0, menuTextY + (i * (fontHeight + 5)) - 10);
                        } else {
                            menuCursor.setPosition(0, menuTextY + (i * (fontHeight + 5)) - 20);
                        }

                        menuCursor.paint(g);

                        // Selected option with the cursor next to it
                        if (language == 0) {
                            drawOutlinedString(g, menuTextsTraditional[state][i], 88, menuTextY + (i * (fontHeight + 5)), Graphics.HCENTER | Graphics.TOP, 0);
                        } else if (language == 1) {
                            drawOutlinedString(g, menuTextsSimplified[state][i], 88, menuTextY + (i * (fontHeight + 5)), Graphics.HCENTER | Graphics.TOP, 0);
                        } else {
                            drawOutlinedString(g, menuTextsEnglish[state][i], 88, menuTextY + (i * (fontHeight + 5)), Graphics.HCENTER | Graphics.TOP, 0);
                        }
                    } else {
                        if (language == 0) {
                            drawOutlinedString(g, menuTextsTraditional[state][i], 88, menuTextY + (i * (fontHeight + 5)), Graphics.HCENTER | Graphics.TOP, 0);
                        } else if (language == 1) {
                            drawOutlinedString(g, menuTextsSimplified[state][i], 88, menuTextY + (i * (fontHeight + 5)), Graphics.HCENTER | Graphics.TOP, 0);
                        } else {
                            drawOutlinedString(g, menuTextsEnglish[state][i], 88, menuTextY + (i * (fontHeight + 5)), Graphics.HCENTER | Graphics.TOP, 0);
                        }
                    }
                }

                // Only the sound and language menus offer BACK, which is handled by RSK in run.
                if (state != STATE_GAME_MENU && state != STATE_MAIN_MENU) {
                    if (language == 0) {
                        drawSoftKeys(g, null, "\u56de\u4e0a\u9801");// back
                    } else if (language == 1) {
                        drawSoftKeys(g, null, "\u56de");// back
                    } else {
                        drawSoftKeys(g, null, "BACK");
                    }
                }
                // Undoes the header shift, so the next paint and refreshMenu start from the same
                // Y.
                if (state == STATE_SOUND_MENU || state == STATE_LANGUAGE_MENU) {
                    menuTextY = savedMenuTextY;
                }
                break;

            case STATE_NEW_SCORE:
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                setFontSize(0);
                if (language == 0) {
                    // Prompt at size 0, 4 * 12 = 48 px above the centre line.
                    drawOutlinedString(g, "\u8F38\u5165\u4F60\u7684\u540D\u5B57 ", 88, 110 - 4 * fontHeight, Graphics.HCENTER | Graphics.TOP, 0);
                } else if (language == 1) {
                    drawOutlinedString(g, "\u8F93\u5165\u4F60\u7684\u540D\u5B57 ", 88, 110 - 4 * fontHeight, Graphics.HCENTER | Graphics.TOP, 0);
                } else {
                    drawOutlinedString(g, "ENTER NAME ", 88, 110 - 4 * fontHeight, Graphics.HCENTER | Graphics.TOP, 0);
                }
                setFontSize(1);
                // All six slots are drawn, padding spaces included; the centred underscore moves 4
                // px per typed character.
                drawOutlinedString(g, new String(nameChars), 88, 110 - fontHeight / 2, Graphics.HCENTER | Graphics.TOP, 1);
                drawOutlinedString(g, "_", 88 + nameCursor * 4, (110 - fontHeight / 2) + 3, Graphics.HCENTER | Graphics.TOP, 1);

                // CLEAR and NEXT appear only once a character exists: releasing -6 deletes one
                // character and RSK saves.
                if (nameCursor > 0) {

                    // Name can be cleared or proceed
                    if (language == 0) {
                        drawSoftKeys(g, "\u6E05\u9664", "\u4E0B\u4E00\u9801");// clear, next page
                    } else if (language == 1) {
                        drawSoftKeys(g, "\u6E05\u9664", "\u4E0B\u4E00\u9875"); // clear, next page
                    } else {
                        drawSoftKeys(g, "CLEAR", "NEXT");
                    }
                }
                break;

            case STATE_HIGH_SCORE:
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(titleImage, 88, 12, Graphics.HCENTER | Graphics.TOP);
                setFontSize(0);

                if (language == 0) {
                    drawOutlinedString(g, "\u5206\u6578", 88, 12 + titleImage.getHeight() + 5, Graphics.HCENTER | Graphics.TOP, 0);
                } else if (language == 1) {
                    drawOutlinedString(g, "\u5206\u6570", 88, 12 + titleImage.getHeight() + 5, Graphics.HCENTER | Graphics.TOP, 0);
                } else {
                    drawOutlinedString(g, "HIGHSCORES", 88, 12 + titleImage.getHeight() + 5, Graphics.HCENTER | Graphics.TOP, 0);
                }

                setFontSize(1);

                // Slots with score 0, such as the XXX placeholders, are not listed. Names are
                // right-aligned at x 68 and scores left-aligned at x 108.
                for (int i = 0; i < 5; i++) {
                    if (highScores[i] > 0) {
                        drawOutlinedString(g, highScoreNames[i] + "", 68, (12 + titleImage.getHeight() + 5) + (fontHeight * 3) + (i * (fontHeight + 5)), Graphics.RIGHT | Graphics.TOP, 1);
                        drawOutlinedString(g, highScores[i] + "", 108, (12 + titleImage.getHeight() + 5) + (fontHeight * 3) + (i * (fontHeight + 5)), Graphics.LEFT | Graphics.TOP, 1);
                    }
                }

                // NEXT after name entry, BACK when opened from the main menu; RSK goes to the main
                // menu either way.
                if (highScorePage == 1) {
                    if (language == 0) {
                        drawSoftKeys(g, null, "\u4E0B\u4E00\u9801");// next page
                    } else if (language == 1) {
                        drawSoftKeys(g, null, "\u4E0B\u4E00\u9875"); // next page
                    } else {
                        drawSoftKeys(g, null, "NEXT");// next page
                    }
                } else {
                    if (language == 0) {
                        drawSoftKeys(g, null, "\u56de\u4e0a\u9801");// back
                    } else if (language == 1) {
                        drawSoftKeys(g, null, "\u56de");// back
                    } else {
                        drawSoftKeys(g, null, "BACK");
                    }
                }
                break;

            case STATE_RUNNING:

                g.setColor(0x62BBF1);
                // Sky colour behind the sky image and layers.
                g.fillRect(0, 0, canvasWidth, 220);

                g.drawImage(skyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Layers are drawn 2 * fontHeight + 2 px down to leave room for the two HUD lines;
                // fontHeight is whatever the last setFontSize call left.
                layers.paint(g, 0, (fontHeight * 2) + 2);

                setFontSize(1);

                if (language == 0) {
                    // Score is distance + bonusScore; BEST is the top table entry, not this
                    // session's best.
                    drawOutlinedString(g, "\u5206\u6578: " + (distance + bonusScore), 0, 0, Graphics.LEFT | Graphics.TOP, 1);
                    drawOutlinedString(g, "\u6700\u4F73: " + highScores[0], 0, fontHeight + 10, Graphics.LEFT | Graphics.TOP, 1);
                } else if (language == 1) {
                    drawOutlinedString(g, "\u5206\u6570: " + (distance + bonusScore), 0, 0, Graphics.LEFT | Graphics.TOP, 1);
                    drawOutlinedString(g, "\u6700\u4F73: " + highScores[0], 0, fontHeight + 10, Graphics.LEFT | Graphics.TOP, 1);
                } else {
                    drawOutlinedString(g, "SCORE: " + (distance + bonusScore), 0, 0, Graphics.LEFT | Graphics.TOP, 1);
                    drawOutlinedString(g, "BEST: " + highScores[0], 0, fontHeight + 10, Graphics.LEFT | Graphics.TOP, 1);
                }

                // Advances one death frame per paint; on the last entry the player is hidden and
                // stays on that frame.
                if (playerDead) {
                    if (playerFish.getFrame() == playerFish.getFrameSequenceLength() - 1) {
                        playerFish.setFrame(playerFish.getFrameSequenceLength() - 1);
                        playerFish.setVisible(false);
                    } else {
                        playerFish.nextFrame();
                    }

                    // Once the player has sunk out of view: high-score wording when the total
                    // reaches the lowest table entry, otherwise retry wording. Either way, key -6
                    // continues through handleSelect.
                    if (gameOver) {
                        if (isHighScore(distance + bonusScore)) {
                            if (language == 0) {
                                drawOutlinedString(g, "\u606D\u559C\u4F60\u7372\u5F97\u5206\u6578", 88, 110 - fontHeight, Graphics.HCENTER | Graphics.TOP, 1);
                                drawOutlinedString(g, "\u9078\u64C7\u7E7C\u7E8C\u4E26", 88, 110 + (3 * fontHeight), Graphics.HCENTER | Graphics.TOP, 1);
                                drawOutlinedString(g, "\u8F38\u5165\u4F60\u7684\u540D\u5B57", 88, 110 + (5 * fontHeight), Graphics.HCENTER | Graphics.TOP, 1);
                            } else if (language == 1) {
                                drawOutlinedString(g, "\u606D\u559C\u4F60\u83B7\u5F97\u5206\u6570", 88, 110 - fontHeight, Graphics.HCENTER | Graphics.TOP, 1);
                                drawOutlinedString(g, "\u9009\u62E9\u7EE7\u7EED\u5E76", 88, 110 + (3 * fontHeight), Graphics.HCENTER | Graphics.TOP, 1);
                                drawOutlinedString(g, "\u8F93\u5165\u4F60\u7684\u540D\u5B57", 88, 110 + (5 * fontHeight), Graphics.HCENTER | Graphics.TOP, 1);
                            } else {
                                drawOutlinedString(g, "CONGRATULATIONS", 88, 110 - fontHeight, Graphics.HCENTER | Graphics.TOP, 1);
                                drawOutlinedString(g, "HIGH SCORE!", 88, 110 + fontHeight, Graphics.HCENTER | Graphics.TOP, 1);
                                drawOutlinedString(g, "SELECT CONTINUE TO", 88, 110 + (3 * fontHeight), Graphics.HCENTER | Graphics.TOP, 1);
                                drawOutlinedString(g, "ENTER YOUR NAME", 88, 110 + (5 * fontHeight), Graphics.HCENTER | Graphics.TOP, 1);
                            }

                        } else {
                            if (language == 0) {
                                drawOutlinedString(g, "\u518D\u8A66\u4E00\u6B21!", 88, 110 - fontHeight, Graphics.HCENTER | Graphics.TOP, 1);
                                drawOutlinedString(g, "\u9078\u64C7\u7E7C\u7E8C\u4E26\u91CD\u65B0\u958B\u59CB", 88, 110 + fontHeight, Graphics.HCENTER | Graphics.TOP, 1);
                            } else if (language == 1) {
                                drawOutlinedString(g, "\u518D\u8BD5\u4E00\u6B21!", 88, 110 - fontHeight, Graphics.HCENTER | Graphics.TOP, 1);
                                drawOutlinedString(g, "\u9009\u62E9\u7EE7\u7EED\u5E76\u91CD\u65B0\u5F00\u59CB", 88, 110 + fontHeight, Graphics.HCENTER | Graphics.TOP, 1);
                            } else {
                                drawOutlinedString(g, "TRY AGAIN!", 88, 110 - fontHeight, Graphics.HCENTER | Graphics.TOP, 1);
                                drawOutlinedString(g, "SELECT CONTINUE TO", 88, 110 + fontHeight, Graphics.HCENTER | Graphics.TOP, 1);
                                drawOutlinedString(g, "RESTART", 88, 110 + (3 * fontHeight), Graphics.HCENTER | Graphics.TOP, 1);
                            }
                        }

                        if (language == 0) {
                            drawSoftKeys(g, "\u7E7C\u7E8C", null);
                        } else if (language == 1) {
                            drawSoftKeys(g, "\u7EE7\u7EED", null);
                        } else {
                            drawSoftKeys(g, "CONTINUE", null);
                        }
                    }
                }
                break;
            case STATE_GAME_OVER:
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                if (language == 0) {
                    drawOutlinedString(g, " \u904a\u6232\u7d50\u675f ", 88, 110, Graphics.HCENTER | Graphics.TOP, 0);
                } else if (language == 1) {
                    drawOutlinedString(g, " \u6E38\u620F\u7ED3\u675F ", 88, 110, Graphics.HCENTER | Graphics.TOP, 0);
                } else {
                    drawOutlinedString(g, " GAME OVER ", 88, 110, Graphics.HCENTER | Graphics.TOP, 0);
                }
                break;

            case STATE_PAUSE:
                setFontSize(1);
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(titleImage, 88, 12, Graphics.HCENTER | Graphics.TOP);
                if (language == 0) {
                    drawOutlinedString(g, "\u6309\u9078\u64c7\u9375\u7e7c\u7e8c\u904a\u6232", 88, 110 - fontHeight, Graphics.HCENTER | Graphics.TOP, 1);
                    drawSoftKeys(g, "\u9078\u64C7", null);
                } else if (language == 1) {
                    drawOutlinedString(g, "\u6309\u9009\u62E9\u952E\u7EE7\u7EED\u6E38\u620F", 88, 110 - fontHeight, Graphics.HCENTER | Graphics.TOP, 1);
                    drawSoftKeys(g, "\u9009\u62E9", null);
                } else {
                    drawOutlinedString(g, "PRESS SELECT TO", 88, 110 - fontHeight, Graphics.HCENTER | Graphics.TOP, 1);
                    drawOutlinedString(g, "CONTINUE GAME", 88, 110 + fontHeight + 5, Graphics.HCENTER | Graphics.TOP, 1);
                    drawSoftKeys(g, "SELECT", null);
                }

                break;
            // Shared by help, about, both confirmations and the sound prompt. All of them draw
            // wrappedLines, so the right text must have been wrapped when the state was entered.
            case STATE_INSTRUCTIONS_MAN:
            case STATE_INSTRUCTIONS_ABT:
            case STATE_QUIT_LEVEL:
            case STATE_EXIT_CONFIRM:
            case STATE_SPLASHSCREEN_BACK:

                setFontSize(1);
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(titleImage, 88, 12, Graphics.HCENTER | Graphics.TOP);
                if (state == STATE_INSTRUCTIONS_MAN || state == STATE_INSTRUCTIONS_ABT) {
                    String titleText = "";
                    if (state == STATE_INSTRUCTIONS_MAN) {
                        if (language == 0) {
                            titleText = "\u5E6B\u52A9";
                        } else if (language == 1) {
                            titleText = "\u5E2E\u52A9";
                        } else {
                            titleText = "HELP";
                        }
                    }
                    if (state == STATE_INSTRUCTIONS_ABT) {
                        if (language == 0) {
                            titleText = "\u95DC\u65BC";
                        } else if (language == 1) {
                            titleText = "\u5173\u4E8E";
                        } else {
                            titleText = "ABOUT";
                        }
                    }
                    // Shifts drawing 5 px right; undone right after.
                    g.translate(5, 0);
                    setFontSize(0);
                    drawOutlinedString(g, titleText, 88, 12 + titleImage.getHeight() + 5, Graphics.HCENTER | Graphics.TOP, 0);
                    setFontSize(1);
                    // Text starts below the title and heading, and the height passed in decides
                    // visibleLines.
                    drawScrollingText(g, 88, 12 + titleImage.getHeight() + 15 + 12, Graphics.HCENTER | Graphics.TOP, 1, 0, 220 - (12 + titleImage.getHeight() + 30 + 12 + 6));
                    g.translate(-5, 0);
                    if (language == 0) {
                        drawSoftKeys(g, null, "\u56de\u4e0a\u9801");// back
                    } else if (language == 1) {
                        drawSoftKeys(g, null, "\u56de");// back
                    } else {
                        drawSoftKeys(g, null, "BACK");
                    }
                } else {
                    g.translate(5, 0);
                    // Confirmations and the sound prompt start just above mid-screen.
                    drawScrollingText(g, 88, 110 - fontHeight, Graphics.HCENTER | Graphics.TOP, 1, 0, 220 - (12 + titleImage.getHeight() + 10 + 12 + 6));
                    g.translate(-5, 0);
                    if (language == 0) {
                        // The left label goes with key -6, handled in handleSelect, and the right
                        // with -7, handled in run.
                        drawSoftKeys(g, "\u662F", "\u5426");
                    } else if (language == 1) {
                        drawSoftKeys(g, "\u662F", "\u5426");
                    } else {
                        drawSoftKeys(g, "YES", "NO");
                    }
                }

                // scroll arrows: left half of the image points up, right half points down
                if (lineScroll > 0) {
                    // The clip covers only the right half of the right-anchored image, so only
                    // that half shows, ending 5 px left of centre.
                    g.setClip(88 - 5 - arrowImage.getWidth() / 2, 220 - arrowImage.getHeight(), arrowImage.getWidth() / 2, arrowImage.getHeight());
                    g.drawImage(arrowImage, 88 - 5, 220 - arrowImage.getHeight(), Graphics.TOP | Graphics.RIGHT);
                }

                if (lineScroll + visibleLines < totalLines) {
                    // The clip covers only the left half of the left-anchored image, so only that
                    // half shows, starting 5 px right of centre.
                    g.setClip(88 + 5, 220 - arrowImage.getHeight(), arrowImage.getWidth() / 2, arrowImage.getHeight());
                    g.drawImage(arrowImage, 88 + 5, 220 - arrowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                // Restores the full-screen clip for later drawing.
                g.setClip(0, 0, 176, 220);
                break;

            // STATE_EXIT.
            case 50:
                if (language == 0) {
                    drawOutlinedString(g, "\u904A\u6232\u5DF2\u8D85\u904E\u6642\u9593", 88, 110, Graphics.HCENTER | Graphics.TOP, 0);
                    drawSoftKeys(g, null, "\u9000\u51FA");
                } else if (language == 1) {
                    drawOutlinedString(g, "\u6E38\u620F\u5DF2\u8D85\u8FC7\u65F6\u95F4", 88, 110, Graphics.HCENTER | Graphics.TOP, 0);
                    drawSoftKeys(g, null, "\u9000\u51FA");
                } else {
                    drawOutlinedString(g, "GAME EXPIRED", 88, 110, Graphics.HCENTER | Graphics.TOP, 0);
                    drawSoftKeys(g, null, "EXIT");
                }
                break;

            default:
                break;
        }

    }

    /**
     * Only buffers the code for the next run tick; an earlier press that has not been handled yet
     * is overwritten.
     */
    protected final void keyPressed(int keyCode) {
        pendingKeyCode = keyCode;
        keyPending = true;
    }

    /**
     * Key releases drive multi-tap name entry outside play and end a surface request during play.
     */
    protected final void keyReleased(int keyCode) {
        if (state != STATE_RUNNING) {
            if (enteringName) {
                // Keys 2 to 9 type letters. The first letter of key code k is k + 15 + 2 * (k -
                // 50): key 2 (code 50) gives 65, 'A', key 3 gives 'D' and key 7 gives 'P'. Keys 8
                // and 9 use 'T' and 'W' directly.
                if (keyCode > Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
                    // A repeat of the same key within 1 s replaces the last character: the cursor
                    // steps back, the tap count grows and the next letter of that key is written.
                    if (lastKey == keyCode && keyRepeatDeadline > System.currentTimeMillis() && nameCursor > 0) {
                        nameCursor--;
                        keyRepeatCount++;
                        keyRepeatDeadline = System.currentTimeMillis() + keyRepeatTimer;
                        lastKey = keyCode;

                        switch (keyCode) {
                            case Canvas.KEY_NUM7:

                                // Key 7 has four letters: counts 0 to 3 give letters, 4 gives the
                                // digit itself, and the next tap wraps to the first letter with
                                // the count reset.
                                if (keyRepeatCount < 4) {
                                    nameChars[nameCursor] = (char) ((keyCode + 15 + (2 * (keyCode - 50))) + keyRepeatCount);
                                    nameCursor++;
                                } else if (keyRepeatCount == 4) {
                                    nameChars[nameCursor] = (char) keyCode;
                                    nameCursor++;
                                } else {
                                    keyRepeatCount = 0;
                                    nameChars[nameCursor] = (char) (keyCode + 15 + (2 * (keyCode - 50)));
                                    nameCursor++;
                                }
                                break;

                            case Canvas.KEY_NUM8:

                                // Key 8: T, U, V, then '8', then back to T.
                                if (keyRepeatCount < 3) {
                                    nameChars[nameCursor] = (char) ('T' + keyRepeatCount);
                                    nameCursor++;
                                } else if (keyRepeatCount == 3) {
                                    nameChars[nameCursor] = (char) keyCode;
                                    nameCursor++;
                                } else {
                                    keyRepeatCount = 0;
                                    nameChars[nameCursor] = 'T';
                                    nameCursor++;
                                }
                                break;

                            case Canvas.KEY_NUM9:

                                if (keyRepeatCount < 4) {
                                    nameChars[nameCursor] = (char) ('W' + keyRepeatCount);
                                    nameCursor++;
                                } else if (keyRepeatCount == 4) {
                                    nameChars[nameCursor] = (char) keyCode;
                                    nameCursor++;
                                } else {
                                    keyRepeatCount = 0;
                                    nameChars[nameCursor] = 'W';
                                    nameCursor++;
                                }
                                break;

                            default:
                                // Keys 2 to 6 have three letters. For example, tapping 2 five
                                // times quickly gives A, B, C, '2', A.
                                if (keyRepeatCount < 3) {
                                    nameChars[nameCursor] = (char) ((keyCode + 15 + (2 * (keyCode - 50))) + keyRepeatCount);
                                    nameCursor++;
                                } else if (keyRepeatCount == 3) {
                                    nameChars[nameCursor] = (char) keyCode;
                                    nameCursor++;
                                } else {
                                    keyRepeatCount = 0;
                                    nameChars[nameCursor] = (char) (keyCode + 15 + (2 * (keyCode - 50)));
                                    nameCursor++;
                                }
                                break;
                        }
                    } else if (nameCursor < MAX_NAME_LENGTH) {
                        keyRepeatCount = 0;
                        keyRepeatDeadline = System.currentTimeMillis() + keyRepeatTimer;
                        lastKey = keyCode;

                        switch (keyCode) {
                            case Canvas.KEY_NUM1:
                                nameChars[nameCursor] = '-';
                                nameCursor++;
                                break;

                            case Canvas.KEY_NUM8:
                                nameChars[nameCursor] = 'T';
                                nameCursor++;
                                break;

                            case Canvas.KEY_NUM9:
                                nameChars[nameCursor] = 'W';
                                nameCursor++;
                                break;

                            default:
                                nameChars[nameCursor] = (char) (keyCode + 15 + (2 * (keyCode - 50)));
                                nameCursor++;
                                break;
                        }
                    }
                } else if ((keyCode == -8 || keyCode == -6) && nameCursor > 0) {
                    nameCursor--;
                    nameChars[nameCursor] = ' ';
                    keyRepeatDeadline = System.currentTimeMillis();
                } else if (keyCode == -4) {
                    keyRepeatDeadline = System.currentTimeMillis();
                } else if (keyCode == -5 && nameCursor >= 1) {
                    enteringName = false;
                }
            }

        } else {
            // The surface request lasts only while the key is held.
            surfaceRequested = false;
        }
    }

    /**
     * hideNotify can switch play to the game menu without refreshing it, so the item count and
     * cursor are set up when the canvas comes back.
     */
    protected final void showNotify() {
        if (state == STATE_GAME_MENU) {
            refreshMenu();
        }
    }

    /**
     * Stops the current track. Live play becomes the game menu; any other state except pause and
     * the game menu becomes pause, with the state saved for handleSelect to restore.
     */
    protected final void hideNotify() {
        stopSound();
        if (state == STATE_RUNNING && !playerDead) {
            state = STATE_GAME_MENU;
        } else if (state != STATE_PAUSE && state != STATE_GAME_MENU) {
            previousState = state;
            state = STATE_PAUSE;
        }
    }

    /**
     * Languages 0 and 1 share one title image and 2 uses another; if loading fails, titleImage is
     * left null.
     */
    private void loadTextImage() {
        titleImage = null;
        try {
            titleImage = Image.createImage(language == 0 || language == 1 ? "/text_t.png" : "/text_e.png");
        } catch (Exception e) {
            System.out.println("Exception in loading images " + e.getMessage());
        }
    }

    /**
     * Stage 1 loads the splash and menu images, stage 2 the play images. Each stage sits in one
     * try, so a failed load skips the images after it in that stage.
     */
    private void loadImages(int stage) {

        try {
            switch (stage) {
                case 1:// splash screens and menus
                    splashImages[0] = Image.createImage("/lg.png");
                    splashImages[1] = Image.createImage("/splash.png");

                    backgroundImage = Image.createImage("/bg.png");
                    skyImage = Image.createImage("/sky.png");

                    if (language == 0 || language == 1) {
                        titleImage = Image.createImage("/text_t.png");
                    } else {
                        titleImage = Image.createImage("/text_e.png");
                    }

                    arrowImage = Image.createImage("/arrows.png");
                    fishImage = Image.createImage("/fish.png");
                    // The player uses the same frames as the menu cursor.
                    playerImage = fishImage;
                    break;

                case 2: // game play
                    bubbleImage = Image.createImage("/bubble.png");
                    jellyfishImage = Image.createImage("/jelly.png");
                    tilesImage = Image.createImage("/tiles.png");
                    dragonflyImage = Image.createImage("/dfly.png");
                    pointsImage = Image.createImage("/points.png");

                    break;
            }

        } catch (Exception e) {
            System.out.println("Exception in loading images " + e.getMessage() + " in state " + stage);
        }

    }

    /**
     * Stage 1 releases the splash images once they have been shown; stage 2 releases the rest at
     * shutdown. Both end with a garbage-collection request.
     */
    private void unloadImages(int stage) {
        try {
            switch (stage) {
                case 1: // splash screens only
                    splashImages[0] = null;
                    splashImages[1] = null;
                    break;

                case 2: // everything

                    bubbleImage = null;
                    jellyfishImage = null;
                    tilesImage = null;
                    dragonflyImage = null;
                    pointsImage = null;

                    playerImage = null;
                    arrowImage = null;
                    titleImage = null;
                    fishImage = null;
                    skyImage = null;

                    backgroundImage = null;
                    break;
            }

            System.gc();
        } catch (Exception e) {
            System.out.println("Exception in loading images " + e.getMessage() + " in state " + stage);
        }
    }

    /**
     * Handles select for the current state (key -6, and FIRE where allowed). Each state's branch
     * returns, so exactly one branch runs per call.
     */
    private void handleSelect() {

        // Select leaves pause by restoring the saved state.
        if (state == STATE_PAUSE) {
            state = previousState;
            return;
        }
        if (state == STATE_MAIN_MENU) {
            switch (selectedIndex) {
                // Play: stop the menu music, load the play images, then build a new game. Stage 2
                // must load first because resetGame builds its sprites from those images.
                case 0:
                    stopSound();
                    state = STATE_RUNNING;
                    playerDead = false;
                    loadImages(2);
                    resetGame();
                    break;
                case 1:
                    // highScorePage 0 gives the score table a BACK key.
                    highScorePage = 0;
                    state = STATE_HIGH_SCORE;
                    break;

                case 2:
                    // refreshMenu resets selectedIndex, so the saved choice is applied after it.
                    // When soundMenuIndex is 1, as set by the sound prompt, the highlight follows
                    // volumeLevel instead.
                    state = STATE_SOUND_MENU;
                    refreshMenu();
                    highScorePage = 0;
                    selectedIndex = soundMenuIndex;
                    if (selectedIndex == 1) {
                        selectedIndex = volumeLevel;
                    }
                    break;
                case 3:
                    state = STATE_LANGUAGE_MENU;
                    refreshMenu();
                    highScorePage = 0;
                    // Highlights the active language.
                    selectedIndex = language;
                    break;
                // Wraps the help text for the current language at 166 px and restarts the scroll.
                case 4:
                    if (language == 0) {
                        totalLines = wrapText(helpTextTraditional, 166, 1);
                    } else if (language == 1) {
                        totalLines = wrapText(helpTextSimplified, 166, 1);
                    } else {
                        totalLines = wrapText(helpTextEnglish, 166, 1);
                    }
                    lineScroll = 0;
                    state = STATE_INSTRUCTIONS_MAN;
                    break;
                case 5:
                    if (language == 0) {
                        totalLines = wrapText(aboutTextTraditional, 166, 1);
                    } else if (language == 1) {
                        totalLines = wrapText(aboutTextSimplified, 166, 1);
                    } else {
                        totalLines = wrapText(aboutTextEnglish, 166, 1);
                    }
                    lineScroll = 0;
                    state = STATE_INSTRUCTIONS_ABT;
                    break;
                // Exit asks for confirmation first; confirming it clears running.
                case 6:
                    if (language == 0) {
                        totalLines = wrapText(exitConfirmTraditional, 166, 1);
                    } else if (language == 1) {
                        totalLines = wrapText(exitConfirmSimplified, 166, 1);
                    } else {
                        totalLines = wrapText(exitConfirmEnglish, 166, 1);
                    }
                    lineScroll = 0;
                    state = STATE_EXIT_CONFIRM;
                    break;

                default:
                    break;
            }
            return;
        }

        if (state == STATE_GAME_MENU) {
            switch (selectedIndex) {

                case 0:
                    // continue
                    state = STATE_RUNNING;
                    break;
                case 1:
                    state = STATE_SOUND_MENU;
                    refreshMenu();
                    selectedIndex = soundMenuIndex;
                    if (selectedIndex == 1) {
                        selectedIndex = volumeLevel;
                    }
                    // Marks the sound menu as opened from the game menu, so back returns here.
                    highScorePage = 1;
                    break;
                case 2:
                    if (language == 0) {
                        totalLines = wrapText(quitConfirmTraditional, 166, 1);
                    } else if (language == 1) {
                        totalLines = wrapText(quitConfirmSimplified, 166, 1);
                    } else {
                        totalLines = wrapText(quitConfirmEnglish, 166, 1);
                    }
                    lineScroll = 0;
                    state = STATE_QUIT_LEVEL;
                    break;
                case 3:
                    state = STATE_LANGUAGE_MENU;
                    refreshMenu();
                    highScorePage = 0;

                    selectedIndex = languageMenuIndex;
                    if (selectedIndex == 1) {
                        selectedIndex = volumeLevel;
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        // Alive: select opens the game menu. Dead: a qualifying total goes to name entry with six
        // blank slots; otherwise the session best is updated and a new game starts.
        if (state == STATE_RUNNING) {
            if (!playerDead) {
                state = STATE_GAME_MENU;
                refreshMenu();
                return;
            }

            if (isHighScore(distance + bonusScore)) {
                state = STATE_NEW_SCORE;
                for (int i = MAX_NAME_LENGTH - 1; i >= 0; i--) {
                    nameChars[i] = ' ';
                }
                nameCursor = 0;
                enteringName = true;
                return;
            }
            if ((distance + bonusScore) > bestThisRun) {
                bestThisRun = distance + bonusScore;
            }
            playerDead = false;
            // resetGame rebuilds the sprites, layers and terrain for the new run.
            resetGame();
            return;
        }

        // Confirming quit leaves the run and returns to the main menu.
        if (state == STATE_QUIT_LEVEL) {
            state = STATE_MAIN_MENU;
            refreshMenu();
            return;
        }

        // Confirming exit makes the next run call shut down.
        if (state == STATE_EXIT_CONFIRM) {
            running = false;
            return;
        }

        // Accepting sound sets soundMenuIndex to 1, which enables the music check at the end of
        // each tick.
        if (state == STATE_SPLASHSCREEN_BACK) {
            soundMenuIndex = 1;
            languageMenuIndex = 1;
            state = STATE_SPLASHSCREEN_INIT;
            splashIndex = 0;
            stateStartTime = System.currentTimeMillis();
        }
    }

    /**
     * Only updates the shared metrics: size 0 is 12 px square and size 1 is 9 px. Any other value
     * leaves them unchanged.
     */
    private static void setFontSize(int size) {
        if (size == 0) {
            fontWidth = 12;
            fontHeight = 12;
            return;
        }
        if (size == 1) {
            fontHeight = 9;
            fontWidth = 9;
        }
    }

    /**
     * Splits text into wrappedLines for a width in pixels and returns the line count.
     * setFontSize(1) fixes every character at 9 px. A line breaks after the last of ' . ! ? , - ='
     * that fits, or one character early if it has none, and '~' forces a break.
     */
    private int wrapText(String text, int width, int size) {

        String lineSoFar = "";
        int lastIndex = 0;
        int lineCount = 0;

        int lastSpaceIndex = 0;
        int lastCharCount = 0;
        int lineCharCount = 0;

        setFontSize(1);

        // A new 150-slot buffer on each call; entries past the returned count stay null, and
        // drawScrollingText skips those.
        wrappedLines = new String[150];

        for (lastIndex = 0; lastIndex < text.length(); lastIndex++) {
            char currentChar = text.charAt(lastIndex);
            lineCharCount++;

            lineSoFar += text.charAt(lastIndex);
            // Width including this character: at 9 px per character and a width of 166, the 19th
            // character (171 px) triggers a break.
            int lineWidth = lineSoFar.length() * fontWidth;

            if (currentChar == ' ' || currentChar == '.' || currentChar == '!'
                    || currentChar == '?' || currentChar == ',' || currentChar == '-'
                    || currentChar == '=') {
                // Remembers the break character's index in the text and its 1-based position in
                // the line; the line is later cut just after it.
                lastSpaceIndex = lastIndex;
                lastCharCount = lineCharCount;
            }
            // '~' forces a line break
            if (currentChar == '~') {
                // A '~' at the start of a line (lineCharCount == 1) adds no empty line. Otherwise
                // the line so far, without the '~', is closed.
                if (lineCharCount != 1) {
                    if (lineSoFar.length() > 0) {
                        wrappedLines[lineCount] = lineSoFar.substring(0, lineSoFar.length() - 1);
                    } else {
                        wrappedLines[lineCount] = "";
                    }
                    lineCount++;
                }
                // A '~' that is the last character leaves lineSoFar empty, and the end-of-text
                // check then stores that empty line. So texts ending in '~', like the about texts,
                // get a blank last line.
                lineCharCount = 0;
                lineSoFar = "";
                lastCharCount = 0;
            }

            // If the line is wider than the allowed width, start a new line;
            // at the end of the text, append the last line.
            if (lineWidth >= width || lastIndex >= text.length() - 1) {
                // No break character on this line.
                if (lastCharCount <= 0) {
                    // The last character of the text has been reached and the line fits, so it is
                    // stored and wrapping ends.
                    if (lineWidth < width) {
                        wrappedLines[lineCount] = lineSoFar.substring(0, lineSoFar.length());
                        return lineCount + 1;
                    }
                    // no break character: cut before the last character
                    if (lineSoFar.length() > 0) {
                        wrappedLines[lineCount] = lineSoFar.substring(0, lineSoFar.length() - 1);
                    } else {
                        wrappedLines[lineCount] = "";
                    }
                    // The character that overflowed is read again as the first one of the next
                    // line.
                    lastIndex--;
                    lineCount++;
                    lineSoFar = "";
                    lineCharCount = 0;
                    lastCharCount = 0;
                } else {
                    if (lineWidth < width) {
                        wrappedLines[lineCount] = lineSoFar.substring(0, lineSoFar.length());
                        return lineCount + 1;
                    }
                    // break after the last break character
                    wrappedLines[lineCount] = lineSoFar.substring(0, lastCharCount);
                    // The loop's increment resumes just after the break character.
                    lastIndex = lastSpaceIndex;
                    lineCount++;
                    lineSoFar = "";
                    lineCharCount = 0;
                    lastCharCount = 0;
                }
            }
        }
        // Returns 0 for empty text.
        return lineCount;
    }

    /**
     * Draws the window of wrappedLines starting at lineScroll, one line every 20 px (9 + 3 + 8),
     * centred at x 88 from startY. It sets visibleLines to how many lines fit in height, which run
     * and the scroll arrows then read.
     */
    private void drawScrollingText(Graphics g, int x, int startY, int anchor, int size, int maxLines, int height) {
        setFontSize(1);
        int lineHeight = (fontHeight + 3) + 8;
        visibleLines = height / lineHeight;

        for (int i = lineScroll; i < lineScroll + visibleLines; i++) {
            if (wrappedLines[i] != null) {
                drawOutlinedString(g, wrappedLines[i], 88, startY + ((i - lineScroll) * lineHeight), Graphics.HCENTER | Graphics.TOP, 1);
            }
        }
    }

    /**
     * Sizes 0 and 1 draw the string four times, offset 1 px diagonally in a dark colour, then once
     * on top in the foreground colour; other sizes draw plain white. An empty string draws
     * nothing.
     */
    private static void drawOutlinedString(Graphics g, String str, int x, int y, int anchor, int size) {

        boolean outline = false;
        int background = 0x000000;
        int foreground = 0xFFFFFF;

        if (size == 0) {
            outline = true;
            background = 0x020279;
            foreground = 0x02FFE5;
        } else if (size == 1) {
            outline = true;
            background = 0x062383;
            foreground = 0xFFFFFF;

        }
        if (str.length() > 0) {
            if (outline) {
                g.setColor(background);
                g.drawString(str, x - 1, y - 1, anchor);
                g.drawString(str, x - 1, y + 1, anchor);
                g.drawString(str, x + 1, y + 1, anchor);
                g.drawString(str, x + 1, y - 1, anchor);
            }
            g.setColor(foreground);
            g.drawString(str, x, y, anchor);
        }
    }

    /**
     * Must run when entering a menu state. It takes the item count from the label row for state,
     * which is valid only for states 0 to 4, and puts the first item 12 px below the title image.
     * It also resets selectedIndex to 0, so callers set any preselection afterwards.
     */
    private void refreshMenu() {
        if (language == 0) {
            menuItemCount = menuTextsTraditional[state].length;

        } else if (language == 1) {
            menuItemCount = menuTextsSimplified[state].length;

        } else {
            menuItemCount = menuTextsEnglish[state].length;
        }

        setFontSize(0);
        menuTextY = 12 + titleImage.getHeight() + fontHeight;
        selectedIndex = 0;
    }

    /**
     * Either label may be null to leave it out. The left label is left-aligned at x 6 and the
     * right one right-aligned at x 170. The metrics are left at size 0 afterwards.
     */
    private void drawSoftKeys(Graphics g, String lsk, String rsk) {
        setFontSize(1);

        if (lsk != null) {
            drawOutlinedString(g, lsk, leftKeyX, softKeyY + 2, Graphics.LEFT | Graphics.TOP, 1);
        }
        if (rsk != null) {
            drawOutlinedString(g, rsk, rightKeyX, softKeyY + 2, Graphics.RIGHT | Graphics.TOP, 1);
        }
        setFontSize(0);
    }

    /**
     * Reads the store into the arrays best first. The enumeration uses compare, which orders
     * records by ascending score, and the records fill slots from 4 down to 0. An empty store is
     * seeded with five placeholders instead. The store is closed afterwards, and errors are only
     * printed.
     */
    private void loadHighScores() {
        try {
            if (scoreStore.getNumRecords() == 0) {
                resetHighScores(true);
                return;
            }

            RecordEnumeration re = scoreStore.enumerateRecords(null, this, false);
            byte[] bytes;
            // Starts at the lowest slot because the enumeration yields the smallest score first.
            int count = 4;
            DataInputStream dataInputStream;

            while (re.hasNextElement()) {
                bytes = re.nextRecord();
                dataInputStream = new DataInputStream(new ByteArrayInputStream(bytes, 0, bytes.length));

                highScores[count] = dataInputStream.readInt();
                highScoreNames[count] = dataInputStream.readUTF();
                dataInputStream.close();
                count--;
            }

            scoreStore.closeRecordStore();
            return;
        } catch (Exception e) {
            System.out.println("Record Store problem " + e);
        }
    }

    /**
     * With true, fills all five slots with "XXX" and 0 and appends them to the open store. With
     * false, deletes and recreates the store and writes the arrays as they are. Each record is an
     * int score followed by a UTF name, and the store is closed at the end.
     */
    private void resetHighScores(boolean fillPlaceholders) {
        try {
            if (!fillPlaceholders) {
                RecordStore.deleteRecordStore("HighScore");
                scoreStore = RecordStore.openRecordStore("HighScore", true);
            }

            for (int i = 0; i < 5;) {
                if (fillPlaceholders) {
                    highScoreNames[i] = "XXX";
                    highScores[i] = 0;
                }

                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                dataStream.writeInt(highScores[i]);
                dataStream.writeUTF(highScoreNames[i]);
                dataStream.close();

                byte[] records = byteStream.toByteArray();
                scoreStore.addRecord(records, 0, records.length);

                i++;
            }

            scoreStore.closeRecordStore();
            return;
        } catch (Exception exception) {
            System.out.println("Record Store Writing exception " + exception);
        }
    }

    /**
     * A score qualifies when it is at least the lowest table entry, so ties qualify, and while
     * placeholders hold 0 any score does, even 0.
     */
    private boolean isHighScore(int pScore) {
        if (pScore >= highScores[4]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces the lowest slot and lets the reload sort it into place: a table of 900, 500, 300,
     * 100, 0 with a score of 400 becomes 900, 500, 400, 300, 100. The store is reopened here
     * because resetHighScores closes it.
     */
    private void saveScore(int pScore) {
        highScores[4] = pScore;
        // All six name slots are kept, trailing spaces included.
        highScoreNames[4] = new String(nameChars);
        try {
            resetHighScores(false);
            scoreStore = RecordStore.openRecordStore("HighScore", true);
            loadHighScores();
            return;
        } catch (Exception e) {
            System.out.println(" Exception at record store " + e.getMessage());
        }
    }

    /**
     * Orders records by their leading int score, lower first, returning -1, 0 or 1 as
     * RecordComparator expects. A record that cannot be read counts as 0.
     */
    public final int compare(byte[] h1, byte[] h2) {
        int score1 = 0;
        int score2 = 0;

        DataInputStream dStream1 = new DataInputStream(new ByteArrayInputStream(h1));
        DataInputStream dStream2 = new DataInputStream(new ByteArrayInputStream(h2));
        try {
            score1 = dStream1.readInt();
            score2 = dStream2.readInt();
        } catch (EOFException e) {
            System.out.println(e);
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println(e);
            e.printStackTrace();
        }

        // Equal scores are EQUIVALENT, so their relative order is left to the enumeration.
        if (score1 == score2) {
            return 0;
        } else if (score1 < score2) {
            return -1;
        } else {
            return 1;
        }
    }

    // *** Game Stuffs ***
    private void resetGame() {
        // Starts a run from scratch: scores, terrain generator state, camera and all sprites,
        // animators and layers are recreated. The play images from loadImages(2) must already be
        // loaded.
        swimUp = false;
        distance = 0;
        bonusScore = 0;

        bubbleIndex = 0;

        segmentCount = 0;
        // Terrain generator state that carries between generateTerrain calls: flat previous steps
        // and a ceiling starting above the grid at -2. floorRow is set to 12, the bottom tile row,
        // a few lines below.
        prevTopType = 1;
        prevBottomType = 1;
        topHeight = -2;
        floorRow = 0;
        cameraX = 0;
        lastObstacleX = 0;
        dragonflyTimer = 0;
        gameOver = false;
        // The first catch is worth 250.
        pointsValue = 250;
        unusedCounter = 0;

        canvasWidth = 176;
        canvasHeight = 220;
        cameraX = 0;
        cameraY = 0;
        viewWidth = canvasWidth;
        viewHeight = canvasHeight;
        floorRow = 12;
        floorHeights = new int[11];
        ceilingHeights = new int[11];

        playerFish = new ActorSprite(playerImage, 55, 44);//player fish
        // Starts 45 px from the left edge at the surface line y 0, with the camera at x 0.
        playerFish.setRefPixelPosition(45, 0); //spawn fish position
        playerFish.setMaxVelocity(120);
        playerFish.setVelocityX(85);

        playerAnimator = new SpriteAnimator(playerFish, null, 1, 20);

        dragonfly = new ActorSprite(dragonflyImage, 16, 16);
        // Centre reference point of the 16 by 16 frame.
        dragonfly.defineReferencePixel(8, 8);
        dragonfly.setVisible(false);
        dragonfly.setTransform(Sprite.TRANS_MIRROR);
        dragonflyAnimator = new SpriteAnimator(dragonfly, null, 1, 100);
        pointsSprite = new Sprite(pointsImage, 32, 16);
        pointsSprite.defineReferencePixel(16, 8);
        pointsSprite.setVisible(false);

        pointsAnimator2000Max = new SpriteAnimator(pointsSprite, new int[]{
                    4, 5, 6, 7}, 0, 10);
        pointsAnimator500 = new SpriteAnimator(pointsSprite, new int[]{
                    8, 9, 10, 11}, 0, 10);
        pointsAnimator1000 = new SpriteAnimator(pointsSprite, new int[]{
                    12, 13, 14, 15}, 0, 10);
        pointsAnimator2000 = new SpriteAnimator(pointsSprite, new int[]{
                    0, 1, 2, 3}, 0, 10);

        backgroundSprite1 = new Sprite(backgroundImage);

        // Both backgrounds sit 38 px above world y 0.
        backgroundSprite1.setPosition(0, -38);
        backgroundSprite1.setVisible(true);

        // A mirrored copy placed right after the original: its left column equals the original's
        // right column, so the pair joins without a visible seam each time they leapfrog.
        Image backgroundImage2 = Image.createImage(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), Sprite.TRANS_MIRROR);
        backgroundSprite2 = new Sprite(backgroundImage2);
        backgroundSprite2.setPosition(backgroundImage.getWidth(), -38);
        backgroundSprite2.setVisible(true);
        currentBackground = backgroundSprite1;

        jellyfish = new ActorSprite[4];
        jellyfishAnimators = new SpriteAnimator[4];
        jellyfishTop = new boolean[4];


        // A pool of four obstacles, all hidden until terrain generation places them.
        for (int i = 0; i < 4; i++) {

            ActorSprite jelly = new ActorSprite(jellyfishImage, 41, 32);
            jelly.defineReferencePixel(20, 16);
            jelly.setVisible(false);
            jellyfish[i] = jelly;

            // one animator per jellyfish
            jellyfishAnimators[i] = new SpriteAnimator(jellyfish[i], null, 1, 20);
            jellyfishAnimators[i].start();
        }

        // A pool of 12 bubbles, reused in ring order.
        bubbles = new Sprite[12];
        for (int i = 0; i < bubbles.length; i++) {
            Sprite sprite = new Sprite(bubbleImage, 6, 6);
            sprite.defineReferencePixel(3, 3);
            sprite.setVisible(false);
            bubbles[i] = sprite;
        }

        // Two 11×13 segments of 16 px tiles, the second starting one screen (176 px) to the right.
        // After these two calls segmentCount is 2.
        seabedLayer1 = new TiledLayer(11, 13, tilesImage, 16, 16);
        generateTerrain(seabedLayer1);
        seabedLayer2 = new TiledLayer(11, 13, tilesImage, 16, 16);
        generateTerrain(seabedLayer2);
        seabedLayer2.setPosition(176, 0);
        currentSeabed = seabedLayer1;

        layers = new LayerManager();
        // LayerManager draws earlier-appended layers in front: player, points, dragonfly,
        // obstacles, bubbles, the two seabed segments, then the backgrounds at the back.
        layers.append(playerFish);
        layers.append(pointsSprite);
        layers.append(dragonfly);

        for (int i = 0; i < 4; i++) {
            layers.append(jellyfish[i]);
        }

        for (int i = 0; i < bubbles.length; i++) {
            layers.append(bubbles[i]);
        }

        layers.append(seabedLayer1);
        layers.append(seabedLayer2);
        layers.append(backgroundSprite1);
        layers.append(backgroundSprite2);

    }

    // random terrain generation for one seabed segment (floor and, later, ceiling)
    private void generateTerrain(TiledLayer l) {
        // Fills one 11 by 13 tile segment column by column, continuing floorRow, topHeight and the
        // previous step types from the last call so that segments join up, then counts it in
        // segmentCount. Rows 0 to 11 are cleared here, and row 12 is refilled below.
        l.fillCells(0, 0, 11, 12, 0);

        for (int i = 0; i < 11; i++) {
            int rand;
            // The floor row may move up only while it stays at least 9 and down only while it
            // stays at most 12, never straight after the opposite step; this keeps floorRow
            // between 9 and 12.
            boolean canGoUp = floorRow - 1 >= 9 && prevBottomType != 0;
            boolean canGoDown = floorRow + 1 < 13 && prevBottomType != 2;

            // Blocked both ways forces flat (1); otherwise a random pick among the allowed steps,
            // for example only 1 or 2 at row 12.
            if (!canGoDown && !canGoUp) {
                rand = 1;
            } else if (!canGoDown) {
                rand = 1 + nextRandom(2);
            } else if (!canGoUp) {
                rand = nextRandom(2);
            } else {
                rand = nextRandom(3);
            }

            switch (rand) {
                case 0:
                    // Step down: a slope tile at the current row, tile 2 below it, and the next
                    // column's floor is one row lower.
                    l.setCell(i, floorRow, 3);
                    floorHeights[i] = floorRow;
                    l.fillCells(i, floorRow + 1, 1, 13 - (floorRow + 1), 2);
                    floorRow++;
                    break;

                case 1:
                    floorHeights[i] = floorRow;
                    l.setCell(i, floorRow, 11);

                    if (floorRow + 1 < 13) {
                        l.fillCells(i, floorRow + 1, 1, 13 - (floorRow + 1), 2);
                    }
                    break;

                case 2:
                    // Step up: the floor row moves up first, and the slope tile goes on the new
                    // row.
                    --floorRow;
                    l.setCell(i, floorRow, 1);
                    floorHeights[i] = floorRow;
                    l.fillCells(i, floorRow + 1, 1, 13 - (floorRow + 1), 2);
                    break;
            }
            // Occasionally place a decoration tile below the floor line
            int index = 0;
            // 13 - floorRow is 1 to 4, never 0. At row 12, nextRandom(1) is always 0, so no
            // decoration; otherwise a 70% chance (nextRandom(10) < 7) of tile 7, 8 or 9 placed
            // index rows below the surface.
            if ((index = nextRandom(13 - floorRow)) > 0 && nextRandom(10) < 7) {
                l.setCell(i, floorRow + index, 7 + nextRandom(3));
            }

            // Row 12 gets tile 10 across all columns after every column, overwriting anything
            // placed there.
            l.fillCells(0, 12, 11, 1, 10);

            prevBottomType = rand;

            // The first four segments (segmentCount 0 to 3) have no ceiling.
            if (segmentCount > 3) {

                // The ceiling may rise while topHeight stays above -3, and drop only while
                // topHeight + 1 stays under floorRow - obstacleLevel, keeping at least
                // obstacleLevel rows of gap; for example, floor 12 at level 10 lets topHeight
                // reach 1 at most.
                canGoUp = topHeight - 1 > -3 && prevTopType != 0;
                canGoDown = topHeight + 1 < floorRow - obstacleLevel
                        && prevTopType != 2;

                if (!canGoDown && !canGoUp) {
                    rand = 1;
                } else if (!canGoDown) {
                    rand = 1 + nextRandom(2);
                } else if (!canGoUp) {
                    rand = nextRandom(2);
                } else {
                    rand = nextRandom(3);
                }

                switch (rand) {
                    case 0:
                        topHeight++;
                        // Below row 1 no ceiling tile is placed or recorded.
                        if (topHeight < 1) {
                            break;
                        }
                        l.setCell(i, topHeight, 4);
                        ceilingHeights[i] = topHeight;
                        // Rows from 1 down to just above the edge tile get tile 2; row 0 stays
                        // empty.
                        l.fillCells(i, 1, 1, topHeight - 1, 2);
                        break;

                    case 1:
                        if (topHeight < 1) {
                            break;
                        }
                        ceilingHeights[i] = topHeight;
                        l.setCell(i, topHeight, 12);
                        l.fillCells(i, 1, 1, topHeight - 1, 2);
                        break;

                    case 2:
                        if (topHeight < 1) {
                            // While the ceiling is above row 1, rising only lowers topHeight.
                            topHeight--;
                            break;
                        }
                        l.setCell(i, topHeight, 6);
                        ceilingHeights[i] = topHeight;
                        l.fillCells(i, 1, 1, topHeight - 1, 2);
                        topHeight--;
                        break;
                }
                prevTopType = rand;
            }
        }
        // The ceiling and dragonfly thresholds read this count.
        segmentCount++;
    }

    /**
     * Creates one Player per musicFiles entry, using MIDI for names ending in "mid". currentTrack
     * becomes -1 and volumeLevel 1 only if every player was created.
     */
    private void loadSounds() {
        System.out.println("init sounds4");

        try {
            musicPlayers = new Player[4];

            for (int i = 0; i < 4; i++) {
                InputStream is = this.getClass().getResourceAsStream(this.musicFiles[i]);
                if (musicFiles[i].endsWith("mid")) {
                    musicPlayers[i] = Manager.createPlayer(is, "audio/midi");
                } else {
                    musicPlayers[i] = Manager.createPlayer(is, "audio/wav");
                }
            }

            currentTrack = -1;
            volumeLevel = 1;
            return;
        } catch (Exception e) {
            System.out.println(" Exception at loading sound " + e);
            e.printStackTrace();
        }
    }

    /**
     * Sets every player's VolumeControl level from the field volumeLevel times 30; with
     * volumeLevel 0 nothing changes. An exception stops the loop at player j.
     */
    private void setVolume(int volumeLevel0) {
        int j = 0;

        System.out.println("in setVolume j:" + j);
        try {
            for (j = 0; j < 4; j += 1) {
                if (volumeLevel != 0) {
                    volumeControl = (VolumeControl) musicPlayers[j].getControl("VolumeControl");
                    volumeControl.setLevel(volumeLevel * 30);
                }
            }
            return;
        } catch (Exception ee) {
            System.out.println("caught " + ee + " with i=" + j);
        }
    }

    /**
     * A different current track is stopped first, so only one track is tracked at a time. Nothing
     * plays while sound is off (soundMenuIndex 0).
     */
    private void playSound(int index) {
        if (soundMenuIndex < 1) {
            return;
        }
        if (currentTrack != -1 && currentTrack != index) {
            stopSound();
        }
        try {
            // Prefetches unless already prefetched, then starts.
            if (musicPlayers[index].getState() != Player.PREFETCHED) {
                musicPlayers[index].prefetch();
            }
            musicPlayers[index].start();

            currentTrack = index;
            return;
        } catch (Exception e) {
            System.out.println(" Play sound exception " + e.getMessage());
        }
    }

    /**
     * Stops only currentTrack, if any has been started and it is not closed; currentTrack keeps
     * its value.
     */
    private void stopSound() {
        try {
            if (currentTrack != -1) {
                if (musicPlayers[currentTrack].getState() != Player.CLOSED) {
                    musicPlayers[currentTrack].stop();
                }
            }
            return;
        } catch (Exception e) {
            System.out.println(" Stop sound exception " + e.getMessage());
        }
    }

    /**
     * Same step as the bubble drift: seed = (seed * -554899859 + 11) & 0xFFFFFF, then the top 16
     * bits (0 to 65535) modulo val. The result is 0 to val - 1, so val must be positive.
     */
    private int nextRandom(int val) {
        randomSeed = randomSeed * -554899859 + 11 & 0x00ffffff;
        return (randomSeed >>> 8) % val;
    }

    // Precalculates the fixed point format constants for FP_BIT fractional bits.
    static {
        // For FP_BIT 13: QResShift is 13, QRESOLUTION 8192 and QResMask 8191, and QR32_MID is its
        // constant shifted right by 16.
        if (FP_BIT <= 30 && FP_BIT >= 0) {
            QResShift = FP_BIT;

            QR32_MID = FP_BIT <= 29 ? 1686629713 >> 29 - FP_BIT : 1686629713 << FP_BIT - 29;
            QRESOLUTION = 1 << FP_BIT;
            for (int i = 0; i < QA3232.length; i++) {
                // Tables with 31 fraction bits are shifted right by 31 - 13 = 18 bits, and the QB
                // table by 30 - 13 = 17.
                QA10232[i] = FP_BIT <= 31 ? (QA3232[i] >> (31 - FP_BIT)) : QA3232[i] << FP_BIT - 31;
            }
            for (int i = 0; i < QB3030.length; i++) {
                QB10230[i] = FP_BIT <= 30 ? (QB3030[i] >> (30 - FP_BIT)) : QB3030[i] << FP_BIT - 30;
            }
            for (int i = 0; i < QC3232.length; i++) {
                QC10232[i] = FP_BIT <= 31 ? (QC3232[i] >> (31 - FP_BIT)) : QC3232[i] << FP_BIT - 31;
            }
            for (int i = 0; i < QD3232.length; i++) {
                QD10232[i] = FP_BIT <= 31 ? (QD3232[i] >> (31 - FP_BIT)) : QD3232[i] << FP_BIT - 31;
            }
            QResMask = QRESOLUTION - 1;
            // largest power of ten not above the integer range of the format
            int ss = 1 << (30 - FP_BIT);
            // ss is 2^17 = 131072. The loop stops at Rs10n 1000000 with NFracdec 6, and the two
            // lines after it step back to 100000 and 5.
            for (Rs10n = 1, NFracdec = 0; Rs10n <= ss; NFracdec++) {
                Rs10n *= 10;
            }
            Rs10n /= 10;
            NFracdec--;

        }
    }

    /**
     * Converts an integer to fixed point.
     */
    public static int toFixed(int i) {
        // Scales by 2^13: 3 gives 24576. Negatives are shifted as magnitudes and then negated.
        int rval;
        if (i < 0) {
            rval = -(-i << QResShift);
        } else {
            rval = (i << QResShift);
        }
        return rval;
    }

    /**
     * Converts a fixed point value to an integer, truncating towards zero.
     */
    public static int fromFixed(int i) {
        // Works on the magnitude so that negatives truncate toward zero: -12288 (-1.5) gives -1,
        // where a plain arithmetic shift would give -2.
        int rval;
        if (i < 0) {
            rval = -(-i >> QResShift);
        } else {
            rval = (i >> QResShift);
        }
        return rval;
    }

    /**
     * Multiplies two fixed point values, splitting them into integer and fraction parts to limit overflow.
     */
    public static int fixedMultiply(int a, int b) {
        // Zero in either operand returns 0 at once; otherwise the magnitudes are multiplied and
        // the sign applied at the end.
        boolean isAn = false;
        boolean isBn = false;
        if (a == 0 || b == 0) {
            return 0;
        }
        if (a < 0) {
            isAn = true;
            a = -a;
        }
        if (b < 0) {
            isBn = true;
            b = -b;
        }
        // (ai * bi) << 13 + af * bi + ai * bf + (af * bf) >> 13. For a = 1.5 (12288) and b = 2.5
        // (20480) this is 16384 + 8192 + 4096 + 2048 = 30720, which is 3.75.
        int h = ((a >> QResShift) * (b >> QResShift) << QResShift)
                + ((a & QResMask) * (b >> QResShift)
                + (a >> QResShift)
                * (b & QResMask)
                + (((a & QResMask) * (b & QResMask)) >> QResShift));
        // The result is negative when exactly one operand was negative.
        if (isAn ^ isBn) {
            return -h;
        } else {
            return h;
        }
    }

    /**
     * Divides two fixed point values. Division by zero returns the largest value of the matching sign.
     */
    public static int fixedDivide(int a, int b) {
        if (a == 0) {
            return 0;
        } else if (b == 0) {
            if (a < 0) {
                // -2147483647, the negation of Integer.MAX_VALUE.
                return -2147483647;
            } else {
                return Integer.MAX_VALUE;
            }
        }

        boolean isAn = false;
        boolean isBn = false;
        if (a < 0) {
            isAn = true;
            a = -a;
        }
        if (b < 0) {
            isBn = true;
            b = -b;
        }
        int asr = 0;
        int bsh = 0;
        // normalise the dividend to its highest bit and strip trailing zeros of the divisor
        for (; (a & 1 << 30 - asr) == 0; asr++) {
        }
        for (; (b & 1 << bsh) == 0; bsh++) {
        }
        // Example 75 ms / 1000 ms: a = 614400 needs asr 11 to reach bit 30, b = 8192000 has bsh 16
        // trailing zeros, and nshft = 13 - 27 = -14. Then r = 1258291200 / 125 = 10066329, and
        // 10066329 >> 14 = 614.
        int nshft = QResShift - (asr + bsh);
        // Raising a to bit 30 and dropping b's trailing zeros keeps as many quotient bits as an
        // int allows before the final shift to 13 fraction bits.
        int r = (a << asr) / (b >> bsh);

        if (nshft > 0) {
            r = r << (nshft);
        } else {
            r = r >> (-nshft);
        }
        if (isAn ^ isBn) {
            return -r;
        }
        return r;
    }
} // END of class SubmarineCanvas
