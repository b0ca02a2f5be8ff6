/*
 * Runs every screen of the game on one full-screen canvas, chosen by the numeric state field:
 * paint dispatches on state, draws that screen, then drains the queue of key events that
 * KEYPRESSED, KEYRELEASED and KEYREPEATED fill, usually building the next screen's Menu before
 * calling setState. Slow jobs (startup loading, race setup, post-race bookkeeping, a language
 * switch, the return to the menu) run in run on a new Thread while a loading screen shows
 * progress: the worker raises frameCounter, and each paint moves fadeStep one step toward it until
 * both equal fadeTarget. Best times, achievement counters, unlocks, car colours and the language
 * choice live in static fields and are kept in one record of the record store named "parameters".
 * Online rankings go through a HiScore object whose replies arrive via setPendingAction and are
 * acted on by the connecting screen according to nextAction.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * One instance is made and kept in instance, so static code such as endRace and paintQuitConfirm
 * can start run on it in a new Thread.
 */
public final class GameCanvasScreen extends FullCn implements GameConstants, Runnable {

    /**
     * Set by the constructor; static callers use it as the Runnable for worker threads.
     */
    private static GameCanvasScreen instance;
    /**
     * True only when the Cheats-Enabled property reads TRUE in any letter case; gates the
     * key-sequence matching in KEYPRESSED.
     */
    private static boolean cheatsEnabled = false;
    /**
     * Drawn in place of a time in the best-times list, and measured by paintScoreList to place the
     * line before the time column.
     */
    public static String placeholderText = "--'--\"--";
    /**
     * Passed to Menu.drawLoadingBackground by paintLoading; startLoading also loads resource 44
     * only when it is true.
     */
    private static boolean transitionFlag;
    /**
     * Passed as the last argument of Menu.drawProgressBar by paintLoading.
     */
    private static boolean flagB;
    /**
     * Set to text 413 by startLoading and prepareRace, and cleared when paintLoading sees the job
     * finish.
     */
    public static String statusText;
    /**
     * Picks the screen paint draws and the job run does. Changed through setState, which also
     * empties the key queue; endRace assigns it directly, so keys queued at that moment stay.
     */
    private static int state = 0;
    /**
     * Language index picked in the language menu; -1 until one is picked or when the saved record
     * can't be read, which makes the startup load open the language menu. Saved as the last int of
     * the progress record and used by showNextUnlock to pick image 50 + selectedSlot.
     */
    private static int selectedSlot = -1;
    /**
     * 0 for the free-race path (main menu item 0), 1 for the level path (item 1); most lookups of
     * car, stage and lock state branch on it.
     */
    private static int playMode;
    // Queued key events: the mapped key in the low bits, with 0x100 press,
    // 0x200 release, 0x400 repeat and 0x800 double press.
    private static Vector pendingKeys = new Vector();
    /**
     * 240 × 320 ARGB ints allocated in state 0. The splash fade fills it whole; the unlock
     * animation uses its first 2 × image-height rows of 240, the top half as the source image and
     * the bottom half as the frame drawn.
     */
    public static int[] pixelBuffer;
    /**
     * Pause menu built by createPauseMenu; paintRace, resume and paintPauseMenu all call into it,
     * so it has to exist before a race is shown.
     */
    private static Menu startMenu;
    /**
     * Restart confirmation opened from pause menu item 1; its item 0 restarts the race, item 1
     * returns to the pause menu.
     */
    private static Menu restartMenu;
    /**
     * Built by createMainMenu and set to null whenever another screen replaces it.
     */
    private Menu mainMenu;
    /**
     * Worker progress: run raises it as its job goes on and sets it to fadeTarget when done;
     * startLoading and prepareRace reset it to 0. Also the signal paintLoading and paintRaceIntro
     * wait for.
     */
    public static int frameCounter;
    /**
     * Progress shown on the bar; paintLoading and paintRaceIntro raise it by one per paint until
     * it meets frameCounter, so the bar never jumps even when the worker does.
     */
    private static int fadeStep;
    /**
     * Progress value meaning finished: 12 at startup and after a race, 100 for race setup, 10 for
     * a language change and 30 for quitting to the menu.
     */
    private static int fadeTarget;
    /**
     * Hint text wrapped to 218 pixels and drawn on the race intro screen; emptied when the race
     * starts.
     */
    private static Vector creditLines;
    /**
     * Help menu (state 7) with seven topics; paintHelpMenu maps each item to a title and text id.
     */
    private Menu optionsMenu;
    /**
     * Topic text screen (state 8) opened from the help menu.
     */
    private Menu infoMenu;
    /**
     * Exit confirmation of the main menu (state 9); item 0 ends the application.
     */
    private Menu confirmMenu;
    /**
     * Online ranking menu (state 10), built by createRankingMenu.
     */
    private Menu trackMenu;
    /**
     * Setup menu (state 11), built by createSetupMenu, with race, car and track items.
     */
    private Menu stageMenu;
    /**
     * Per level, the index into Sprite.cars last chosen for it: createSetupMenu loads it into
     * trackIndex, a confirmed car choice writes it back, and applyProgress copies the winning car
     * into the next level's entry.
     */
    private static int[] unlockedLevels;
    /**
     * Stage (trackTable index) chosen for the current level in level mode; confirm on the level
     * select sets it to the first uncleared stage.
     */
    private static int selectedTrack = 0;
    /**
     * Car chosen in free mode; restored into trackIndex when the free setup opens.
     */
    private static int selectedTrackA = 0;
    /**
     * Track chosen in free mode; restored into stageIndex when the free setup opens.
     */
    private static int selectedStage = 0;
    /**
     * Index into Sprite.cars of the car shown or raced; the setup, car-select and results screens
     * and the score submission all read it.
     */
    private static int trackIndex;
    /**
     * Index into trackTable of the track being set up or raced; it also picks the clearedStages
     * slot and the online table name.
     */
    private static int stageIndex;
    /**
     * Level select menu (state 22), built by openLevelSelect.
     */
    private Menu levelPreview;
    /**
     * Six text lines for the level select: difficulty, a heading, then each stage name wrapped
     * over two lines, with blanks when unused.
     */
    private String[] currentTrackName;
    /**
     * Per track, an x and y offset read from resource 215; subtracted when drawing the preview so
     * a chosen window of the image shows in its clipped slot.
     */
    private int[][] levelOffsets;
    /**
     * 162 × 56 ARGB drop shadow behind the preview strip, alpha rising toward the lower left.
     */
    private int[] shadowPixels;
    /**
     * One row of translucent pixels drawn repeatedly to shade a locked level, car or track; each
     * screen sizes it to its own width and drops it on leaving.
     */
    private int[] shadowRow;
    /**
     * Level shown on the level select, moved with wraparound between 0 and levelTable.length - 1.
     */
    private static int levelIndex;
    /**
     * Level being played; set when a level is confirmed and read by every level-mode lookup
     * afterwards.
     */
    private static int displayLevel;
    /**
     * Car select menu (state 12).
     */
    private Menu stagePanel;
    /**
     * Stats of the current car from Sprite.getStats: index 7 adds a class number to a label when
     * it is 1 to 3, index 6 picks one of three texts, index 0 is shifted right by 10 for display.
     */
    private static int[] spriteParams;
    /**
     * First info line of the car select: text 291 plus the class number when spriteParams[7] is 1,
     * 2 or 3.
     */
    private String infoLineA;
    /**
     * Second info line: text 292 plus text 400, 401 or 402 for spriteParams[6] values 0, 1 and 2.
     */
    private String infoLineB;
    /**
     * Third info line: text 293, spriteParams[0] >> 10, then text 290.
     */
    private String infoLineC;
    /**
     * Arrow nudge in pixels: a move sets it to -4 or 4 and each paint steps it one toward 0, so
     * the pressed arrow slides back over four frames.
     */
    private int scrollDelta;
    /**
     * Car to go back to when the car select is cancelled.
     */
    private int returnTrack;
    /**
     * Car preview built by updateCarInfo in the current colour; shown by the setup and car select
     * screens.
     */
    private Image previewImage;
    /**
     * Per car, the colour index being edited on the car select; confirmed into
     * ImageTable.carColors and restored from it on cancel, so a cancelled edit leaves the race
     * colours alone.
     */
    private static int[] stageAngles;
    /**
     * Track select menu (state 15).
     */
    private Menu levelPanel;
    /**
     * Track to go back to when the track select is cancelled.
     */
    private int savedStage;
    /**
     * Quit-race confirmation opened from pause menu item 3.
     */
    private Menu exitMenu;
    /**
     * Results screen (state 14), built by createResults.
     */
    private static Menu resultsPanel;
    /**
     * Class and car-name line at the top of the results.
     */
    private static String resultLabel;
    /**
     * Four rows of label, time and speed text: rows 0 to 2 for laps, row 3 for the total.
     */
    private static String resultTable[][];
    /**
     * Set by recordRaceTime; enables the submit item after the race and shows the record text on
     * the results.
     */
    private static boolean recordBeaten;
    /**
     * Track length captured at the start of the post-race job, before ImageTable.release;
     * createResults turns it into speeds.
     */
    private static int scoreSnapshot;
    /**
     * Time of the last reveal step on the results screen.
     */
    private static long resultTimer;
    /**
     * Reveal step of the results: -1 waits for the first second, 0 to 10 show more rows, 11 means
     * all is shown and only the record text blinks.
     */
    private static int resultIndex;
    /**
     * Visibility of the blinking record text; starts true.
     */
    private static boolean blinkPhase;
    /**
     * Milliseconds paintResults waits at each reveal step before the next; entry 6 also sets how
     * long the divider takes to grow, and entry 11 is the blink period once all rows show.
     */
    private static final int resultDelays[] = {
        50, 500, 50, 500, 50, 500, 250, 500, 50, 950, 500, 500
    };
    /**
     * After-race menu (state 24), built by createAfterRaceMenu.
     */
    private Menu pauseMenu;
    /**
     * Records menu (state 16): best times or achievements.
     */
    private Menu rankMenu;
    /**
     * Best-times list (state 17).
     */
    private Menu rankListMenu;
    /**
     * Online registration prompt (state 30).
     */
    private Menu loadMenu;
    private Menu dialogMenu;
    /**
     * Chooses the connecting screen's title: text 414 when true (score upload), 377 otherwise.
     */
    private boolean dialogFlag = false;
    /**
     * Connection error screen (state 32).
     */
    private Menu nameMenu;
    /**
     * Online score list (state 33).
     */
    private Menu trackListMenu;
    /**
     * Empty-friends notice (state 39).
     */
    private Menu scoreMenu;
    /**
     * Ranking filter menu (state 34).
     */
    private Menu sortMenu;
    /**
     * Packed choices of the filter menu: bits 0 to 7 the filter (index into sortLabelIds), 8 to 15
     * the track, 16 to 23 the index into scoreValues.
     */
    private int sortSettings = 0;
    /**
     * Track whose name heads the score list.
     */
    private int listStage = 0;
    /**
     * Ranking kinds offered: Integer 0 for scores, 2 for friends; scoreLabels holds their text ids
     * at the same positions.
     */
    private Vector scoreValues;
    /**
     * Text ids paired with scoreValues by position, used as the choice labels of the filter menu.
     */
    private Vector scoreLabels;
    /**
     * True when the ranking-view property lists friends; adds the friend item and widens the hint
     * range in prepareRace.
     */
    private static boolean friendsEnabled = false;
    /**
     * Vertical scroll of the score list in pixels, a multiple of the row height between 0 and the
     * list's overflow.
     */
    private int scrollOffset = 0;
    /**
     * Text ids of the filter choices; choice 0 means no filter, any other puts its text before the
     * % wildcard of the query.
     */
    private static final int[] sortLabelIds = {
        422, 262, 263, 261
    };
    /**
     * Name entry shown before a score upload (state 35).
     */
    private Menu nameEntryMenu;
    /**
     * Ten cells of the player name being edited, space-padded.
     */
    private char[] nameChars = null;
    /**
     * Cell being edited, 0 to 9.
     */
    private int nameCursor = 0;
    /**
     * True once the cursor has already moved to a fresh cell (after a timeout or a delete), so the
     * next letter key writes there without moving again.
     */
    private boolean cursorMoved = false;
    /**
     * Last digit key event taken by handleNameKey, -1 when none; the same key again cycles the
     * letter instead of moving on.
     */
    private int lastKeyPressed = -1;
    /**
     * Position within the current key's letters, -1 when the next press starts at its first
     * letter.
     */
    private int charIndex = -1;
    /**
     * Current blink state of the cursor bar.
     */
    private boolean cursorVisible = false;
    /**
     * Time of the last letter key; two idle seconds confirm the letter in updateCursor.
     */
    private long keyHoldStart = 0L;
    /**
     * Multi-tap letters for digit keys 0 to 9, indexed by key - 267.
     */
    private String[] keyLetters = {"0", "1-", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
    /**
     * Follow-up code for the network screens: the high 16 bits are a state, the low bits a menu
     * item to reselect; e.g. 327683 is 5 << 16 | 3, main menu item 3, and 655362 is 10 << 16 | 2.
     * -1 when none.
     */
    private int nextAction;
    /**
     * Set after a successful registration while the first ranking request is on its way; the next
     * success then opens the ranking menu.
     */
    private boolean confirmPending = false;
    /**
     * Entries of the last full-ranking request, cached for the ranking menu's header and item 2.
     */
    private TrackEntry[] trackEntries = null;
    /**
     * Entries the score list draws.
     */
    private TrackEntry[] trackSubset = null;
    /**
     * Registration result screen (state 37) showing name and password.
     */
    private Menu nameConfirmMenu;
    /**
     * Online name editor (state 36).
     */
    private Menu nameInputMenu;
    /**
     * Upload success notice (state 38).
     */
    private Menu saveMenu;
    /**
     * Language menu (state 40).
     */
    private Menu selectMenu;
    /**
     * State that follows the language menu: 41 during first start, 20 from options.
     */
    private int returnState;
    /**
     * Names from the language-pack property that match trackNames; null when the property is
     * absent or nothing matched, which shows all seven entries.
     */
    private Vector enabledTracks;
    /**
     * Seven names from texts 232 to 238, loaded in state 0; indexed by language slot.
     */
    private Vector trackNames;
    private Menu soundMenu;
    /**
     * Shared clock: the splash phase timer and the name cursor's blink timer; -1 before the splash
     * starts.
     */
    private long blinkStart = -1L;
    /**
     * The image id given to startSplash, reused by state 43 to pick what follows: 20 starts the
     * startup load, 21 opens the main menu.
     */
    private int nextState = -1;
    /**
     * When true the splash holds until a key press; otherwise it moves on after three seconds.
     */
    private boolean dismissable = false;
    /**
     * RGB of the overlay during the splash fade-in (the overlayColor argument of startSplash).
     */
    private int fadeFrames;
    /**
     * Colour filled behind the splash image.
     */
    private int fadeColor = 0;
    /**
     * Splash phase: -1 start, 0 fade in, 1 hold, 2 fade out, 3 hand over to state 43.
     */
    private byte introPhase = -1;
    /**
     * Splash image; dropped when the main menu opens.
     */
    private Image introImage = null;
    /**
     * True when a trial page property is set and not empty; locks menu items and adds the trial
     * item.
     */
    private boolean trialEnabled = false;
    /**
     * True when the trial-implementation property is exactly "static"; the trial screen then
     * cannot open the page.
     */
    private boolean staticTrial = false;
    /**
     * Page passed to App.finish from the trial screen.
     */
    private String trialUrl;
    /**
     * Trial screen (state 50).
     */
    private Menu trialMenu;
    /**
     * Achievement list or reward notice menu; reused by both screens.
     */
    private static Menu resultPanel;
    /**
     * Scratch vector of wrapped lines, shared by the achievement rows, the unlock notice and the
     * reward notice.
     */
    private static Vector dialogLines = new Vector();
    /**
     * Unlock notice screen (state 23).
     */
    private static Menu rewardPanel;
    /**
     * Picture of the current unlock notice.
     */
    private static Image mainImage;
    /**
     * Class badge of a car notice; when set, the picture slides in row by row.
     */
    private static Image overlayImage;
    /**
     * Backdrop of the unlock notice, chosen by language slot.
     */
    private static Image backdropImage;
    /**
     * Car notices set it to 20; while above 0, confirm is ignored and any press only ends the
     * wait.
     */
    private static int rewardTimer;
    /**
     * Per picture row, the remaining slide offset in pixels; -1 until the row starts sliding.
     */
    private static int[] waveColumns;
    /**
     * Options menu (state 20), built by createOptionsMenu.
     */
    private static Menu resultMenu;
    /**
     * State the options menu returns to: 5 for the main menu, 4 for the pause menu.
     */
    private int returnMenuId;
    /**
     * Reset-progress confirmation (state 21).
     */
    private Menu infoPromptMenu;
    /**
     * Per track: index 1 is the picture drawn in setup and track select, 4 the name text id, 5 the
     * large track picture; the row whose name id is 287 limits the cars in isCarHidden. The last
     * row is filed online as Track7, the others by index + 1.
     */
    public static int[][] trackTable = {
        {229, 209, -2048, 171520, 281, 212},
        {230, 210, -2048, 265216, 284, 213},
        {231, 211, -2048, 170496, 285, 214},
        {229, 209, -2048, 171520, 287, 212}
    };
    /**
     * Per car, true while locked; a locked car can be viewed but not chosen.
     */
    private static boolean[] lockedFlags;
    /**
     * Per level and stage position, the car indexes freed by the first win there.
     */
    private static int[][][] unlockTable = {
        {
            {3, 4, 5}
        }, {
            new int[0], new int[0]
        }, {
            new int[0], {6, 7, 8}
        }, {
            new int[0], new int[0]
        }, {
            new int[0], new int[0]
        }
    };
    /**
     * Per track, true while locked in free mode.
     */
    private static boolean[] stageLocked;
    /**
     * Per level and stage position, the track indexes freed by the first win there.
     */
    private static int[][][] challengeTable = {
        {
            {3}
        }, {
            new int[0], new int[0]
        }, {
            new int[0], {1}
        }, {
            new int[0], new int[0]
        }, {
            new int[0], {2}
        }
    };
    /**
     * Per level, the ordered trackTable indexes of its stages; they must be won in order.
     */
    private static int[][] levelTable = {
        {
            0
        }, {
            1, 0
        }, {
            2, 1
        }, {
            0, 2
        }, {
            1, 2
        }
    };
    /**
     * Per level and stage position, a value that getSpeedOffset scales for the race setup.
     */
    private static int[][] speedTable = {
        {
            -25
        }, {
            -25, -25
        }, {
            -25, -25
        }, {
            -20, -20
        }, {
            -20, -20
        }
    };
    /**
     * Per level, a number shown on the level select, passed to ImageTable.setup and used by
     * isCarHidden as a car-class cap.
     */
    private static int[] difficultyLevels = {
        3, 2, 2, 1, 1
    };
    /**
     * Levels fully won so far; a level is open while its index is at most this, so 0 opens only
     * the first. Reaches levelTable.length after the last level.
     */
    private static int unlockedCount;
    /**
     * Per level, how many of its stages have been won in order.
     */
    private static int[] progressCounts;
    /**
     * Per track, {best total time or -1, car index used}.
     */
    private static int clearedStages[][] = new int[trackTable.length][2];
    /**
     * Achievement counters: 0 to 4 are explained in the post-race job, 5 counts freed cars and 6
     * freed tracks.
     */
    private static int[] counters = new int[7];
    /**
     * Queue of {icon image id, text id} reward notices shown one per screen by paintReward.
     */
    private static Vector pendingRewards = new Vector();
    /**
     * Queue of {kind, index} unlock notices: kind 0 a car, 1 a track, 2 a level.
     */
    private static Vector pendingTracks = new Vector();
    /**
     * Online ranking object, made on demand and closed and dropped when the ranking screens are
     * left.
     */
    private static HiScore recordStore = null;
    /**
     * Reply code waiting for the connecting screen; -1 when none.
     */
    private static int pendingAction = -1;
    /**
     * Offset of the hint shown on the race intro, from 342.
     */
    private static int challengeRound = 0;
    /**
     * Cheat switches: 0 toggled during a race, 1 frees every track and car, 2 fixes the first hint
     * and lets key 259 cycle hints.
     */
    public static boolean[] cheatToggles = new boolean[3];
    /**
     * Position in the cheat sequences, shared by all three.
     */
    private static int cheatIndex = 0;
    /**
     * Raw key codes, compared with the code given to KEYPRESSED before any mapping.
     */
    private static final int[][] cheatSequences = {
        {
            49, 49, 57, 55
        }, {
            55, 51, 49, 57
        }, {
            57, 57, 55, 49
        }
    };
    /**
     * Set by pause and cleared by resume, so repeated hide and show events act once.
     */
    private boolean pausedFlag = false;
    /**
     * Guards paint against running into itself.
     */
    private static boolean painting = false;
    /**
     * Time the race setup finished; drives the blink of the race intro prompt.
     */
    private static long lastTickTime;
    /**
     * State paintLoading switches to after the post-race job.
     */
    private static int postFadeState;
    /**
     * Set by showNotify; the next paint calls resume and restarts music.
     */
    public static boolean needsRepaint;
    /**
     * Time of the previous paint, for the frame-rate display.
     */
    private static long lastFrameTime;
    /**
     * True only when the FPS-Enabled property reads TRUE in any case.
     */
    private static boolean showFps = false;
    /**
     * Pairs of raw key code and internal key number, searched from the end. Digit codes map to
     * 11..20, so a press of digit d is queued as 0x100 | (11 + d), which is 267..276. A press of
     * -5 gives 261, -6 gives 262, -7 gives 263 and -8 gives 264; KEY_NUM5 maps to 16, so its
     * press is 272.
     */
    private static final int[] keyMap = {
        -5, 5, -6, 6, -7, 7, -8, 8, -10, 10, KEY_NUM0, 11, KEY_NUM1, 12, KEY_NUM2, 13, KEY_NUM3, 14, KEY_NUM4, 15,
        KEY_NUM5, 16, KEY_NUM6, 17, KEY_NUM7, 18, KEY_NUM8, 19, KEY_NUM9, 20, KEY_STAR, 21, KEY_POUND, 22
    };
    /**
     * Used when the raw code is not in keyMap: LEFT gives 1 (press 257), RIGHT 2, UP 3 (press
     * 259), DOWN 4, FIRE 5 (press 261).
     */
    private static final int[] gameActionMap = {
        LEFT, 1, RIGHT, 2, UP, 3, DOWN, 4, FIRE, 5
    };
    /**
     * Second event for keys with a game action: presses of LEFT, RIGHT, UP, DOWN and FIRE arrive
     * as 384, 385, 386, 387 and 388; repeats of UP and DOWN as 1154 and 1155.
     */
    private static final int[] softKeyMap = {
        LEFT, 128, RIGHT, 129, UP, 130, DOWN, 131, FIRE, 132
    };
    /**
     * Last key code and time of its press, used to detect a second press within 500 ms.
     */
    private int lastKeyCode;
    private long lastKeyTime;

    /**
     * Stores the instance for static callers, switches to full screen and reads two optional
     * application properties; cheats and the frame-rate display turn on only for a value of TRUE
     * in any letter case, and any other value leaves them off.
     */
    public GameCanvasScreen() {
        instance = this;
        setFullScreenMode(true);
        String cheatsProperty;
        if ((cheatsProperty = App.midlet.getAppProperty("Cheats-Enabled")) != null && cheatsProperty != "") {
            cheatsEnabled = "TRUE".equals(cheatsProperty.toUpperCase());
        }
        String fpsProperty;
        if ((fpsProperty = App.midlet.getAppProperty("FPS-Enabled")) != null && fpsProperty != "") {
            showFps = "TRUE".equals(fpsProperty.toUpperCase());
        }
    }

    /**
     * Worker body started on a new Thread; the job depends on state, and each case ends by setting
     * frameCounter to fadeTarget, which is what lets the loading screen finish. The increments
     * between steps only move the bar.
     */
    public final void run() {
        switch (state) {
            case 1:
                {
                    // Startup load (state 1), started from state 43 after the first splash.
                    SoundManager.init();
                    String viewProperty = App.midlet.getAppProperty("NAMCO-HISCORE-VIEW");
                    int start = 0;
                    int end = 0;
                    scoreValues = new Vector();
                    scoreLabels = new Vector();
                    // The property is optional; without it both vectors stay empty and the ranking
                    // menu shows neither its sort item nor its friends item.
                    if (viewProperty != null) {
                        // comma-separated list of the ranking views to offer
                        while (end != viewProperty.length()) {
                            if ((end = viewProperty.indexOf(",", start)) == -1) {
                                end = viewProperty.length();
                            }
                            String token;
                            if ((token = viewProperty.substring(start, end).trim()).equals("scores")) {
                                // Scores are put at index 0 wherever they appear in the list, so a
                                // scores entry is always the first ranking choice; e.g. "friends,
                                // scores" gives values {0, 2}.
                                scoreValues.insertElementAt(new Integer(0), 0);
                                scoreLabels.insertElementAt(new Integer(417), 0);
                            }
                            if (token.equals("friends")) {
                                scoreValues.addElement(new Integer(2));
                                scoreLabels.addElement(new Integer(416));
                                friendsEnabled = true;
                            }
                            start = end + 1;
                        }
                    }
                    // Relies on trackNames, which state 0 fills before this thread starts.
                    parseLanguagePack(App.midlet.getAppProperty("NAMCO-LANG-PACK"));
                    trialUrl = ((MIDlet) App.midlet).getAppProperty("NAMCO-TRIAL-HTML");
                    trialEnabled = trialUrl != null && !trialUrl.equals("");
                    String trialImpl = ((MIDlet) App.midlet).getAppProperty("NAMCO-TRIAL-IMPL");
                    staticTrial = trialImpl != null && trialImpl.equals("static");
                    frameCounter++;
                    // The progress arrays are sized from the tables before loadProgress reads into
                    // them; their lengths also fix the layout of the saved record.
                    unlockedLevels = new int[levelTable.length];
                    progressCounts = new int[levelTable.length];
                    stageLocked = new boolean[trackTable.length];
                    lockedFlags = new boolean[Sprite.cars.length];
                    frameCounter++;
                    ImageTable.init();
                    stageAngles = new int[Sprite.cars.length];
                    // Reads the saved record, or resets to a fresh game when it can't be read.
                    loadProgress();
                    frameCounter++;
                    TextFont.loadImages();
                    frameCounter++;
                    Options.instance.attach(this);
                    frameCounter++;
                    creditLines = new Vector();
                    Sprite.init();
                    frameCounter += 2;
                    TextFont.load();
                    frameCounter++;
                    TextFont.loadImages();
                    frameCounter++;
                    // Resource errors are ignored so startup still reaches the end of the bar.
                    try {
                        ImageTransform.setup(Resources.openEntry(6, 0));
                        Resources.process();
                    } catch (Exception e) {
                    }
                    frameCounter++;
                    Menu.init();
                    frameCounter++;
                    Menu.loadImages();
                    Options.instance.isAvailable(0);
                    // Completion signal for paintLoading, which then opens the language menu or
                    // the sound prompt.
                    frameCounter = fadeTarget;
                    return;
                }
            case 6:
                // Race setup (state 6): free mode passes the car's class level as the difficulty,
                // level mode the level's difficultyLevels entry.
                ImageTable.setup(stageIndex, trackIndex, getSpeedOffset(displayLevel, stageIndex),
                        playMode == 0 ? Sprite.getClassLevel(trackIndex) : difficultyLevels[displayLevel]);
                // Start of the intro prompt's blink clock.
                lastTickTime = System.currentTimeMillis();
                frameCounter = fadeTarget;
                return;
            case 25:
                {
                    // Post-race job (state 25), started by endRace. The track length is read
                    // before ImageTable.release and later divided by lap times in createResults.
                    scoreSnapshot = TrackSegment.trackLength();
                    ImageTable.release();
                    frameCounter++;
                    Menu.release();
                    frameCounter++;
                    SoundManager.stopLoops();
                    frameCounter++;
                    SoundManager.resetLoops();
                    frameCounter++;
                    TextFont.load();
                    frameCounter++;
                    Menu.loadImages();
                    frameCounter++;
                    // Only this race's unlocks and rewards are shown.
                    pendingRewards.removeAllElements();
                    pendingTracks.removeAllElements();
                    // Achievement counters: 0 counts finishes with bumps 0, 1 races with
                    // result 1, 2 the summed distance, 3 the summed bonus and 4 all finished
                    // races. Each reward is queued once, on the race that reaches its threshold.
                    if (ImageTable.bumps == 0) {
                        counters[0]++;
                        if (counters[0] == 1) {
                            pendingRewards.addElement(new int[]{205, 355});
                        }
                        if (counters[0] == 3) {
                            pendingRewards.addElement(new int[]{206, 356});
                        }
                        if (counters[0] == 6) {
                            pendingRewards.addElement(new int[]{204, 357});
                        }
                    }
                    if (ImageTable.result == 1) {
                        counters[1]++;
                        if (counters[1] == 1) {
                            pendingRewards.addElement(new int[]{205, 358});
                        }
                        if (counters[1] == 5) {
                            pendingRewards.addElement(new int[]{206, 359});
                        }
                        if (counters[1] == 10) {
                            pendingRewards.addElement(new int[]{204, 360});
                        }
                    }
                    // A reward fires on the race that crosses a whole multiple of 60300 threshold:
                    // e.g. from 30,000,000 (quotient 497) adding 200,000 gives 30,200,000
                    // (quotient 500), which queues the first one.
                    int previousDistance = counters[2];
                    counters[2] += TrackSegment.trackLength();
                    if (previousDistance / 60300 < 500 && counters[2] / 60300 >= 500) {
                        pendingRewards.addElement(new int[]{205, 361});
                    }
                    if (previousDistance / 60300 < 1000 && counters[2] / 60300 >= 1000) {
                        pendingRewards.addElement(new int[]{206, 362});
                    }
                    if (previousDistance / 60300 < 3000 && counters[2] / 60300 >= 3000) {
                        pendingRewards.addElement(new int[]{204, 363});
                    }
                    // The sum stops growing once it reaches 3015000, and each threshold fires only
                    // on the race that crosses it; a race that jumps two thresholds queues both.
                    if (ImageTable.distance > 0 && counters[3] < 3015000) {
                        int previousBonus = counters[3];
                        counters[3] += ImageTable.distance;
                        if (counters[3] >= 301500 && previousBonus < 301500) {
                            pendingRewards.addElement(new int[]{205, 364});
                        }
                        if (counters[3] >= 1507500 && previousBonus < 1507500) {
                            pendingRewards.addElement(new int[]{206, 365});
                        }
                        if (counters[3] >= 3015000 && previousBonus < 3015000) {
                            pendingRewards.addElement(new int[]{204, 366});
                        }
                    }
                    // Counts every finished race; rewards at exactly 50, 100 and 300.
                    counters[4]++;
                    if (counters[4] == 50) {
                        pendingRewards.addElement(new int[]{205, 367});
                    }
                    if (counters[4] == 100) {
                        pendingRewards.addElement(new int[]{206, 368});
                    }
                    if (counters[4] == 300) {
                        pendingRewards.addElement(new int[]{204, 369});
                    }
                    frameCounter++;
                    Menu.reset();
                    frameCounter++;
                    // Only a level-mode win advances level progress and frees tracks and cars.
                    if (playMode == 1 && ImageTable.result == 1) {
                        applyProgress();
                    }
                    frameCounter++;
                    // Saved after all counters and unlocks changed and before any notice is shown.
                    saveProgress();
                    frameCounter++;
                    // Unlock notices come first (state 23), then reward notices (19), then results
                    // (14); each of those screens opens the next when its queue empties.
                    // postFadeState is where paintLoading goes when the bar is full.
                    if (pendingTracks.size() > 0) {
                        rewardPanel = new Menu(Resources.getText(243), 0);
                        rewardPanel.setLeftLabel(Resources.getText(394));
                        showNextUnlock();
                        postFadeState = 23;
                        frameCounter = fadeTarget;
                        return;
                    }
                    frameCounter++;
                    // The reward icon group is loaded only when there is a reward to show;
                    // paintReward unloads it after the last one.
                    if (pendingRewards.size() > 0) {
                        try {
                            Resources.process();
                            Resources.loadGroup(196812, 3);
                            Resources.process();
                        } catch (Exception e) {
                        }
                        resultPanel = new Menu(Resources.getText(406), 0);
                        resultPanel.setLeftLabel(Resources.getText(394));
                        showNextReward();
                        postFadeState = 19;
                        frameCounter = fadeTarget;
                        return;
                    }
                    frameCounter++;
                    // No notices: straight to the results.
                    createResults();
                    postFadeState = 14;
                    frameCounter = fadeTarget;
                    return;
                }
            // Language switch (state 27): the text group is unloaded, the language set to
            // selectedSlot and the group loaded again, then saved so the choice survives a
            // restart.
            case 27:
                try {
                    Resources.unloadGroup(13500645, 3);
                    Resources.process();
                    // Jumps the bar to 9 of the target 10 set by paintLanguageMenu.
                    frameCounter = 9;
                    Resources.setLanguage(selectedSlot);
                    Resources.loadGroup(13500645, 3);
                    Resources.process();
                } catch (Exception e) {
                }
                saveProgress();
                selectMenu = null;
                frameCounter = fadeTarget;
                return;
            // Return to the main menu from a race (state 28): the race is released and menu
            // resources reloaded.
            case 28:
                startMenu = null;
                frameCounter++;
                ImageTable.release();
                frameCounter++;
                TextFont.load();
                frameCounter += 10;
                Menu.loadImages();
                frameCounter += 10;
                createMainMenu();
                frameCounter++;
                frameCounter = fadeTarget;
                break;
            default:
                break;
        }
    }

    /**
     * Free mode always returns -3276. Level mode finds where track sits in the current level and
     * scales that speedTable entry by 2^14 / 25: -25 gives -409600 / 25 = -16384, and -20 gives
     * -327680 / 25 = -13107 after truncation toward zero. The downward scan keeps the lowest
     * matching position, and position 0 when none matches. The scan reads displayLevel and the
     * table lookup uses level; run passes displayLevel as level.
     */
    private static int getSpeedOffset(int level, int track) {
        if (playMode == 0) {
            return -3276;
        }
        int position = 0;
        int index = levelTable[displayLevel].length;
        while (index-- > 0) {
            if (levelTable[displayLevel][index] == track) {
                position = index;
            }
        }
        return (speedTable[level][position] << 14) / 25;
    }

    /**
     * Every screen change empties the key queue so a key meant for the old screen can't act on the
     * new one.
     */
    private static void setState(int newState) {
        pendingKeys.removeAllElements();
        state = newState;
    }

    /**
     * Prepares the loading bar: loads its resources, sets the two drawing flags and resets
     * fadeStep and frameCounter to 0. Callers set fadeTarget afterwards; resource errors are
     * ignored.
     */
    private static void startLoading(boolean showLogo, boolean showBar) {
        transitionFlag = showLogo;
        flagB = showBar;
        try {
            Resources.load(7, 2);
            if (showLogo) {
                Resources.load(44, 2);
            }
            Resources.loadGroup(393238, 2);
            Resources.unloadGroup(22, 3);
            Resources.process();
        } catch (Exception e) {
        }
        statusText = Resources.getText(413);
        fadeStep = 0;
        frameCounter = 0;
    }

    /**
     * Item ids 0 to 5 and 7 match the cases of paintMainMenu. Trial mode disables items 1, 2 and 3
     * and adds the trial item 7; the online item 3 is added only when HiScore.isSupported. Also
     * starts the menu music.
     */
    private void createMainMenu() {
        mainMenu = new Menu(Resources.getText(246), 3);
        mainMenu.addItem(Resources.getText(247), 0);
        mainMenu.addItem(Resources.getText(248), 1);
        mainMenu.addItem(Resources.getText(249), 2);
        if (Options.instance.isAvailable(0)) {
            mainMenu.addPlainItem(Resources.getText(250));
        }
        if (trialEnabled) {
            mainMenu.setItemEnabled(1, false);
            mainMenu.setItemEnabled(2, false);
        }
        // Made here if needed so later online items can use it.
        if (recordStore == null) {
            recordStore = new HiScore(this);
        }
        if (HiScore.isSupported()) {
            mainMenu.addItem(Resources.getText(251), 3);
            if (trialEnabled) {
                mainMenu.setItemEnabled(3, false);
            }
        }
        mainMenu.addItem(Resources.getText(252), 4);
        mainMenu.addItem(Resources.getText(253), 5);
        if (trialEnabled) {
            mainMenu.addItem(Resources.getText(254), 7);
        }
        mainMenu.setLeftLabel(Resources.getText(398));
        mainMenu.setRightLabel(Resources.getText(399));
        SoundManager.play(13, true);
        Menu.reset();
    }

    /**
     * Fills the setup screen: free mode restores the free-mode car and track; level mode takes the
     * level's car and current stage and uses title 271 + displayLevel. Track choice item 2 is
     * disabled for a one-stage level. The track picture and image 208 are loaded for paintSetup.
     */
    private void createSetupMenu() {
        int titleId = 255;
        if (playMode == 0) {
            trackIndex = selectedTrackA;
            stageIndex = selectedStage;
        } else {
            titleId = 271 + displayLevel;
            trackIndex = unlockedLevels[displayLevel];
            stageIndex = selectedTrack;
        }
        stageMenu = new Menu(Resources.getText(titleId), 0);
        stageMenu.addItem(Resources.getText(256), 0);
        stageMenu.addItem(Resources.getText(257), 1);
        stageMenu.addItem(Resources.getText(258), 2);
        if (playMode == 1 && levelTable[displayLevel].length < 2) {
            stageMenu.setItemEnabled(2, false);
        }
        stageMenu.setLeftLabel(Resources.getText(398));
        stageMenu.setRightLabel(Resources.getText(395));
        Menu.resetAnimation();
        updateCarInfo();
        try {
            Resources.process();
            Resources.load(trackTable[stageIndex][1], 2);
            Resources.load(208, 2);
            Resources.process();
        } catch (Exception e) {
        }
    }

    /**
     * Item ids 0 to 3 match paintPauseMenu: resume, restart, options and quit.
     */
    public static void createPauseMenu() {
        startMenu = new Menu(Resources.getText(295), 3);
        startMenu.addItem(Resources.getText(296), 0);
        startMenu.addItem(Resources.getText(387), 1);
        startMenu.addItem(Resources.getText(252), 2);
        startMenu.addItem(Resources.getText(297), 3);
        startMenu.setLeftLabel(Resources.getText(398));
        startMenu.setRightLabel(Resources.getText(395));
    }

    /**
     * Fills row 0 of pixels with color at alpha 92; the alpha written is always 92 and only one
     * row is filled, and every caller asks for one row.
     */
    private static void fillPixels(int[] pixels, int width, int height, int color, byte alpha) {
        int row = -1;
        while (++row < 1) {
            int column = -1;
            while (++column < width) {
                pixels[column + width * row] = 92 << 24 | 0xffffff & color;
            }
        }
    }

    /**
     * Opens the level select on level, clamped to the last level since unlockedCount reaches
     * levelTable.length once every level is won. Loads the preview group and resource 215, reads
     * the preview offsets, builds the text lines and the two shade buffers.
     */
    private void openLevelSelect(int level) {
        try {
            Resources.loadGroup(458960, 2);
            Resources.load(215, 1);
            Resources.process();
        } catch (Exception e) {
        }
        levelOffsets = new int[trackTable.length - 1][2];
        // Resource 215 holds two ints per track for all but the last track; levelTable names only
        // tracks 0 to 2, so these cover every preview shown. A short read leaves the rest at 0.
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(Resources.getData(215)));
        try {
            int track = -1;
            while (++track < trackTable.length - 1) {
                levelOffsets[track][0] = stream.readInt();
                levelOffsets[track][1] = stream.readInt();
            }
            stream.close();
        } catch (IOException e) {
        }
        levelPreview = new Menu(Resources.getText(270), 0);
        levelPreview.setLeftLabel(Resources.getText(398));
        levelPreview.setRightLabel(Resources.getText(395));
        levelIndex = level;
        if (level >= levelTable.length) {
            levelIndex = levelTable.length - 1;
        }
        updateLevelText();
        // Alpha is row × (162 - column) × 256 / 9072, with 9072 = 56 × 162: row 0 is clear, row 55
        // at column 0 gives 251, so the shadow darkens downward and to the left.
        shadowPixels = new int[9072];
        int row = -1;
        while (++row < 56) {
            int column = -1;
            while (++column < 162) {
                shadowPixels[row * 162 + column] = (row * (162 - column) << 8) / 9072 << 24 | 0xa00000;
            }
        }
        // 218 wide, matching the width of the level frame's interior shaded in paintLevelSelect.
        shadowRow = new int[218];
        fillPixels(shadowRow, 218, 1, -1602945024, (byte) 92);
    }

    /**
     * Ranking menu: a header with the first cached entry's name (or "-/-"), then items 0 (this
     * track's ranking), 1 (filter, only with ranking kinds), 2 (full ranking) and 3 (friends, only
     * when enabled).
     */
    private void createRankingMenu() {
        trackMenu = new Menu(Resources.getText(372), 6);
        String bestName;
        if (trackEntries != null && trackEntries.length > 0) {
            bestName = trackEntries[0].name;
        } else {
            bestName = "-/-";
        }
        trackMenu.addText(new StringBuffer().append(Resources.getText(379)).append("|").append(bestName).toString());
        trackMenu.addItem(Resources.getText(382), 0);
        if (scoreValues != null && scoreValues.size() > 0) {
            trackMenu.addItem(Resources.getText(241), 1);
        }
        trackMenu.addItem(Resources.getText(383), 2);
        if (friendsEnabled) {
            trackMenu.addItem(Resources.getText(381), 3);
        }
        trackMenu.setLeftLabel(Resources.getText(398));
        trackMenu.setRightLabel(Resources.getText(395));
        // Item 0 needs a best time on track 0; without one it is disabled and the cursor starts on
        // item 1.
        if (clearedStages[0][0] < 0) {
            trackMenu.setItemEnabled(0, false);
            trackMenu.setSelected(1);
        }
    }

    /**
     * Adds one achievement row to resultPanel: icon on the left, text wrapped beside it, both
     * centred on the taller. Sizes use image 207 for every icon. Example: three lines of height 10
     * take 3 × 14 = 42 pixels; a 20-pixel icon gives iconHeight 24 and iconOffset 9, which falls
     * in the first line, so the icon goes after spacing 9 and spacing 5 follows.
     */
    private static void addAchievementRow(Image icon, String text) {
        TextFont font = TextFont.small;
        // Text column width: the frame's 210 pixels minus the icon and 8 pixels; labels start at
        // 210 - textWidth, just right of the icon.
        int textWidth = 210 - Resources.getImage(207).getWidth() - 8;
        int iconHeight = Resources.getImage(207).getHeight() + 4;
        dialogLines.removeAllElements();
        Menu.wrapText(text, dialogLines, textWidth, font);
        int textHeight = dialogLines.size() * (font.height + 4);
        resultPanel.beginBlock();
        resultPanel.addSpacing(8);
        // Icon taller than the text: the text is padded above and below by half the difference.
        if (iconHeight > textHeight) {
            resultPanel.addImage(icon);
            resultPanel.addSpacing((iconHeight - textHeight) / 2);
            for (int line = 0; line < dialogLines.size(); line++) {
                resultPanel.addLabel((String) dialogLines.elementAt(line), 210 - textWidth, TextFont.small);
                resultPanel.addSpacing(TextFont.small.height + 4);
            }
            resultPanel.addSpacing((iconHeight - textHeight) / 2);
        } else {
            int iconOffset = (textHeight - iconHeight) / 2;
            for (int line = 0; line < dialogLines.size(); line++) {
                resultPanel.addLabel((String) dialogLines.elementAt(line), 210 - textWidth, TextFont.small);
                if (iconOffset >= 0 && iconOffset < TextFont.small.height + 4) {
                    resultPanel.addSpacing(iconOffset);
                    resultPanel.addImage(icon);
                    resultPanel.addSpacing(TextFont.small.height + 4 - iconOffset);
                } else {
                    resultPanel.addSpacing(TextFont.small.height + 4);
                }
                iconOffset -= TextFont.small.height + 4;
            }
        }
        resultPanel.addSpacing(8);
    }

    /**
     * Options: language (0) and reset (3) appear only when opened from the main menu (returnTo 5);
     * sound (1) and vibration (2) show their current status text.
     */
    private void createOptionsMenu(int returnTo) {
        returnMenuId = returnTo;
        resultMenu = new Menu(Resources.getText(298), 3);
        if (returnTo == 5) {
            resultMenu.addItem(Resources.getText(308), 0);
        }
        resultMenu.addItem(new StringBuffer()
                .append(Resources.getText(299)).append(": ")
                .append(Resources.getText(SoundManager.getStatus())).toString(), 1);
        resultMenu.addItem(new StringBuffer()
                .append(Resources.getText(300)).append(" ")
                .append(Resources.getText(SoundManager.getVibrationStatus())).toString(), 2);
        if (returnTo == 5) {
            resultMenu.addItem(Resources.getText(316), 3);
        }
        resultMenu.setLeftLabel(Resources.getText(398));
        resultMenu.setRightLabel(Resources.getText(395));
    }

    /**
     * The connecting screen draws itself; the menu made here only receives its keys.
     */
    private void showConnecting(boolean saving) {
        dialogFlag = saving;
        dialogMenu = new Menu("", -1);
    }

    /**
     * Opens the score list of track with the scroll at the top.
     */
    private void showScoreList(int titleId, int track) {
        scrollOffset = 0;
        listStage = track;
        trackListMenu = new Menu(Resources.getText(titleId), -1);
        trackListMenu.setRightLabel(Resources.getText(395));
        trackListMenu.setSelected(1);
        Menu.resetAnimation();
    }

    /**
     * Three choices, each starting on the part of sortSettings it owns: filter, track and ranking
     * kind.
     */
    private void createSortMenu() {
        sortMenu = new Menu(Resources.getText(242), 5);
        String[] viewLabels;
        int index = (viewLabels = new String[sortLabelIds.length]).length;
        while (--index >= 0) {
            viewLabels[index] = Resources.getText(sortLabelIds[index]);
        }
        sortMenu.addChoice(Resources.getText(420), viewLabels, sortSettings & 0xff);
        String[] trackLabels;
        index = (trackLabels = new String[trackTable.length]).length;
        while (--index >= 0) {
            trackLabels[index] = Resources.getText(trackTable[index][4]);
        }
        sortMenu.addChoice(Resources.getText(421), trackLabels, sortSettings >> 8 & 0xff);
        String[] rankingLabels;
        index = (rankingLabels = new String[scoreLabels.size()]).length;
        while (--index >= 0) {
            rankingLabels[index] = Resources.getText(((Integer) scoreLabels.elementAt(index)).intValue());
        }
        sortMenu.addChoice(Resources.getText(419), rankingLabels, sortSettings >> 16 & 0xff);
        sortMenu.setLeftLabel(Resources.getText(396));
        sortMenu.setRightLabel(Resources.getText(395));
    }

    /**
     * Keeps only names from the comma-separated pack that equal an entry of trackNames, each token
     * taken as is; when none match, enabledTracks goes back to null and every language is offered.
     */
    private void parseLanguagePack(String pack) {
        if (pack != null && pack.trim().length() != 0) {
            enabledTracks = new Vector();
            int start = 0;
            int end = 0;
            while (end != -1) {
                end = pack.indexOf(",", start);
                String name = pack.substring(start, end == -1 ? pack.length() : end);
                if (trackNames.indexOf(name) != -1) {
                    enabledTracks.addElement(name);
                }
                start = end + 1;
            }
            if (enabledTracks.size() == 0) {
                enabledTracks = null;
            }
        }
    }

    /**
     * Online name editor: resets the multi-tap state and loads the stored name into ten cells.
     */
    private void createNameInput() {
        lastKeyPressed = -1;
        charIndex = -1;
        cursorMoved = false;
        cursorVisible = false;
        keyHoldStart = 0L;
        blinkStart = System.currentTimeMillis();
        if (nameChars != null) {
            nameChars = null;
        }
        nameChars = new char[10];
        if (recordStore == null) {
            recordStore = new HiScore(this);
        }
        String name = recordStore != null ? recordStore.getName() : new String("          ");
        // Cursor goes right after the stored name, e.g. "SAM" puts it on cell 3; a full
        // ten-character name keeps it on cell 9, the last.
        nameCursor = name.trim().length() == 10 ? name.trim().length() - 1 : name.trim().length();
        for (int index = 0; index < 10; index++) {
            nameChars[index] = index > name.length() - 1 ? ' ' : name.charAt(index);
        }
        nameInputMenu = new Menu(Resources.getText(381), -1);
        nameInputMenu.setLeftLabel(Resources.getText(394));
        nameInputMenu.setRightLabel(Resources.getText(395));
    }

    /**
     * Items keep their language index as id, so getSelected returns the slot directly; languages
     * outside enabledTracks are skipped. Only the options path gets a back label, and only it
     * answers the back key.
     */
    private void createLanguageMenu(int returnTo) {
        selectMenu = new Menu(Resources.getText(308), 0);
        int language = -1;
        while (++language < 7) {
            if (enabledTracks != null && enabledTracks.indexOf(trackNames.elementAt(language)) == -1) {
                continue;
            }
            selectMenu.addItem(Resources.getText(language + 309), language);
        }
        selectMenu.setSelected(selectedSlot);
        selectMenu.setLeftLabel(Resources.getText(398));
        if (returnTo == 20) {
            selectMenu.setRightLabel(Resources.getText(395));
        }
        returnState = returnTo;
    }

    /**
     * First-run sound question: confirm turns sound on, back turns it off.
     */
    private void createSoundPrompt() {
        soundMenu = new Menu(Resources.getText(299), 4);
        soundMenu.addText(Resources.getText(244));
        soundMenu.setLeftLabel(Resources.getText(319));
        soundMenu.setRightLabel(Resources.getText(320));
    }

    /**
     * Trial notice: the static variant only has a back label; otherwise confirm opens the trial
     * page.
     */
    private void createTrialMenu() {
        trialMenu = new Menu(Resources.getText(254), 1);
        trialMenu.addText(staticTrial ? Resources.getText(428)
                : new StringBuffer()
                .append(Resources.getText(411)).append("||")
                .append(Resources.getText(412)).toString());
        if (staticTrial) {
            trialMenu.setRightLabel(Resources.getText(395));
            return;
        }
        trialMenu.setLeftLabel(Resources.getText(319));
        trialMenu.setRightLabel(Resources.getText(320));
    }

    /**
     * Builds the results: a class and car line, one row per lap and a total row. Speeds are
     * scoreSnapshot × 60 / lapTime and scoreSnapshot × 180 / totalTime; e.g. scoreSnapshot 60300
     * over a 30000 lap gives 120. Starts the timed reveal at step -1.
     */
    private static void createResults() {
        resultsPanel = new Menu(Resources.getText(playMode == 0 ? 255 : 248), 3);
        resultTable = new String[4][3];
        spriteParams = Sprite.getStats(Sprite.cars[trackIndex][0]);
        resultLabel = Resources.getText(291);
        switch (spriteParams[7]) {
            case 1:
            case 2:
            case 3:
                resultLabel = new StringBuffer().append(resultLabel).append(spriteParams[7]).toString();
                break;
            default:
                break;
        }
        resultLabel = new StringBuffer().append(resultLabel).append(" / ").toString();
        resultLabel = new StringBuffer().append(resultLabel).append(Resources.getText(Sprite.cars[trackIndex][5])).toString();
        for (int lap = 0; lap < ImageTable.lapTimes.length; lap++) {
            int lapTime = ImageTable.lapTimes[lap];
            int averageSpeed = (scoreSnapshot * 30 << 1) / lapTime;
            resultTable[lap][0] = new StringBuffer().append(Resources.getText(288)).append(" ").append(lap + 1).toString();
            resultTable[lap][1] = ImageTable.formatTime(lapTime);
            resultTable[lap][2] = new StringBuffer().append(averageSpeed).append(Resources.getText(290)).toString();
        }
        int totalSpeed = (scoreSnapshot * 3 * 30 << 1) / ImageTable.totalTime;
        resultTable[3][0] = Resources.getText(289);
        resultTable[3][1] = ImageTable.formatTime(ImageTable.totalTime);
        resultTable[3][2] = new StringBuffer().append(totalSpeed).append(Resources.getText(290)).toString();
        Menu.resetAnimation();
        resultTimer = System.currentTimeMillis();
        resultIndex = -1;
        blinkPhase = true;
    }

    /**
     * After-race menu. Level mode: submit (0, when online is supported), retry (1), next stage (2)
     * when this stage is not the level's last, next level (4) when it is and displayLevel is below
     * 4, and main menu (3). A result above 1 disables 2 and 4; without a new record submit is
     * disabled and retry preselected.
     */
    private void createAfterRaceMenu() {
        if (recordStore == null) {
            recordStore = new HiScore(this);
        }
        if (playMode != 0) {
            pauseMenu = new Menu(Resources.getText(270), 3);
            if (HiScore.isSupported()) {
                pauseMenu.addItem(Resources.getText(386), 0);
            }
            pauseMenu.addItem(Resources.getText(387), 1);
            for (int position = 0; position < levelTable[displayLevel].length; position++) {
                if (levelTable[displayLevel][position] == stageIndex) {
                    if (position < levelTable[displayLevel].length - 1) {
                        pauseMenu.addItem(Resources.getText(392), 2);
                        break;
                    }
                    if (displayLevel < 4) {
                        pauseMenu.addItem(Resources.getText(424), 4);
                    }
                }
            }
            if (ImageTable.result > 1) {
                pauseMenu.setItemEnabled(2, false);
                pauseMenu.setItemEnabled(4, false);
            }
            if (!recordBeaten) {
                if (HiScore.isSupported()) {
                    pauseMenu.setItemEnabled(0, false);
                }
                pauseMenu.setSelected(1);
            }
        } else {
            pauseMenu = new Menu(Resources.getText(255), 3);
            if (HiScore.isSupported()) {
                pauseMenu.addItem(Resources.getText(386), 0);
            }
            pauseMenu.addItem(Resources.getText(387), 1);
            if (!recordBeaten) {
                if (HiScore.isSupported()) {
                    pauseMenu.setItemEnabled(0, false);
                }
                pauseMenu.setSelected(1);
            }
        }
        pauseMenu.addItem(Resources.getText(297), 3);
        pauseMenu.setLeftLabel(Resources.getText(398));
    }

    /**
     * Draws the screen for state and handles its queued keys; screens move on by calling setState,
     * so the new screen draws on the next paint.
     */
    protected final void paint(Graphics g) {
        // A paint arriving while one is running is dropped.
        if (painting) {
            return;
        }
        painting = true;
        // First paint after showNotify: resume may send a race to the pause menu, then the music
        // fitting the state restarts.
        if (needsRepaint) {
            resume();
            if (state != 2 && state != 6 && state != 42) {
                SoundManager.playMusic(13, true);
            }
            if (state == 2 && ImageTable.race.getState() == 2) {
                SoundManager.playMusic(14, true);
            }
            needsRepaint = false;
        }
        // State 0, the very first paint: clears to white, loads the base text and images,
        // allocates pixelBuffer and reads the seven language names, then starts the first splash.
        switch (state) {
            case 0:
                {
                    g.setColor(16777215);
                    g.fillRect(0, 0, 240, 320);
                    frameCounter = 0;
                    fadeStep = 0;
                    // Startup load target; run's state 1 job adds 11 before setting frameCounter
                    // to it.
                    fadeTarget = 12;
                    Resources.init();
                    Resources.setLanguage(0);
                    try {
                        Resources.load(20, 2);
                        Resources.load(21, 2);
                        Resources.loadGroup(13500645, 3);
                        Resources.process();
                    } catch (Exception e) {
                    }
                    pixelBuffer = new int[76800];
                    try {
                        Resources.loadGroup(13500645, 3);
                        Resources.process();
                        trackNames = new Vector();
                        int language = -1;
                        while (++language < 7) {
                            trackNames.addElement(Resources.getText(language + 232));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Loading resources are prepared now so the startup load after the splash can
                    // draw its bar.
                    startLoading(true, false);
                    // Image 20 on white; its id is stored in nextState, so state 43 later starts
                    // the startup load.
                    startSplash(20, 16777215, 16777215, false);
                    setState(42);
                    break;
                }
            case 1:
                paintLoading(g);
                break;
            case 2:
                paintRace(g);
                break;
            case 3:
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                g.setFont(Font.getDefaultFont());
                g.setColor(0);
                g.drawString(null, 0, 0, 20);
                break;
            case 4:
                paintPauseMenu(g);
                break;
            case 5:
                paintMainMenu(g);
                break;
            case 6:
                paintRaceIntro(g);
                break;
            case 7:
                paintHelpMenu(g);
                break;
            case 8:
                paintHelpText(g);
                break;
            case 9:
                paintExitConfirm(g);
                break;
            case 10:
                paintRankingMenu(g);
                break;
            case 11:
                paintSetup(g);
                break;
            case 12:
                paintCarSelect(g);
                break;
            case 13:
                paintQuitConfirm(g);
                break;
            case 14:
                paintResults(g);
                break;
            case 15:
                paintTrackSelect(g);
                break;
            case 16:
                paintRecordsMenu(g);
                break;
            case 17:
                paintBestTimes(g);
                break;
            case 18:
                paintAchievements(g);
                break;
            case 19:
                paintReward(g);
                break;
            case 20:
                paintOptions(g);
                break;
            case 21:
                paintResetConfirm(g);
                break;
            case 22:
                paintLevelSelect(g);
                break;
            case 23:
                paintUnlock(g);
                break;
            case 24:
                paintAfterRace(g);
                break;
            case 25:
                paintLoading(g);
                break;
            case 26:
                paintRestartConfirm(g);
                break;
            case 27:
                paintLoading(g);
                break;
            case 28:
                paintLoading(g);
                break;
            case 30:
                paintRegisterPrompt(g);
                break;
            case 31:
                paintConnecting(g);
                break;
            case 32:
                paintConnectionError(g);
                break;
            case 33:
                paintScoreList(g);
                break;
            case 34:
                paintSortMenu(g);
                break;
            case 35:
                paintSubmitName(g);
                break;
            case 36:
                paintNameInput(g);
                break;
            case 37:
                paintRegistered(g);
                break;
            case 38:
                paintSubmitted(g);
                break;
            case 39:
                paintNoFriends(g);
                break;
            case 40:
                paintLanguageMenu(g);
                break;
            case 41:
                paintSoundPrompt(g);
                break;
            case 42:
                paintSplash(g);
                break;
            case 43:
                // Splash finished: id 20 starts the startup load thread, id 21 (the splash after
                // the sound prompt) frees both splash images and opens the main menu.
                switch (nextState) {
                    case 20:
                        setState(1);
                        new Thread(this).start();
                        break;
                    case 21:
                        try {
                            Resources.unload(20, 2);
                            Resources.unload(21, 2);
                            Resources.process();
                        } catch (Exception e) {
                        }
                        introImage = null;
                        createMainMenu();
                        pendingKeys.removeAllElements();
                        setState(5);
                        break;
                    default:
                        break;
                }
                break;
            case 50:
                SoundManager.stopAll();
                paintTrial(g);
                break;
            default:
                break;
        }
        // Frames per second from the gap to the previous paint: a 49 ms gap shows 1000 / 50 = 20;
        // the +1 keeps a zero gap from dividing by zero.
        if (showFps) {
            long now;
            int elapsed = (int) ((now = System.currentTimeMillis()) - lastFrameTime);
            lastFrameTime = now;
            String fps = Integer.toString(1000 / (elapsed + 1));
            if (TextFont.medium != null) {
                TextFont.medium.draw(fps, 4, 0, g);
            }
        }
        painting = false;
    }

    /**
     * Shared by states 1, 25, 27 and 28. The bar moves one step per paint toward frameCounter;
     * when it reaches fadeTarget with the worker done, the loading images are freed and the next
     * screen is chosen.
     */
    private void paintLoading(Graphics g) {
        Menu.drawLoadingBackground(g, transitionFlag);
        int barY = 290 - Resources.getImage(24).getHeight();
        if (fadeStep < frameCounter) {
            fadeStep++;
        }
        Menu.drawProgressBar(g, 30, barY, fadeStep, fadeTarget, flagB);
        if (fadeStep == frameCounter && frameCounter == fadeTarget) {
            Resources.unload(24, 2);
            Resources.unload(23, 2);
            Resources.unload(25, 2);
            Resources.unload(27, 2);
            Resources.unload(26, 2);
            Resources.unload(28, 2);
            statusText = null;
            switch (state) {
                // Startup: no saved language opens the language menu (returning to the sound
                // prompt); otherwise the saved language's texts load and the sound question
                // follows.
                case 1:
                    if (selectedSlot == -1) {
                        createLanguageMenu(41);
                        setState(40);
                        return;
                    }
                    try {
                        Resources.setLanguage(selectedSlot);
                        Resources.loadGroup(13500645, 3);
                        Resources.process();
                    } catch (Exception e) {
                    }
                    createSoundPrompt();
                    setState(41);
                    return;
                // Post-race: go to the notice or results screen the worker chose.
                case 25:
                    setState(postFadeState);
                    return;
                // After a language change, back to the sound prompt during first start, otherwise
                // to a fresh options menu.
                case 27:
                    pendingKeys.removeAllElements();
                    setState(returnState);
                    if (returnState == 41) {
                        createSoundPrompt();
                        return;
                    }
                    createOptionsMenu(5);
                    return;
                case 28:
                    setState(5);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Race setup: picks a hint text, loads and wraps it, then resets the bar for a target of 100.
     * The hint id runs from 342 to 351, or to 354 with friends; the third cheat fixes it at 342.
     * Errors are ignored.
     */
    private static void prepareRace() {
        try {
            Resources.process();
            challengeRound = 0;
            int hintId = cheatToggles[2] ? 342 : 342 + ImageTransform.nextRandom() % ((friendsEnabled ? 354 : 351) - 342 + 1);
            Resources.loadGroup(393238, 2);
            Resources.load(hintId, 2);
            Resources.process();
            Menu.wrapText(Resources.getText(hintId), creditLines, 218, TextFont.small);
            Resources.unload(hintId, 3);
            statusText = Resources.getText(413);
            fadeStep = 0;
            frameCounter = 0;
            fadeTarget = 100;
            SoundManager.stopLoops();
            SoundManager.startLoops();
        } catch (Exception e) {
        }
    }

    /**
     * Main menu: confirm opens the screen of the chosen item, back opens the exit confirmation.
     * Keys 388 and 262 (FIRE and the -6 key) confirm, 263 (the -7 key) goes back.
     */
    private void paintMainMenu(Graphics g) {
        mainMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            mainMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (mainMenu.getSelected()) {
                    case 0:
                        mainMenu = null;
                        playMode = 0;
                        createSetupMenu();
                        SoundManager.play(8, false);
                        setState(11);
                        return;
                    case 1:
                        mainMenu = null;
                        playMode = 1;
                        // The level select opens on the highest open level.
                        openLevelSelect(unlockedCount);
                        SoundManager.play(8, false);
                        setState(22);
                        return;
                    case 2:
                        mainMenu = null;
                        rankMenu = new Menu(Resources.getText(249), 3);
                        rankMenu.addItem(Resources.getText(241), 0);
                        rankMenu.addItem(Resources.getText(403), 1);
                        rankMenu.setLeftLabel(Resources.getText(398));
                        rankMenu.setRightLabel(Resources.getText(395));
                        SoundManager.play(8, false);
                        setState(16);
                        return;
                    case 3:
                        mainMenu = null;
                        loadMenu = new Menu(Resources.getText(373), 4);
                        loadMenu.addText(Resources.getText(374));
                        loadMenu.setLeftLabel(Resources.getText(394));
                        loadMenu.setRightLabel(Resources.getText(395));
                        loadMenu.setSelected(1);
                        setState(30);
                        return;
                    case 4:
                        mainMenu = null;
                        createOptionsMenu(5);
                        SoundManager.play(8, false);
                        setState(20);
                        return;
                    case 5:
                        mainMenu = null;
                        optionsMenu = new Menu(Resources.getText(326), 3);
                        optionsMenu.addItem(Resources.getText(327), 0);
                        optionsMenu.addItem(Resources.getText(328), 1);
                        optionsMenu.addItem(Resources.getText(329), 2);
                        optionsMenu.addItem(Resources.getText(330), 3);
                        optionsMenu.addItem(Resources.getText(331), 4);
                        optionsMenu.addItem(Resources.getText(251), 5);
                        optionsMenu.addItem(Resources.getText(332), 6);
                        optionsMenu.setLeftLabel(Resources.getText(398));
                        optionsMenu.setRightLabel(Resources.getText(395));
                        SoundManager.play(8, false);
                        setState(7);
                        return;
                    case 6:
                        if (Options.instance.isAvailable(0)) {
                            Options.instance.launch();
                        }
                        return;
                    case 7:
                        mainMenu = null;
                        createTrialMenu();
                        setState(50);
                        return;
                    default:
                        break;
                }
            }
            if (key == 263) {
                confirmMenu = new Menu(Resources.getText(333), 3);
                confirmMenu.addItem(Resources.getText(319), 0);
                confirmMenu.addItem(Resources.getText(320), 1);
                confirmMenu.setLeftLabel(Resources.getText(398));
                confirmMenu.setRightLabel(Resources.getText(395));
                confirmMenu.setSelected(1);
                SoundManager.play(9, false);
                setState(9);
                return;
            }
        }
    }

    /**
     * Fills currentTrackName for levelIndex. Stage names are wrapped to 202 pixels and cut to two
     * lines each; unused lines are empty strings so paintLevelSelect can draw all six.
     */
    private void updateLevelText() {
        if (this.currentTrackName == null) {
            this.currentTrackName = new String[6];
        }
        this.currentTrackName[0] = new StringBuffer().append(Resources.getText(430)).append(" ").append(difficultyLevels[levelIndex]).toString();
        this.currentTrackName[1] = Resources.getText(431);
        this.currentTrackName[2] = new StringBuffer().append(Resources.getText(432)).append(" 1: ").append(Resources.getText(trackTable[levelTable[levelIndex][0]][4])).toString();
        Vector lines = new Vector();
        Menu.wrapText(this.currentTrackName[2], lines, 202, TextFont.small);
        this.currentTrackName[2] = (String) lines.elementAt(0);
        if (lines.size() > 1) {
            this.currentTrackName[3] = (String) lines.elementAt(1);
        } else {
            this.currentTrackName[3] = "";
        }
        lines.removeAllElements();
        if (levelTable[levelIndex].length > 1) {
            this.currentTrackName[4] = new StringBuffer().append(Resources.getText(432)).append(" 2: ").append(Resources.getText(trackTable[levelTable[levelIndex][1]][4])).toString();
            Menu.wrapText(this.currentTrackName[4], lines, 202, TextFont.small);
            this.currentTrackName[4] = (String) lines.elementAt(0);
            if (lines.size() > 1) {
                this.currentTrackName[5] = (String) lines.elementAt(1);
            } else {
                this.currentTrackName[5] = "";
            }
        } else {
            this.currentTrackName[4] = this.currentTrackName[5] = "";
        }
        // A level beyond unlockedCount is locked: no confirm label, and paintLevelSelect ignores
        // confirm.
        if (levelIndex > unlockedCount) {
            levelPreview.setLeftLabel(null);
            return;
        }
        levelPreview.setLeftLabel(Resources.getText(398));
    }

    /**
     * Level select: frame with the level's lines, a strip of stage previews with a drop shadow,
     * arrows, and lock or done marks; arrows change level with wraparound and confirm starts the
     * setup for the level's next stage.
     */
    private void paintLevelSelect(Graphics g) {
        levelPreview.paint(g);
        int top = Menu.getContentTop(0);
        // Frame height: six text lines, 24 pixels of gaps, the 56-pixel preview strip and the
        // title bar.
        int frameHeight = (TextFont.small.height + 4) * 6 + 24 + 56 + Menu.getTitleHeight();
        int frameY;
        // Centred between the content top and y = 298.
        int frameBottom = (frameY = top + (298 - top - frameHeight) / 2) + frameHeight;
        Menu.drawFrame(g, Resources.getText(271 + levelIndex), null, 9, frameY, 222, frameHeight);
        g.setClip(0, 0, 240, 320);
        int indent = TextFont.small.stringWidth(new StringBuffer().append(Resources.getText(432)).append(" 2: ").toString());
        int lineY = frameY + Menu.getTitleHeight() + 8;
        for (int line = 0; line < currentTrackName.length; line++) {
            if (line != 3 && line != 5) {
                TextFont.small.draw(currentTrackName[line], 15, lineY, g);
            } else {
                TextFont.small.draw(currentTrackName[line], indent + 15, lineY, g);
            }
            lineY += TextFont.small.height + 4;
        }
        int firstTrack;
        Image firstImage = Resources.getImage((firstTrack = levelTable[levelIndex][0]) + 212);
        int secondTrack;
        Image secondImage = (secondTrack = levelTable[levelIndex].length > 1 ? levelTable[levelIndex][1] : -1) != -1
                ? Resources.getImage(secondTrack + 212) : null;
        // 160 pixels for one preview, 162 for two 80-pixel previews with a 2-pixel gap; centred on
        // the 240-pixel screen.
        int stripWidth = 160 + (secondTrack != -1 ? 2 : 0);
        int stripX = 240 - stripWidth >> 1;
        int stripY = frameBottom - 56 - 12;
        // Shadow drawn 2 pixels left and down to sit under the strip.
        g.drawRGB(shadowPixels, 0, 162, stripX - 2, stripY + 2, stripWidth, 56, true);
        g.setClip(stripX, stripY, secondTrack == -1 ? stripWidth : stripWidth - 2 >> 1, 56);
        g.drawImage(firstImage, stripX - levelOffsets[firstTrack][0], stripY - levelOffsets[firstTrack][1], 0);
        int halfWidth = stripWidth - 2 >> 1;
        if (secondImage != null) {
            int secondX = stripX + (halfWidth + 2);
            g.setClip(secondX, stripY, halfWidth, 56);
            g.drawImage(secondImage, secondX - levelOffsets[secondTrack][0], stripY - levelOffsets[secondTrack][1], 0);
        }
        g.setClip(0, 0, 240, 320);
        int leftShift = scrollDelta < 0 ? scrollDelta : 0;
        int rightShift = scrollDelta > 0 ? scrollDelta : 0;
        // Locked level: every interior row shaded with shadowRow and a lock icon at the top right.
        if (levelIndex > unlockedCount) {
            int shadeHeight = (TextFont.small.height + 4) * 6 + 24 + 56;
            int row = -1;
            while (++row < shadeHeight) {
                g.drawRGB(shadowRow, 0, 218, 11, frameY + Menu.getTitleHeight() + row, 218, 1, true);
            }
            Image lockIcon = Resources.getImage(41);
            g.drawImage(lockIcon, 225 - lockIcon.getWidth(), frameY + Menu.getTitleHeight() + 4, 20);
        } else {
            // Done mark for stages below progressCounts, lock for stages above it, nothing for the
            // next one to play; e.g. progressCounts 1 in a two-stage level marks stage 0 done and
            // leaves stage 1 bare.
            int position = levelTable[levelIndex].length;
            while (--position >= 0) {
                if (progressCounts[levelIndex] > position) {
                    Image doneIcon = Resources.getImage(47);
                    g.drawImage(doneIcon, 44 + position * 160 / 2, frameBottom - 16 - doneIcon.getHeight(), 20);
                    continue;
                }
                if (progressCounts[levelIndex] < position) {
                    Image lockIcon = Resources.getImage(41);
                    g.drawImage(lockIcon, 44 + position * 160 / 2, frameBottom - 16 - lockIcon.getHeight(), 20);
                }
            }
        }
        g.drawImage(Resources.getImage(36), leftShift + 24, frameBottom - 28 - 8, 3);
        g.drawImage(Resources.getImage(37), rightShift + 215, frameBottom - 28 - 8, 3);
        if (scrollDelta < 0) {
            scrollDelta++;
        } else if (scrollDelta > 0) {
            scrollDelta--;
        }
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            // Confirm on a locked level falls through to the back and arrow checks.
            if (key != 388 && key != 262 || levelIndex > unlockedCount) {
                if (key == 263) {
                    try {
                        Resources.unloadGroup(458960, 3);
                        Resources.unload(215, 1);
                        Resources.process();
                    } catch (Exception e) {
                    }
                    shadowRow = null;
                    levelPreview = null;
                    shadowPixels = null;
                    currentTrackName = null;
                    levelOffsets = null;
                    createMainMenu();
                    mainMenu.setSelected(1);
                    pendingKeys.removeAllElements();
                    SoundManager.play(9, false);
                    setState(5);
                    return;
                }
                if (key == 384) {
                    // Wraps backward: from 0 with five levels it gives (5 + 0 - 1) % 5 = 4.
                    levelIndex = (levelTable.length + levelIndex - 1) % levelTable.length;
                    updateLevelText();
                    scrollDelta = -4;
                }
                if (key == 385) {
                    levelIndex = ++levelIndex % levelTable.length;
                    updateLevelText();
                    scrollDelta = 4;
                }
                continue;
            }
            displayLevel = levelIndex;
            // Starts at the first unwon stage, or the first stage when all are won.
            if (progressCounts[displayLevel] < levelTable[displayLevel].length) {
                selectedTrack = levelTable[displayLevel][progressCounts[displayLevel]];
            } else {
                selectedTrack = levelTable[displayLevel][0];
            }
            levelPreview = null;
            shadowRow = null;
            shadowPixels = null;
            currentTrackName = null;
            levelOffsets = null;
            try {
                Resources.unloadGroup(458960, 3);
                Resources.unload(215, 1);
                Resources.process();
            } catch (Exception e) {
            }
            SoundManager.play(8, false);
            createSetupMenu();
            setState(11);
            return;
        }
    }

    /**
     * Setup screen: car picture and name on the left half, track picture and name on the right,
     * split by a 2-pixel bar; item 0 starts the race, 1 opens car select, 2 track select.
     */
    private void paintSetup(Graphics g) {
        stageMenu.paint(g);
        int top;
        int panelY = top = Menu.getContentTop(3) + 4;
        int panelHeight = 298 - top;
        int titleHeight = Menu.getTitleHeight();
        Menu.drawPanel(g, 0, panelY + titleHeight, 240, panelHeight - titleHeight, true);
        g.setClip(0, 0, 240, 320);
        Menu.drawHeader(g, 0, panelY, 119);
        Menu.drawHeader(g, 121, panelY, 119);
        g.setClip(0, 0, 240, 320);
        Menu.drawHeaderText(g, Resources.getText(Sprite.cars[trackIndex][5]), 4, panelY, 112);
        Menu.drawHeaderText(g, Resources.getText(trackTable[stageIndex][4]), 124, panelY, 112);
        g.setClip(0, 0, 240, 320);
        g.setColor(5570560);
        g.fillRect(119, panelY, 2, panelHeight);
        g.drawImage(previewImage, 60 - previewImage.getWidth() / 2,
                panelY + titleHeight + (panelHeight - titleHeight) / 2 - previewImage.getHeight() / 2, 20);
        Image trackImage = Resources.getImage(trackTable[stageIndex][1]);
        g.drawImage(trackImage, 180 - trackImage.getWidth() / 2,
                panelY + titleHeight + (panelHeight - titleHeight) / 2 - trackImage.getHeight() / 2, 20);
        // Image 208 marks the track whose name id is 287; the done mark below uses the same spot.
        if (trackTable[stageIndex][4] == 287) {
            g.drawImage(Resources.getImage(208), 128, panelY + 10 + 12 + 4, 20);
        }
        if (playMode == 1) {
            int position = levelTable[displayLevel].length;
            while (--position >= 0) {
                if (stageIndex == levelTable[displayLevel][position] && progressCounts[displayLevel] > position) {
                    g.drawImage(Resources.getImage(47), 128, panelY + 10 + 12 + 4, 20);
                }
            }
        }
        Menu.updateAnimation();
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            stageMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (stageMenu.getSelected()) {
                    case 0:
                        clearCarInfo();
                        Resources.unload(trackTable[stageIndex][1], 3);
                        Resources.unload(208, 3);
                        Menu.freeImages();
                        SoundManager.stopAll();
                        // prepareRace runs before the thread so the worker finds the race intro's
                        // bar reset.
                        prepareRace();
                        stageMenu = null;
                        setState(6);
                        new Thread(this).start();
                        return;
                    case 1:
                        stagePanel = new Menu(Resources.getText(260), 0);
                        stagePanel.setLeftLabel(Resources.getText(398));
                        stagePanel.setRightLabel(Resources.getText(395));
                        returnTrack = trackIndex;
                        // Working colours start from the confirmed ones; cancel copies them back.
                        System.arraycopy(ImageTable.carColors, 0, stageAngles, 0, ImageTable.carColors.length);
                        updateCarInfo();
                        // The shade row is built only while counters[5] is under 18.
                        if (counters[5] < 18) {
                            shadowRow = new int[228];
                            fillPixels(shadowRow, 228, 1, -1602945024, (byte) 92);
                        }
                        SoundManager.play(8, false);
                        setState(12);
                        return;
                    case 2:
                        levelPanel = new Menu(Resources.getText(259), 0);
                        levelPanel.setLeftLabel(Resources.getText(398));
                        levelPanel.setRightLabel(Resources.getText(395));
                        try {
                            Resources.loadGroup(458960, 2);
                            Resources.process();
                        } catch (Exception e) {
                        }
                        // Saved so cancel can restore the track.
                        savedStage = stageIndex;
                        Menu.resetAnimation();
                        if (isTrackLocked(stageIndex)) {
                            levelPanel.setLeftLabel(null);
                        } else {
                            levelPanel.setLeftLabel(Resources.getText(398));
                        }
                        if (counters[6] < 7) {
                            int width = Resources.getImage(trackTable[stageIndex][5]).getWidth();
                            Resources.getImage(trackTable[stageIndex][5]).getHeight();
                            shadowRow = new int[width];
                            fillPixels(shadowRow, width, 1, -1602945024, (byte) 92);
                        }
                        SoundManager.play(8, false);
                        setState(15);
                        return;
                    default:
                        break;
                }
            }
            if (key == 263) {
                SoundManager.play(9, false);
                clearCarInfo();
                stageMenu = null;
                // Back: free mode returns to main menu item 0, level mode to the level select on
                // the current level.
                Resources.unload(458960 + stageIndex, 3);
                if (playMode == 0) {
                    createMainMenu();
                    mainMenu.setSelected(0);
                    setState(5);
                    return;
                }
                openLevelSelect(displayLevel);
                levelPreview.setSelected(displayLevel);
                setState(22);
                return;
            }
        }
    }

    /**
     * Car select: name, three info lines, car picture between arrows, a colour column on the right
     * and a lock overlay for locked cars. Left and right change car, up and down change colour,
     * confirm keeps both.
     */
    private void paintCarSelect(Graphics g) {
        stagePanel.paint(g);
        int top = Menu.getContentTop(0) + 4;
        Menu.drawFrame(g, Resources.getText(Sprite.cars[trackIndex][5]), null, 4, top, 232, 286 - top);
        int bodyTop;
        // Info block centred in the upper quarter of the body; the car picture sits at three
        // quarters.
        int textY = (bodyTop = top + 8 + TextFont.small.height + 4) + (286 - bodyTop) / 4 - TextFont.small.height * 3 / 2 - 4;
        TextFont.small.drawAnchored(infoLineA, 120, textY, g, 17);
        int secondY = textY + (TextFont.small.height + 4);
        TextFont.small.drawAnchored(infoLineB, 120, secondY, g, 17);
        int thirdY = secondY + (TextFont.small.height + 4);
        TextFont.small.drawAnchored(infoLineC, 120, thirdY, g, 17);
        int carY = bodyTop + (286 - bodyTop) * 3 / 4 - 4;
        g.drawImage(previewImage, 120, carY, 3);
        int carWidth = previewImage.getWidth();
        int arrowWidth = Resources.getImage(36).getWidth();
        int leftShift = scrollDelta < 0 ? scrollDelta : 0;
        int rightShift = scrollDelta > 0 ? scrollDelta : 0;
        if (scrollDelta < 0) {
            scrollDelta++;
        } else if (scrollDelta > 0) {
            scrollDelta--;
        }
        Image topCap = Resources.getImage(38);
        Image bottomCap = Resources.getImage(39);
        int swatchWidth;
        // Swatches are two thirds as tall as the cap image is wide.
        int swatchHeight = ((swatchWidth = topCap.getWidth()) << 1) / 3;
        int swatchX = 230 - swatchWidth;
        int capY = top + 8 + TextFont.small.height + 4;
        capY += 4;
        int listBottom = 278 - bottomCap.getHeight();
        g.drawImage(topCap, swatchX, capY, 20);
        int listTop = capY + (topCap.getHeight() + 4);
        // Rows above the centre swatch: e.g. room for 5 rows gives offset 5 / 2 = 2, so the top
        // row shows colour current + 2 and the third row, drawn with a frame, the current colour.
        int offset = (listBottom - listTop) / (swatchHeight + 2) / 2;
        g.setClip(swatchX, listTop, swatchWidth, listBottom - listTop);
        // Leftover height split above the first row so the column is centred.
        int rowY = listTop + (listBottom - listTop) % (swatchHeight + 2) / 2;
        int color = (stageAngles[trackIndex] + offset) % ImageTable.colors.length;
        // colour list, centred on the current colour
        while (rowY + swatchHeight < listBottom) {
            g.setColor(ImageTransform.tint(16711680, ImageTable.colors[color][0], ImageTable.colors[color][1], ImageTable.colors[color][2]));
            g.fillRect(swatchX + 1, rowY + 1, swatchWidth - 2, swatchHeight - 2);
            if (offset == 0) {
                g.setColor(0);
                g.drawRect(swatchX + 1, rowY + 1, swatchWidth - 2, swatchHeight - 2);
                g.setColor(16777215);
                g.drawRect(swatchX, rowY, swatchWidth - 2, swatchHeight - 2);
            }
            // Colour index falls by one per row, wrapping over ImageTable.colors.
            color = (color + ImageTable.colors.length - 1) % ImageTable.colors.length;
            rowY += swatchHeight + 2;
            offset--;
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(bottomCap, swatchX, listBottom, 20);
        if (lockedFlags[trackIndex]) {
            int shadeTop = top + 8 + TextFont.small.height;
            int shadeHeight = 286 - (Menu.getContentTop(0) + 4) - (8 + TextFont.small.height) - 2;
            int row = -1;
            while (++row < shadeHeight) {
                g.drawRGB(shadowRow, 0, 228, 6, shadeTop + row, 228, 1, true);
            }
            Image lockIcon = Resources.getImage(41);
            g.drawImage(lockIcon, 8, 282 - lockIcon.getHeight(), 20);
        }
        g.drawImage(Resources.getImage(36), (240 - carWidth - arrowWidth) / 2 - 8 + leftShift, carY, 3);
        g.drawImage(Resources.getImage(37), (carWidth + 240 + arrowWidth) / 2 + 8 + rightShift, carY, 3);
        Menu.updateAnimation();
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            // Confirm on a locked car falls through like any other key.
            if (key != 388 && key != 262 || lockedFlags[trackIndex]) {
                if (key == 384) {
                    // skip cars that cannot be used here
                    while (isCarHidden(trackIndex = (trackIndex + Sprite.cars.length - 1) % Sprite.cars.length)) {
                    }
                    if (lockedFlags[trackIndex]) {
                        stagePanel.setLeftLabel(null);
                    } else {
                        stagePanel.setLeftLabel(Resources.getText(398));
                    }
                    updateCarInfo();
                    scrollDelta = -4;
                    SoundManager.play(8, false);
                }
                if (key == 385) {
                    while (isCarHidden(trackIndex = (trackIndex + 1) % Sprite.cars.length)) {
                    }
                    if (lockedFlags[trackIndex]) {
                        stagePanel.setLeftLabel(null);
                    } else {
                        stagePanel.setLeftLabel(Resources.getText(398));
                    }
                    updateCarInfo();
                    scrollDelta = 4;
                    SoundManager.play(9, false);
                }
                // Locked cars keep their colour.
                if (key == 386 && !lockedFlags[trackIndex]) {
                    stageAngles[trackIndex] = (stageAngles[trackIndex] + 1) % ImageTable.colors.length;
                    updateCarInfo();
                    SoundManager.play(8, false);
                }
                if (key == 387 && !lockedFlags[trackIndex]) {
                    stageAngles[trackIndex] = (stageAngles[trackIndex] - 1 + ImageTable.colors.length) % ImageTable.colors.length;
                    updateCarInfo();
                    SoundManager.play(9, false);
                }
                // Cancel: colours back from ImageTable.carColors and the car from returnTrack.
                if (key == 263) {
                    System.arraycopy(ImageTable.carColors, 0, stageAngles, 0, ImageTable.carColors.length);
                    trackIndex = returnTrack;
                    updateCarInfo();
                    spriteParams = null;
                    shadowRow = null;
                    stagePanel = null;
                    pendingKeys.removeAllElements();
                    SoundManager.play(9, false);
                    setState(11);
                    return;
                }
                continue;
            }
            // Confirm: car stored for the mode, colours committed to ImageTable.carColors.
            shadowRow = null;
            spriteParams = null;
            stagePanel = null;
            pendingKeys.removeAllElements();
            SoundManager.play(8, false);
            if (playMode == 0) {
                selectedTrackA = trackIndex;
            } else {
                unlockedLevels[displayLevel] = trackIndex;
            }
            System.arraycopy(stageAngles, 0, ImageTable.carColors, 0, ImageTable.carColors.length);
            setState(11);
            return;
        }
    }

    /**
     * Level mode hides cars whose class value (Sprite.cars[car][0]) exceeds the level's cap:
     * difficulty 1 allows up to 156, 2 up to 150, 3 up to 144; every difficultyLevels entry is 1
     * to 3, so in level mode that cap decides alone. In free mode the track with name id 287
     * allows only cars 0 to 8.
     */
    private static boolean isCarHidden(int car) {
        if (playMode == 1) {
            int carClass = Sprite.cars[car][0];
            switch (difficultyLevels[displayLevel]) {
                case 1:
                    if (carClass > 156) {
                        return true;
                    }
                    return false;
                case 2:
                    if (carClass > 150) {
                        return true;
                    }
                    return false;
                case 3:
                    if (carClass > 144) {
                        return true;
                    }
                    return false;
                default:
                    break;
            }
        }
        if (trackTable[stageIndex][4] == 287) {
            switch (car) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    return false;
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Track select: track picture with its name, car picture below, lock shading and arrows when
     * there is a choice; in level mode only the level's tracks are offered.
     */
    private void paintTrackSelect(Graphics g) {
        levelPanel.paint(g);
        int top = Menu.getContentTop(0) + 4;
        Image carImage = Resources.getImage(trackTable[stageIndex][1]);
        Image trackImage;
        int width = (trackImage = Resources.getImage(trackTable[stageIndex][5])).getWidth();
        int bottom = top + trackImage.getHeight() + Menu.getTitleHeight();
        int left = (240 - width) / 2;
        Menu.drawFrame(g, Resources.getText(trackTable[stageIndex][4]), null, left - 2, top, width + 4, bottom - top + 2);
        g.setClip(0, 0, 240, 320);
        int imageTop = top + Menu.getTitleHeight();
        g.drawImage(trackImage, left, imageTop, 20);
        g.drawImage(carImage, (240 - carImage.getWidth()) / 2, bottom - 8 - carImage.getHeight(), 20);
        if (trackTable[stageIndex][4] == 287) {
            g.drawImage(Resources.getImage(208), left + 4, imageTop + trackImage.getHeight() - 4 - Resources.getImage(208).getHeight(), 20);
        }
        int leftShift = scrollDelta < 0 ? scrollDelta : 0;
        int rightShift = scrollDelta > 0 ? scrollDelta : 0;
        if (isTrackLocked(stageIndex)) {
            int row = -1;
            while (++row < trackImage.getHeight()) {
                g.drawRGB(shadowRow, 0, trackImage.getWidth(), left, imageTop + row, trackImage.getWidth(), 1, true);
            }
            Image lockIcon = Resources.getImage(41);
            g.drawImage(lockIcon, left + width - 4 - lockIcon.getWidth(),
                    imageTop + trackImage.getHeight() - 4 - lockIcon.getHeight(), 20);
        }
        // Arrows only when there is something to switch to: always in free mode, in level mode
        // only for multi-stage levels.
        if (playMode == 0 || levelTable[displayLevel].length > 1) {
            g.drawImage(Resources.getImage(36), left + width / 8 + leftShift, bottom - trackImage.getHeight() / 3, 3);
            g.drawImage(Resources.getImage(37), left + width * 7 / 8 + rightShift, bottom - trackImage.getHeight() / 3, 3);
        }
        if (scrollDelta < 0) {
            scrollDelta++;
        } else if (scrollDelta > 0) {
            scrollDelta--;
        }
        if (playMode == 1) {
            int position = levelTable[displayLevel].length;
            while (--position >= 0) {
                if (stageIndex == levelTable[displayLevel][position] && progressCounts[displayLevel] > position) {
                    Image doneIcon = Resources.getImage(47);
                    g.drawImage(doneIcon, left + 4, imageTop + trackImage.getHeight() - 4 - doneIcon.getHeight(), 20);
                }
            }
        }
        Menu.updateAnimation();
        boolean confirmed = false;
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            // Confirm needs an unlocked track.
            if ((key == 388 || key == 262) && !isTrackLocked(stageIndex)) {
                pendingKeys.removeAllElements();
                // Free mode: if the chosen car is not allowed on this track, car 3 is used when
                // car 6 is locked, car 6 otherwise.
                if (playMode == 0 && isCarHidden(selectedTrackA)) {
                    if (lockedFlags[6]) {
                        selectedTrackA = 3;
                        trackIndex = 3;
                    } else {
                        selectedTrackA = 6;
                        trackIndex = 6;
                    }
                }
                updateCarInfo();
                confirmed = true;
            }
            if (key == 384) {
                // In level mode tracks outside the level are skipped.
                do {
                    stageIndex = (stageIndex + trackTable.length - 1) % trackTable.length;
                } while (playMode == 1 && isTrackExcluded(displayLevel, stageIndex));
                if (isTrackLocked(stageIndex)) {
                    levelPanel.setLeftLabel(null);
                } else {
                    levelPanel.setLeftLabel(Resources.getText(398));
                }
                Menu.resetAnimation();
                scrollDelta = -4;
                SoundManager.play(8, false);
            }
            if (key == 385) {
                do {
                    stageIndex = (stageIndex + 1) % trackTable.length;
                } while (playMode == 1 && isTrackExcluded(displayLevel, stageIndex));
                if (isTrackLocked(stageIndex)) {
                    levelPanel.setLeftLabel(null);
                } else {
                    levelPanel.setLeftLabel(Resources.getText(398));
                }
                Menu.resetAnimation();
                scrollDelta = 4;
                SoundManager.play(9, false);
            }
            // Back restores the track the screen opened with; the shared tail below then returns
            // to setup.
            if (key == 263) {
                stageIndex = savedStage;
                pendingKeys.removeAllElements();
                confirmed = true;
            }
        }
        // Leaving either way loads the chosen track's setup picture and stores the track for the
        // mode.
        if (confirmed) {
            try {
                Resources.unloadGroup(458960, 3);
                Resources.load(trackTable[stageIndex][1], 2);
                Resources.load(208, 2);
                Resources.process();
            } catch (Exception e) {
            }
            if (playMode == 0) {
                selectedStage = stageIndex;
            } else {
                selectedTrack = stageIndex;
            }
            levelPanel = null;
            shadowRow = null;
            SoundManager.play(9, false);
            setState(11);
        }
    }

    /**
     * True when track is not one of level's stages.
     */
    private static boolean isTrackExcluded(int level, int track) {
        int position = levelTable[level].length;
        while (--position >= 0) {
            if (levelTable[level][position] == track) {
                return false;
            }
        }
        return true;
    }

    /**
     * Free mode uses stageLocked. Level mode opens a stage whose position is at most
     * progressCounts, so won stages and the next one are open; e.g. level {2, 1} with
     * progressCounts 0 opens track 2 and keeps track 1 locked. Tracks outside the level count as
     * locked.
     */
    private static boolean isTrackLocked(int track) {
        if (playMode == 0) {
            return stageLocked[track];
        }
        int position = levelTable[displayLevel].length;
        while (--position >= 0) {
            if (track == levelTable[displayLevel][position] && progressCounts[displayLevel] >= position) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops the car picture and text when the setup screen is left.
     */
    private void clearCarInfo() {
        spriteParams = null;
        this.infoLineA = null;
        this.infoLineB = null;
        this.infoLineC = null;
        this.previewImage = null;
    }

    /**
     * Builds the three info lines and the colour preview for trackIndex. The car's image resource
     * is loaded, the picture made in colour stageAngles[trackIndex], then the resource unloaded;
     * errors leave the previous picture.
     */
    private void updateCarInfo() {
        spriteParams = Sprite.getStats(Sprite.cars[trackIndex][0]);
        this.infoLineA = Resources.getText(291);
        switch (spriteParams[7]) {
            case 1:
            case 2:
            case 3:
                this.infoLineA = new StringBuffer().append(this.infoLineA).append(spriteParams[7]).toString();
                break;
            default:
                break;
        }
        this.infoLineB = Resources.getText(292);
        switch (spriteParams[6]) {
            case 0:
                this.infoLineB = new StringBuffer().append(this.infoLineB).append(Resources.getText(400)).toString();
                break;
            case 1:
                this.infoLineB = new StringBuffer().append(this.infoLineB).append(Resources.getText(401)).toString();
                break;
            case 2:
                this.infoLineB = new StringBuffer().append(this.infoLineB).append(Resources.getText(402)).toString();
                break;
            default:
                break;
        }
        this.infoLineC = Resources.getText(293);
        // spriteParams[0] >> 10 divides by 1024 with truncation, e.g. 184320 shows as 180.
        this.infoLineC = new StringBuffer().append(this.infoLineC).append(spriteParams[0] >> 10).toString();
        this.infoLineC = new StringBuffer().append(this.infoLineC).append(Resources.getText(290)).toString();
        try {
            Resources.process();
            Resources.load(Sprite.cars[trackIndex][6], 1);
            Resources.process();
            this.previewImage = Sprite.loadImage(Sprite.cars[trackIndex][6], stageAngles[trackIndex]);
            Resources.unload(Sprite.cars[trackIndex][6], 3);
        } catch (Exception e) {
        }
    }

    /**
     * Exit confirmation: item 0 ends the application, item 1 or back returns to the main menu.
     */
    private void paintExitConfirm(Graphics g) {
        confirmMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            confirmMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (confirmMenu.getSelected()) {
                    case 0:
                        App.finish(null);
                        return;
                    case 1:
                        confirmMenu = null;
                        SoundManager.play(8, false);
                        setState(5);
                        return;
                    default:
                        break;
                }
            }
            if (key == 263) {
                confirmMenu = null;
                SoundManager.play(9, false);
                setState(5);
                return;
            }
        }
    }

    /**
     * Topic text: only back is handled, returning to the help menu.
     */
    private void paintHelpText(Graphics g) {
        infoMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            infoMenu.handleKey(key);
            if (key == 263) {
                infoMenu = null;
                SoundManager.play(9, false);
                setState(7);
                return;
            }
        }
    }

    /**
     * Ranking menu: item 0 asks for up to 50 entries of the current track's table, 1 opens the
     * filter, 2 lists the cached entries, 3 edits the player name; back returns to main menu item
     * 3.
     */
    private void paintRankingMenu(Graphics g) {
        trackMenu.paint(g);
        Menu.updateAnimation();
        SoundManager.play(13, true);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            trackMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (trackMenu.getSelected()) {
                    case 0:
                        if (recordStore == null) {
                            recordStore = new HiScore(this);
                        }
                        setState(31);
                        // The state is set before the request so a reply arriving during the call
                        // reaches setPendingAction while state is 31.
                        recordStore.requestScores(1,
                                new StringBuffer().append("Track").append(stageIndex + 1 == trackTable.length ? 7 : stageIndex + 1)
                                .append("/%").toString(), "%", 1, 50);
                        showConnecting(false);
                        nextAction = 655360;
                        return;
                    case 1:
                        createSortMenu();
                        setState(34);
                        return;
                    case 2:
                        dialogMenu = null;
                        if (trackSubset != null) {
                            trackSubset = null;
                        }
                        // Item 2 lists the entries cached at registration, filed under the last
                        // track.
                        trackSubset = trackEntries;
                        showScoreList(383, trackTable.length - 1);
                        System.gc();
                        pendingKeys.removeAllElements();
                        nextAction = 655362;
                        setState(33);
                        return;
                    case 3:
                        createNameInput();
                        setState(36);
                        return;
                    default:
                        break;
                }
            }
            if (key == 263) {
                optionsMenu = null;
                createMainMenu();
                mainMenu.setSelected(3);
                pendingKeys.removeAllElements();
                SoundManager.play(9, false);
                setState(5);
            }
        }
    }

    /**
     * Registration prompt: confirm registers with the server and waits on the connecting screen;
     * back closes the ranking object and returns to the main menu.
     */
    private void paintRegisterPrompt(Graphics g) {
        loadMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            loadMenu.handleKey(key);
            if (key != 388 && key != 262) {
                if (key == 263) {
                    loadMenu = null;
                    createMainMenu();
                    mainMenu.setSelected(3);
                    pendingKeys.removeAllElements();
                    if (recordStore != null) {
                        recordStore.close();
                        recordStore = null;
                    }
                    setState(5);
                    return;
                }
                continue;
            }
            if (recordStore == null) {
                recordStore = new HiScore(this);
            }
            setState(31);
            recordStore.register();
            loadMenu = null;
            showConnecting(false);
            nextAction = 327683;
            return;
        }
    }

    /**
     * Connecting screen: title and a back label. Back leaves to the screen nextAction names;
     * replies from setPendingAction choose the next screen when the request ends.
     */
    private void paintConnecting(Graphics g) {
        Menu.drawBackground(g);
        TextFont.large.draw(Resources.getText(dialogFlag ? 414 : 377).toUpperCase(),
                4 + (232 - TextFont.large.stringWidth(Resources.getText(dialogFlag ? 414 : 377).toUpperCase()) >> 1), 240, g);
        int labelWidth = TextFont.medium.stringWidth(Resources.getText(395));
        TextFont.medium.draw(Resources.getText(395), 240 - Menu.margin - labelWidth, 320 - Menu.margin - TextFont.medium.height, g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            dialogMenu.handleKey(key);
            if (key == 263) {
                switch (nextAction) {
                    case 327683:
                        dialogMenu = null;
                        createMainMenu();
                        mainMenu.setSelected(3);
                        pendingKeys.removeAllElements();
                        if (recordStore != null) {
                            recordStore.close();
                            recordStore = null;
                        }
                        setState(5);
                        break;
                    case 655360:
                        dialogMenu = null;
                        createRankingMenu();
                        trackMenu.setSelected(0);
                        pendingKeys.removeAllElements();
                        if (recordStore != null) {
                            recordStore.close();
                            recordStore = null;
                        }
                        setState(10);
                        break;
                    case 1572864:
                    case 2031616:
                        dialogMenu = null;
                        createAfterRaceMenu();
                        pauseMenu.setSelected(0);
                        pendingKeys.removeAllElements();
                        setState(24);
                        break;
                    case 2228224:
                        dialogMenu = null;
                        createSortMenu();
                        pendingKeys.removeAllElements();
                        setState(34);
                        break;
                    default:
                        break;
                }
                nextAction = -1;
            }
        }
        // setPendingAction writes pendingAction only while this screen (state 31) is shown: 1
        // reports success, 2 and 3 report failure. It is consumed at most once per paint and
        // reset to -1 first, so the reply to a request sent while acting on it waits for the next.
        if (pendingAction != -1) {
            int action = pendingAction;
            pendingAction = -1;
            switch (action) {
                case 1:
                    switch (nextAction) {
                        case 327683:
                            // Registration needs two replies: the first success starts a request
                            // for ten entries of Track7 and sets confirmPending; the second stores
                            // those entries and opens the ranking menu.
                            if (confirmPending) {
                                if (trackEntries == null) {
                                    trackEntries = recordStore.getEntries();
                                }
                                dialogMenu = null;
                                confirmPending = false;
                                pendingKeys.removeAllElements();
                                createRankingMenu();
                                setState(10);
                                break;
                            }
                            if (!recordStore.isBusy()) {
                                recordStore.requestScores(1, "Track7/%", "%", 1, 10);
                                confirmPending = true;
                                if (trackEntries != null) {
                                    trackEntries = null;
                                }
                            }
                            break;
                        case 655360:
                        case 2228224:
                            if (trackSubset != null) {
                                trackSubset = null;
                                System.gc();
                            }
                            if (recordStore != null) {
                                trackSubset = recordStore.getEntries();
                            }
                            dialogMenu = null;
                            pendingKeys.removeAllElements();
                            // A friends ranking with no entries shows a notice instead of an empty
                            // list.
                            if (2 == ((Integer) scoreValues.elementAt(sortSettings >> 16)).intValue() && trackSubset.length == 0) {
                                scoreMenu = new Menu(Resources.getText(373), 4);
                                scoreMenu.addText(Resources.getText(429));
                                scoreMenu.setLeftLabel(Resources.getText(394));
                                setState(39);
                                break;
                            }
                            // Requests from the ranking menu (state 10 in the high half) show this
                            // track's list under title 382; filter requests show the filtered
                            // track under title 242.
                            showScoreList((nextAction >> 16 & 0xffff) == 10 ? 382 : 242,
                                    (nextAction >> 16 & 0xffff) == 10 ? stageIndex : sortSettings >> 8 & 0xff);
                            setState(33);
                            break;
                        case 1572864:
                            dialogMenu = null;
                            saveMenu = new Menu(Resources.getText(425), 4);
                            saveMenu.addText(Resources.getText(426));
                            saveMenu.setLeftLabel(Resources.getText(423));
                            pendingKeys.removeAllElements();
                            setState(38);
                            break;
                        case 2031616:
                            // A score that was not accepted when submitted is sent again once a
                            // success arrives, and the code becomes 1572864 so the next success
                            // shows the upload notice.
                            recordStore.submitScore(ImageTable.totalTime,
                                    new StringBuffer().append("Track").append(stageIndex + 1 == trackTable.length ? 7 : stageIndex + 1)
                                    .append("/").append(Resources.getText(Sprite.cars[trackIndex][5]))
                                    .append(Sprite.getClassLevel(trackIndex)).toString(), "param");
                            nextAction = 1572864;
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                case 3:
                    switch (nextAction) {
                        case 327683:
                        case 655360:
                        case 1572864:
                        case 2031616:
                        case 2228224:
                            dialogMenu = null;
                            pendingKeys.removeAllElements();
                            nameMenu = new Menu(Resources.getText(376), 4);
                            nameMenu.addText(Resources.getText(375));
                            nameMenu.setLeftLabel(Resources.getText(394));
                            nameMenu.setSelected(1);
                            if (recordStore != null) {
                                recordStore.close();
                                recordStore = null;
                            }
                            setState(32);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Connection error: key 262 returns to the screen the failed request came from and selects the
     * item nextAction names.
     */
    private void paintConnectionError(Graphics g) {
        nameMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            nameMenu.handleKey(key);
            if (key == 262) {
                switch (nextAction) {
                    case 327683:
                        nameMenu = null;
                        createMainMenu();
                        mainMenu.setSelected(3);
                        pendingKeys.removeAllElements();
                        if (recordStore != null) {
                            recordStore.close();
                            recordStore = null;
                        }
                        setState(5);
                        break;
                    case 655360:
                    case 655361:
                        nameMenu = null;
                        createRankingMenu();
                        trackMenu.setSelected(nextAction & 0xffff);
                        pendingKeys.removeAllElements();
                        if (recordStore != null) {
                            recordStore.close();
                            recordStore = null;
                        }
                        setState(10);
                        break;
                    case 1572864:
                    case 2031616:
                        nameMenu = null;
                        createAfterRaceMenu();
                        pauseMenu.setSelected(0);
                        pendingKeys.removeAllElements();
                        if (recordStore != null) {
                            recordStore.close();
                            recordStore = null;
                        }
                        setState(24);
                        break;
                    case 2228224:
                        nameMenu = null;
                        createRankingMenu();
                        trackMenu.setSelected(1);
                        pendingKeys.removeAllElements();
                        if (recordStore != null) {
                            recordStore.close();
                            recordStore = null;
                        }
                        setState(10);
                        break;
                    default:
                        break;
                }
                nextAction = -1;
            }
        }
    }

    /**
     * Score list: ten rows of rank, name and time in a frame, with a scrollbar when there are
     * more; up and down, pressed or repeated, scroll one row, back returns to the screen
     * nextAction names.
     */
    private void paintScoreList(Graphics g) {
        trackListMenu.paint(g);
        trackListMenu.paintExtras(g);
        Menu.updateAnimation();
        int top;
        int frameY = top = Menu.getContentTop(0) + 4;
        // Row height 1.5 × font height rounded down to even: height 11 gives 16, height 9 gives 13
        // then 12.
        int rowHeight = TextFont.small.height * 3 / 2 & 0xfffe;
        int titleHeight;
        int frameHeight = (titleHeight = Menu.getTitleHeight()) + 1 + rowHeight * 10;
        Menu.drawFrame(g, Resources.getText(trackTable[listStage][4]), null, 8, frameY, 224, frameHeight);
        g.setClip(0, 0, 240, 320);
        int listTop = top + titleHeight;
        int listHeight = frameHeight - (titleHeight + 1);
        boolean scrollable = false;
        // Pixels hidden below the ten visible rows: 25 entries with 16-pixel rows give 240.
        int maxScroll = trackSubset.length > 10 ? rowHeight * (trackSubset.length - 10) : 0;
        if (trackSubset.length > 10) {
            scrollable = true;
            g.setColor(5570560);
            g.drawRect(226, listTop, 6, listHeight);
            g.setColor(16777215);
            g.fillRect(227, listTop + 1, 4, listHeight - 1);
            g.setColor(5570560);
            // Thumb 32 pixels tall, moved over the track in proportion to scrollOffset /
            // maxScroll; drawn only when maxScroll is above 0.
            g.fillRect(228, listTop + 2 + (listHeight - 32 - 3) * scrollOffset / maxScroll, 2, 32);
        }
        g.drawLine(TextFont.small.charWidth * 3 + 4 + 2, listTop, TextFont.small.charWidth * 3 + 4 + 2, listTop + rowHeight * 10 - 1);
        g.drawLine(216 - TextFont.small.stringWidth(placeholderText), listTop,
                216 - TextFont.small.stringWidth(placeholderText), listTop + rowHeight * 10 - 1);
        // Room between the rank column and the time column.
        int nameWidth = 240 - (32 + TextFont.small.charWidth * 3 + TextFont.small.stringWidth(placeholderText));
        int ellipsisWidth = TextFont.small.stringWidth("...");
        int firstRow = scrollOffset / rowHeight;
        int rowY = listTop + (1 + (rowHeight - TextFont.small.height >> 1));
        for (int row = firstRow; row < firstRow + 10; row++) {
            if (trackSubset != null && row < trackSubset.length) {
                TextFont.small.draw(new StringBuffer().append("").append(trackSubset[row].rank).append(".").toString(), 12, rowY, g);
                String name = trackSubset[row].name.trim();
                if (TextFont.small.stringWidth(name) > nameWidth) {
                    int cut;
                    // Cuts characters from the end until the rest plus "..." fits.
                    for (cut = name.length() - 1; TextFont.small.stringWidth(name.substring(0, cut)) > nameWidth - ellipsisWidth; cut--) {
                    }
                    name = new StringBuffer().append(name.substring(0, cut)).append("...").toString();
                }
                TextFont.small.draw(new StringBuffer().append("").append(name).toString(), TextFont.small.charWidth * 3 + 8 + 2, rowY, g);
                String time = ImageTable.formatTime(trackSubset[row].time);
                TextFont.small.draw(time, 228 - TextFont.small.stringWidth(time) - (scrollable ? 6 : 0), rowY, g);
            }
            if (row != firstRow + 10 - 1) {
                g.drawLine(8, rowY + TextFont.small.height, 232 - (scrollable ? 6 : 1), rowY + TextFont.small.height);
            }
            rowY += rowHeight;
        }
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            trackListMenu.handleKey(key);
            if (key == 263) {
                switch (nextAction) {
                    case 655360:
                    case 655362:
                        trackListMenu = null;
                        createRankingMenu();
                        // 655360 reselects item 0, 655362 item 2.
                        trackMenu.setSelected(nextAction & 0xff);
                        pendingKeys.removeAllElements();
                        setState(10);
                        return;
                    case 2228224:
                        trackListMenu = null;
                        createSortMenu();
                        pendingKeys.removeAllElements();
                        setState(34);
                        return;
                    default:
                        nextAction = -1;
                        break;
                }
            }
            if (key == 386 || key == 1154) {
                if (scrollOffset > 0) {
                    scrollOffset -= rowHeight;
                }
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                }
            }
            if (key != 387 && key != 1155) {
                continue;
            }
            if (scrollOffset < maxScroll) {
                scrollOffset += rowHeight;
            }
            if (scrollOffset > maxScroll) {
                scrollOffset = maxScroll;
            }
        }
    }

    /**
     * Filter menu: confirm stores the three choices in sortSettings and sends the query, back
     * returns to the ranking menu on item 1.
     */
    private void paintSortMenu(Graphics g) {
        sortMenu.paint(g);
        Menu.updateAnimation();
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            sortMenu.handleKey(key);
            if (key == 262) {
                // Each choice replaces its own byte: e.g. filter 2, track 1, ranking 0 pack to 2 |
                // 1 << 8 = 258.
                sortSettings = sortSettings & ~0xff | sortMenu.getChoice(0);
                sortSettings = sortSettings & ~0xff00 | sortMenu.getChoice(1) << 8;
                sortSettings = sortSettings & ~0xff0000 | sortMenu.getChoice(2) << 16;
                if (recordStore == null) {
                    recordStore = new HiScore(this);
                }
                int view = ((Integer) scoreValues.elementAt(sortSettings >> 16)).intValue();
                // Filter 0 matches everything; any other choice puts its text before the wildcard.
                String filter = (sortSettings & 0xff) == 0 ? "%"
                        : new StringBuffer().append(Resources.getText(sortLabelIds[sortSettings & 0xff])).append("%").toString();
                setState(31);
                // Ranking kind 0 asks for up to 50 scores; kind 2 asks for friends.
                switch (view) {
                    case 0:
                        recordStore.requestScores(1,
                                new StringBuffer().append("Track")
                                .append((sortSettings >> 8 & 0xff) + 1 == trackTable.length ? 7 : (sortSettings >> 8 & 0xff) + 1)
                                .append("/").append(filter).toString(), "%", 0, 50);
                        break;
                    case 2:
                        recordStore.requestFriends(new StringBuffer().append("Track")
                                .append((sortSettings >> 8 & 0xff) + 1 == trackTable.length ? 7 : (sortSettings >> 8 & 0xff) + 1)
                                .append("/").append(filter).toString(), "");
                        break;
                    default:
                        break;
                }
                sortMenu = null;
                showConnecting(false);
                pendingKeys.removeAllElements();
                nextAction = 2228224;
                return;
            }
            if (key == 263) {
                sortMenu = null;
                createRankingMenu();
                trackMenu.setSelected(1);
                pendingKeys.removeAllElements();
                setState(10);
                return;
            }
        }
    }

    /**
     * Name entry before a score upload: heading, framed box and name cells. Confirm with at least
     * four characters stores the name and submits the race time; back returns to the after-race
     * menu.
     */
    private void paintSubmitName(Graphics g) {
        nameEntryMenu.paint(g);
        updateCursor();
        int y = Menu.getContentTop(0) + 4;
        Vector lines = new Vector();
        Menu.wrapText(Resources.getText(388).toUpperCase(), lines, 224, TextFont.medium);
        int line = -1;
        while (++line < lines.size()) {
            TextFont.large.draw((String) lines.elementAt(line), 240 - TextFont.large.stringWidth((String) lines.elementAt(line)) >> 1, y, g);
            y += TextFont.large.height + 8;
        }
        int boxHeight = (TextFont.small.height << 1) + 32 + TextFont.small.height;
        Menu.drawPanel(g, 8, y, 224, boxHeight, true);
        g.setColor(5570560);
        g.setClip(0, 0, 240, 320);
        g.drawRect(8, y, 224, boxHeight);
        g.drawRect(9, y + 1, 222, boxHeight - 2);
        int cellWidth = TextFont.small.height + 4;
        // Cells plus nine 4-pixel gaps, centred: with a font height of 10, cells are 14 wide, the
        // row is 176 and fieldX is (236 - 176) >> 1 = 30.
        int fieldX = 4 + (232 - (cellWidth * 10 + 36)) >> 1;
        y += 8;
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            handleNameKey(key);
            // Confirm is refused until the trimmed name has more than three characters.
            if (key != 262 && key != 261 || new String(nameChars).trim().length() <= 3) {
                if (key == 263) {
                    nameEntryMenu = null;
                    createAfterRaceMenu();
                    pauseMenu.setSelected(0);
                    pendingKeys.removeAllElements();
                    setState(24);
                    return;
                }
                continue;
            }
            SoundManager.stopAll();
            recordStore.setName(new String(nameChars));
            setState(31);
            // The state is set before the call so an early reply reaches setPendingAction.
            int result = recordStore.submitScore(ImageTable.totalTime, new StringBuffer()
                    .append("Track").append(stageIndex + 1 == trackTable.length ? 7 : stageIndex + 1)
                    .append("/").append(Resources.getText(Sprite.cars[trackIndex][5])).append(Sprite.getClassLevel(trackIndex)).toString(), "param");
            nameEntryMenu = null;
            showConnecting(true);
            pendingKeys.removeAllElements();
            // Result 0 waits for the next success and then shows the upload notice; any other
            // result resubmits once a success arrives.
            if (result == 0) {
                nextAction = 1572864;
                return;
            }
            nextAction = 2031616;
            return;
        }
        if (new String(nameChars).trim().length() > 3) {
            nameEntryMenu.setLeftLabel(Resources.getText(397));
        } else {
            nameEntryMenu.setLeftLabel("");
        }
        String prompt = Resources.getText(390).toUpperCase();
        TextFont.medium.draw(prompt, 240 - TextFont.medium.stringWidth(prompt) >> 1, y, g);
        drawNameField(g, y + (TextFont.medium.height + 8), fieldX, cellWidth, 4);
    }

    /**
     * Registration result: confirm goes back to ranking menu item 3 and closes the ranking object.
     */
    private void paintRegistered(Graphics g) {
        nameConfirmMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            nameConfirmMenu.handleKey(key);
            if (key != 261 && key != 262) {
                continue;
            }
            nameConfirmMenu = null;
            createRankingMenu();
            trackMenu.setSelected(3);
            pendingKeys.removeAllElements();
            if (recordStore != null) {
                recordStore.close();
                recordStore = null;
            }
            setState(10);
            return;
        }
    }

    /**
     * Online name editor: same cells and keys as the upload form; confirm with at least four
     * characters stores the name and shows the stored name and password.
     */
    private void paintNameInput(Graphics g) {
        nameInputMenu.paint(g);
        nameInputMenu.paintExtras(g);
        if (recordStore == null) {
            recordStore = new HiScore(this);
        }
        updateCursor();
        int cellWidth = TextFont.small.height + 4;
        int fieldX = 4 + (232 - (cellWidth * 10 + 36)) >> 1;
        int top = Menu.getContentTop(0) + 4;
        int frameHeight = Resources.getImage(33).getHeight() + (TextFont.small.height << 2) + 16;
        int frameY = top + (294 - top - frameHeight) / 2;
        Menu.drawFrame(g, Resources.getText(389), null, 8, frameY, 224, frameHeight);
        g.setClip(0, 0, 240, 320);
        int fieldY = frameY + (Resources.getImage(33).getHeight() + 8);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            handleNameKey(key);
            nameInputMenu.handleKey(key);
            if (key != 261 && key != 262 || new String(nameChars).trim().length() <= 3) {
                if (key == 263) {
                    nameInputMenu = null;
                    createRankingMenu();
                    trackMenu.setSelected(3);
                    if (recordStore != null) {
                        recordStore.close();
                        recordStore = null;
                    }
                    setState(10);
                    return;
                }
                continue;
            }
            recordStore.setName(new String(nameChars));
            nameInputMenu = null;
            nameConfirmMenu = new Menu(Resources.getText(381), 1);
            nameConfirmMenu.addText(Resources.getText(384));
            nameConfirmMenu.addText("");
            nameConfirmMenu.addText(new StringBuffer().append(Resources.getText(389)).append(":").toString());
            nameConfirmMenu.addText(recordStore.getName());
            nameConfirmMenu.addText("");
            nameConfirmMenu.addText(Resources.getText(385));
            nameConfirmMenu.addText(recordStore.getPassword());
            nameConfirmMenu.setLeftLabel(Resources.getText(394));
            setState(37);
            return;
        }
        if (new String(nameChars).trim().length() > 3) {
            nameInputMenu.setLeftLabel(Resources.getText(394));
        } else {
            nameInputMenu.setLeftLabel("");
        }
        drawNameField(g, fieldY, fieldX, cellWidth, 4);
    }

    /**
     * Draws the ten cells spaced cellWidth + 4 apart with each character centred; the cursor cell
     * shows a blinking bar, the others an underline whose colour differs for the first four cells,
     * the least a name needs.
     */
    private void drawNameField(Graphics g, int y, int x, int cellWidth, int gap) {
        int underlineY = y + TextFont.small.height + 3;
        int index = -1;
        while (++index < nameChars.length) {
            int cellX = x + index * (cellWidth + 4);
            TextFont.small.draw(new StringBuffer().append("").append(nameChars[index]).toString(),
                    cellX + (cellWidth - TextFont.small.stringWidth(new StringBuffer().append("").append(nameChars[index]).toString()) >> 1), y, g);
            if (index == nameCursor) {
                if (cursorVisible) {
                    g.setColor(5570560);
                    g.fillRect(cellX, underlineY - 1, cellWidth, 3);
                }
                continue;
            }
            g.setColor(index > 3 ? 5570560 : 16711680);
            g.drawLine(cellX, underlineY, cellX + cellWidth, underlineY);
        }
        String hint = Resources.getText(427);
        TextFont.small.draw(hint, 240 - TextFont.small.stringWidth(hint) >> 1, underlineY + 8, g);
    }

    /**
     * Blinks the cursor every 500 ms and, after two seconds without a letter key, confirms the
     * letter by moving to the next cell; cursorMoved keeps the next letter in that cell.
     */
    private void updateCursor() {
        long now;
        if ((now = System.currentTimeMillis()) - blinkStart > 500L) {
            cursorVisible = !cursorVisible;
            blinkStart = System.currentTimeMillis();
        }
        // a letter key left alone for two seconds confirms the character
        if (charIndex != -1 && now - keyHoldStart > 2000L && !cursorMoved) {
            charIndex = -1;
            if (nameCursor < nameChars.length - 1) {
                nameCursor++;
            }
            cursorMoved = true;
        }
    }

    /**
     * Multi-tap editing. Digit presses (267 to 276) cycle that key's letters in the current cell;
     * another key, or any key after the cursor already moved, first advances one cell (up to cell
     * 9). Keys 264 and 257 delete.
     */
    private void handleNameKey(int key) {
        int keyIndex = key - 256 - 11;
        if (key >= 267 && key <= 276) {
            keyHoldStart = System.currentTimeMillis();
            // Skipped for the first key since the editor opened, which writes into the current
            // cell.
            if ((lastKeyPressed != -1 || cursorMoved) && (key != lastKeyPressed || cursorMoved)) {
                if (!cursorMoved && ++nameCursor > nameChars.length - 1) {
                    nameCursor = nameChars.length - 1;
                } else {
                    cursorMoved = false;
                }
                charIndex = -1;
            }
            // Cycles with wraparound: key 269 (digit 2) pressed three times writes A, B, then C; a
            // fourth press writes 2.
            charIndex = ++charIndex % keyLetters[keyIndex].length();
            nameChars[nameCursor] = keyLetters[keyIndex].charAt(charIndex);
            lastKeyPressed = key;
        }
        if (key == 264 || key == 257) {
            // On a blank cell, steps back and clears; on a letter with a blank after it, clears
            // it; on the last cell, clears it. E.g. "SAM" with the cursor on cell 3 clears the M
            // at cell 2.
            if (nameCursor <= nameChars.length - 1 && nameChars[nameCursor] == ' ') {
                if (nameCursor > 0) {
                    nameCursor--;
                }
                nameChars[nameCursor] = ' ';
                charIndex = -1;
            } else if (nameCursor < nameChars.length - 1 && nameChars[nameCursor + 1] == ' ') {
                nameChars[nameCursor] = ' ';
                charIndex = -1;
            } else if (nameCursor == nameChars.length - 1) {
                nameChars[nameCursor] = ' ';
                charIndex = -1;
            }
            cursorMoved = true;
        }
    }

    /**
     * Upload notice: key 262 returns to the after-race menu with submit disabled and retry
     * selected.
     */
    private void paintSubmitted(Graphics g) {
        saveMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            saveMenu.handleKey(key);
            if (key == 262) {
                saveMenu = null;
                pendingKeys.removeAllElements();
                createAfterRaceMenu();
                pauseMenu.setItemEnabled(0, false);
                pauseMenu.setSelected(1);
                setState(24);
                return;
            }
        }
    }

    /**
     * Empty-friends notice: key 262 returns to ranking menu item 1.
     */
    private void paintNoFriends(Graphics g) {
        scoreMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            scoreMenu.handleKey(key);
            if (key == 262) {
                scoreMenu = null;
                pendingKeys.removeAllElements();
                createRankingMenu();
                trackMenu.setSelected(1);
                setState(10);
            }
        }
    }

    /**
     * Language menu: confirm stores the slot and starts the language job (state 27) with a target
     * of 10; back is answered only when opened from options.
     */
    private void paintLanguageMenu(Graphics g) {
        selectMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            selectMenu.handleKey(key);
            if (key != 388 && key != 262) {
                if (returnState == 20 && key == 263) {
                    selectMenu = null;
                    pendingKeys.removeAllElements();
                    createOptionsMenu(5);
                    setState(returnState);
                }
                continue;
            }
            selectedSlot = selectMenu.getSelected();
            startLoading(true, true);
            fadeTarget = 10;
            setState(27);
            new Thread(this).start();
        }
    }

    /**
     * Sound question: key 263 turns sound off, 262 on; the choice is saved and the second splash
     * follows.
     */
    private void paintSoundPrompt(Graphics g) {
        soundMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            soundMenu.handleKey(key);
            if (key != 263 && key != 262) {
                continue;
            }
            if (key == 263) {
                SoundManager.disableSound();
            } else {
                SoundManager.enableSound();
            }
            saveProgress();
            soundMenu = null;
            // Image 21 on black, waiting for a key; state 43 then opens the main menu.
            startSplash(21, 0, 0, true);
            setState(42);
        }
    }

    /**
     * Splash in phases, one step per paint: fade in over 1500 ms, hold for 3000 ms (or until a
     * press when dismissable), fade out over 1500 ms, then state 43.
     */
    private void paintSplash(Graphics g) {
        switch (introPhase) {
            case -1:
                blinkStart = System.currentTimeMillis();
                introPhase++;
                return;
            case 0:
            case 2:
                // phase 0 fades in, phase 2 fades out
                if (System.currentTimeMillis() - blinkStart < 1500L) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(fadeColor);
                    g.fillRect(0, 0, 240, 320);
                    if (introImage != null) {
                        g.drawImage(introImage, 240 - introImage.getWidth() >> 1, 320 - introImage.getHeight() >> 1, 0);
                        int overlayColor = introPhase == 0 ? fadeFrames : 0;
                        int elapsed = (int) (System.currentTimeMillis() - blinkStart);
                        int pixel = -1;
                        while (++pixel < pixelBuffer.length) {
                            if (introPhase == 0) {
                                // Fade-in overlay alpha falls from 255 to 0: at 750 ms it is 255 ×
                                // 750 / 1500 = 127. The fade-out below rises from 0 to 255 over
                                // black.
                                pixelBuffer[pixel] = 255 * (1500 - elapsed) / 1500 << 24 | overlayColor;
                                continue;
                            }
                            pixelBuffer[pixel] = elapsed * 255 / 1500 << 24 | overlayColor;
                        }
                        g.drawRGB(pixelBuffer, 0, 240, 0, 0, 240, 320, true);
                        return;
                    }
                    break;
                }
                if (introPhase == 2) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                }
                pendingKeys.removeAllElements();
                introPhase++;
                blinkStart = System.currentTimeMillis();
                return;
            case 1:
                // A splash that waits for a key never ends by time.
                if (!dismissable && System.currentTimeMillis() - blinkStart >= 3000L) {
                    introPhase++;
                    blinkStart = System.currentTimeMillis();
                    return;
                }
                if (introImage != null) {
                    g.drawImage(introImage, 240 - introImage.getWidth() >> 1, 320 - introImage.getHeight() >> 1, 0);
                    if (dismissable) {
                        // The prompt shows for the first 750 ms of every 1500 ms.
                        if (System.currentTimeMillis() - blinkStart < 750L) {
                            Vector lines = new Vector();
                            Menu.wrapText(Resources.getText(415), lines, 232, TextFont.medium);
                            int lineY = 293 - (lines.size() - 1) * TextFont.medium.height;
                            for (int line = 0; line < lines.size(); line++) {
                                TextFont.medium.draw((String) lines.elementAt(line),
                                        240 - TextFont.medium.stringWidth((String) lines.elementAt(line)) >> 1, lineY, g);
                                lineY += TextFont.medium.height + 4;
                            }
                        } else if (System.currentTimeMillis() - blinkStart > 1500L) {
                            blinkStart = System.currentTimeMillis();
                        }
                        while (pendingKeys.size() > 0) {
                            int key = ((Integer) pendingKeys.firstElement()).intValue();
                            pendingKeys.removeElementAt(0);
                            if ((key & 0x100) > 0) {
                                introPhase++;
                                blinkStart = System.currentTimeMillis();
                                // A key with a game action queues two presses; the second must
                                // not skip the fade-out.
                                pendingKeys.removeAllElements();
                            }
                        }
                    }
                }
                break;
            case 3:
                // State 43 then chooses by nextState.
                setState(43);
                break;
            default:
                break;
        }
    }

    /**
     * Stores how the splash looks and what follows; imageId doubles as the selector in state 43,
     * and blinkStart and introPhase restart the phases.
     */
    private void startSplash(int imageId, int backgroundColor, int overlayColor, boolean waitForKey) {
        this.nextState = imageId;
        this.fadeColor = backgroundColor;
        this.dismissable = waitForKey;
        this.fadeFrames = overlayColor;
        this.blinkStart = -1L;
        this.introPhase = -1;
        this.introImage = Resources.getImage(imageId);
    }

    /**
     * Trial screen: keys 261, 262 or 272 close the application with the trial page unless static;
     * back returns to main menu item 7.
     */
    private void paintTrial(Graphics g) {
        trialMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            trialMenu.handleKey(key);
            if ((key == 261 || key == 262 || key == 272) && !staticTrial) {
                pendingKeys.removeAllElements();
                SoundManager.stopAll();
                App.finish(trialUrl);
            }
            if (key == 263) {
                trialMenu = null;
                createMainMenu();
                mainMenu.setSelected(7);
                pendingKeys.removeAllElements();
                setState(5);
                return;
            }
        }
    }

    /**
     * Records menu: item 0 builds the best-times list, item 1 the achievement list; back returns
     * to main menu item 2.
     */
    private void paintRecordsMenu(Graphics g) {
        rankMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            rankMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (rankMenu.getSelected()) {
                    case 0:
                        rankListMenu = new Menu(Resources.getText(242), 2);
                        rankListMenu.setRightLabel(Resources.getText(395));
                        for (int track = 0; track < clearedStages.length; track++) {
                            int[] record = clearedStages[track];
                            rankListMenu.beginBlock();
                            rankListMenu.addSpacing(8);
                            rankListMenu.addLabel(Resources.getText(trackTable[track][4]), 0, TextFont.small);
                            rankListMenu.addSpacing(TextFont.small.height + 4);
                            // -1 marks a track without a time: a fixed text and the placeholder
                            // time instead of car and time.
                            if (record[0] < 0) {
                                rankListMenu.addLabel(Resources.getText(240), 0, TextFont.small);
                                rankListMenu.addSpacing(TextFont.small.height + 4);
                                rankListMenu.addLabel(placeholderText, 140, TextFont.small);
                            } else {
                                int[] stats = Sprite.getStats(Sprite.cars[record[1]][0]);
                                String classText = Resources.getText(291);
                                switch (stats[7]) {
                                    case 1:
                                    case 2:
                                    case 3:
                                        classText = new StringBuffer().append(classText).append(stats[7]).toString();
                                        break;
                                    default:
                                        break;
                                }
                                rankListMenu.addLabel(new StringBuffer().append(Resources.getText(Sprite.cars[record[1]][5])).append(" ").append(classText)
                                        .toString(), 0, TextFont.small);
                                rankListMenu.addSpacing(TextFont.small.height + 4);
                                rankListMenu.addLabel(ImageTable.formatTime(record[0]), 140, TextFont.small);
                            }
                            rankListMenu.addSpacing(TextFont.small.height + 8);
                        }
                        SoundManager.play(8, false);
                        setState(17);
                        return;
                    case 1:
                        resultPanel = new Menu(Resources.getText(404), 2);
                        resultPanel.setRightLabel(Resources.getText(395));
                        try {
                            Resources.process();
                            Resources.loadGroup(196812, 2);
                            Resources.process();
                        } catch (Exception e) {
                        }
                        // Each achievement shows its tier icon (205, 206, 204 for the three
                        // thresholds) once its counter reaches the threshold, image 207 until
                        // then; thresholds match those that queue the rewards.
                        addAchievementRow(counters[0] >= 1 ? Resources.getImage(205) : Resources.getImage(207), Resources.getText(355));
                        addAchievementRow(counters[0] >= 3 ? Resources.getImage(206) : Resources.getImage(207), Resources.getText(356));
                        addAchievementRow(counters[0] >= 6 ? Resources.getImage(204) : Resources.getImage(207), Resources.getText(357));
                        addAchievementRow(counters[1] >= 1 ? Resources.getImage(205) : Resources.getImage(207), Resources.getText(358));
                        addAchievementRow(counters[1] >= 5 ? Resources.getImage(206) : Resources.getImage(207), Resources.getText(359));
                        addAchievementRow(counters[1] >= 10 ? Resources.getImage(204) : Resources.getImage(207), Resources.getText(360));
                        addAchievementRow(counters[2] / 60300 >= 500 ? Resources.getImage(205) : Resources.getImage(207), Resources.getText(361));
                        addAchievementRow(counters[2] / 60300 >= 1000 ? Resources.getImage(206) : Resources.getImage(207), Resources.getText(362));
                        addAchievementRow(counters[2] / 60300 >= 3000 ? Resources.getImage(204) : Resources.getImage(207), Resources.getText(363));
                        addAchievementRow(counters[3] >= 301500 ? Resources.getImage(205) : Resources.getImage(207), Resources.getText(364));
                        addAchievementRow(counters[3] >= 1507500 ? Resources.getImage(206) : Resources.getImage(207), Resources.getText(365));
                        addAchievementRow(counters[3] >= 3015000 ? Resources.getImage(204) : Resources.getImage(207), Resources.getText(366));
                        addAchievementRow(counters[4] >= 50 ? Resources.getImage(205) : Resources.getImage(207), Resources.getText(367));
                        addAchievementRow(counters[4] >= 100 ? Resources.getImage(206) : Resources.getImage(207), Resources.getText(368));
                        addAchievementRow(counters[4] >= 300 ? Resources.getImage(204) : Resources.getImage(207), Resources.getText(369));
                        addAchievementRow(counters[5] >= 18 ? Resources.getImage(204) : Resources.getImage(207), Resources.getText(370));
                        addAchievementRow(counters[6] >= 7 ? Resources.getImage(204) : Resources.getImage(207), Resources.getText(371));
                        dialogLines.removeAllElements();
                        SoundManager.play(8, false);
                        setState(18);
                        return;
                    default:
                        break;
                }
            }
            if (key == 263) {
                optionsMenu = null;
                createMainMenu();
                mainMenu.setSelected(2);
                pendingKeys.removeAllElements();
                SoundManager.play(9, false);
                setState(5);
                return;
            }
        }
    }

    /**
     * Best-times list: back returns to records item 0.
     */
    private void paintBestTimes(Graphics g) {
        rankListMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            rankListMenu.handleKey(key);
            if (key == 263) {
                rankListMenu = null;
                rankMenu.setSelected(0);
                pendingKeys.removeAllElements();
                SoundManager.play(9, false);
                setState(16);
                return;
            }
        }
    }

    /**
     * Achievement list: back unloads the icons and returns to records item 1.
     */
    private void paintAchievements(Graphics g) {
        resultPanel.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            resultPanel.handleKey(key);
            if (key == 263) {
                try {
                    Resources.unloadGroup(196812, 3);
                    Resources.process();
                } catch (Exception e) {
                }
                resultPanel = null;
                rankMenu.setSelected(1);
                pendingKeys.removeAllElements();
                SoundManager.play(8, false);
                setState(16);
                return;
            }
        }
    }

    /**
     * Help menu: confirm maps items 0 to 6 to title and text ids and opens the text; back returns
     * to main menu item 5.
     */
    private void paintHelpMenu(Graphics g) {
        optionsMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            optionsMenu.handleKey(key);
            if (key != 388 && key != 262) {
                if (key == 263) {
                    optionsMenu = null;
                    createMainMenu();
                    mainMenu.setSelected(5);
                    pendingKeys.removeAllElements();
                    SoundManager.play(9, false);
                    setState(5);
                    return;
                }
                continue;
            }
            int titleId = -1;
            int textId = -1;
            switch (optionsMenu.getSelected()) {
                case 0:
                    titleId = 327;
                    textId = 335;
                    break;
                case 1:
                    titleId = 328;
                    textId = 336;
                    break;
                case 2:
                    titleId = 329;
                    textId = 337;
                    break;
                case 3:
                    titleId = 330;
                    textId = 338;
                    break;
                case 4:
                    titleId = 331;
                    textId = 339;
                    break;
                case 5:
                    titleId = 251;
                    textId = 340;
                    break;
                case 6:
                    titleId = 332;
                    textId = 341;
                    break;
                default:
                    break;
            }
            try {
                infoMenu = new Menu(Resources.getText(titleId), 1);
                infoMenu.setRightLabel(Resources.getText(395));
                Resources.process();
                // The last topic is prefixed with "V" and the MIDlet-Version property when it is
                // set.
                if (optionsMenu.getSelected() == 6) {
                    String version;
                    String prefix;
                    if ((version = App.midlet.getAppProperty("MIDlet-Version")) == null) {
                        prefix = "";
                    } else {
                        prefix = new StringBuffer().append("V").append(version).append("||").toString();
                    }
                    infoMenu.addText(new StringBuffer().append(prefix).append(Resources.getText(textId)).toString());
                } else {
                    infoMenu.addText(Resources.getText(textId));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            SoundManager.play(8, false);
            setState(8);
            return;
        }
    }

    /**
     * Options: language and reset open their screens, sound and vibration toggle in place and are
     * saved at once; back returns to returnMenuId.
     */
    private void paintOptions(Graphics g) {
        resultMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            resultMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (resultMenu.getSelected()) {
                    case 0:
                        resultMenu = null;
                        createLanguageMenu(20);
                        setState(40);
                        return;
                    // The menu music and a confirm sound play so a newly enabled sound is heard
                    // right away.
                    case 1:
                        SoundManager.toggleSound();
                        resultMenu.setItemText(1, new StringBuffer()
                                .append(Resources.getText(299)).append(": ")
                                .append(Resources.getText(SoundManager.getStatus())).toString());
                        SoundManager.play(13, true);
                        SoundManager.play(8, false);
                        saveProgress();
                        break;
                    case 2:
                        SoundManager.toggleVibration();
                        resultMenu.setItemText(2, new StringBuffer()
                                .append(Resources.getText(300)).append(" ")
                                .append(Resources.getText(SoundManager.getVibrationStatus())).toString());
                        saveProgress();
                        break;
                    case 3:
                        infoPromptMenu = new Menu(Resources.getText(317), 4);
                        infoPromptMenu.addText(Resources.getText(318));
                        infoPromptMenu.setLeftLabel(Resources.getText(394));
                        infoPromptMenu.setRightLabel(Resources.getText(395));
                        infoPromptMenu.setSelected(1);
                        setState(21);
                        return;
                    default:
                        break;
                }
            }
            if (key == 263) {
                resultMenu = null;
                // Back to the main menu on item 4, or to the pause menu with the menu music
                // stopped.
                if (returnMenuId == 5) {
                    createMainMenu();
                    mainMenu.setSelected(4);
                } else if (returnMenuId == 4) {
                    SoundManager.stop(13);
                }
                SoundManager.play(9, false);
                setState(returnMenuId);
                return;
            }
        }
    }

    /**
     * Reset confirmation: key 262 resets progress and the ranking object's data, saves and returns
     * to options; 263 returns without change.
     */
    private void paintResetConfirm(Graphics g) {
        infoPromptMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            infoPromptMenu.handleKey(key);
            if (key == 262) {
                resetProgress();
                if (recordStore == null) {
                    recordStore = new HiScore(this);
                }
                recordStore.reset(true);
                saveProgress();
                infoPromptMenu = null;
                setState(20);
                return;
            }
            if (key == 263) {
                infoPromptMenu = null;
                setState(20);
                return;
            }
        }
    }

    /**
     * Results: rows appear step by step, timed by resultDelays; any press before step 10 shows
     * everything at once, and confirm then leaves for the trial screen or the after-race menu.
     */
    private void paintResults(Graphics g) {
        resultsPanel.paint(g);
        int top = Menu.getContentTop(0) + 4;
        // Title, two label lines and up to five result rows at a font height plus 8 each; a new
        // record adds one line.
        int frameHeight = Menu.getTitleHeight() + 8 + (TextFont.small.height + 8) * 7;
        if (recordBeaten) {
            frameHeight += TextFont.small.height + 8;
        }
        int frameY;
        int frameBottom = (frameY = top + (294 - top - frameHeight) / 2) + frameHeight;
        Menu.drawFrame(g, Resources.getText(trackTable[stageIndex][4]), null, 4, frameY, 232, frameBottom - frameY);
        int labelY = frameY + (Menu.getTitleHeight() + 8);
        TextFont.small.drawAnchored(resultLabel, 120, labelY, g, 17);
        int rowY = labelY + (TextFont.small.height + 4 << 1);
        long elapsed = System.currentTimeMillis() - resultTimer;
        // the rows are revealed one after another, timed by resultDelays
        if (resultIndex == -1) {
            if (elapsed > 1000L) {
                resultTimer = System.currentTimeMillis();
                resultIndex++;
            }
        } else {
            if ((int) elapsed > resultDelays[resultIndex]) {
                resultTimer = System.currentTimeMillis();
                elapsed = 0L;
                if (resultIndex < 10) {
                    resultIndex++;
                } else {
                    blinkPhase = !blinkPhase;
                }
            }
            int step = 0;
            int lap = 0;
            // Lap rows appear on even steps: steps 0 and 1 show one, 2 and 3 two, 4 and later
            // three.
            while (step <= (resultIndex < 5 ? resultIndex : 5)) {
                TextFont.small.drawAnchored(resultTable[lap][0], 15, rowY, g, 20);
                TextFont.small.drawAnchored(resultTable[lap][1], 80, rowY, g, 20);
                TextFont.small.drawAnchored(resultTable[lap][2], 160, rowY, g, 20);
                rowY += TextFont.small.height + 8;
                step += 2;
                lap++;
            }
            if (resultIndex >= 6) {
                // Step 6 grows the divider over resultDelays[6] = 250 ms: at 125 ms it is 216 ×
                // 125 / 250 = 108 pixels wide; from step 7 it is full.
                g.setClip(12, rowY, 216 * (resultIndex > 6 ? resultDelays[6] : (int) elapsed) / resultDelays[6], 2);
                g.setColor(5570560);
                g.fillRect(12, rowY, 216, 2);
            }
            g.setClip(0, 0, 240, 320);
            if (resultIndex >= 8) {
                rowY += TextFont.small.height + 2;
                TextFont.small.drawAnchored(resultTable[3][0], 15, rowY, g, 20);
                TextFont.small.drawAnchored(resultTable[3][1], 80, rowY, g, 20);
                TextFont.small.drawAnchored(resultTable[3][2], 160, rowY, g, 20);
            }
            // From step 10 the record text, when set, shows in the blink's visible phases.
            if (resultIndex > 9 && recordBeaten && blinkPhase) {
                int recordY = rowY + (TextFont.small.height + 16);
                int recordWidth = TextFont.large.stringWidth(Resources.getText(405));
                TextFont.large.drawAnchored(Resources.getText(405), 240 - recordWidth >> 1, recordY, g, 20);
            }
            // Step 10 adds the confirm label, drops keys pressed during the reveal and moves to
            // step 11, where only the blink continues.
            if (resultIndex == 10) {
                resultsPanel.setLeftLabel(Resources.getText(394));
                pendingKeys.removeAllElements();
                resultIndex++;
            }
        }
        Menu.updateAnimation();
        if (ImageTable.result == 1) {
            Menu.drawOverlay(g);
        }
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            // A press during the reveal jumps to step 10; the rest of the queue waits for the next
            // paint.
            if ((key & 0x100) == 256 && resultIndex < 10) {
                resultIndex = 10;
                return;
            }
            if (key != 262 && key != 388) {
                continue;
            }
            Menu.release();
            resultsPanel = null;
            spriteParams = null;
            resultLabel = null;
            resultTable = null;
            Menu.loadImages();
            if (trialEnabled) {
                createTrialMenu();
                pendingKeys.removeAllElements();
                SoundManager.play(8, false);
                setState(50);
                return;
            }
            createAfterRaceMenu();
            pendingKeys.removeAllElements();
            SoundManager.play(8, false);
            setState(24);
            return;
        }
    }

    /**
     * After-race menu: submit opens the name entry, retry and next stage restart the race on a new
     * worker, main menu and next level leave.
     */
    private void paintAfterRace(Graphics g) {
        SoundManager.play(13, true);
        pauseMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            pauseMenu.handleKey(key);
            if (key != 262 && key != 388) {
                continue;
            }
            switch (pauseMenu.getSelected()) {
                case 0:
                    {
                        pauseMenu = null;
                        lastKeyPressed = -1;
                        charIndex = -1;
                        cursorMoved = false;
                        cursorVisible = false;
                        keyHoldStart = 0L;
                        blinkStart = System.currentTimeMillis();
                        if (nameChars != null) {
                            nameChars = null;
                        }
                        nameChars = new char[10];
                        if (recordStore == null) {
                            recordStore = new HiScore(this);
                        }
                        String name = recordStore != null ? recordStore.getName() : new String("          ");
                        nameCursor = name.trim().length() == 10 ? name.trim().length() - 1 : name.trim().length();
                        for (int index = 0; index < 10; index++) {
                            nameChars[index] = index > name.length() - 1 ? ' ' : name.charAt(index);
                        }
                        nameEntryMenu = new Menu(Resources.getText(389), 0);
                        nameEntryMenu.setRightLabel(Resources.getText(395));
                        nameEntryMenu.setSelected(1);
                        pendingKeys.removeAllElements();
                        setState(35);
                        return;
                    }
                // Retry races the same stage again through the shared tail below.
                case 1:
                    break;
                case 2:
                    // Next stage moves stageIndex to the following position in the level.
                    for (int position = 0; position < levelTable[displayLevel].length; position++) {
                        if (levelTable[displayLevel][position] == stageIndex && position < levelTable[displayLevel].length - 1) {
                            stageIndex = levelTable[displayLevel][position + 1];
                            break;
                        }
                    }
                    break;
                case 3:
                    pauseMenu = null;
                    createMainMenu();
                    mainMenu.setSelected(playMode == 0 ? 0 : 1);
                    pendingKeys.removeAllElements();
                    SoundManager.play(8, false);
                    setState(5);
                    return;
                case 4:
                    pauseMenu = null;
                    pendingKeys.removeAllElements();
                    openLevelSelect(unlockedCount);
                    setState(22);
                    return;
                default:
                    pendingKeys.removeAllElements();
                    continue;
            }
            // Same race start as setup item 0.
            Menu.freeImages();
            SoundManager.stopAll();
            prepareRace();
            setState(6);
            new Thread(this).start();
            return;
        }
    }

    /**
     * Pause menu: keys are handled before the menu is drawn. Back or item 0 returns to the race
     * with its loop sounds restarted.
     */
    private void paintPauseMenu(Graphics g) {
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            startMenu.handleKey(key);
            if (key == 263) {
                SoundManager.stopLoops();
                SoundManager.startLoops();
                if (ImageTable.race.getState() == 2) {
                    SoundManager.play(14, true);
                }
                setState(2);
                return;
            }
            if (key != 388 && key != 262) {
                continue;
            }
            switch (startMenu.getSelected()) {
                case 0:
                    SoundManager.stopAll();
                    SoundManager.stopLoops();
                    SoundManager.startLoops();
                    if (ImageTable.race.getState() == 2) {
                        SoundManager.play(14, true);
                    }
                    ImageTable.resume();
                    setState(2);
                    return;
                case 1:
                    restartMenu = new Menu(Resources.getText(387), 3);
                    restartMenu.addItem(Resources.getText(319), 0);
                    restartMenu.addItem(Resources.getText(320), 1);
                    restartMenu.setLeftLabel(Resources.getText(398));
                    restartMenu.setRightLabel(Resources.getText(395));
                    restartMenu.setSelected(1);
                    setState(26);
                    return;
                case 2:
                    createOptionsMenu(4);
                    setState(20);
                    return;
                case 3:
                    exitMenu = new Menu(Resources.getText(334), 3);
                    exitMenu.addItem(Resources.getText(319), 0);
                    exitMenu.addItem(Resources.getText(320), 1);
                    exitMenu.setLeftLabel(Resources.getText(398));
                    exitMenu.setRightLabel(Resources.getText(395));
                    exitMenu.setSelected(1);
                    SoundManager.play(8, false);
                    setState(13);
                    return;
                default:
                    continue;
            }
        }
        startMenu.paint(g);
    }

    /**
     * Restart confirmation: item 0 restarts the race at once, item 1 or back returns to the pause
     * menu; key 272 confirms too.
     */
    private static void paintRestartConfirm(Graphics g) {
        restartMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            restartMenu.handleKey(key);
            if (key == 388 || key == 262 || key == 272) {
                switch (restartMenu.getSelected()) {
                    case 0:
                        restartMenu = null;
                        SoundManager.stopAll();
                        SoundManager.stopLoops();
                        SoundManager.startLoops();
                        ImageTable.restart();
                        setState(2);
                        break;
                    case 1:
                        restartMenu = null;
                        setState(4);
                        break;
                    default:
                        break;
                }
            }
            if (key == 263) {
                restartMenu = null;
                setState(4);
            }
        }
    }

    /**
     * Quit confirmation: item 0 starts the return-to-menu job (state 28) with a target of 30, item
     * 1 or back returns to the pause menu.
     */
    private void paintQuitConfirm(Graphics g) {
        exitMenu.paint(g);
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            exitMenu.handleKey(key);
            if (key == 388 || key == 262) {
                switch (exitMenu.getSelected()) {
                    case 0:
                        startLoading(false, true);
                        fadeTarget = 30;
                        SoundManager.play(8, false);
                        setState(28);
                        new Thread(instance).start();
                        return;
                    case 1:
                        exitMenu = null;
                        SoundManager.play(8, false);
                        setState(4);
                        return;
                    default:
                        break;
                }
            }
            if (key == 263) {
                exitMenu = null;
                SoundManager.play(9, false);
                setState(4);
                return;
            }
        }
    }

    /**
     * Race intro: hint text in a framed box and the bar filled by the setup worker. Once the bar
     * is full the prompt blinks and keys 261, 263 or 272 start the race.
     */
    private static void paintRaceIntro(Graphics g) {
        Menu.drawBackground(g);
        Image hintImage = Resources.getImage(22);
        g.setColor(7763578);
        g.fillRect(11, 60, 218, 188);
        g.setColor(5570560);
        g.drawRect(11, 60, 218, 188);
        g.drawRect(10, 59, 220, 190);
        for (int line = 0; line < creditLines.size(); line++) {
            String text = (String) creditLines.elementAt(line);
            TextFont.small.draw(text, 17, 66 + line * (TextFont.small.height + 2), g);
        }
        g.drawImage(hintImage, 240 - hintImage.getWidth(), 298 - hintImage.getHeight(), 20);
        int barY = 290 - Resources.getImage(24).getHeight();
        if (fadeStep < frameCounter) {
            fadeStep++;
        }
        Menu.drawProgressBar(g, 30, barY, fadeStep, fadeTarget, true);
        // Hidden while bits 8 and 9 of the elapsed time are both 0: 0 to 255 ms hidden, 256 to
        // 1023 ms shown, then again each 1024 ms.
        if (fadeStep == fadeTarget && (System.currentTimeMillis() - lastTickTime & 0x300L) > 0L) {
            String prompt = Resources.getText(423);
            int promptWidth = TextFont.medium.stringWidth(prompt);
            TextFont.medium.draw(prompt, 240 - Menu.margin - promptWidth, 320 - Menu.margin - TextFont.medium.height, g);
        }
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            if (key != 261 && key != 263 && key != 272 || fadeStep != fadeTarget) {
                // With the third cheat, key 259 (UP) shows the next hint, wrapping over the same
                // range prepareRace uses.
                if (cheatToggles[2] && key == 259) {
                    try {
                        creditLines = null;
                        creditLines = new Vector();
                        challengeRound = ++challengeRound % ((friendsEnabled ? 354 : 351) - 342 + 1);
                        Resources.load(342 + challengeRound, 2);
                        Resources.process();
                        Menu.wrapText(Resources.getText(342 + challengeRound), creditLines, 218, TextFont.small);
                        Resources.unload(342 + challengeRound, 3);
                        Resources.process();
                    } catch (Exception e) {
                    }
                }
                pendingKeys.removeAllElements();
                continue;
            }
            try {
                creditLines.removeAllElements();
                // The small font and text cache are dropped and the resource groups swapped before
                // racing; the menus rebuild them through TextFont.load in later jobs.
                TextFont.small = null;
                TextFont.cache = null;
                Resources.unloadGroup(393238, 3);
                Resources.loadGroup(327816, 2);
                Resources.process();
            } catch (Exception e) {
            }
            setState(2);
            return;
        }
    }

    /**
     * Race screen: key 262 pauses unless the race is in state 3, where it sets
     * ImageTable.countdown to 3000 instead; every key then goes to ImageTable.handleKey, then the
     * frame is drawn.
     */
    private static void paintRace(Graphics g) {
        RaceScene race = ImageTable.race;
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            if (key == 262) {
                if (race.getState() != 3) {
                    SoundManager.stopAll();
                    race.onShow();
                    SoundManager.stopLoops();
                    SoundManager.resetLoops();
                    startMenu.setSelected(0);
                    setState(4);
                    return;
                }
                ImageTable.countdown = 3000;
            }
            ImageTable.handleKey(key);
        }
        ImageTable.paint(g);
    }

    /**
     * Keeps the track's best time: an existing time of at most totalTime stays and recordBeaten
     * goes false; otherwise the time and car are stored and sound 0 plays as well.
     */
    public static void recordRaceTime() {
        int[] record;
        if ((record = clearedStages[stageIndex])[0] >= 0 && record[0] <= ImageTable.totalTime) {
            SoundManager.stop(14);
            SoundManager.play(15, false);
            SoundManager.playMusic(13, true);
            recordBeaten = false;
            return;
        }
        recordBeaten = true;
        record[0] = ImageTable.totalTime;
        record[1] = trackIndex;
        SoundManager.stop(14);
        SoundManager.play(0, false);
        SoundManager.play(15, false);
        SoundManager.playMusic(13, true);
    }

    /**
     * Called when a race ends: finishes the race, reloads the loading group and starts the
     * post-race worker with a target of 12.
     */
    public static void endRace() {
        ImageTable.finish();
        try {
            Resources.loadGroup(393238, 2);
            Resources.process();
        } catch (Exception e) {
        }
        startLoading(false, true);
        fadeTarget = 12;
        state = 25;
        new Thread(instance).start();
    }

    /**
     * Sets up the notice at the head of pendingTracks: a car (picture, name, class, badge for
     * class 1 or 2), a track, or the next level, with a closing picture and text once all levels
     * are won.
     */
    private static void showNextUnlock() {
        int[] unlock = (int[]) pendingTracks.firstElement();
        int imageId = -1;
        mainImage = null;
        overlayImage = null;
        backdropImage = null;
        dialogLines.removeAllElements();
        backdropImage = Resources.getImage(50 + selectedSlot);
        switch (unlock[0]) {
            case 0:
                imageId = Sprite.cars[unlock[1]][6];
                Menu.wrapText(Resources.getText(407), dialogLines, 202, TextFont.small);
                dialogLines.addElement(new StringBuffer()
                        .append(Resources.getText(Sprite.cars[unlock[1]][5])).append(" / ")
                        .append(Resources.getText(291)).append(Sprite.getClassLevel(unlock[1])).toString());
                switch (Sprite.getClassLevel(unlock[1])) {
                    case 1:
                        overlayImage = Resources.getImage(49);
                        break;
                    case 2:
                        overlayImage = Resources.getImage(48);
                        break;
                    default:
                        break;
                }
                rewardPanel.setLeftLabel(null);
                rewardTimer = 20;
                break;
            case 1:
                imageId = trackTable[unlock[1]][1];
                Menu.wrapText(Resources.getText(408), dialogLines, 210, TextFont.small);
                dialogLines.addElement(Resources.getText(trackTable[unlock[1]][4]));
                break;
            case 2:
                // The last level already bumped unlockedCount to levelTable.length, so this notice
                // is the closing one.
                if (unlockedCount == levelTable.length) {
                    imageId = 43;
                    Menu.wrapText(Resources.getText(410), dialogLines, 210, TextFont.small);
                    rewardPanel.setTitle(Resources.getText(248));
                    break;
                }
                imageId = 42;
                Menu.wrapText(Resources.getText(409), dialogLines, 210, TextFont.small);
                dialogLines.addElement(Resources.getText(271 + unlockedCount));
                break;
            default:
                break;
        }
        if (imageId >= 0) {
            try {
                Resources.process();
                // Clears two picture heights of rows; with a badge the picture is copied into the
                // top half as the source of the slide.
                int pixels = ((mainImage = (Image) Resources.loadObject(imageId, 0)).getHeight() << 1) * 240;
                while (pixels-- > 0) {
                    pixelBuffer[pixels] = 0;
                }
                if (overlayImage != null) {
                    mainImage.getRGB(pixelBuffer, 0, 240, 0, 0, mainImage.getWidth(), mainImage.getHeight());
                }
                int row = (waveColumns = new int[mainImage.getHeight()]).length;
                while (row-- > 0) {
                    waveColumns[row] = -1;
                }
                Resources.process();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Unlock notice: backdrop, picture and text in a frame. With a badge, the picture slides in
     * row by row in pixelBuffer; confirm shows the next notice, then rewards or results.
     */
    private static void paintUnlock(Graphics g) {
        rewardPanel.paint(g);
        int top;
        int frameY = top = Menu.getContentTop(0) + 4;
        int frameHeight = 286 - top;
        Menu.drawPanel(g, 15, frameY, 210, frameHeight, true);
        g.setColor(5570560);
        g.drawRect(15, frameY, 210, frameHeight);
        g.drawRect(16, frameY + 1, 208, frameHeight - 2);
        if (backdropImage != null && overlayImage == null) {
            g.drawImage(backdropImage, (240 - backdropImage.getWidth()) / 2, top + 8, 20);
            g.drawImage(mainImage, (240 - mainImage.getWidth()) / 2, top + (286 - top) * 9 / 24 - mainImage.getHeight() / 2 + 8, 20);
        } else if (overlayImage != null) {
            g.drawImage(overlayImage, 225 - overlayImage.getWidth() - 2, frameY + 2, 20);
            g.drawImage(backdropImage, (240 - backdropImage.getWidth()) / 2, top + 8, 20);
            // start two random rows sliding in per frame
            int starts = 2;
            // Two random unstarted rows begin per frame, found by probing forward from a random
            // row; when the probe comes back to that row the slide is treated as done, rewardTimer
            // drops to 0 and the confirm label appears.
            while (starts-- > 0) {
                int first;
                int row;
                for (row = ((first = ImageTransform.nextRandom() % waveColumns.length) + 1) % waveColumns.length;
                        waveColumns[row] >= 0 && first != row; row++, row %= waveColumns.length) {
                }
                if (first != row) {
                    waveColumns[row] = 240;
                    continue;
                }
                rewardTimer = 0;
                rewardPanel.setLeftLabel(Resources.getText(394));
            }
            int target = 240 * mainImage.getHeight();
            int row = waveColumns.length;
            while (row-- > 0) {
                if (waveColumns[row] > 0) {
                    // Each row's offset halves per frame, then the row is copied shifted that far
                    // right of centre: a 100-pixel picture at centre 70 moves 190, 130, 100, 85,
                    // 77, 73, 71, 70 and then stays.
                    waveColumns[row] /= 2;
                    int shift = (240 - mainImage.getWidth()) / 2 + waveColumns[row];
                    int rowStart = row * 240;
                    if (shift < 240) {
                        System.arraycopy(pixelBuffer, rowStart, pixelBuffer, target + rowStart + shift, 240 - shift);
                    }
                }
            }
            g.drawRGB(pixelBuffer, target, 240, 0, top + (286 - top) / 3 - mainImage.getHeight() / 2 + 32, 240, mainImage.getHeight(),
                    true);
        } else {
            g.drawImage(backdropImage, (240 - backdropImage.getWidth()) / 2, top + 8, 20);
            g.drawImage(mainImage, (240 - mainImage.getWidth()) / 2, top + (286 - top) / 3 - mainImage.getHeight() / 2, 20);
        }
        int textY = top + (286 - top) * 3 / 4 - dialogLines.size() * (TextFont.small.height + 8) / 2 + 16;
        for (int line = 0; line < dialogLines.size(); line++) {
            String text = (String) dialogLines.elementAt(line);
            TextFont.small.drawAnchored(text, 120, textY, g, 17);
            textY += TextFont.small.height + 8;
        }
        if (ImageTable.result == 1) {
            Menu.drawOverlay(g);
        }
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            // A press during the slide only ends the wait; the rest of the queue is dropped.
            if (rewardTimer > 0 && (key & 0x100) > 0) {
                rewardTimer = 0;
                rewardPanel.setLeftLabel(Resources.getText(394));
                // Fire's second event must not confirm as well.
                pendingKeys.removeAllElements();
                continue;
            }
            // Confirm is ignored while rewardTimer is above 0.
            if (key != 262 && key != 388 || rewardTimer != 0) {
                continue;
            }
            pendingTracks.removeElementAt(0);
            if (pendingTracks.size() == 0) {
                mainImage = null;
                waveColumns = null;
                dialogLines.removeAllElements();
                rewardPanel = null;
                if (pendingRewards.size() > 0) {
                    try {
                        Resources.process();
                        Resources.loadGroup(196812, 3);
                        Resources.process();
                    } catch (Exception e) {
                    }
                    resultPanel = new Menu(Resources.getText(406), 0);
                    resultPanel.setLeftLabel(Resources.getText(394));
                    showNextReward();
                    setState(19);
                    return;
                }
                createResults();
                setState(14);
                return;
            }
            showNextUnlock();
            SoundManager.play(8, false);
            pendingKeys.removeAllElements();
        }
    }

    /**
     * Wraps the head reward's text to 120 pixels for paintReward.
     */
    private static void showNextReward() {
        int[] reward = (int[]) pendingRewards.firstElement();
        String text = Resources.getText(reward[1]);
        dialogLines.removeAllElements();
        Menu.wrapText(text, dialogLines, 120, TextFont.small);
    }

    /**
     * Reward notice: the head reward's icon and text; confirm shows the next one, and after the
     * last unloads the icons and opens the results.
     */
    private static void paintReward(Graphics g) {
        resultPanel.paint(g);
        int top;
        int frameY = top = Menu.getContentTop(0) + 4;
        int frameHeight = 286 - top;
        Menu.drawPanel(g, 15, frameY, 210, frameHeight, true);
        g.setColor(5570560);
        g.drawRect(15, frameY, 210, frameHeight);
        g.drawRect(16, frameY + 1, 208, frameHeight - 2);
        int[] reward = (int[]) pendingRewards.firstElement();
        Image icon = Resources.getImage(reward[0]);
        g.drawImage(icon, (240 - icon.getWidth()) / 2, top + (286 - top) / 4, 20);
        int textY = top + (286 - top) * 7 / 12;
        for (int line = 0; line < dialogLines.size(); line++) {
            String text = (String) dialogLines.elementAt(line);
            TextFont.small.drawAnchored(text, 120, textY, g, 17);
            textY += TextFont.small.height + 4;
        }
        if (ImageTable.result == 1) {
            Menu.drawOverlay(g);
        }
        while (pendingKeys.size() > 0) {
            int key = ((Integer) pendingKeys.firstElement()).intValue();
            pendingKeys.removeElementAt(0);
            if (key != 262 && key != 388) {
                continue;
            }
            pendingRewards.removeElementAt(0);
            if (pendingRewards.size() == 0) {
                try {
                    Resources.unloadGroup(196812, 3);
                    Resources.process();
                } catch (Exception e) {
                }
                dialogLines.removeAllElements();
                resultPanel = null;
                createResults();
                setState(14);
            } else {
                showNextReward();
            }
            SoundManager.play(8, false);
            pendingKeys.removeAllElements();
        }
    }

    /**
     * On the first win of a level stage (progressCounts at most its position), frees that
     * position's tracks and cars, queues a notice for each and bumps counters 6 and 5. A full
     * level then raises unlockedCount and gives the next level the winning car. E.g. level 2 {2,
     * 1}, progressCounts 1, winning track 1: track 1 and cars 6, 7 and 8 are freed, progressCounts
     * becomes 2 and unlockedCount goes from 2 to 3.
     */
    private static void applyProgress() {
        for (int position = 0; position < levelTable[displayLevel].length; position++) {
            if (levelTable[displayLevel][position] == stageIndex && progressCounts[displayLevel] <= position) {
                for (int index = 0; index < challengeTable[displayLevel][position].length; index++) {
                    int track = challengeTable[displayLevel][position][index];
                    pendingTracks.addElement(new int[]{1, track});
                    stageLocked[track] = false;
                    counters[6]++;
                    if (counters[6] == 7) {
                        pendingRewards.addElement(new int[]{204, 371});
                    }
                }
                for (int index = 0; index < unlockTable[displayLevel][position].length; index++) {
                    int car = unlockTable[displayLevel][position][index];
                    pendingTracks.addElement(new int[]{0, car});
                    lockedFlags[car] = false;
                    counters[5]++;
                    if (counters[5] == 18) {
                        pendingRewards.addElement(new int[]{204, 370});
                    }
                }
                progressCounts[displayLevel]++;
                if (progressCounts[displayLevel] >= levelTable[displayLevel].length && unlockedCount < levelTable.length) {
                    // Clamped so the car still lands in a valid slot when the last level is won.
                    int nextLevel = ++unlockedCount < levelTable.length ? unlockedCount : levelTable.length - 1;
                    unlockedLevels[nextLevel] = trackIndex;
                    pendingTracks.addElement(new int[]{2, unlockedCount});
                }
            }
        }
    }

    /**
     * Raw code to internal key: keyMap first, searched from the end, then the game action through
     * gameActionMap; 0 when neither matches or getGameAction throws.
     */
    private int mapKey(int keyCode) {
        for (int index = keyMap.length - 2; index >= 0; index -= 2) {
            if (keyMap[index] == keyCode) {
                return keyMap[index + 1];
            }
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        for (int index = gameActionMap.length - 2; index >= 0; index -= 2) {
            if (gameActionMap[index] == action) {
                return gameActionMap[index + 1];
            }
        }
        return 0;
    }

    /**
     * Game action to the soft-key codes of softKeyMap, or 0; getGameAction errors count as no
     * action.
     */
    private int mapGameAction(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        for (int index = softKeyMap.length - 2; index >= 0; index -= 2) {
            if (softKeyMap[index] == action) {
                return softKeyMap[index + 1];
            }
        }
        return 0;
    }

    /**
     * Queues a press for a key: its own code with 0x100, a second event for its game action, and a
     * 0x800 event when the same key was pressed less than 500 ms before. The -10 key is ignored.
     */
    protected final void KEYPRESSED(int keyCode) {
        if (keyCode == -10) {
            return;
        }
        if (cheatsEnabled) {
            boolean matched = false;
            int sequence = 0;
            // The first sequence whose element at cheatIndex equals the key advances the shared
            // position; a key matching none resets it to 0.
            while (sequence < 3) {
                if (cheatSequences[sequence][cheatIndex] != keyCode) {
                    sequence++;
                    continue;
                }
                if (++cheatIndex == cheatSequences[sequence].length) {
                    cheatIndex = 0;
                    // Sequence 0 acts only during a race (state 2), the others only on the main
                    // menu (state 5); a completed sequence elsewhere just restarts matching.
                    if (sequence == 0 && state == 2 || sequence != 0 && state == 5) {
                        cheatToggles[sequence] = !cheatToggles[sequence];
                        // Freeing tracks and cars is skipped in trial mode.
                        if (cheatToggles[1] && !trialEnabled) {
                            int track = stageLocked.length;
                            while (--track >= 0) {
                                stageLocked[track] = false;
                            }
                            stageLocked[0] = false;
                            int car = lockedFlags.length;
                            while (--car >= 0) {
                                lockedFlags[car] = false;
                            }
                        }
                    }
                }
                matched = true;
                break;
            }
            if (!matched) {
                cheatIndex = 0;
            }
        }
        int mapped = mapKey(keyCode);
        pendingKeys.addElement(new Integer(mapped | 0x100));
        int action;
        // E.g. a FIRE key outside keyMap queues 261 and then 388.
        if ((action = mapGameAction(keyCode)) != 0 && mapped != 10) {
            pendingKeys.addElement(new Integer(action | 0x100));
        }
        long now = System.currentTimeMillis();
        if (lastKeyCode == keyCode && now - lastKeyTime < 500L) {
            // The double event carries the soft-key code, or 0x800 alone when the key has no game
            // action.
            pendingKeys.addElement(new Integer(action | 0x800));
        }
        lastKeyTime = now;
        lastKeyCode = keyCode;
    }

    /**
     * Queues the release events, 0x200, for the key's code and its game action.
     */
    protected final void KEYRELEASED(int keyCode) {
        if (keyCode == -10) {
            return;
        }
        int mapped = mapKey(keyCode);
        pendingKeys.addElement(new Integer(mapped | 0x200));
        int action;
        if ((action = mapGameAction(keyCode)) != 0 && mapped != 10) {
            pendingKeys.addElement(new Integer(action | 0x200));
        }
    }

    /**
     * Queues the repeat events, 0x400, for the key's code and its game action.
     */
    protected final void KEYREPEATED(int keyCode) {
        if (keyCode == -10) {
            return;
        }
        int mapped = mapKey(keyCode);
        pendingKeys.addElement(new Integer(mapped | 0x400));
        int action;
        if ((action = mapGameAction(keyCode)) != 0 && mapped != 10) {
            pendingKeys.addElement(new Integer(action | 0x400));
        }
    }

    public static void openUrl(String url) {
        App.finish(url);
    }

    /**
     * Returns the display of the application.
     */
    public static Display getDisplay() {
        return Display.getDisplay(App.midlet);
    }

    /**
     * Returns the value of an application property.
     */
    public static String getAppProperty(String property) {
        return App.midlet.getAppProperty(property);
    }

    /**
     * Name at the chosen language slot.
     */
    public final String getCurrentTrackName() {
        return (String) trackNames.elementAt(selectedSlot);
    }

    /**
     * Reply entry for HiScore; replies are kept only while the connecting screen (state 31) is
     * shown, and other states drop them.
     */
    public static void setPendingAction(int action) {
        switch (state) {
            case 31:
                pendingAction = action;
                break;
            default:
                break;
        }
    }

    public static void exitApp() {
        App.finish(null);
    }

    /**
     * Back to a fresh game: no best times, counters 0 except counters[5] = 3 and counters[6] = 1,
     * matching the three cars (0, 1, 2) and one track (0) left open below. Level progress, choices
     * and colours (each car's Sprite.cars[car][7]) reset too.
     */
    private static void resetProgress() {
        int track = clearedStages.length;
        while (--track >= 0) {
            clearedStages[track][0] = -1;
        }
        int counter = 7;
        while (--counter >= 0) {
            counters[counter] = 0;
        }
        counters[5] = 3;
        counters[6] = 1;
        unlockedCount = 0;
        int level = progressCounts.length;
        while (--level >= 0) {
            progressCounts[level] = 0;
        }
        int stage = stageLocked.length;
        while (--stage >= 0) {
            stageLocked[stage] = true;
        }
        stageLocked[0] = false;
        int car = lockedFlags.length;
        while (--car >= 0) {
            lockedFlags[car] = true;
        }
        lockedFlags[1] = false;
        lockedFlags[2] = false;
        lockedFlags[0] = false;
        int levelCar = unlockedLevels.length;
        while (--levelCar >= 0) {
            unlockedLevels[levelCar] = 0;
        }
        selectedTrack = 0;
        selectedTrackA = 0;
        selectedStage = 0;
        trackIndex = 0;
        stageIndex = 0;
        displayLevel = 0;
        int color = ImageTable.carColors.length;
        while (--color >= 0) {
            stageAngles[color] = ImageTable.carColors[color] = Sprite.cars[color][7];
        }
    }

    /**
     * Loads the saved progress from the record store, or resets it when none can be read.
     */
    private static void loadProgress() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("parameters", true);
            // Fields are read in the order saveProgress writes them, each array from its last
            // index down; changing an array length or this order needs the same change in
            // saveProgress, and older records then read wrong or fail, which resets progress.
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            int track = clearedStages.length;
            while (--track >= 0) {
                int field = clearedStages[track].length;
                while (--field >= 0) {
                    clearedStages[track][field] = stream.readInt();
                }
            }
            for (int counter = 0; counter < 7; counter++) {
                counters[counter] = stream.readInt();
            }
            SoundManager.load(stream);
            unlockedCount = stream.readInt();
            int level = progressCounts.length;
            while (--level >= 0) {
                progressCounts[level] = stream.readInt();
            }
            int stage = stageLocked.length;
            while (--stage >= 0) {
                stageLocked[stage] = stream.readBoolean();
            }
            int car = lockedFlags.length;
            while (--car >= 0) {
                lockedFlags[car] = stream.readBoolean();
            }
            int color = ImageTable.carColors.length;
            while (--color >= 0) {
                // Colours go to both the working and the race copies.
                stageAngles[color] = ImageTable.carColors[color] = stream.readInt();
            }
            selectedSlot = stream.readInt();
            stream.close();
            store.closeRecordStore();
        } catch (Exception e) {
            // The store stays open when the record is missing or unreadable; it is closed here.
            try {
                store.closeRecordStore();
            } catch (Exception closing) {
            }
            resetProgress();
            SoundManager.resetSettings();
            selectedSlot = -1;
        }
    }

    /**
     * Writes the progress to the record store.
     */
    private static void saveProgress() {
        // Writes clearedStages, counters, the SoundManager settings, unlockedCount,
        // progressCounts, stageLocked, lockedFlags, the race colours and selectedSlot, in that
        // order; errors are ignored, so a failed save keeps the old record.
        try {
            RecordStore store = RecordStore.openRecordStore("parameters", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            int track = clearedStages.length;
            while (--track >= 0) {
                int field = clearedStages[track].length;
                while (--field >= 0) {
                    stream.writeInt(clearedStages[track][field]);
                }
            }
            for (int counter = 0; counter < 7; counter++) {
                stream.writeInt(counters[counter]);
            }
            SoundManager.save(stream);
            stream.writeInt(unlockedCount);
            int level = progressCounts.length;
            while (--level >= 0) {
                stream.writeInt(progressCounts[level]);
            }
            int stage = stageLocked.length;
            while (--stage >= 0) {
                stream.writeBoolean(stageLocked[stage]);
            }
            int car = lockedFlags.length;
            while (--car >= 0) {
                stream.writeBoolean(lockedFlags[car]);
            }
            int color = ImageTable.carColors.length;
            while (--color >= 0) {
                stream.writeInt(ImageTable.carColors[color]);
            }
            stream.writeInt(selectedSlot);
            byte[] data = bytes.toByteArray();
            // The first save adds the record, which gets id 1 in an empty store; later saves
            // overwrite record 1, the one loadProgress reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            stream.close();
            bytes.close();
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * The next paint resumes and restarts music.
     */
    protected final void showNotify() {
        needsRepaint = true;
        super.showNotify();
    }

    /**
     * Leaving the screen pauses the game.
     */
    protected final void hideNotify() {
        pause();
        super.hideNotify();
    }

    /**
     * Pauses once per hide: a race gets event 640, sound pauses, and 4096 (0x1000, outside the
     * press, release, repeat and double bits) is queued.
     */
    public final void pause() {
        if (pausedFlag) {
            return;
        }
        pausedFlag = true;
        if (state == 2) {
            ImageTable.race.handleEvent(640);
        }
        SoundManager.pause();
        pendingKeys.addElement(new Integer(4096));
    }

    /**
     * Runs only when this canvas is the current display and a pause happened. A race in its states
     * 1 or 2 goes to the pause menu; other screens, except race setup, splash and the pause,
     * restart and quit menus, restart the menu music.
     */
    public final void resume() {
        if (Display.getDisplay(App.midlet).getCurrent() != this) {
            return;
        }
        if (!pausedFlag) {
            return;
        }
        pausedFlag = false;
        SoundManager.resume();
        if (state == 2) {
            if (ImageTable.race.getState() == 1 || ImageTable.race.getState() == 2) {
                SoundManager.stopAll();
                SoundManager.stopLoops();
                SoundManager.resetLoops();
                startMenu.setSelected(0);
                setState(4);
                return;
            }
        } else if (state != 6 && state != 42 && state != 4 && state != 26 && state != 13) {
            SoundManager.play(13, true);
            SoundManager.playMusic(13, true);
        }
    }
}
