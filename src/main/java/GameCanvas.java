/*
 * Runs a quiz game on a MIDP Canvas as one large state machine: a thread started by startLoop
 * repaints about every 67 ms, and paint hands each frame to paintState, which dispatches on the
 * integer state to a painter that draws, reads KeyState and writes the next state. Painters do
 * their one-time setup on the first frame after a state change, signalled by the stateChanged flag
 * that run raises and the painters clear. Much of the game data sits in static fields shared by
 * all painters: menu text comes from a language file, questions from per-pack resource files, and
 * progress is saved to and loaded from one RMS record by persist. Online requests go through
 * ServerSession, two-player rounds exchange pipe-separated messages through the BluetoothServer or
 * BluetoothClient objects, and text is drawn with a bitmap font cut glyph by glyph from two
 * images.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also its own Runnable: run drives the frame loop, and each repaint ends in
 * paintState for the current state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Created or restarted by paintServerCreate and paintClientSearch, stopped and nulled by
     * closeServer and closeClient; isHost decides which of the two a two-player game reads and
     * writes.
     */
    public static BluetoothServer server;
    public static BluetoothClient client;
    /**
     * When true the main menu gains a second entry that starts a two-player game, and returning to
     * the main menu from such a game restores the saved single-player progress.
     */
    public static boolean multiplayerEnabled;
    /**
     * Set when a two-player game is chosen. It switches question timing to 30 seconds, scores into
     * playerScore and opponentScore, ends the round after 16 questions and leaves the per-pack
     * statistics unchanged; the main menu clears it again.
     */
    public static boolean multiplayerGame;
    public static String lastMessage;
    /**
     * Counts frames in which no message arrived; each waiting screen resets it on entry and
     * whenever a message comes, and treats 600000 as a lost connection. Since every frame lasts at
     * least 67 ms, that limit takes no less than 40200 seconds.
     */
    public static int idleCounter;
    public static boolean isHost;
    public static String opponentName;
    /**
     * Points in the current two-player round: playerScore for this device's player, opponentScore
     * for the other side, both zeroed when questions load in state 2400.
     */
    public static int opponentScore;
    public static int playerScore;
    /**
     * Each side may answer a two-player question once. A wrong answer clears that side's flag so
     * only the other side can still try; both flags are set again when the question is decided,
     * times out, or both sides have failed.
     */
    public static boolean playerCanAnswer;
    public static boolean opponentCanAnswer;
    /**
     * Index of the first question of a two-player round. The round covers this index and the next
     * 15, so parseGameData rejects any value above the pack size minus 16.
     */
    private static int firstMultiplayerQuestion;
    /**
     * True when the last decided answer came from the other player; drawScores uses it to choose
     * which name gets the highlight font during the result animations.
     */
    private static boolean opponentAnswered;
    /**
     * 10 lies outside the five pack indices, so a pack has to be picked in the pack menu before
     * any state indexes a per-pack array with it; resetAll sets it back to 10.
     */
    private static short currentPack = 10;
    /**
     * Makes the low-time vibration fire once per question; state 2410 clears it for each new
     * question.
     */
    private static boolean timeWarningGiven = false;
    /**
     * Set by hideNotify and cleared by showNotify; while it is set the question screen keeps
     * showing the last computed seconds instead of recomputing them.
     */
    public static boolean paused = false;
    /**
     * Sizes wrappedLines and scrollLines, so drawTextBox can show at most 35 wrapped lines.
     */
    private static int maxLines = 35;
    public static boolean opponentSelected = false;
    /**
     * Client side of a two-player answer: answerSent is set once the client has sent its choice
     * and answerConfirmed once the host's code 9 arrives; only with both set does the client score
     * its own answer.
     */
    public static boolean answerSent;
    public static boolean answerConfirmed = false;
    public static boolean useSystemFont = false;
    /**
     * Reward slot 0 unlocks the first time a single-player game passes rewardThresholds[0] right
     * answers and is bought on the reward screen for rewardPrices[0] stars; that screen reads slot
     * 0 only.
     */
    private byte[] rewardsUnlocked = {0, 0};
    private short[] rewardPrices = {1, 1};
    private short[] rewardThresholds = {100, 4};
    /**
     * Scratch output of wrapText, shared by every caller. drawTextBox copies it into scrollLines,
     * so the wrapText calls made later for the side answers cannot overwrite the text a box is
     * scrolling.
     */
    private static String[] wrappedLines = new String[maxLines];
    private static String[] scrollLines = new String[maxLines];
    /**
     * Result code per pack: 0, 1, 2 and 4 are written by states 2600, 2800, 2700 and 5400, and 3
     * is the value before any result and after resetAll. State 2610 chooses the owl sequence and
     * the result message from it.
     */
    private byte[] packResults = {3, 3, 3, 3, 3};
    /**
     * Font 0 is cut from fontHighlight and font 1 from fontNormal. Each image holds one glyph row
     * per charsets entry, so its height divided by the eight rows is the line height.
     */
    private static Image fontHighlight = null;
    private static Image fontNormal = null;
    /**
     * Turned on by '{' and off by '}' in drawText; while on, every glyph comes from fontHighlight
     * whatever font was asked for. It is static and survives between calls, so an unclosed '{'
     * carries into the next string drawn.
     */
    private static boolean highlightMode = false;
    public InputStream textStream;
    /**
     * Length of the current countdown in milliseconds. While the game is paused or hidden it holds
     * the time that was left, which startCountdown later turns back into a running countdown.
     */
    public static long m_dwTimeOut = 60000L;
    /**
     * Seconds left as shown on the question screen; kept between frames so the display holds still
     * while paused.
     */
    private static short m_nTimeTotSecond;
    // Left and right padding of every glyph in the bitmap font, two values per character
    private static final short[][][] TEXT_SIZES = {{{3, 2, 3, 2, 3, 2, 3, 2, 3, 3, 3, 3, 3, 2, 3, 2, 5, 4, 3, 4, 3, 2, 3, 3,
            2, 1, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 2, 1, 3, 2, 3, 2, 3, 2},
            {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 3, 3, 3, 3, 5, 4, 4, 4, 3, 3, 5, 4, 3, 2, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4,
            4, 3, 4, 4, 3, 3, 3, 3, 3, 2, 3, 3, 3, 3, 3, 2},
            {3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 1, 1, 3, 2, 3, 3, 3, 3, 3, 3, 1, 0, 4, 4, 4, 4, 4, 3, 4, 3, 1, 2, 3, 2,
            3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2},
            {3, 2, 3, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 1, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 3, 4, 3,
            3, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3},
            {3, 3, 3, 3, 3, 3, 3, 3, 5, 4, 3, 3, 3, 2, 3, 2, 2, 1, 3, 2, 4, 4, 4, 3, 4, 3, 3, 2, 3, 2, 4, 4, 4, 3, 5, 4,
            4, 3, 3, 3, 4, 4, 4, 3, 4, 3, 3, 3, 3, 3, 3, 3},
            {3, 3, 3, 3, 3, 3, 5, 4, 4, 4, 3, 3, 4, 3, 3, 3, 3, 3, 3, 3, 5, 4, 3, 2, 3, 2, 3, 2, 3, 3, 2, 1, 3, 3, 3, 3,
            2, 1, 3, 2, 3, 2, 3, 2, 3, 2, 2, 2, 2, 1, 3, 2},
            {3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 2, 1, 3, 2, 2, 2, 3, 2, 3, 2, 2, 2, 2, 2, 2, 1, 3, 2, 3, 2, 2, 1, 3, 3,
            3, 3, 3, 3, 3, 3, 4, 4, 3, 2, 3, 3, 3, 3, 3, 2},
            {3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 3, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 3, 3, 3, 3, 2, 3, 3, 3, 3, 3, 3, 3, 2,
            3, 2, 3, 2, 2, 2, 3, 3, 3, 3, 2, 2, 3, 3, 3, 3}},
            {{2, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 3, 3, 2, 3, 2, 5, 4, 3, 2, 2, 2, 3, 3, 2, 2, 3, 2, 3, 2, 3, 3, 3, 2, 2,
            2, 3, 3, 3, 2, 3, 2, 2, 2, 1, 1, 2, 2, 2, 1, 3, 3},
            {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 3, 3, 3, 3, 3, 5, 4, 4, 4, 3, 3, 5, 4, 2, 1, 3, 3, 3, 3, 3, 3, 3, 3, 4, 3,
            4, 3, 4, 3, 3, 3, 3, 3, 1, 1, 3, 3, 3, 3, 4, 3},
            {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 0, 3, 2, 3, 3, 3, 3, 3, 3, 1, 0, 4, 4, 4, 4, 3, 3, 4, 4, 3, 2, 2, 2,
            3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2},
            {3, 2, 2, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 3, 3, 4, 4,
            3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3},
            {3, 3, 3, 3, 3, 3, 3, 3, 5, 4, 3, 3, 3, 2, 3, 3, 2, 1, 2, 1, 5, 4, 4, 4, 4, 4, 4, 4, 3, 2, 5, 4, 4, 4, 5, 4,
            4, 4, 3, 3, 4, 3, 3, 3, 3, 3, 2, 2, 3, 3, 3, 3},
            {3, 3, 3, 3, 3, 3, 5, 4, 5, 4, 3, 3, 3, 3, 3, 3, 3, 2, 3, 2, 5, 4, 2, 2, 3, 2, 3, 2, 3, 3, 2, 1, 3, 2, 3, 3,
            1, 0, 3, 3, 3, 2, 3, 2, 3, 2, 2, 2, 2, 2, 2, 2},
            {3, 3, 3, 2, 3, 3, 3, 3, 3, 2, 2, 2, 2, 1, 2, 2, 2, 1, 3, 2, 1, 0, 0, 0, 1, 1, 1, 1, 3, 2, 3, 2, 0, 1, 3, 2,
            3, 3, 3, 3, 3, 3, 4, 3, 2, 2, 3, 3, 3, 3, 2, 1},
            {3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 4, 2, 3, 3, 1, 0, 3, 3, 3, 2, 3, 3, 2, 1,
            1, 1, 2, 2, 2, 1, 3, 3, 3, 3, 2, 1, 3, 3, 3, 2}}};
    // Rows of the bitmap font images
    private static final String[] charsets = {"ABCDEFGHIJKLMNOPQRSTUVWXYZ", "abcdefghijklmnopqrstuvwxyz",
            "\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00c6\u00c7\u00c8\u00c9\u00ca\u00a9\u00cc\u00cd\u00ce\u00cf\u00d0\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db",
            "\u00dc\u00dd\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f0\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9",
            "\u00fa\u00fb\u00fc\u00fd!\"#$%&'()*+,-./0123456",
            "789:;<=>?\u00bf\u00a1\u0410\u0411\u0412\u0413\u0414\u0415\u00cb\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d",
            "\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f\u0430\u0431\u0432\u0433\u0434\u0435\u00eb\u0436",
            "\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u00df"};
    /**
     * Read by the loop thread and written by startLoop and stopLoop, which may run on another
     * thread; volatile makes the write visible so the loop actually ends.
     */
    private volatile boolean running;
    private static MlearningMidlet s_Main;
    private static long m_dwTimeBegin;
    private static long m_dwTimeEnd;
    /**
     * Milliseconds the last frame took; run sleeps the rest of a 67 ms frame.
     */
    private static int m_dwTimeFrame;
    /**
     * 0 to 3. Level 0 runs without a countdown and shows "-:-", while 1, 2 and 3 give 60, 30 and
     * 15 seconds per question.
     */
    public static short difficulty;
    public static boolean m_bVibrationON;
    public static boolean m_bMusicON;
    public MidiPlayer mp;
    /**
     * Start time shared by resetTimer and timerElapsed as well as by startCountdown and
     * getTimeLeft, so calling resetTimer also restarts a running countdown from its full length.
     */
    private static long timerStart;
    /**
     * Number of questions in each pack, by pack index; also the number of lines read from each of
     * the pack's six files.
     */
    private static final short[] PACK_SIZES = {330, 100, 150, 130, 200};
    /**
     * 1 when a pack may be played. Pack 0 always is; the others are set from the online PACKS
     * reply and saved by persist.
     */
    private static int[] packsOwned = {1, 0, 0, 0, 0};
    /**
     * Per-pack progress kept for continuing a game: questions answered, right, wrong, and the
     * current right and wrong streaks. Single player updates them alongside the running counters;
     * two-player rounds leave them alone.
     */
    private static int[] packAnswered = new int[5];
    private static int[] packCorrect = new int[5];
    private static int[] packWrong = new int[5];
    private static int[] packCorrectStreak = new int[5];
    private static int[] packWrongStreak = new int[5];
    /**
     * Running counters of the game in progress; loadPackProgress fills them from the per-pack
     * arrays and resetProgress zeroes them.
     */
    private static short questionIndex = 0;
    private static short correctCount = 0;
    private static short wrongCount = 0;
    /**
     * Earned by five right answers in a row and lost by five wrong ones, spent on the reward
     * screen, and replaced by the server's count after a PACKS reply.
     */
    public static short stars = 0;
    private static short correctStreak = 0;
    private static short wrongStreak = 0;
    private static boolean hintUsed = false;
    /**
     * Hints available across games; each hint costs one and removes a wrong answer from the
     * current question.
     */
    private static short hintsLeft = 10;
    /**
     * Integer percentage of right answers over the whole pack, computed when a single-player game
     * ends and shown on the result screen.
     */
    private static int scorePercent;
    private static String userName;
    /**
     * Twelve characters from ServerSession.generateId, made when a new name is confirmed and kept
     * when a rejected name is retried; every online request carries it.
     */
    private static String userId = "";
    private static byte avatarIndex;
    private static int multiplayerWins;
    private static int multiplayerLosses;
    private static int multiplayerDraws;
    /**
     * 0 until the online menu is reached; after that the user request validates the name instead
     * of registering it.
     */
    private static byte userStatus = 0;
    /**
     * Set once an avatar is confirmed; while it is 0 the play, two-player and online entries pass
     * through name entry first.
     */
    private static byte profileCreated = 0;
    /**
     * Question shown by the review screens, moved by the left and right masks within 0 and the
     * pack size minus 1.
     */
    private static short reviewIndex;
    private static Image splashImage = null;
    private static Image coinsBackground = null;
    private static Image answerBackground = null;
    private static Image arrowsImage = null;
    public static Image answerCorrectBackground;
    public static Image answerWrongBackground;
    public static boolean redraw;
    /**
     * Answer positions are 0 to 3, drawn above, to the right of, below and to the left of the
     * cursor, and 4 means none. correctAnswer comes from the key letter, m_nAnswerSel is the
     * committed choice and m_nAnswerSelTmp the highlighted one.
     */
    private static int correctAnswer;
    private static int m_nAnswerSel;
    private static int m_nAnswerSelTmp;
    /**
     * Index 0 holds the y position of the entry on the reward screen.
     */
    public int[] m_nAnswerEntries = new int[6];
    /**
     * Slots 0 to 3 hold the four answers, slot 4 the question and slot 5 the key letter of the
     * current question; slot 0 is also reused for the reward label and the final score line.
     */
    private String[] answers = new String[6];
    public static String m_szCategory;
    public static String g_szFinalResult;
    private static byte avatarIsBoy = 0;
    private static int padlockX;
    /**
     * Logical screen size and its centre. reload_values_bb replaces these defaults with the canvas
     * size, and paint blacks out anything beyond w_bb by h_bb.
     */
    public static int w_bb = 240;
    public static int h_bb = 320;
    public static int cx_bb = 120;
    public static int cy_bb = 160;
    /**
     * Number of the screen painted each frame; paintState dispatches on it and most painters write
     * the next value.
     */
    public static int state;
    /**
     * Selects the text file: 0 and 1 each have one; the language menus store their row here
     * directly.
     */
    private byte languageID = 1;
    /**
     * Text index of each pack's title, by pack index; the pack menu and the PACKS reply both use
     * them.
     */
    private int[] packTitleIds = {68, 69, 70, 71, 72};
    private static String[] texts;
    /**
     * Raised by run when a frame changed state and cleared by the painter that does its setup.
     * States that never check it leave it set, so the next state still sees a change.
     */
    public static boolean stateChanged;
    /**
     * Read for blinking, for the pace of text scrolling and for choosing the first question of a
     * two-player round.
     */
    public static int frameCounter;
    public static Image backgroundImage;
    public static Image tableImage;
    public static Image m_cImageHeader;
    /**
     * Frame count of the intro screen; drawIntroFrame loads one resource per tick and fills the
     * progress bar from it.
     */
    public static int s_nIntroTickCounter;
    public Image coverImage;
    /**
     * Set when the online entry needed a profile first, so confirming the avatar continues to the
     * online info at state 5100 instead of the pack menu.
     */
    private boolean onlineAfterProfile;
    public static AssetManager puzzleRound;
    /**
     * Pixels the name-entry hint has moved left; the text is drawn at cx_bb minus this value.
     */
    public int tickerOffset;
    public Image newPlayerImage;
    public String suggestedName;
    /**
     * Name being typed in state 7300; created on entry and dropped when the screen is left.
     */
    public static StringBuffer nameBuffer;
    // Characters cycled through by each number key
    public static final char[][] KEY_CHARS = {{'0'}, {'1', ' '}, {'A', 'B', 'C', '2', 'a', 'b', 'c', '2'},
            {'D', 'E', 'F', '3', 'd', 'e', 'f', '3'}, {'G', 'H', 'I', '4', 'g', 'h', 'i', '4'},
            {'J', 'K', 'L', '5', 'j', 'k', 'l', '5'}, {'M', 'N', 'O', '6', 'm', 'n', 'o', '6'},
            {'P', 'Q', 'R', 'S', '7', 'p', 'q', 'r', 's', '7'}, {'T', 'U', 'V', '8', 't', 'u', 'v', '8'},
            {'W', 'X', 'Y', 'Z', '9', 'w', 'x', 'y', 'z', '9'}};
    /**
     * Position within the current key's KEY_CHARS row; set back to 0 each time a new character is
     * appended.
     */
    private int keyCharIndex = 0;
    /**
     * Index of the last character in nameBuffer, or -1 while it is empty.
     */
    private int cursorPos;
    private Image avatarsImage;
    private Image boyBackground;
    private Image girlBackground;
    private SpriteAnimation avatarSprite;
    /**
     * Current x of the sliding avatar; cx_bb when at rest.
     */
    private int avatarX;
    /**
     * Slide direction: -1 left, 1 right, 0 none. A new slide only starts at 0.
     */
    private int avatarScroll;
    /**
     * True until the avatar has left the card and been swapped; after that the slide only brings
     * the new avatar back to the centre.
     */
    private boolean avatarSwitching;
    /**
     * 0 while left and right browse the avatars of the current set, 1 while they switch between
     * the two sets.
     */
    private int avatarRow = 0;
    /**
     * Set when the server rejected the name; name entry then starts from suggestedName and the
     * retry keeps the same userId.
     */
    public boolean nameRejected;
    public String nameTakenText;
    public String packsText;
    /**
     * Maps each pack menu row to a pack index, since only owned packs are listed.
     */
    private byte[] packMenuMap;
    /**
     * Set once the game menu has been used; the options menu then leaves out its last entry and
     * returns to the game menu instead of the info menu.
     */
    public boolean inGameMenu;
    /**
     * Lines of the six pack files as [kind][question]: kinds 0 to 3 are the four answers, 4 the
     * question and 5 the key letter.
     */
    private String[][] questionData;
    public Image gamePlayImage;
    public SpriteAnimation gamePlaySprite;
    /**
     * Timing for the result animations: setAnimDuration stores the length and stops, startAnim
     * records the start, animFinished compares the two.
     */
    private static long animStart;
    private static long animDuration;
    public static boolean animRunning;
    /**
     * Copy of the single-player progress taken before a two-player game, so the round's changes
     * can be undone by restoreSingleState.
     */
    public byte[] savedPackResults = {3, 3, 3, 3, 3};
    private byte[] savedRewards = {0, 0};
    private short savedStars;
    private short savedWrongStreak;
    private short savedCorrectStreak;
    private short savedDifficulty;
    private short savedHints;
    private short savedQuestionIndex;
    private short savedPack;
    /**
     * Name of the RMS record store that persist opens, creating it if needed.
     */
    public String recordStoreName = "MLECKMSL";
    /**
     * Cursor into the record buffer shared by all read and write helpers; persist sets it to 0
     * before each pass.
     */
    private static int bufferPos;
    /**
     * Set after the sound question has been shown once and saved by persist, so later starts skip
     * the language menu.
     */
    private static byte firstRunDone = 0;
    /**
     * Cache for drawTextBox: the last text wrapped, its height in pixels, whether it overflows the
     * box and how far it has scrolled. It holds one text only, so each call with a different text
     * re-wraps and puts the scroll back to 0.
     */
    public static String scrollText;
    public static int scrollTextHeight;
    public static boolean scrollNeeded;
    /**
     * Set only while drawTextBox draws its lines, so drawGlyph limits each glyph vertically to the
     * box's clip.
     */
    public static boolean clipToParent;
    public static int scrollOffset = 0;
    /**
     * Loaded once by loadOwl during the intro; every screen that calls drawOwlMessage or runs a
     * result animation uses them without a null check.
     */
    public static SpriteAnimation owlSprite;
    public static SpriteAnimation bubbleSprite;
    public static Image owlImage;
    public static Image bubbleImage;

    /**
     * Switches to full screen before anything reads the canvas size, so reload_values_bb, run from
     * initResources, measures the whole display.
     */
    public GameCanvas(MlearningMidlet pMidLet) throws IOException {
        s_Main = pMidLet;
        setFullScreenMode(true);
        mp = new MidiPlayer();
        initResources();
    }

    /**
     * Both font images are needed by every bitmap-text call; a failed load is swallowed here.
     * Starts at state 5, the splash, with difficulty 1, vibration on and a one-space user name,
     * then loads the texts and measures the screen.
     */
    private void initResources() {
        try {
            fontHighlight = Image.createImage("/Fuente_seleccionada.png");
            fontNormal = Image.createImage("/Fuente_non_seleccionada.png");
        } catch (Exception e) {}
        state = 5;
        difficulty = 1;
        m_bVibrationON = true;
        userName = " ";
        loadLanguageTexts();
        reload_values_bb();
    }

    /**
     * Opens the text file for languageID and reads 96 lines of up to 568 characters into texts; an
     * ID other than 0 or 1 leaves the stream null.
     */
    private void loadLanguageTexts() {
        textStream = null;
        System.gc();
        switch (languageID) {
            case 0:
                textStream = getClass().getResourceAsStream("/texts-en.txt");
                useSystemFont = false;
                break;
            case 1:
                textStream = getClass().getResourceAsStream("/texts-sp.txt");
                useSystemFont = false;
                break;
            default:
                break;
        }
        readTexts(textStream, 568, 96);
    }

    /**
     * texts is replaced by a new array before reading, so earlier strings are dropped even when
     * reading fails. An IOException stops reading and makes the result false; the reader is closed
     * in every case.
     */
    private boolean readTexts(InputStream stream, int lineLength, int count) {
        boolean ok = true;
        try {
            Reader reader = new InputStreamReader(stream, "UTF-8");
            char[] buffer = new char[lineLength];
            texts = new String[count];
            try {
                for (int index = 0; index < count; index++) {
                    texts[index] = readLine(reader, buffer);
                }
            } catch (IOException e) {
                ok = false;
            } finally {
                try {
                    reader.close();
                } catch (Exception e) {}
            }
        } catch (Exception e) {}
        return ok;
    }

    /**
     * Only a carriage return or the end of the stream ends a line; line feeds are dropped, so with
     * CRLF endings the LF is skipped at the start of the next call. An empty line, and every call
     * after the end of the stream, gives a single space. A line longer than buffer overruns it,
     * and the swallowed exception gives null.
     */
    private static String readLine(Reader reader, char[] buffer) throws IOException {
        String line = null;
        try {
            boolean reading = true;
            int length = 0;
            while (reading) {
                int read;
                if ((read = reader.read()) != 13 && read != -1) {
                    if (read != 10) {
                        buffer[length++] = (char) read;
                    }
                    continue;
                }
                reading = false;
            }
            if (length == 0) {
                line = " ";
            } else {
                line = new String(buffer, 0, length);
            }
        } catch (Exception e) {}
        return line;
    }

    /**
     * An index outside texts gives null instead of throwing.
     */
    public static String getText(int index) {
        String text = null;
        if (index > -1 && index < texts.length) {
            text = texts[index];
        }
        return text;
    }

    /**
     * Halves by shifting: a 240 by 320 canvas gives a centre of 120, 160. MenuScreen.layout runs
     * afterwards so menus use the new sizes.
     */
    private void reload_values_bb() {
        w_bb = getWidth();
        h_bb = getHeight();
        cx_bb = w_bb >> 1;
        cy_bb = h_bb >> 1;
        MenuScreen.layout();
    }

    /**
     * Sets running before the thread starts, so the loop does not exit on its first check.
     */
    public final void startLoop() {
        running = true;
        Thread thread = new Thread(this);
        thread.start();
    }

    public final void stopLoop() {
        running = false;
    }

    /**
     * Each pass advances KeyState, paints synchronously, lets the music player update and then
     * sleeps the rest of a 67 ms frame, or 1 ms when the frame took longer.
     */
    public final void run() {
        while (running) {
            KeyState.advanceFrame();
            m_dwTimeBegin = System.currentTimeMillis();
            // Taken before the repaint, because serviceRepaints returns only after paint has run
            // and paint may change state; a difference tells the next state's painter to do its
            // setup.
            int previousState = state;
            repaint();
            serviceRepaints();
            if (previousState != state) {
                stateChanged = true;
            }
            if (mp != null) {
                mp.update();
            }
            m_dwTimeEnd = System.currentTimeMillis();
            m_dwTimeFrame = (int) (m_dwTimeEnd - m_dwTimeBegin);
            // Aim at about 15 frames per second
            if (m_dwTimeFrame < 67) {
                try {
                    Thread.sleep(67 - m_dwTimeFrame);
                } catch (InterruptedException e) {}
                continue;
            }
            try {
                Thread.sleep(1L);
            } catch (InterruptedException e) {}
        }
        // Reached only once stopLoop has cleared running; the application is then ended.
        MlearningMidlet.myMIDlet.destroyApp(true);
    }

    /**
     * Loads the header image on first use; anchor 17 is HCENTER | TOP, so it sits centred on the
     * top edge.
     */
    private static void drawLogo(Graphics graphics) {
        if (m_cImageHeader == null) {
            try {
                m_cImageHeader = Image.createImage("/logoJuego.png");
            } catch (Exception e) {}
        }
        graphics.drawImage(m_cImageHeader, cx_bb, 0, 17);
    }

    /**
     * When the image cannot be loaded nothing is drawn; anchor 3 is HCENTER | VCENTER, centring it
     * on the screen.
     */
    public static void drawBackground(Graphics graphics) {
        if (backgroundImage == null) {
            try {
                backgroundImage = Image.createImage("/background.png");
            } catch (Exception e) {
                return;
            }
        }
        graphics.drawImage(backgroundImage, cx_bb, cy_bb, 3);
    }

    public static void drawHeader(Graphics graphics) {
        drawBackground(graphics);
        drawLogo(graphics);
    }

    /**
     * First-run language menu in state 10100; it leads to the sound question at state 35.
     */
    private void paintLanguageSelect(Graphics graphics) {
        if (stateChanged) {
            // With a previous run recorded the menu is skipped; the texts are reloaded anyway,
            // since languageID may have changed since construction.
            if (firstRunDone > 0) {
                loadLanguageTexts();
                state = 35;
                return;
            }
            MenuScreen.open(new String[]{getText(94), getText(95)}, 0, getText(93));
            stateChanged = false;
        }
        if (MenuScreen.updateAndRender(graphics)) {
            // Menu rows line up with languageID values, so the row is stored as is; texts are
            // reloaded only when it changed.
            if (MenuScreen.selectedIndex != languageID) {
                languageID = (byte) MenuScreen.selectedIndex;
                loadLanguageTexts();
            }
            redraw = true;
            state = 35;
        }
        KeyState.drawSoftKeys(graphics, 3, -1);
    }

    /**
     * Row 0 turns music on. Marks the first run as done and resets the timer before the intro at
     * state 4000.
     */
    private void paintSoundQuestion(Graphics graphics) {
        if (stateChanged) {
            if (firstRunDone <= 0) {
                firstRunDone = 1;
            }
            MenuScreen.open(new String[]{getText(6), getText(5)}, 0, getText(35));
            stateChanged = false;
        }
        if (MenuScreen.updateAndRender(graphics)) {
            m_bMusicON = MenuScreen.selectedIndex == 0;
            redraw = true;
            resetTimer();
            state = 4000;
        }
        KeyState.drawSoftKeys(graphics, 3, -1);
    }

    /**
     * Spreads loading over frames: tick 0 loads the cover image, tick 1 the owl sprites, ticks 2
     * to 4 only advance the bar, and from tick 5 the title state 4001 follows. The counter rises
     * after drawing, so the bar shows ticks 0 through 5.
     */
    private void drawIntroFrame(Graphics graphics) {
        if (stateChanged) {
            s_nIntroTickCounter = 0;
            stateChanged = false;
        }
        switch (s_nIntroTickCounter) {
            case 0:
                try {
                    coverImage = Image.createImage("/portada.png");
                } catch (Exception e) {}
                break;
            case 1:
                loadOwl();
                break;
            case 2:
            case 3:
            case 4:
                break;
            default:
                redraw = true;
                resetTimer();
                state = 4001;
                break;
        }
        if (redraw) {
            drawHeader(graphics);
            redraw = false;
        }
        drawTextAnchored(graphics, getText(37), cx_bb, cy_bb, (byte) 0, useSystemFont, 3);
        drawProgressBar(graphics, 5);
        s_nIntroTickCounter++;
    }

    /**
     * The bar sits cx_bb / 2 above the bottom and grows by (w_bb - 2) / numberOfStates pixels per
     * tick: on a 240 by 320 screen with 5 steps it is at y 260 and grows 47 pixels per tick.
     */
    private static void drawProgressBar(Graphics graphics, int numberOfStates) {
        graphics.setColor(3540482);
        graphics.fillRect(0, h_bb - (cx_bb >> 1), w_bb, 15);
        graphics.setColor(11818262);
        graphics.fillRect(1, h_bb - (cx_bb >> 1) + 1, (w_bb - 2) / numberOfStates * s_nIntroTickCounter, 13);
    }

    /**
     * Starts track 0 on entry. Any key frees the cover image and opens the main menu.
     */
    private void paintTitle(Graphics graphics) {
        if (stateChanged) {
            mp.play(0);
            stateChanged = false;
        }
        graphics.drawImage(coverImage, 0, h_bb, 36);
        drawLogo(graphics);
        // Blinks: the prompt is drawn for five frames out of every ten.
        if (frameCounter % 10 < 5) {
            MlearningMidlet.canvas.drawTextAnchored(graphics, getText(38), cx_bb, cy_bb, (byte) 0, useSystemFont, 1);
        }
        if (KeyState.isAnyKeyPressed()) {
            coverImage = null;
            System.gc();
            redraw = true;
            resetTimer();
            state = 50;
        }
    }

    /**
     * Main menu for states 50 and 55; entering it tears down anything left from a game or a
     * connection.
     */
    private void paintMainMenu(Graphics graphics) {
        if (stateChanged) {
            // Coming back from a two-player game: put the single-player progress back and stop
            // whichever connection exists.
            if (multiplayerEnabled && multiplayerGame) {
                restoreSingleState();
                closeServer();
                closeClient();
                multiplayerGame = false;
            }
            onlineAfterProfile = false;
            nameRejected = false;
            inGameMenu = false;
            // Ends any online session and drops the game images so their memory can be reclaimed.
            ServerSession.shutdown();
            tableImage = null;
            gamePlayImage = null;
            gamePlaySprite = null;
            arrowsImage = null;
            answerBackground = null;
            answerCorrectBackground = null;
            answerWrongBackground = null;
            if (multiplayerEnabled) {
                MenuScreen.open(new String[]{getText(1), getText(39), getText(2), getText(41), getText(40)}, 0, "");
            } else {
                MenuScreen.open(new String[]{getText(1), getText(2), getText(41), getText(40)}, 0, "");
            }
            mp.play(0);
            stateChanged = false;
        }
        if (MenuScreen.updateAndRender(graphics)) {
            // Without multiplayer the second entry is missing, so later entries shift by one
            int option = multiplayerEnabled || MenuScreen.selectedIndex < 1 ? MenuScreen.selectedIndex : MenuScreen.selectedIndex + 1;
            mp.requestStop();
            // Option 0 plays, 1 sets up a two-player game, 2 opens the reward screen 2500, 3
            // starts the online flow, 4 the info menu; entries that need a profile go to name
            // entry at 7300 first.
            switch (option) {
                case 0:
                    if (profileCreated == 0) {
                        state = 7300;
                        break;
                    }
                    state = 95;
                    break;
                case 1:
                    multiplayerGame = true;
                    // Saved before the profile check, so the main menu can restore it however the
                    // two-player setup ends.
                    saveSingleState();
                    if (profileCreated == 0) {
                        state = 7300;
                        break;
                    }
                    state = 5200;
                    break;
                case 2:
                    state = 2500;
                    break;
                case 3:
                    ServerSession.init();
                    if (profileCreated == 0) {
                        onlineAfterProfile = true;
                        state = 7300;
                        break;
                    }
                    state = 5100;
                    break;
                case 4:
                    state = 5500;
                    break;
                default:
                    break;
            }
            redraw = true;
        }
        // Mask 262144 opens the exit confirmation in state 60, where mask 196640 stops the loop.
        if (KeyState.isKeyCurrentlyDown(262144)) {
            state = 60;
            redraw = true;
        }
        KeyState.drawSoftKeys(graphics, 3, 2);
    }

    /**
     * Leads to the about screen (4700), help (80) or options (70); mask 262144 returns to the main
     * menu.
     */
    private void paintInfoMenu(Graphics graphics) {
        if (stateChanged) {
            MenuScreen.open(new String[]{getText(50), getText(18), getText(3)}, 0, "");
            stateChanged = false;
        }
        if (MenuScreen.updateAndRender(graphics)) {
            switch (MenuScreen.selectedIndex) {
                case 0:
                    state = 4700;
                    break;
                case 1:
                    state = 80;
                    break;
                case 2:
                    state = 70;
                    break;
                default:
                    break;
            }
            redraw = true;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            state = 55;
            redraw = true;
        }
        KeyState.drawSoftKeys(graphics, 3, 1);
    }

    /**
     * Shows one owl message; mask 262144 returns to the info menu.
     */
    private void paintAbout(Graphics graphics) {
        if (stateChanged) {
            stateChanged = false;
        }
        drawHeader(graphics);
        drawOwlMessage(graphics, getText(42), 0);
        KeyState.drawSoftKeys(graphics, -1, 1);
        if (KeyState.isKeyCurrentlyDown(262144)) {
            state = 5500;
            redraw = true;
        }
    }

    /**
     * Options menu for states 75 and 5300. With inGameMenu set the last entry, which leads to the
     * reset confirmation 9900, is left out, and going back returns to the game menu.
     */
    private void paintOptions(Graphics graphics) {
        if (stateChanged) {
            if (inGameMenu) {
                MenuScreen.open(new String[]{getText(9), getText(7), getText(14), getText(93)}, 0, "");
            } else {
                MenuScreen.open(new String[]{getText(9), getText(7), getText(14), getText(93), getText(90)}, 0, "");
            }
            stateChanged = false;
        }
        if (MenuScreen.updateAndRender(graphics)) {
            switch (MenuScreen.selectedIndex) {
                case 0:
                    state = 4800;
                    break;
                case 1:
                    state = 4900;
                    break;
                case 2:
                    state = 5000;
                    break;
                case 3:
                    state = 10200;
                    break;
                case 4:
                    state = 9900;
                    break;
                default:
                    break;
            }
            redraw = true;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            if (inGameMenu) {
                state = 9800;
            } else {
                state = 5500;
            }
            redraw = true;
        }
        KeyState.drawSoftKeys(graphics, 3, 1);
    }

    /**
     * Stores the row as difficulty and starts a countdown of 60, 60, 30 or 15 seconds; state 2400
     * sets the per-question time again when questions load.
     */
    private void paintDifficulty(Graphics graphics) {
        if (stateChanged) {
            MenuScreen.open(new String[]{getText(10), getText(11), getText(12), getText(13)}, 0, "");
            stateChanged = false;
        }
        if (MenuScreen.updateAndRender(graphics)) {
            difficulty = (short) MenuScreen.selectedIndex;
            switch (difficulty) {
                case 0:
                    startCountdown(60000L);
                    break;
                case 1:
                    startCountdown(60000L);
                    break;
                case 2:
                    startCountdown(30000L);
                    break;
                case 3:
                    startCountdown(15000L);
                    break;
                default:
                    break;
            }
            redraw = true;
            state = 70;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            state = 70;
            redraw = true;
        }
        KeyState.drawSoftKeys(graphics, 3, 1);
    }

    /**
     * Same menu as the first-run language screen, but it returns to the options menu through state
     * 70.
     */
    private void paintLanguageOptions(Graphics graphics) {
        if (stateChanged) {
            MenuScreen.open(new String[]{getText(94), getText(95)}, 0, getText(93));
            stateChanged = false;
        }
        if (MenuScreen.updateAndRender(graphics)) {
            if (MenuScreen.selectedIndex != languageID) {
                languageID = (byte) MenuScreen.selectedIndex;
                loadLanguageTexts();
            }
            redraw = true;
            state = 70;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            state = 70;
            redraw = true;
        }
        KeyState.drawSoftKeys(graphics, 3, 1);
    }

    /**
     * Row 0 turns music on and starts track 0 at once; the other row stops it.
     */
    private void paintSoundOptions(Graphics graphics) {
        if (stateChanged) {
            MenuScreen.open(new String[]{getText(6), getText(5)}, 0, getText(35));
            stateChanged = false;
        }
        if (MenuScreen.updateAndRender(graphics)) {
            m_bMusicON = MenuScreen.selectedIndex == 0;
            redraw = true;
            if (m_bMusicON) {
                mp.play(0);
            } else {
                mp.requestStop();
            }
            state = 70;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            state = 70;
            redraw = true;
        }
        KeyState.drawSoftKeys(graphics, 3, 1);
    }

    /**
     * A 350 ms vibration confirms that vibration was turned on.
     */
    private void paintVibrationOptions(Graphics graphics) {
        if (stateChanged) {
            MenuScreen.open(new String[]{getText(6), getText(5)}, 0, getText(14));
            stateChanged = false;
        }
        if (MenuScreen.updateAndRender(graphics)) {
            m_bVibrationON = MenuScreen.selectedIndex == 0;
            if (m_bVibrationON) {
                Display.getDisplay(s_Main).vibrate(350);
            }
            state = 70;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            state = 70;
            redraw = true;
        }
        KeyState.drawSoftKeys(graphics, 3, 1);
    }

    /**
     * Leads to the two help texts in states 82 and 84; mask 262144 returns to the info menu.
     */
    private void paintHelp(Graphics graphics) {
        if (stateChanged) {
            MenuScreen.open(new String[]{getText(20), getText(2)}, 0, "");
            stateChanged = false;
        }
        if (MenuScreen.updateAndRender(graphics)) {
            switch (MenuScreen.selectedIndex) {
                case 0:
                    state = 82;
                    break;
                case 1:
                    state = 84;
                    break;
                default:
                    break;
            }
            redraw = true;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            state = 5500;
            redraw = true;
        }
        KeyState.drawSoftKeys(graphics, 3, 1);
    }

    /**
     * Nine bubble lines of help text; going back returns to the help menu through state 81.
     */
    private void paintHowToPlay(Graphics graphics) {
        drawBackground(graphics);
        drawOwlMessage(graphics, getText(33), 9);
        KeyState.drawSoftKeys(graphics, -1, 1);
        if (KeyState.isKeyCurrentlyDown(262144)) {
            state = 81;
            redraw = true;
        }
    }

    /**
     * Mask 196640 sends the user request (state 7600); mask 262144 returns to the main menu.
     */
    private void paintOnlineInfo(Graphics graphics) {
        drawHeader(graphics);
        drawOwlMessage(graphics, getText(43), 2);
        KeyState.drawSoftKeys(graphics, 3, 1);
        if (KeyState.isKeyCurrentlyDown(196640)) {
            redraw = true;
            state = 7600;
            return;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            state = 55;
            redraw = true;
        }
    }

    /**
     * Jigsaw round. Once the round reports it is no longer active, the result state 2516 shows
     * m_szCategory and g_szFinalResult.
     */
    private void paintPuzzle(Graphics graphics) {
        if (stateChanged) {
            puzzleRound = new AssetManager(this);
            stateChanged = false;
        }
        // While scoreAllowed stays true the round paints itself each frame; once it turns false
        // the round is dropped and the result screen follows.
        if (puzzleRound.scoreAllowed) {
            puzzleRound.paint(graphics);
            return;
        }
        state = 2516;
        puzzleRound = null;
    }

    /**
     * Name entry: the player types with the number keys, and confirming either registers a new
     * name or retries a rejected one.
     */
    private void paintNameEntry(Graphics graphics) {
        if (stateChanged) {
            // After a rejected name, typing starts from the server's suggestion; cursorPos then
            // points at its last character, or is -1 when empty.
            nameBuffer = new StringBuffer(nameRejected ? suggestedName : "");
            tickerOffset = 0;
            cursorPos = nameBuffer.length() - 1;
            try {
                newPlayerImage = Image.createImage("/jugadornuevo.png");
            } catch (Exception e) {}
            stateChanged = false;
        }
        drawBackground(graphics);
        // The prompt box runs from the top of the screen down to one line above the centre.
        drawTextBox(graphics, getText(23), 5, 0, w_bb - 10, cy_bb - getLineHeight((byte) 0, false), (byte) 0);
        graphics.drawImage(newPlayerImage, cx_bb, cy_bb, 3);
        drawText(graphics, nameBuffer.toString(), cx_bb - (getTextWidth(nameBuffer.toString(), (byte) 0, false) >> 1),
                cy_bb + (getLineHeight((byte) 0, false) >> 2) + 2, (byte) 0, false);
        handleTextInput(10);
        graphics.setColor(16488205);
        graphics.fillRect(0, h_bb - (h_bb >> 2), w_bb, getLineHeight((byte) 1, false));
        // The hint moves one pixel left per frame; once it has fully left the screen, an offset of
        // -cx_bb puts it back at x = w_bb, so with cx_bb 120 it re-enters at x 240.
        int tickerX = cx_bb - tickerOffset;
        drawText(graphics, getText(73), tickerX,
                h_bb - (h_bb >> 2) + (getLineHeight((byte) 1, false) - (getLineHeight((byte) 1, false) >> 2)), (byte) 1,
                false);
        // Scrolling hint; restarts once it has left the screen
        tickerOffset = getTextWidth(getText(73), (byte) 1, false) * -1 > tickerX ? -cx_bb : tickerOffset + 1;
        // Mask 131072 or 65536 confirms a non-empty name; mask 262144 leaves for the main menu
        // without storing anything.
        if (!KeyState.isKeyCurrentlyDown(131072) && !KeyState.isKeyCurrentlyDown(65536)) {
            if (KeyState.isKeyCurrentlyDown(262144)) {
                state = 50;
                nameBuffer = null;
                newPlayerImage = null;
                return;
            }
        } else if (nameBuffer.length() >= 1) {
            userName = nameBuffer.toString().trim();
            if (!nameRejected) {
                // Only a new name gets a fresh id; a retried name keeps the id already sent.
                userId = ServerSession.generateId(12);
            }
            nameBuffer = null;
            newPlayerImage = null;
            // A new name moves on to choosing an avatar, while a retried one goes straight back to
            // sending the user request.
            if (!nameRejected) {
                state = 7500;
                return;
            }
            nameRejected = false;
            state = 7600;
            return;
        }
        KeyState.drawSoftKeys(graphics, nameBuffer.length() >= 1 ? 3 : -1, 1);
    }

    /**
     * Number key k is read as bit 1 << k and picks row k of KEY_CHARS. A repeat press replaces the
     * character at cursorPos with the next entry of the row, so key 2 walks A, B, C, 2, a, b, c, 2
     * and back to A. A new press appends the row's first entry, and mask 1024 deletes the last
     * character.
     */
    private void handleTextInput(int maxLength) {
        for (int key = 0; key <= 9; key++) {
            // Same key again cycles the last character, a new key appends one
            if (KeyState.wasKeyJustPressed(1 << key)) {
                // keyCharIndex is shared by all keys; it wraps at the end of the row that was
                // pressed.
                if (++keyCharIndex >= KEY_CHARS[key].length) {
                    keyCharIndex = 0;
                }
                nameBuffer.setCharAt(cursorPos, KEY_CHARS[key][keyCharIndex]);
                return;
            }
            if (KeyState.isKeyCurrentlyDown(1 << key)) {
                keyCharIndex = 0;
                // With maxLength 10 the cursor stops at index 9, so a name holds at most ten
                // characters and a new key then replaces the last one.
                if (cursorPos < maxLength - 1) {
                    cursorPos++;
                    nameBuffer.append(KEY_CHARS[key][keyCharIndex]);
                    return;
                }
                nameBuffer.setCharAt(cursorPos, KEY_CHARS[key][keyCharIndex]);
                return;
            }
        }
        if (KeyState.isKeyCurrentlyDown(1024) && cursorPos >= 0) {
            nameBuffer.deleteCharAt(cursorPos--);
        }
    }

    /**
     * Avatar choice: the avatar part is drawn clipped to the card area, the card frame over it,
     * arrows on both sides, and a button below naming the current set.
     */
    private void paintAvatarSelect(Graphics graphics) {
        if (stateChanged) {
            try {
                // Loaded on each entry and dropped again when the screen is left by either key.
                arrowsImage = Image.createImage("/submenu_profile_arrows.png");
                avatarsImage = Image.createImage("/avatars.png");
                boyBackground = Image.createImage("/backgroundAvatarBoy.png");
                girlBackground = Image.createImage("/backgroundAvatarGirl.png");
                avatarSprite = new SpriteAnimation(avatarsImage, SpriteData.avatarRegions, SpriteData.avatarParts,
                        SpriteData.avatarSequences);
            } catch (Exception e) {}
            // Every entry starts from avatar 0 of the set with avatarIsBoy 1, resting at the
            // centre.
            avatarIndex = 0;
            avatarIsBoy = 1;
            avatarX = cx_bb;
            avatarScroll = 0;
            avatarRow = 0;
            avatarSwitching = false;
            stateChanged = false;
        }
        drawBackground(graphics);
        graphics.setColor(16777215);
        graphics.fillRect(cx_bb - (boyBackground.getWidth() >> 1), cy_bb - (boyBackground.getHeight() >> 1),
                boyBackground.getWidth(), boyBackground.getHeight());
        graphics.setClip(cx_bb - (boyBackground.getWidth() >> 1), cy_bb - (boyBackground.getHeight() >> 1),
                boyBackground.getWidth(), boyBackground.getHeight());
        avatarSprite.drawParts(graphics, avatarIndex, avatarX, cy_bb, 0);
        graphics.setClip(0, 0, w_bb, h_bb);
        graphics.drawImage(avatarIsBoy == 1 ? boyBackground : girlBackground, cx_bb, cy_bb, 3);
        drawTextBox(graphics, getText(74), 5, 0, w_bb - 10, cy_bb - (boyBackground.getHeight() >> 1), (byte) 0);
        // A slide starts only when none is running; masks 16400 and 32832 set the direction.
        if (KeyState.isKeyCurrentlyDown(16400) && avatarScroll == 0) {
            avatarScroll = -1;
            avatarSwitching = true;
        }
        if (KeyState.isKeyCurrentlyDown(32832) && avatarScroll == 0) {
            avatarScroll = 1;
            avatarSwitching = true;
        }
        // The avatar leaves by a quarter of the card width per frame; once it has moved a full
        // width it is swapped and re-enters from the other side until it reaches the centre again.
        if (avatarScroll < 0) {
            avatarX -= boyBackground.getWidth() / 4;
            if (avatarX <= cx_bb - boyBackground.getWidth() && avatarSwitching) {
                if (avatarRow == 0) {
                    // (index - 1 + 5) % 5 wraps 0 to 4. For the other set, % 5 removes its +5
                    // offset and the offset is added back below, so 5 goes to 9 and 7 to 6.
                    avatarIndex = (byte) ((avatarIndex - 1 + 5) % 5);
                } else {
                    avatarIndex = 0;
                    avatarIsBoy = (byte) ((avatarIsBoy + 1) % 2);
                }
                avatarSwitching = false;
                if (avatarIsBoy == 0) {
                    avatarIndex += 5;
                }
                // With a card 120 wide and cx_bb 120 the avatar moves 90, 60, 30, 0, is swapped
                // and placed at 210, then moves 180, 150, 120 and stops.
                avatarX = cx_bb + boyBackground.getWidth() - boyBackground.getWidth() / 4;
            }
            if (avatarX <= cx_bb && !avatarSwitching) {
                avatarX = cx_bb;
                avatarScroll = 0;
            }
        }
        if (avatarScroll > 0) {
            avatarX += boyBackground.getWidth() / 4;
            if (avatarX >= cx_bb + boyBackground.getWidth() && avatarSwitching) {
                if (avatarRow == 0) {
                    // (7 + 1) % 5 = 3, plus 5 gives 8; 9 wraps to 5.
                    avatarIndex = (byte) ((avatarIndex + 1) % 5);
                } else {
                    avatarIndex = 0;
                    avatarIsBoy = (byte) ((avatarIsBoy + 1) % 2);
                }
                avatarSwitching = false;
                if (avatarIsBoy == 0) {
                    avatarIndex += 5;
                }
                avatarX = cx_bb - boyBackground.getWidth() + boyBackground.getWidth() / 4;
            }
            if (avatarX >= cx_bb && !avatarSwitching) {
                avatarX = cx_bb;
                avatarScroll = 0;
            }
        }
        // In row 1 the arrows move down to the set button.
        int arrowsY = cy_bb - (arrowsImage.getHeight() >> 1);
        if (avatarRow == 1) {
            arrowsY = h_bb - (cy_bb >> 1);
        }
        int arrowsX = cx_bb - ((arrowsImage.getWidth() >> 1) + (MenuScreen.selectedOptionImage.getWidth() >> 1));
        // Arrows shift 3 pixels left on four frames out of every eight.
        if (frameCounter % 8 >= 4) {
            arrowsX -= 3;
        }
        // The left half of the arrow image is drawn with VCENTER | LEFT at arrowsX and the right
        // half with VCENTER | RIGHT at w_bb - arrowsX, so both sit the same distance from their
        // edges.
        graphics.drawRegion(arrowsImage, 0, 0, arrowsImage.getWidth() >> 1, arrowsImage.getHeight(), 0, arrowsX, arrowsY,
                6);
        graphics.drawRegion(arrowsImage, arrowsImage.getWidth() >> 1, 0, arrowsImage.getWidth() >> 1,
                arrowsImage.getHeight(), 0, w_bb - arrowsX, arrowsY, 10);
        int buttonY = h_bb - (cy_bb >> 1);
        // The highlighted button image is used while avatarIsBoy is 0.
        graphics.drawImage(avatarIsBoy == 0 ? MenuScreen.selectedOptionImage : MenuScreen.optionImage, cx_bb, buttonY, 3);
        int labelX = cx_bb - (getTextWidth(avatarIsBoy == 1 ? getText(75) : getText(76), (byte) 0, false) >> 1);
        drawText(graphics, avatarIsBoy == 1 ? getText(75) : getText(76), labelX,
                buttonY + (getLineHeight((byte) 0, false) >> 2), (byte) 0, false);
        // Masks 4100 and 8448 move between the avatar row and the set row.
        if (KeyState.isKeyCurrentlyDown(4100) || KeyState.isKeyCurrentlyDown(8448)) {
            avatarRow = (avatarRow + 1) % 2;
        }
        // Confirming frees the images, marks the profile as made and continues where the player
        // was heading: online info, two-player role or the pack menu.
        if (KeyState.isKeyCurrentlyDown(196640)) {
            arrowsImage = null;
            avatarsImage = null;
            boyBackground = null;
            girlBackground = null;
            if (onlineAfterProfile) {
                onlineAfterProfile = false;
                state = 5100;
            } else if (multiplayerGame) {
                state = 5200;
            } else {
                state = 95;
            }
            profileCreated = 1;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            arrowsImage = null;
            avatarsImage = null;
            boyBackground = null;
            girlBackground = null;
            state = 7300;
        }
        KeyState.drawSoftKeys(graphics, 3, 1);
    }

    /**
     * Sends on the frame it is reached and moves straight to the wait state, so the request goes
     * out once: NUEVO_USUARIO while userStatus is 0, VALIDAR_USUARIO afterwards. Fields are joined
     * with %7C, the URL encoding of '|'.
     */
    private void sendUserRequest(Graphics graphics) {
        drawHeader(graphics);
        drawOwlMessage(graphics, getText(77), 2);
        ServerSession.send((userStatus == 0 ? "NUEVO_USUARIO" : "VALIDAR_USUARIO") + "%7C" + userName + "%7C" + userId);
        state = 7700;
        KeyState.drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Polls each frame until ServerSession.isAvailable turns false, then goes to 7800 if
     * fetchResponse succeeds and to 7900 if not; mask 262144 cancels.
     */
    private void paintUserWait(Graphics graphics) {
        drawHeader(graphics);
        drawOwlMessage(graphics, getText(77), 2);
        if (!ServerSession.isAvailable()) {
            if (ServerSession.fetchResponse()) {
                state = 7800;
            } else {
                state = 7900;
            }
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            ServerSession.cancel();
            state = 50;
        }
        KeyState.drawSoftKeys(graphics, -1, 1);
    }

    /**
     * For a new user, status 0 moves on to sending the profile, and status 3 with
     * USERNAME_NON_AVAILABLE and a third field offers that field as the new name. For a known
     * user, status 0 opens the online menu and UNREGISTERED_USER sends the profile. Anything else
     * shows the connection error.
     */
    private void paintUserResult(Graphics graphics) {
        drawHeader(graphics);
        drawOwlMessage(graphics, getText(77), 2);
        if (userStatus == 0) {
            if (ServerSession.status == 0) {
                state = 8100;
            } else if (ServerSession.status == 3) {
                String[] response;
                if ((response = ServerSession.splitResponse()) != null) {
                    if (response.length >= 3 && response[1].equals("USERNAME_NON_AVAILABLE")) {
                        nameRejected = true;
                        suggestedName = response[2];
                        state = 8500;
                    } else {
                        state = 7900;
                    }
                } else {
                    state = 7900;
                }
            } else {
                state = 7900;
            }
        } else if (ServerSession.status == 0) {
            state = 8000;
        } else if (ServerSession.status == 3) {
            String[] response;
            if ((response = ServerSession.splitResponse()) != null) {
                if (response.length >= 2 && response[1].equals("UNREGISTERED_USER")) {
                    state = 8100;
                } else {
                    state = 7900;
                }
            } else {
                state = 7900;
            }
        } else {
            state = 7900;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            ServerSession.cancel();
            state = 50;
        }
        KeyState.drawSoftKeys(graphics, -1, 1);
    }

    private void drawConnectionError(Graphics graphics) {
        drawHeader(graphics);
        drawOwlMessage(graphics, getText(78), 6);
    }

    /**
     * Mask 196640 cancels and sends the user request again; mask 262144 cancels and returns to the
     * main menu.
     */
    private void paintUserError(Graphics graphics) {
        drawConnectionError(graphics);
        KeyState.drawSoftKeys(graphics, 3, 1);
        if (KeyState.isKeyCurrentlyDown(196640)) {
            ServerSession.cancel();
            state = 7600;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            ServerSession.cancel();
            state = 50;
        }
    }

    /**
     * Sends the whole profile once, with the right answers summed over all packs, then waits in
     * state 8200.
     */
    private void sendProfile(Graphics graphics) {
        drawHeader(graphics);
        drawOwlMessage(graphics, getText(79), 2);
        ServerSession.send("PERFIL%7CUSUARIO%7C" + userName + "%7C" + "ID" + "%7C" + userId + "%7C" + "AVATAR" + "%7C"
                + Integer.toString(avatarIndex) + "%7C" + "NIVEL" + "%7C" + Integer.toString(difficulty) + "%7C"
                + "ESTRELLAS" + "%7C" + Integer.toString(stars) + "%7C" + "PREGUNTAS_CONTESTADAS" + "%7C"
                + Integer.toString(getTotalCorrect()) + "%7C" + "PARTIDAS_MULTIPLAYER_GANADAS" + "%7C"
                + Integer.toString(multiplayerWins) + "%7C" + "PARTIDAS_MULTIPLAYER_PERIDIDAS" + "%7C"
                + Integer.toString(multiplayerLosses) + "%7C" + "PARTIDAS_MULTIPLAYER_EMPATADAS" + "%7C"
                + Integer.toString(multiplayerDraws));
        state = 8200;
        KeyState.drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Same polling as paintUserWait, leading to 8300 on a response and 8400 on failure.
     */
    private void paintProfileWait(Graphics graphics) {
        drawHeader(graphics);
        drawOwlMessage(graphics, getText(79), 2);
        if (!ServerSession.isAvailable()) {
            if (ServerSession.fetchResponse()) {
                state = 8300;
            } else {
                state = 8400;
            }
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            ServerSession.cancel();
            state = 50;
        }
        KeyState.drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Status 0 opens the online menu; any other status shows the profile error.
     */
    private void paintProfileResult(Graphics graphics) {
        drawHeader(graphics);
        drawOwlMessage(graphics, getText(79), 2);
        if (ServerSession.status == 0) {
            state = 8000;
        } else {
            state = 8400;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            ServerSession.cancel();
            state = 50;
        }
        KeyState.drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Retrying resends the profile from state 8100.
     */
    private void paintProfileError(Graphics graphics) {
        drawConnectionError(graphics);
        KeyState.drawSoftKeys(graphics, 3, 1);
        if (KeyState.isKeyCurrentlyDown(196640)) {
            ServerSession.cancel();
            state = 8100;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            ServerSession.cancel();
            state = 50;
        }
    }

    /**
     * Builds the message once on entry: the first "XX" becomes the user name in braces, then the
     * first "XXX" of the result becomes the suggestion in braces, and the braces make drawText
     * show both in the highlight font.
     */
    private void paintNameTaken(Graphics graphics) {
        if (stateChanged) {
            // Fill the rejected and the suggested name into the message
            int index = getText(80).indexOf("XX");
            StringBuffer buffer = new StringBuffer(getText(80));
            buffer.delete(index, index + 2);
            buffer.insert(index, "{" + userName + "}");
            int suggestionIndex = buffer.toString().indexOf("XXX");
            buffer.delete(suggestionIndex, suggestionIndex + 3);
            buffer.insert(suggestionIndex, "{" + suggestedName + "}");
            nameTakenText = buffer.toString();
            stateChanged = false;
        }
        drawBackground(graphics);
        drawOwlMessage(graphics, nameTakenText, 8);
        KeyState.drawSoftKeys(graphics, 3, 1);
        if (KeyState.isKeyCurrentlyDown(196640)) {
            // Accepting takes the suggestion and resends the user request; as nameRejected is
            // cleared here, the kept userId goes out with it.
            userName = suggestedName;
            nameRejected = false;
            state = 7600;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            // Declining returns to name entry with nameRejected still set, so typing starts from
            // the suggestion.
            state = 7300;
        }
    }

    /**
     * Entering sets userStatus to 1, so later user requests validate the name; the rows lead to
     * the packs request, the statistics upload and the web page.
     */
    private void paintOnlineMenu(Graphics graphics) {
        if (stateChanged) {
            userStatus = 1;
            MenuScreen.open(new String[]{getText(82), getText(83), getText(81)}, 0, "");
            stateChanged = false;
        }
        if (MenuScreen.updateAndRender(graphics)) {
            switch (MenuScreen.selectedIndex) {
                case 0:
                    state = 8600;
                    break;
                case 1:
                    state = 9200;
                    break;
                case 2:
                    try {
                        // Under MIDP a true result means the request is served only after the
                        // application ends, so the loop is stopped; false stays in the menu, and
                        // an exception shows the address as text in state 9700.
                        if (s_Main.platformRequest("http://quiz.example?user=" + userName + "&id=" + userId)) {
                            stopLoop();
                            break;
                        }
                        state = 8000;
                        break;
                    } catch (Exception e) {
                        state = 9700;
                        break;
                    }
                default:
                    break;
            }
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            state = 55;
        }
        KeyState.drawSoftKeys(graphics, 3, 2);
    }

    /**
     * Sends the name, id and star count once, then waits for the reply in state 8700.
     */
    private void sendPacksRequest(Graphics graphics) {
        drawHeader(graphics);
        drawOwlMessage(graphics, getText(84), 2);
        ServerSession.send("PACKS%7C" + userName + "%7C" + userId + "%7C" + "ESTRELLAS" + "%7C" + Integer.toString(stars));
        state = 8700;
        KeyState.drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Cancelling here returns to the online menu, not the main menu.
     */
    private void paintPacksWait(Graphics graphics) {
        drawHeader(graphics);
        drawOwlMessage(graphics, getText(84), 2);
        if (!ServerSession.isAvailable()) {
            if (ServerSession.fetchResponse()) {
                state = 8800;
            } else {
                state = 8900;
            }
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            ServerSession.cancel();
            state = 8000;
        }
        KeyState.drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Reply field 2 is the star count, field 3 must be PACKS and every later field is a pack
     * number. For "...|...|12|PACKS|1|3" packs 1 and 3 are marked owned, stars becomes 12 and
     * packsText reads " title1, title3", with no comma after the last field.
     */
    private void paintPacksResult(Graphics graphics) {
        if (stateChanged) {
            packsText = "";
            stateChanged = false;
        }
        drawHeader(graphics);
        drawOwlMessage(graphics, getText(84), 2);
        if (ServerSession.status == 0) {
            String[] response;
            if ((response = ServerSession.splitResponse()) != null) {
                if (response.length >= 5 && response[3].equals("PACKS")) {
                    for (int index = 4; index < response.length; index++) {
                        int pack = -1;
                        try {
                            pack = Integer.parseInt(response[index]);
                        } catch (Exception e) {}
                        // Numbers that fail to parse stay -1 and, like those outside the five
                        // packs, are skipped.
                        if (pack >= 0 && pack < packsOwned.length) {
                            packsOwned[pack] = 1;
                            packsText = packsText + " " + getText(packTitleIds[pack])
                                    + (response.length - 1 == index ? "" : ",");
                        }
                    }
                    try {
                        // If the star count does not parse, stars keeps its old value.
                        stars = (short) Integer.parseInt(response[2]);
                    } catch (Exception e) {}
                    state = 9000;
                } else if (response.length >= 2 && response[1].equals("NO_PACKS")) {
                    state = 9100;
                } else {
                    state = 8900;
                }
            } else {
                state = 8900;
            }
        } else {
            state = 8900;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            ServerSession.cancel();
            state = 8000;
        }
        KeyState.drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Retrying sends the packs request again; mask 262144 returns to the online menu.
     */
    private void paintPacksError(Graphics graphics) {
        drawConnectionError(graphics);
        KeyState.drawSoftKeys(graphics, 3, 1);
        if (KeyState.isKeyCurrentlyDown(196640)) {
            ServerSession.cancel();
            state = 8600;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            ServerSession.cancel();
            state = 8000;
        }
    }

    /**
     * The heading text is put in front of the pack list once, on entry.
     */
    private void paintPacksList(Graphics graphics) {
        if (stateChanged) {
            packsText = getText(85) + packsText;
            stateChanged = false;
        }
        drawBackground(graphics);
        drawOwlMessage(graphics, packsText, 8);
        KeyState.drawSoftKeys(graphics, 3, -1);
        if (KeyState.isKeyCurrentlyDown(196640)) {
            state = 8000;
        }
    }

    private void paintNoPacks(Graphics graphics) {
        drawBackground(graphics);
        drawOwlMessage(graphics, getText(86), 8);
        KeyState.drawSoftKeys(graphics, 3, -1);
        if (KeyState.isKeyCurrentlyDown(196640)) {
            state = 8000;
        }
    }

    /**
     * Sends the statistics once and waits in state 9300.
     */
    private void sendStats(Graphics graphics) {
        drawHeader(graphics);
        drawOwlMessage(graphics, getText(87), 2);
        ServerSession.send("ESTADISTICAS%7C" + userName + "%7C" + userId + "%7C" + "NIVEL" + "%7C"
                + Integer.toString(difficulty) + "%7C" + "ESTRELLAS" + "%7C" + Integer.toString(stars) + "%7C"
                + "PREGUNTAS_CONTESTADAS" + "%7C" + Integer.toString(getTotalCorrect()) + "%7C"
                + "PARTIDAS_MULTIPLAYER_GANADAS" + "%7C" + Integer.toString(multiplayerWins) + "%7C"
                + "PARTIDAS_MULTIPLAYER_PERIDIDAS" + "%7C" + Integer.toString(multiplayerLosses) + "%7C"
                + "PARTIDAS_MULTIPLAYER_EMPATADAS" + "%7C" + Integer.toString(multiplayerDraws));
        state = 9300;
        KeyState.drawSoftKeys(graphics, -1, 1);
    }

    private void paintStatsWait(Graphics graphics) {
        drawHeader(graphics);
        drawOwlMessage(graphics, getText(87), 2);
        if (!ServerSession.isAvailable()) {
            if (ServerSession.fetchResponse()) {
                state = 9400;
            } else {
                state = 9500;
            }
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            ServerSession.cancel();
            state = 8000;
        }
        KeyState.drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Status 0 shows the confirmation in 9600; anything else the error in 9500.
     */
    private void paintStatsResult(Graphics graphics) {
        drawHeader(graphics);
        drawOwlMessage(graphics, getText(87), 2);
        if (ServerSession.status == 0) {
            state = 9600;
        } else {
            state = 9500;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            ServerSession.cancel();
            state = 8000;
        }
        KeyState.drawSoftKeys(graphics, -1, 1);
    }

    private void paintStatsError(Graphics graphics) {
        drawConnectionError(graphics);
        KeyState.drawSoftKeys(graphics, 3, 1);
        if (KeyState.isKeyCurrentlyDown(196640)) {
            ServerSession.cancel();
            state = 9200;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            ServerSession.cancel();
            state = 8000;
        }
    }

    private void paintStatsSent(Graphics graphics) {
        drawBackground(graphics);
        drawOwlMessage(graphics, getText(88), 8);
        KeyState.drawSoftKeys(graphics, 3, -1);
        if (KeyState.isKeyCurrentlyDown(196640)) {
            state = 8000;
        }
    }

    /**
     * Fallback when the platform request failed: the address is shown as text for the player to
     * use.
     */
    private void paintWebAddress(Graphics graphics) {
        drawBackground(graphics);
        drawOwlMessage(graphics, "http://quiz.example?user=" + userName + "&id=" + userId, 2);
        KeyState.drawSoftKeys(graphics, -1, 1);
        if (KeyState.isKeyCurrentlyDown(262144)) {
            state = 8000;
        }
    }

    /**
     * Builds the pack menu on entry from owned packs only, recording in packMenuMap which pack
     * each row stands for; with packsOwned {1, 0, 1, 1, 0} rows 0, 1, 2 map to packs 0, 2, 3.
     */
    private void paintPackMenu(Graphics graphics) {
        if (stateChanged) {
            packMenuMap = new byte[5];
            Vector items = new Vector();
            items.addElement(getText(68));
            packMenuMap[0] = 0;
            int count = 1;
            for (int pack = 1; pack < packsOwned.length; pack++) {
                if (packsOwned[pack] == 1) {
                    items.addElement(getText(68 + pack));
                    packMenuMap[count] = (byte) pack;
                    count++;
                }
            }
            String[] options = new String[items.size()];
            for (int index = 0; index < options.length; index++) {
                options[index] = (String) items.elementAt(index);
            }
            MenuScreen.open(options, 0, "");
            stateChanged = false;
        }
        if (MenuScreen.updateAndRender(graphics)) {
            currentPack = (short) packMenuMap[MenuScreen.selectedIndex];
            if (multiplayerGame) {
                // Picks a start from the frame count, kept between 15 and size - 16: for pack 0
                // (330 questions) frame 1000 gives 1000 % 329 + 15 = 28, while frame 320 gives 335
                // and is cut to 314.
                firstMultiplayerQuestion = frameCounter % (PACK_SIZES[currentPack] - 1) + 15;
                if (firstMultiplayerQuestion > PACK_SIZES[currentPack] - 1 - 15) {
                    firstMultiplayerQuestion = PACK_SIZES[currentPack] - 1 - 15;
                }
                // The host chooses the pack, so a pack chosen here goes to server creation; in
                // single player it opens the game menu.
                state = 5600;
            } else {
                state = 9800;
            }
            redraw = true;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            if (multiplayerGame) {
                state = 5200;
            } else {
                state = 55;
            }
            redraw = true;
        }
        KeyState.drawSoftKeys(graphics, 3, 1);
    }

    /**
     * Sum of right answers over all five packs; sent as the answered-questions count in profile
     * and statistics.
     */
    private static int getTotalCorrect() {
        int total = 0;
        for (int pack = 0; pack < packCorrect.length; pack++) {
            total += packCorrect[pack];
        }
        return total;
    }

    /**
     * Clears the running counters only; the per-pack arrays stay for continuing.
     */
    private static void resetProgress() {
        questionIndex = 0;
        correctCount = 0;
        wrongCount = 0;
        correctStreak = 0;
        wrongStreak = 0;
    }

    /**
     * Takes a star only at exactly five; the streak starts again from 0 when a star is taken but
     * keeps growing while no star is left.
     */
    private static void loseStarAfterFiveWrong() {
        if (wrongStreak == 5 && stars > 0) {
            stars--;
            wrongStreak = 0;
            if (!multiplayerGame) {
                packWrongStreak[currentPack] = 0;
            }
        }
    }

    /**
     * Continues from the saved counters unless the pack is finished, which means packAnswered at
     * least size minus 1; then it starts over from zero.
     */
    private void loadPackProgress() {
        if (packAnswered[currentPack] >= PACK_SIZES[currentPack] - 1) {
            resetProgress();
            return;
        }
        questionIndex = (short) packAnswered[currentPack];
        correctCount = (short) packCorrect[currentPack];
        wrongCount = (short) packWrong[currentPack];
        correctStreak = (short) packCorrectStreak[currentPack];
        wrongStreak = (short) packWrongStreak[currentPack];
    }

    /**
     * Wipes every saved value on entry; mask 196640 returns to the options menu.
     */
    private void paintResetDone(Graphics graphics) {
        if (stateChanged) {
            resetAll();
            stateChanged = false;
        }
        drawHeader(graphics);
        drawOwlMessage(graphics, getText(92), 2);
        if (KeyState.isKeyCurrentlyDown(196640)) {
            state = 75;
        }
        KeyState.drawSoftKeys(graphics, 3, -1);
    }

    /**
     * Mask 196640 confirms the reset in state 10000, mask 262144 returns to the options menu.
     */
    private void paintResetConfirm(Graphics graphics) {
        drawHeader(graphics);
        drawOwlMessage(graphics, getText(91), 2);
        if (KeyState.isKeyCurrentlyDown(262144)) {
            state = 75;
        }
        if (KeyState.isKeyCurrentlyDown(196640)) {
            state = 10000;
        }
        KeyState.drawSoftKeys(graphics, 3, 1);
    }

    /**
     * On entry frees the questions and game images, stops the music and titles the menu with the
     * user name. The continue entry is listed only when the pack is partly done, with packAnswered
     * above 0 and below size minus 1.
     */
    private void paintGameMenu(Graphics graphics) {
        if (stateChanged) {
            unloadQuestions();
            mp.requestStop();
            tableImage = null;
            gamePlayImage = null;
            gamePlaySprite = null;
            arrowsImage = null;
            answerBackground = null;
            answerCorrectBackground = null;
            answerWrongBackground = null;
            m_szCategory = userName;
            if (packAnswered[currentPack] > 0 && packAnswered[currentPack] < PACK_SIZES[currentPack] - 1) {
                MenuScreen.open(new String[]{getText(0), getText(89), getText(25), getText(3), getText(26)}, 0,
                        m_szCategory);
            } else {
                MenuScreen.open(new String[]{getText(24), getText(25), getText(3), getText(26)}, 0, m_szCategory);
            }
            stateChanged = false;
        }
        // After normalising the row, 0 continues from saved progress, 1 starts the pack over, 2
        // reviews the questions, 3 opens the options and 4 returns to the main menu.
        if (MenuScreen.updateAndRender(graphics)) {
            mp.requestStop();
            // Without a game to continue the first entry is missing
            switch (MenuScreen.options.length > 4 ? MenuScreen.selectedIndex : MenuScreen.selectedIndex + 1) {
                case 0:
                    state = 2400;
                    loadPackProgress();
                    break;
                case 1:
                    resetProgress();
                    // A new game also starts the pack's saved progress over, which continue reads.
                    packAnswered[currentPack] = packCorrect[currentPack] = packWrong[currentPack] = 0;
                    packCorrectStreak[currentPack] = packWrongStreak[currentPack] = 0;
                    state = 2400;
                    break;
                case 2:
                    resetProgress();
                    state = 3600;
                    break;
                case 3:
                    state = 5300;
                    break;
                case 4:
                    state = 55;
                    break;
                default:
                    break;
            }
            // Makes the options menu return here instead of the info menu.
            inGameMenu = true;
            redraw = true;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            state = 95;
            redraw = true;
        }
        KeyState.drawSoftKeys(graphics, 3, 1);
    }

    /**
     * Reads PACK_SIZES lines from each of six files under /pack<n>, where n is currentPack + 1,
     * into questionData[kind] with a 500-character buffer. A file that cannot be opened leaves its
     * row null, and a line over 500 characters comes back null.
     */
    private void loadQuestions() {
        short count = PACK_SIZES[currentPack];
        questionData = new String[6][count];
        for (int kind = 0; kind < 6; kind++) {
            String path = "";
            if (kind == 0) {
                path = "/pack" + String.valueOf(currentPack + 1) + "/ans-up1.txt";
            } else if (kind == 1) {
                path = "/pack" + String.valueOf(currentPack + 1) + "/ans-ri1.txt";
            } else if (kind == 2) {
                path = "/pack" + String.valueOf(currentPack + 1) + "/ans-do1.txt";
            } else if (kind == 3) {
                path = "/pack" + String.valueOf(currentPack + 1) + "/ans-le1.txt";
            } else if (kind == 4) {
                path = "/pack" + String.valueOf(currentPack + 1) + "/quiz1.txt";
            } else if (kind == 5) {
                path = "/pack" + String.valueOf(currentPack + 1) + "/answers1.txt";
            }
            try {
                InputStream stream = getClass().getResourceAsStream(path);
                Reader reader = new InputStreamReader(stream, "UTF-8");
                char[] buffer = new char[500];
                try {
                    for (int question = 0; question < count; question++) {
                        questionData[kind][question] = readLine(reader, buffer);
                    }
                } catch (IOException e) {
                } finally {
                    try {
                        reader.close();
                    } catch (Exception e) {}
                }
            } catch (Exception e) {}
        }
    }

    private void unloadQuestions() {
        questionData = null;
    }

    /**
     * Row 0 makes this device the host, which picks the pack next; row 1 makes it the client,
     * which starts searching in state 7000.
     */
    private void paintMultiplayerRole(Graphics graphics) {
        if (stateChanged) {
            MenuScreen.open(new String[]{getText(44), getText(45)}, 0, "");
            multiplayerGame = true;
            mp.requestStop();
            stateChanged = false;
        }
        if (MenuScreen.updateAndRender(graphics)) {
            switch (MenuScreen.selectedIndex) {
                case 0:
                    isHost = true;
                    state = 95;
                    break;
                case 1:
                    isHost = false;
                    state = 7000;
                    break;
                default:
                    break;
            }
            redraw = true;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            state = 55;
            redraw = true;
        }
        KeyState.drawSoftKeys(graphics, 3, 1);
    }

    /**
     * drawText raises glyph tops by 16 pixels, so text drawn at y = h_bb sits on the bottom edge.
     */
    private void drawBottomText(Graphics graphics, String text) {
        drawText(graphics, text, 0, h_bb, (byte) 0, useSystemFont);
    }

    /**
     * Only records the key; the painters read it through KeyState on the next frame.
     */
    public final void keyPressed(int keyCode) {
        KeyState.recordKey(keyCode);
    }

    /**
     * Also stops any direction held in the puzzle round.
     */
    public final void keyReleased(int keyCode) {
        KeyState.snapshotHeld();
        if (puzzleRound != null) {
            puzzleRound.resetDirections();
        }
    }

    private static void resetTimer() {
        timerStart = System.currentTimeMillis();
    }

    /**
     * True only once strictly more than millis have passed since the last resetTimer or
     * startCountdown.
     */
    private static boolean timerElapsed(int millis) {
        if (System.currentTimeMillis() - timerStart > millis) {
            return true;
        }
        return false;
    }

    /**
     * Shares timerStart with resetTimer, so starting a countdown also resets elapsed-time checks.
     */
    private static void startCountdown(long millis) {
        timerStart = System.currentTimeMillis();
        m_dwTimeOut = millis;
    }

    /**
     * Negative once the countdown has run out; the question screen clamps the seconds at 0.
     */
    private static long getTimeLeft() {
        return m_dwTimeOut - (System.currentTimeMillis() - timerStart);
    }

    /**
     * Most cases hand the frame to a painter; the question flow (2400 to 2448), the reward screens
     * (2500 to 2518), the results (2600 to 2800 and 5400), the review (3600 to 3610) and the
     * reward message (4600) are handled inline.
     */
    private void paintState(Graphics graphics) {
        switch (state) {
            case 5:
                try {
                    // A missing splash image is swallowed; state 30 then draws nothing over the
                    // white fill.
                    splashImage = Image.createImage("/kitmaker.png");
                } catch (Exception e) {}
                redraw = true;
                resetTimer();
                state = 30;
                return;
            case 30:
                // Measures the screen on every splash frame, so sizes are current before the menu
                // images are laid out.
                reload_values_bb();
                if (redraw) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, w_bb, h_bb);
                    graphics.drawImage(splashImage, cx_bb, cy_bb - 20, 17);
                    redraw = false;
                }
                // Leaves after 2000 ms or as soon as mask 131072 is down, loading the menu and
                // soft-key images before the language menu.
                if (!KeyState.isKeyCurrentlyDown(131072) && !timerElapsed(2000)) {
                    break;
                }
                redraw = true;
                resetTimer();
                splashImage = null;
                MenuScreen.loadImages();
                KeyState.loadSoftKeys();
                KeyState.reset();
                state = 10100;
                return;
            case 35:
                paintSoundQuestion(graphics);
                return;
            case 50:
            case 55:
                paintMainMenu(graphics);
                return;
            case 60:
                drawHeader(graphics);
                drawOwlMessage(graphics, getText(4), 2);
                KeyState.drawSoftKeys(graphics, 3, 1);
                if (KeyState.isKeyCurrentlyDown(196640)) {
                    stopLoop();
                }
                if (KeyState.isKeyCurrentlyDown(262144)) {
                    state = 50;
                    return;
                }
                break;
            case 70:
                // A one-frame hop: moving to 75 raises stateChanged, so the options menu reopens
                // even when coming back from one of its own sub-screens.
                state = 75;
                redraw = true;
                return;
            case 75:
                paintOptions(graphics);
                return;
            case 80:
            case 81:
                paintHelp(graphics);
                return;
            case 82:
            case 83:
                paintHowToPlay(graphics);
                return;
            case 84:
            case 85:
                paintControls(graphics);
                return;
            case 93:
            case 95:
                paintPackMenu(graphics);
                return;
            // Loads the game images and the pack's questions, sets the per-question time and, for
            // two players, clears the scores and answering rights. Failed image loads are
            // swallowed.
            case 2400:
                try {
                    backgroundImage = null;
                    if (tableImage == null) {
                        tableImage = Image.createImage("/table.png");
                    }
                    if (gamePlayImage == null) {
                        gamePlayImage = Image.createImage("/gamePlay.png");
                    }
                    if (gamePlaySprite == null) {
                        gamePlaySprite = new SpriteAnimation(gamePlayImage, SpriteData.gamePlayRegions,
                                SpriteData.gamePlayParts, SpriteData.gamePlaySequences);
                    }
                    arrowsImage = Image.createImage("/submenu_profile_arrows.png");
                    answerBackground = Image.createImage("/Abswer_backgr.png");
                    answerCorrectBackground = Image.createImage("/Abswer_backgrVerde.png");
                    answerWrongBackground = Image.createImage("/Abswer_backgrRojo.png");
                } catch (Exception e) {}
                loadQuestions();
                if (multiplayerGame) {
                    m_dwTimeOut = 30000L;
                    questionIndex = (short) firstMultiplayerQuestion;
                } else {
                    // Difficulty 0 keeps the previous timeout; its clock is not shown or checked.
                    switch (difficulty) {
                        case 1:
                            m_dwTimeOut = 60000L;
                            break;
                        case 2:
                            m_dwTimeOut = 30000L;
                            break;
                        case 3:
                            m_dwTimeOut = 15000L;
                            break;
                        default:
                            break;
                    }
                }
                if (multiplayerGame) {
                    opponentScore = 0;
                    playerScore = 0;
                    playerCanAnswer = true;
                    opponentCanAnswer = true;
                }
                state = 2410;
                return;
            // Prepares the next question or ends the game; it runs for one frame and chooses the
            // next state.
            case 2410:
                answerSent = false;
                opponentSelected = false;
                answerConfirmed = false;
                System.gc();
                // With threshold 100 the reward unlocks when the game reaches the question after
                // the 100th right answer, once only, and never in two-player rounds.
                if (correctCount + 1 > rewardThresholds[0] && rewardsUnlocked[0] == 0 && !multiplayerGame) {
                    rewardsUnlocked[0] = 1;
                    state = 4600;
                    return;
                }
                // Single player ends after index PACK_SIZES - 1; two players end after
                // firstMultiplayerQuestion + 15, which makes 16 questions.
                if (!multiplayerGame && questionIndex > PACK_SIZES[currentPack] - 1
                        || multiplayerGame && questionIndex > firstMultiplayerQuestion + 15) {
                    if (multiplayerGame) {
                        if (playerScore > opponentScore) {
                            state = 2600;
                            return;
                        }
                        if (playerScore == opponentScore) {
                            state = 2700;
                            return;
                        }
                        state = 5400;
                        return;
                    }
                    // Integer percentage of the whole pack: 300 right out of 330 gives 30000 / 330
                    // = 90, which reaches the top result.
                    scorePercent = 100 * correctCount / PACK_SIZES[currentPack];
                    if (scorePercent >= 90) {
                        state = 2600;
                        return;
                    }
                    if (scorePercent < 90 && scorePercent >= 70) {
                        state = 2800;
                        return;
                    }
                    if (scorePercent < 70 && scorePercent >= 50) {
                        state = 2700;
                        return;
                    }
                    state = 5400;
                    return;
                }
                answers[4] = questionData[4][questionIndex];
                answers[0] = questionData[0][questionIndex];
                answers[1] = questionData[1][questionIndex];
                answers[2] = questionData[2][questionIndex];
                answers[3] = questionData[3][questionIndex];
                answers[5] = questionData[5][questionIndex];
                m_szCategory = getText(packTitleIds[currentPack]);
                // A repeat of a two-player question one side got wrong: the wrong answer, still
                // held in m_nAnswerSel, is blanked.
                if (multiplayerGame && (!playerCanAnswer || !opponentCanAnswer)) {
                    answers[m_nAnswerSel] = "";
                }
                // The key letter 'A' to 'D' minus 65, the code of 'A', gives positions 0 to 3.
                correctAnswer = answers[5].trim().charAt(0) - 65;
                m_nAnswerSelTmp = 4;
                hintUsed = false;
                timeWarningGiven = false;
                redraw = true;
                m_nAnswerSel = 4;
                if (multiplayerGame) {
                    opponentAnswered = false;
                    state = 7200;
                } else {
                    state = 2420;
                }
                // m_dwTimeOut is either the full question time or, after resuming from the pause
                // screen, the time that was left.
                startCountdown(m_dwTimeOut);
                return;
            case 2420:
                if (stateChanged) {
                    // The answering music loops until the result state stops it by starting
                    // another track.
                    mp.play(1, true);
                    stateChanged = false;
                }
                // Reads the other side's message: 9 is the host confirming the client's answer, 0
                // to 3 is the other player's choice, and anything else, 4 for nothing or -1 for a
                // non-digit, keeps the previous selection.
                if (multiplayerGame) {
                    int previousSelection = m_nAnswerSel;
                    m_nAnswerSel = receiveSelection();
                    if (m_nAnswerSel == 9) {
                        m_nAnswerSel = previousSelection;
                        answerConfirmed = true;
                    } else if (m_nAnswerSel >= 0 && m_nAnswerSel <= 3) {
                        opponentSelected = true;
                    } else {
                        m_nAnswerSel = previousSelection;
                    }
                }
                if (multiplayerGame) {
                    if (m_nAnswerSel >= 0 && m_nAnswerSel <= 3 && opponentSelected) {
                        opponentAnswered = true;
                        opponentSelected = false;
                        // The other player was right: their point, the question advances and both
                        // keep the 30-second clock.
                        if (correctAnswer == m_nAnswerSel) {
                            questionIndex++;
                            startCountdown(30000L);
                            opponentScore++;
                            correctCount++;
                            correctStreak++;
                            wrongStreak = 0;
                            state = 2430;
                            resetTimer();
                            if (correctStreak == 5) {}
                        } else {
                            // A wrong answer locks the other player out while this player may
                            // still try; if this player is already locked out, both have failed
                            // and the question advances.
                            if (playerCanAnswer) {
                                opponentCanAnswer = false;
                            } else {
                                questionIndex++;
                                opponentCanAnswer = true;
                                playerCanAnswer = true;
                            }
                            startCountdown(30000L);
                            wrongCount++;
                            wrongStreak++;
                            state = 2440;
                            resetTimer();
                        }
                        // The host confirms every answer it received with code 9, which releases
                        // the client's own scoring.
                        if (isHost) {
                            sendCode(9);
                        }
                    } else {
                        // The host scores its own answer as soon as it confirms, and sends the
                        // choice so the client can apply it.
                        if (playerCanAnswer && isHost) {
                            if (KeyState.isKeyCurrentlyDown(4100) && answers[0].compareTo(" ") != 0
                                    && answers[0].compareTo("") != 0) {
                                m_nAnswerSelTmp = 0;
                                redraw = true;
                            }
                            if (KeyState.isKeyCurrentlyDown(32832) && answers[1].compareTo(" ") != 0
                                    && answers[1].compareTo("") != 0) {
                                m_nAnswerSelTmp = 1;
                                redraw = true;
                            }
                            if (KeyState.isKeyCurrentlyDown(8448) && answers[2].compareTo(" ") != 0
                                    && answers[2].compareTo("") != 0) {
                                m_nAnswerSelTmp = 2;
                                redraw = true;
                            }
                            if (KeyState.isKeyCurrentlyDown(16400) && answers[3].compareTo(" ") != 0
                                    && answers[3].compareTo("") != 0) {
                                m_nAnswerSelTmp = 3;
                                redraw = true;
                            }
                            // Mask 65568 confirms only after an answer has been highlighted;
                            // m_nAnswerSelTmp is 4 until then.
                            if (KeyState.isKeyCurrentlyDown(65568) && m_nAnswerSelTmp != 4) {
                                sendSelection();
                                m_nAnswerSel = m_nAnswerSelTmp;
                                if (correctAnswer == m_nAnswerSel) {
                                    startCountdown(30000L);
                                    questionIndex++;
                                    playerScore++;
                                    correctCount++;
                                    correctStreak++;
                                    wrongStreak = 0;
                                    state = 2430;
                                    resetTimer();
                                    if (correctStreak == 5) {}
                                } else {
                                    if (opponentCanAnswer) {
                                        playerCanAnswer = false;
                                    } else {
                                        playerCanAnswer = true;
                                        opponentCanAnswer = true;
                                        questionIndex++;
                                    }
                                    startCountdown(30000L);
                                    wrongCount++;
                                    wrongStreak++;
                                    state = 2440;
                                    resetTimer();
                                }
                            }
                        } else if (playerCanAnswer && !isHost && !answerSent) {
                            if (KeyState.isKeyCurrentlyDown(4100) && answers[0].compareTo(" ") != 0
                                    && answers[0].compareTo("") != 0) {
                                m_nAnswerSelTmp = 0;
                                redraw = true;
                            }
                            if (KeyState.isKeyCurrentlyDown(32832) && answers[1].compareTo(" ") != 0
                                    && answers[1].compareTo("") != 0) {
                                m_nAnswerSelTmp = 1;
                                redraw = true;
                            }
                            if (KeyState.isKeyCurrentlyDown(8448) && answers[2].compareTo(" ") != 0
                                    && answers[2].compareTo("") != 0) {
                                m_nAnswerSelTmp = 2;
                                redraw = true;
                            }
                            if (KeyState.isKeyCurrentlyDown(16400) && answers[3].compareTo(" ") != 0
                                    && answers[3].compareTo("") != 0) {
                                m_nAnswerSelTmp = 3;
                                redraw = true;
                            }
                        }
                        // The client waits for the host to confirm its answer
                        if (playerCanAnswer && !isHost && !answerSent) {
                            // The client sends its choice and marks it sent; nothing is scored
                            // until answerConfirmed is set by the host's code 9 on a later frame.
                            if (KeyState.isKeyCurrentlyDown(65568) && m_nAnswerSelTmp != 4) {
                                sendSelection();
                                m_nAnswerSel = m_nAnswerSelTmp;
                                answerSent = true;
                                answerConfirmed = false;
                            }
                        } else if (playerCanAnswer && !isHost && answerSent && answerConfirmed) {
                            answerConfirmed = false;
                            if (correctAnswer == m_nAnswerSel) {
                                startCountdown(30000L);
                                questionIndex++;
                                playerScore++;
                                correctCount++;
                                correctStreak++;
                                wrongStreak = 0;
                                state = 2430;
                                resetTimer();
                                if (correctStreak == 5) {}
                            } else {
                                if (opponentCanAnswer) {
                                    playerCanAnswer = false;
                                } else {
                                    playerCanAnswer = true;
                                    opponentCanAnswer = true;
                                    questionIndex++;
                                }
                                startCountdown(30000L);
                                wrongCount++;
                                wrongStreak++;
                                state = 2440;
                                resetTimer();
                            }
                            answerSent = false;
                        }
                    }
                } else {
                    // Each arrow mask highlights one answer, skipping blanked ones: " " after a
                    // hint or "" after a wrong try.
                    if (KeyState.isKeyCurrentlyDown(4100) && answers[0].compareTo(" ") != 0 && answers[0].compareTo("") != 0) {
                        m_nAnswerSelTmp = 0;
                        redraw = true;
                    }
                    if (KeyState.isKeyCurrentlyDown(32832) && answers[1].compareTo(" ") != 0 && answers[1].compareTo("") != 0) {
                        m_nAnswerSelTmp = 1;
                        redraw = true;
                    }
                    if (KeyState.isKeyCurrentlyDown(8448) && answers[2].compareTo(" ") != 0 && answers[2].compareTo("") != 0) {
                        m_nAnswerSelTmp = 2;
                        redraw = true;
                    }
                    if (KeyState.isKeyCurrentlyDown(16400) && answers[3].compareTo(" ") != 0 && answers[3].compareTo("") != 0) {
                        m_nAnswerSelTmp = 3;
                        redraw = true;
                    }
                    // Confirming advances both the running and per-pack counters and restarts the
                    // clock at the difficulty's full time.
                    if (KeyState.isKeyCurrentlyDown(65568) && m_nAnswerSelTmp != 4) {
                        m_nAnswerSel = m_nAnswerSelTmp;
                        state = 2410;
                        switch (difficulty) {
                            case 0:
                                startCountdown(60000L);
                                break;
                            case 1:
                                startCountdown(60000L);
                                break;
                            case 2:
                                startCountdown(30000L);
                                break;
                            case 3:
                                startCountdown(15000L);
                                break;
                            default:
                                break;
                        }
                        // The state set above is replaced at once by the right or wrong animation
                        // below.
                        questionIndex++;
                        packAnswered[currentPack]++;
                        if (correctAnswer == m_nAnswerSel) {
                            correctCount++;
                            packCorrect[currentPack]++;
                            correctStreak++;
                            packCorrectStreak[currentPack]++;
                            wrongStreak = 0;
                            packWrongStreak[currentPack] = 0;
                            state = 2430;
                            resetTimer();
                            // Five right answers in a row earn a star
                            if (correctStreak == 5) {
                                stars++;
                                correctStreak = 0;
                                packCorrectStreak[currentPack] = 0;
                            }
                        } else {
                            wrongCount++;
                            packWrong[currentPack]++;
                            wrongStreak++;
                            packWrongStreak[currentPack]++;
                            state = 2440;
                            resetTimer();
                            loseStarAfterFiveWrong();
                        }
                    }
                }
                graphics.drawImage(tableImage, 0, 0, 20);
                drawQuestion(graphics);
                drawAnswers(graphics);
                drawScores(graphics, 7 + (getLineHeight((byte) 1, useSystemFont) >> 2));
                if (!multiplayerGame) {
                    // While answering, the counter shows questionIndex + 1; in the result states
                    // questionIndex has already advanced, so it is shown as is and the number
                    // stays the same. The width used for centring always takes the + 1 form.
                    drawText(graphics,
                            m_szCategory + " " + String.valueOf(state == 2420 ? questionIndex + 1 : questionIndex)
                                    + "/" + String.valueOf(PACK_SIZES[currentPack]),
                            cx_bb - getTextWidth(m_szCategory + " " + String.valueOf(questionIndex + 1) + "/"
                                    + String.valueOf(PACK_SIZES[currentPack]), (byte) 1, false) / 2, 22,
                            (byte) 1, false);
                }
                KeyState.drawSoftKeys(graphics, -1, 1);
                if (!multiplayerGame) {
                    drawBottomText(graphics, String.valueOf(hintsLeft));
                }
                drawAnswerCursor(graphics);
                // Only difficulties 1 to 3 run a clock.
                if (difficulty != 0) {
                    if (!paused) {
                        m_nTimeTotSecond = (short) (getTimeLeft() / 1000L);
                    }
                    // Vibrates for 500 ms once per question when fewer than ten seconds remain.
                    if (m_nTimeTotSecond < 10 && m_bVibrationON && !timeWarningGiven) {
                        Display.getDisplay(s_Main).vibrate(500);
                        timeWarningGiven = true;
                    }
                    // Running out counts as a wrong answer in both modes and advances the
                    // question; the per-pack arrays change only in single player. The 2448
                    // animation follows and a fresh full countdown starts.
                    if (m_nTimeTotSecond <= 0) {
                        m_nTimeTotSecond = 0;
                        questionIndex++;
                        if (!multiplayerGame) {
                            packAnswered[currentPack]++;
                            packWrong[currentPack]++;
                            packWrongStreak[currentPack]++;
                        }
                        wrongCount++;
                        wrongStreak++;
                        state = 2448;
                        resetTimer();
                        if (multiplayerGame) {
                            startCountdown(30000L);
                        } else {
                            switch (difficulty) {
                                case 0:
                                    startCountdown(60000L);
                                    break;
                                case 1:
                                    startCountdown(60000L);
                                    break;
                                case 2:
                                    startCountdown(30000L);
                                    break;
                                case 3:
                                    startCountdown(15000L);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Formats seconds as minutes text: 45 gives "0:45" and 7 gives "0:07"; under
                    // ten seconds the highlight font is used.
                    drawText(graphics, (m_nTimeTotSecond < 10 ? "0:0" : "0:") + String.valueOf(m_nTimeTotSecond),
                            cx_bb + (multiplayerGame ? 0 : gamePlaySprite.partFrames[5][0][1] + 20),
                            multiplayerGame ? 22 : 7 + (getLineHeight((byte) 1, useSystemFont) >> 2),
                            m_nTimeTotSecond < 10 ? (byte) 0 : (byte) 1, false);
                } else {
                    drawText(graphics, "-:-", cx_bb + (multiplayerGame ? 0 : gamePlaySprite.partFrames[5][0][1] + 20),
                            multiplayerGame ? 22 : 7 + (getLineHeight((byte) 1, useSystemFont) >> 2), (byte) 1, false);
                }
                // In single player mask 262144 keeps the remaining time and pauses through 2422;
                // in a two-player round it ends the connection and returns to the main menu.
                if (KeyState.isKeyCurrentlyDown(262144) && !multiplayerGame) {
                    m_dwTimeOut = getTimeLeft();
                    state = 2422;
                }
                if (KeyState.isKeyCurrentlyDown(262144) && multiplayerGame) {
                    if (isHost) {
                        closeServer();
                    } else {
                        closeClient();
                    }
                    state = 50;
                }
                // Hint: remove one wrong answer
                if (KeyState.isKeyCurrentlyDown(131072) && !hintUsed && hintsLeft > 0 && !multiplayerGame) {
                    hintUsed = true;
                    hintsLeft--;
                    drawBottomText(graphics, getText(8) + String.valueOf(hintsLeft));
                    // A random position from the clock, retried until it is neither the key letter
                    // nor already blank; returning at once shows the change on the next frame.
                    int removed = ((int) System.currentTimeMillis() & 0x7fffffff) % 4;
                    while (answers[5].compareTo(String.valueOf((char) (removed + 65))) == 0
                            || answers[removed].compareTo(" ") == 0 || answers[removed].compareTo("") == 0) {
                        removed = ((int) System.currentTimeMillis() & 0x7fffffff) % 4;
                    }
                    answers[removed] = " ";
                    m_nAnswerSelTmp = 4;
                    redraw = true;
                    return;
                }
                break;
            // One frame to stop the music before the pause overlay appears.
            case 2422:
                mp.requestStop();
                redraw = true;
                state = 2424;
                return;
            // Darkens the game by drawing every other row black, then shows the pause message.
            case 2424:
                graphics.setColor(0);
                for (int lineY = 0; lineY < h_bb; lineY += 2) {
                    graphics.drawLine(0, lineY, w_bb, lineY);
                }
                drawOwlMessage(graphics, getText(19), 2);
                KeyState.drawSoftKeys(graphics, 3, 1);
                // Mask 131072 gives up the question: it counts as wrong, may cost a star and
                // returns to the game menu.
                if (KeyState.isKeyCurrentlyDown(131072)) {
                    questionIndex++;
                    if (!multiplayerGame) {
                        packAnswered[currentPack]++;
                        packWrong[currentPack]++;
                        packWrongStreak[currentPack]++;
                    }
                    wrongCount++;
                    wrongStreak++;
                    loseStarAfterFiveWrong();
                    switch (difficulty) {
                        case 0:
                            startCountdown(60000L);
                            break;
                        case 1:
                            startCountdown(60000L);
                            break;
                        case 2:
                            startCountdown(30000L);
                            break;
                        case 3:
                            startCountdown(15000L);
                            break;
                        default:
                            break;
                    }
                    state = 9800;
                }
                // Resuming goes through 2410, which reloads the same question, restoring any
                // answer a hint had blanked, and restarts the clock from the time that was left.
                if (KeyState.isKeyCurrentlyDown(262144)) {
                    startCountdown(m_dwTimeOut);
                    state = 2410;
                    return;
                }
                break;
            // Right-answer animation for 2000 ms: the owl plays in the question area, clipped to
            // it over a fresh copy of the table, while the answers stay drawn. Pending messages
            // are cleared on entry and throughout the first second, so they are not read as
            // choices for the next question.
            case 2430:
                if (stateChanged) {
                    mp.play(2);
                    if (multiplayerGame) {
                        playerCanAnswer = true;
                        opponentCanAnswer = true;
                    }
                    setAnimDuration(2000);
                    startAnim();
                    owlSprite.setSequence(5, 0, 1);
                    syncConnection();
                    stateChanged = false;
                }
                owlSprite.advance();
                graphics.setClip(4, 22, 120, 56);
                graphics.drawImage(tableImage, 0, 0, 20);
                owlSprite.draw(graphics, cx_bb, 75);
                graphics.setClip(0, 0, w_bb, h_bb);
                drawAnswers(graphics);
                if (System.currentTimeMillis() - animStart < 1000L) {
                    syncConnection();
                }
                if (animFinished()) {
                    state = 2410;
                    return;
                }
                break;
            // Wrong-answer animation for 3200 ms; unlike 2430 and 2448 it keeps the answering
            // rights, so a two-player question can be retried by the side that has not failed.
            case 2440:
                if (stateChanged) {
                    mp.play(3);
                    setAnimDuration(3200);
                    startAnim();
                    owlSprite.setSequence(7, 0, 0);
                    syncConnection();
                    stateChanged = false;
                }
                owlSprite.advance();
                graphics.setClip(4, 22, 120, 56);
                graphics.drawImage(tableImage, 0, 0, 20);
                owlSprite.draw(graphics, cx_bb, 75);
                graphics.setClip(0, 0, w_bb, h_bb);
                drawAnswers(graphics);
                if (System.currentTimeMillis() - animStart < 1000L) {
                    syncConnection();
                }
                if (animFinished()) {
                    state = 2410;
                    return;
                }
                break;
            // Timeout animation for 3200 ms; both answering rights are restored as the question
            // has already advanced.
            case 2448:
                if (stateChanged) {
                    mp.play(3);
                    if (multiplayerGame) {
                        playerCanAnswer = true;
                        opponentCanAnswer = true;
                    }
                    setAnimDuration(3200);
                    startAnim();
                    owlSprite.setSequence(4, 0, 0);
                    syncConnection();
                    stateChanged = false;
                }
                owlSprite.advance();
                graphics.setClip(4, 22, 120, 56);
                graphics.drawImage(tableImage, 0, 0, 20);
                owlSprite.draw(graphics, cx_bb, 75);
                graphics.setClip(0, 0, w_bb, h_bb);
                drawAnswers(graphics);
                if (System.currentTimeMillis() - animStart < 1000L) {
                    syncConnection();
                }
                if (animFinished()) {
                    // A timeout streak of five takes a star here, once the animation has ended.
                    if (wrongStreak == 5 && stars > 0) {
                        stars--;
                        wrongStreak = 0;
                    }
                    state = 2410;
                    return;
                }
                break;
            // Reward screen setup. answerBackground holds the padlock image here, so it must be
            // loaded afresh before questions are drawn again, which 2400 does.
            case 2500:
                {
                    try {
                        coinsBackground = Image.createImage("/Cash_backgr.png");
                        answerBackground = Image.createImage("/padlock.png");
                    } catch (Exception e) {}
                    m_nAnswerSelTmp = 0;
                    padlockX = cx_bb - (MenuScreen.selectedOptionImage.getWidth() >> 1);
                    // The entry's y scales with height: 88 * 320 / 320 - 15 = 73 on a 320-pixel
                    // screen, 88 * 240 / 320 - 15 = 51 on a 240-pixel one.
                    m_nAnswerEntries[0] = 88 * h_bb / 320 - 15;
                    answers[0] = getText(15);
                    state = 2506;
                    redraw = true;
                    return;
                }
            case 2506:
                // Drawn only when redraw is set, so the screen keeps its pixels between frames
                // until something changes.
                if (redraw) {
                    drawBackground(graphics);
                    graphics.drawImage(coinsBackground, 4, h_bb / 3 * 2, 20);
                    drawText(graphics, getText(31), 1, h_bb / 3 * 2 - 4, (byte) 1, false);
                    drawTextAnchored(graphics, String.valueOf(stars), 4 + coinsBackground.getWidth() / 3 * 2,
                            h_bb / 3 * 2 + getLineHeight((byte) 1, false) - 4, (byte) 1, false, 1);
                    graphics.drawImage(coinsBackground, w_bb - 4, cy_bb, 24);
                    drawTextAnchored(graphics, getText(32), w_bb - 2, cy_bb - 4, (byte) 0, false, 8);
                    drawTextAnchored(graphics, String.valueOf(rewardPrices[m_nAnswerSelTmp]),
                            w_bb - 4 - coinsBackground.getWidth() / 3, cy_bb + getLineHeight((byte) 1, false) - 4,
                            (byte) 1, false, 1);
                    graphics.drawImage(MenuScreen.selectedOptionImage, cx_bb, m_nAnswerEntries[0], 17);
                    drawTextAnchored(graphics, answers[0], cx_bb, m_nAnswerEntries[0] + 12, (byte) 0, false, 1);
                    // Padlock image: left half locked, right half unlocked
                    graphics.setClip(padlockX, m_nAnswerEntries[0] + 5, answerBackground.getWidth() / 2,
                            answerBackground.getHeight());
                    graphics.drawImage(answerBackground,
                            padlockX - (rewardsUnlocked[0] != 1 ? 0 : answerBackground.getWidth() / 2),
                            m_nAnswerEntries[0] + 5, 20);
                    KeyState.drawSoftKeys(graphics, 3, 1);
                    redraw = false;
                }
                if (KeyState.isKeyCurrentlyDown(262144)) {
                    state = 50;
                    redraw = true;
                }
                // Mask 196640 on an unlocked reward goes to 2508 when stars are below the price
                // and to 2512 otherwise.
                if (KeyState.isKeyCurrentlyDown(196640) && m_nAnswerSelTmp == 0 && rewardsUnlocked[0] == 1
                        && stars < rewardPrices[0]) {
                    state = 2508;
                }
                if (KeyState.isKeyCurrentlyDown(196640) && m_nAnswerSelTmp == 0 && rewardsUnlocked[0] == 1
                        && stars >= rewardPrices[0]) {
                    state = 2512;
                    return;
                }
                break;
            // Shows a message; mask 262144 returns to the reward screen.
            case 2508:
            case 2510:
                drawHeader(graphics);
                drawOwlMessage(graphics, getText(17), 2);
                KeyState.drawSoftKeys(graphics, -1, 1);
                if (KeyState.isKeyCurrentlyDown(262144)) {
                    state = 2500;
                    return;
                }
                break;
            // Confirming pays the price in stars and starts the puzzle round with blank result
            // texts.
            case 2512:
            case 2514:
                drawHeader(graphics);
                drawOwlMessage(graphics, getText(16), 2);
                KeyState.drawSoftKeys(graphics, 3, 1);
                if (KeyState.isKeyCurrentlyDown(196640)) {
                    state = 7400;
                    m_szCategory = " ";
                    g_szFinalResult = " ";
                    redraw = true;
                    stars -= rewardPrices[m_nAnswerSelTmp];
                }
                if (KeyState.isKeyCurrentlyDown(262144)) {
                    state = 2500;
                    return;
                }
                break;
            // Shows the puzzle result texts; mask 196640 returns to the reward screen, mask 262144
            // to the main menu.
            case 2516:
            case 2518:
                drawHeader(graphics);
                drawTextAnchored(graphics, m_szCategory, cx_bb, cy_bb, (byte) 0, false, 1);
                drawTextAnchored(graphics, g_szFinalResult, cx_bb, cy_bb + getLineHeight((byte) 0, false), (byte) 0,
                        false, 1);
                KeyState.drawSoftKeys(graphics, 3, 1);
                if (KeyState.isKeyCurrentlyDown(196640)) {
                    state = 2500;
                }
                if (KeyState.isKeyCurrentlyDown(262144)) {
                    state = 50;
                    return;
                }
                break;
            // Stores result code 0 and the score line, then shows the shared result screen 2610.
            case 2600:
                packResults[currentPack] = 0;
                answers[0] = userName + " " + String.valueOf(scorePercent) + "%";
                resetTimer();
                redraw = true;
                state = 2610;
                return;
            // Result screen: owl, a framed message chosen by the pack's result code and, in single
            // player, the score line at the top.
            case 2610:
                if (stateChanged) {
                    mp.play(0);
                    if (packResults[currentPack] == 4) {
                        owlSprite.setSequence(4, 0, 0);
                    } else {
                        owlSprite.setSequence(5, 0, 0);
                    }
                    // Two-player outcome is tallied from the round's scores and a 2000 ms timer
                    // starts for closing the connection.
                    if (multiplayerGame) {
                        if (playerScore > opponentScore) {
                            multiplayerWins++;
                        } else if (playerScore < opponentScore) {
                            multiplayerLosses++;
                        } else {
                            multiplayerDraws++;
                        }
                        setAnimDuration(2000);
                        startAnim();
                    }
                    stateChanged = false;
                }
                if (redraw) {
                    drawBackground(graphics);
                    owlSprite.advance();
                    owlSprite.draw(graphics, cx_bb, cy_bb);
                    // A box 104 pixels wide on even widths: with w_bb 240, boxX = 68 and the width
                    // is 240 - 136 = 104, from the centre line to the bottom.
                    int boxX = cx_bb - 52;
                    graphics.setColor(1533618);
                    graphics.fillRect(boxX, cy_bb, w_bb - (boxX << 1), cy_bb);
                    drawTextBox(graphics,
                            packResults[currentPack] == 0 ? multiplayerGame ? getText(65) : getText(46)
                                    : packResults[currentPack] == 1 ? getText(47)
                                    : packResults[currentPack] == 2 ? multiplayerGame ? getText(66) : getText(48)
                                    : multiplayerGame ? getText(67) : getText(49),
                            boxX, cy_bb, w_bb - (boxX << 1), cy_bb, (byte) 0);
                    graphics.setColor(11734034);
                    graphics.drawRect(boxX, cy_bb, w_bb - (boxX << 1), cy_bb);
                    graphics.setColor(16777215);
                    graphics.drawRect(boxX + 1, cy_bb + 1, w_bb - (boxX << 1) - 2, cy_bb - 2);
                    if (!multiplayerGame) {
                        drawTextAnchored(graphics, answers[0], cx_bb, 20, (byte) 1, false, 1);
                    }
                    KeyState.drawSoftKeys(graphics, 3, -1);
                }
                // Once the animation time has passed, any connection is closed; both calls do
                // nothing when server or client is already null.
                if (animFinished()) {
                    closeServer();
                    closeClient();
                }
                // Two-player games return to the main menu, which restores the single-player
                // state; single player returns to the game menu.
                if (KeyState.isKeyCurrentlyDown(196640)) {
                    mp.requestStop();
                    if (multiplayerGame) {
                        state = 55;
                        return;
                    }
                    state = 9800;
                    return;
                }
                break;
            // Result code 2, same flow as 2600.
            case 2700:
                packResults[currentPack] = 2;
                answers[0] = userName + " " + String.valueOf(scorePercent) + "%";
                resetTimer();
                redraw = true;
                state = 2610;
                return;
            // Result code 1, same flow as 2600.
            case 2800:
                packResults[currentPack] = 1;
                answers[0] = userName + " " + String.valueOf(scorePercent) + "%";
                resetTimer();
                redraw = true;
                state = 2610;
                return;
            // Review setup: game images and questions are loaded, and the review starts at
            // questionIndex, which the game menu has just set to 0.
            case 3600:
                try {
                    backgroundImage = null;
                    if (tableImage == null) {
                        tableImage = Image.createImage("/table.png");
                    }
                    if (gamePlayImage == null) {
                        gamePlayImage = Image.createImage("/gamePlay.png");
                    }
                    if (gamePlaySprite == null) {
                        gamePlaySprite = new SpriteAnimation(gamePlayImage, SpriteData.gamePlayRegions,
                                SpriteData.gamePlayParts, SpriteData.gamePlaySequences);
                    }
                    arrowsImage = Image.createImage("/submenu_profile_arrows.png");
                    answerBackground = Image.createImage("/Abswer_backgr.png");
                } catch (Exception e) {}
                reviewIndex = questionIndex;
                loadQuestions();
                state = 3610;
                return;
            // Review screen: the question with its key answer under the cursor, a position
            // counter, and arrows where moving back or on is possible.
            case 3605:
                graphics.drawImage(tableImage, 0, 0, 20);
                drawQuestion(graphics);
                drawAnswers(graphics);
                drawTextAnchored(graphics,
                        m_szCategory + " " + String.valueOf(reviewIndex + 1) + "/"
                                + String.valueOf(PACK_SIZES[currentPack]),
                        cx_bb, 7 + (getLineHeight((byte) 1, useSystemFont) >> 2), (byte) 1, false, 1);
                drawText(graphics, getText(36) + ": ", 7, 22, (byte) 1, false);
                drawText(graphics, String.valueOf(reviewIndex + 1),
                        121 - getTextWidth(String.valueOf(reviewIndex + 1), (byte) 1, false), 22, (byte) 1, false);
                // The left half of the arrow image shows when an earlier question exists, the
                // right half when a later one does; each is cut out with a clip.
                if (reviewIndex > 0) {
                    graphics.setClip(2, 7 - (arrowsImage.getHeight() >> 1), arrowsImage.getWidth() / 2,
                            arrowsImage.getHeight());
                    graphics.drawImage(arrowsImage, 2, 7 - (arrowsImage.getHeight() >> 1), 20);
                    graphics.setClip(0, 0, w_bb, h_bb);
                }
                if (reviewIndex + 1 < PACK_SIZES[currentPack]) {
                    graphics.setClip(w_bb - arrowsImage.getWidth() / 2 - 2, 7 - (arrowsImage.getHeight() >> 1),
                            arrowsImage.getWidth() / 2, arrowsImage.getHeight());
                    graphics.drawImage(arrowsImage, w_bb - arrowsImage.getWidth() - 2,
                            7 - (arrowsImage.getHeight() >> 1), 20);
                    graphics.setClip(0, 0, w_bb, h_bb);
                }
                redraw = false;
                KeyState.drawSoftKeys(graphics, -1, 1);
                drawAnswerCursor(graphics);
                // Masks 16400 and 32832 move one question back or on, and 3610 loads it.
                if (reviewIndex > 0 && KeyState.isKeyCurrentlyDown(16400)) {
                    reviewIndex--;
                    state = 3610;
                }
                if (reviewIndex + 1 < PACK_SIZES[currentPack] && KeyState.isKeyCurrentlyDown(32832)) {
                    reviewIndex++;
                    state = 3610;
                }
                // Leaving frees the review images and returns to the game menu.
                if (KeyState.isKeyCurrentlyDown(262144)) {
                    tableImage = null;
                    gamePlaySprite = null;
                    gamePlayImage = null;
                    arrowsImage = null;
                    answerBackground = null;
                    state = 9800;
                    return;
                }
                break;
            // Fills the answers for reviewIndex and points m_nAnswerSelTmp at the key letter, so
            // the cursor marks the right answer.
            case 3610:
                answers[4] = questionData[4][reviewIndex];
                answers[0] = questionData[0][reviewIndex];
                answers[1] = questionData[1][reviewIndex];
                answers[2] = questionData[2][reviewIndex];
                answers[3] = questionData[3][reviewIndex];
                answers[5] = questionData[5][reviewIndex];
                m_szCategory = getText(packTitleIds[currentPack]);
                m_nAnswerSelTmp = answers[5].charAt(0) - 65;
                redraw = true;
                state = 3605;
                return;
            case 4000:
                drawIntroFrame(graphics);
                return;
            case 4001:
                paintTitle(graphics);
                return;
            // Reward-unlocked message over the game; confirming goes back through 2400, which
            // reloads everything and keeps questionIndex.
            case 4600:
            case 4603:
                graphics.setColor(0);
                for (int lineY = 0; lineY < h_bb; lineY += 2) {
                    graphics.drawLine(0, lineY, w_bb, lineY);
                }
                graphics.drawImage(tableImage, 0, 0, 20);
                drawOwlMessage(graphics, getText(21), 2);
                KeyState.drawSoftKeys(graphics, 3, -1);
                if (KeyState.isKeyCurrentlyDown(196640)) {
                    state = 2400;
                    return;
                }
                break;
            case 4700:
                paintAbout(graphics);
                return;
            case 4800:
                paintDifficulty(graphics);
                return;
            case 4900:
                paintSoundOptions(graphics);
                return;
            case 5000:
                paintVibrationOptions(graphics);
                return;
            case 5100:
                paintOnlineInfo(graphics);
                return;
            case 5200:
                paintMultiplayerRole(graphics);
                return;
            case 5300:
                paintOptions(graphics);
                return;
            // Result code 4, same flow as 2600; also the two-player loss and any single-player
            // score under 50 percent.
            case 5400:
                packResults[currentPack] = 4;
                answers[0] = userName + " " + String.valueOf(scorePercent) + "%";
                resetTimer();
                redraw = true;
                state = 2610;
                return;
            case 5500:
                paintInfoMenu(graphics);
                return;
            case 5600:
                paintServerCreate(graphics);
                return;
            case 5700:
            case 5800:
            case 5900:
            case 6000:
                paintServerError(graphics);
                return;
            case 6100:
            case 6200:
                paintDisconnected(graphics);
                return;
            case 6300:
                paintServerWaiting(graphics);
                return;
            case 6400:
                paintServerSendData(graphics);
                return;
            case 6500:
            case 6600:
            case 6700:
            case 6800:
                paintClientError(graphics);
                return;
            case 6900:
                paintClientJoin(graphics);
                return;
            case 7000:
                paintClientSearch(graphics);
                break;
            case 7100:
                paintClientReady(graphics);
                return;
            // Two-player sync before each question: both sides send READY_TO_PLAY on entry. The
            // host moves on at any message other than CLIENTE_IDLE, the client only at one
            // starting READY_TO_PLAY.
            case 7200:
                if (stateChanged) {
                    if (isHost) {
                        BluetoothServer.setOutgoingMessage("READY_TO_PLAY");
                    } else {
                        BluetoothClient.setOutgoingMessage("READY_TO_PLAY");
                    }
                    idleCounter = 0;
                    stateChanged = false;
                }
                graphics.drawImage(tableImage, 0, 0, 20);
                drawAnswers(graphics);
                drawQuestion(graphics);
                drawAnswerCursor(graphics);
                drawScores(graphics, 7 + (getLineHeight((byte) 1, useSystemFont) >> 2));
                if (isHost) {
                    lastMessage = server.nextMessage();
                    if (lastMessage != null) {
                        idleCounter = 0;
                        if (handleServerError(lastMessage)) {
                            return;
                        }
                        if (!lastMessage.equals("CLIENTE_IDLE")) {
                            state = 2420;
                        }
                    } else {
                        idleCounter++;
                    }
                    // Too long without messages counts as a lost connection: 6100 on the host,
                    // 6200 on the client.
                    if (idleCounter >= 600000) {
                        state = 6100;
                    }
                } else {
                    lastMessage = client.nextMessage();
                    if (lastMessage != null) {
                        idleCounter = 0;
                        if (handleClientError(lastMessage)) {
                            return;
                        }
                        if (!lastMessage.equals("SERVER_IDLE")) {
                            if (lastMessage.startsWith("READY_TO_PLAY")) {
                                state = 2420;
                            } else {
                                state = 6700;
                            }
                        }
                    } else {
                        idleCounter++;
                    }
                    if (idleCounter >= 600000) {
                        state = 6200;
                    }
                }
                if (KeyState.isKeyCurrentlyDown(262144)) {
                    closeServer();
                    closeClient();
                    state = 50;
                }
                KeyState.drawSoftKeys(graphics, -1, 1);
                return;
            case 7300:
                paintNameEntry(graphics);
                return;
            case 7400:
                paintPuzzle(graphics);
                return;
            case 7500:
                paintAvatarSelect(graphics);
                return;
            case 7600:
                sendUserRequest(graphics);
                return;
            case 7700:
                paintUserWait(graphics);
                return;
            case 7800:
                paintUserResult(graphics);
                return;
            case 7900:
                paintUserError(graphics);
                return;
            case 8000:
                paintOnlineMenu(graphics);
                return;
            case 8100:
                sendProfile(graphics);
                return;
            case 8200:
                paintProfileWait(graphics);
                return;
            case 8300:
                paintProfileResult(graphics);
                return;
            case 8400:
                paintProfileError(graphics);
                return;
            case 8500:
                paintNameTaken(graphics);
                return;
            case 8600:
                sendPacksRequest(graphics);
                return;
            case 8700:
                paintPacksWait(graphics);
                return;
            case 8800:
                paintPacksResult(graphics);
                return;
            case 8900:
                paintPacksError(graphics);
                return;
            case 9000:
                paintPacksList(graphics);
                return;
            case 9100:
                paintNoPacks(graphics);
                return;
            case 9200:
                sendStats(graphics);
                return;
            case 9300:
                paintStatsWait(graphics);
                return;
            case 9400:
                paintStatsResult(graphics);
                return;
            case 9500:
                paintStatsError(graphics);
                return;
            case 9600:
                paintStatsSent(graphics);
                return;
            case 9700:
                paintWebAddress(graphics);
                return;
            case 9800:
                paintGameMenu(graphics);
                return;
            case 9900:
                paintResetConfirm(graphics);
                return;
            case 10000:
                paintResetDone(graphics);
                return;
            case 10100:
                paintLanguageSelect(graphics);
                return;
            case 10200:
                paintLanguageOptions(graphics);
                return;
            default:
                break;
        }
    }

    /**
     * Paints the current state, then resets the clip a painter may have left and blacks out any
     * part of the canvas beyond w_bb by h_bb.
     */
    public final void paint(Graphics graphics) {
        paintState(graphics);
        graphics.setClip(0, 0, getWidth(), getHeight());
        graphics.setColor(0);
        if (getWidth() > w_bb) {
            graphics.fillRect(w_bb, 0, getWidth() - w_bb, getHeight());
        }
        if (getHeight() > h_bb) {
            graphics.fillRect(0, h_bb, getWidth(), getHeight() - h_bb);
        }
    }

    /**
     * Draws the score panel at vertical position y: two names with scores for two players, or
     * right, wrong and star counts in single player, each right-aligned to a column taken from the
     * panel sprite.
     */
    private void drawScores(Graphics graphics, int y) {
        if (multiplayerGame) {
            boolean playerHighlight = !opponentAnswered && (state == 2430 || state == 2440);
            boolean opponentHighlight = opponentAnswered && (state == 2430 || state == 2440);
            gamePlaySprite.drawParts(graphics, 6, cx_bb, 7, 0);
            String playerText;
            // A name wider than a third of the screen, 80 pixels at width 240, is cut to its first
            // three characters plus "..".
            if (getTextWidth(playerText = userName + "  " + String.valueOf(playerScore), (byte) 1, false) > w_bb / 3) {
                playerText = userName.substring(0, 3) + ".. " + String.valueOf(playerScore);
            }
            String opponentText;
            if (getTextWidth(opponentText = opponentName + "  " + String.valueOf(opponentScore), (byte) 1, false)
                    > w_bb / 3) {
                opponentText = opponentName.substring(0, 3) + ".. " + String.valueOf(opponentScore);
            }
            drawText(graphics, playerText,
                    cx_bb + gamePlaySprite.partFrames[6][0][1] - getTextWidth(playerText, (byte) 1, false),
                    y, playerHighlight ? (byte) 0 : (byte) 1, false);
            drawText(graphics, opponentText,
                    cx_bb + gamePlaySprite.partFrames[6][1][1] - getTextWidth(opponentText, (byte) 1, false),
                    y, opponentHighlight ? (byte) 0 : (byte) 1, false);
            return;
        }
        // The wrong count uses font 0 and the other two counts font 1.
        gamePlaySprite.drawParts(graphics, 5, cx_bb, 7, 0);
        drawText(graphics, String.valueOf(correctCount),
                cx_bb + gamePlaySprite.partFrames[5][1][1] - getTextWidth(String.valueOf(correctCount), (byte) 1, false), y,
                (byte) 1, false);
        drawText(graphics, String.valueOf(wrongCount),
                cx_bb + gamePlaySprite.partFrames[5][2][1] - getTextWidth(String.valueOf(wrongCount), (byte) 0, false), y,
                (byte) 0, false);
        drawText(graphics, String.valueOf(stars),
                cx_bb + gamePlaySprite.partFrames[5][3][1] - getTextWidth(String.valueOf(stars), (byte) 1, false), y,
                (byte) 1, false);
    }

    /**
     * In state 7200 a waiting text replaces the question; the box is fixed at 7, 23 with size 114
     * by 53.
     */
    private void drawQuestion(Graphics graphics) {
        drawTextBox(graphics, state != 7200 ? answers[4] : getText(64), 7, 23, 114, 53, (byte) 1);
    }

    /**
     * The cursor sprite part is the highlighted position, or part 4 when none; its y is h_bb -
     * (h_bb - 81) / 2, which is 201 on a 320-pixel screen.
     */
    private void drawAnswerCursor(Graphics graphics) {
        if (m_nAnswerSelTmp >= 0 && m_nAnswerSelTmp <= 3) {
            gamePlaySprite.drawParts(graphics, m_nAnswerSelTmp, cx_bb, h_bb - (h_bb - 81 >> 1), 0);
            return;
        }
        gamePlaySprite.drawParts(graphics, 4, cx_bb, h_bb - (h_bb - 81 >> 1), 0);
    }

    // In multiplayer the right answer is only revealed once the question is over
    private static boolean revealCorrectAnswer() {
        // Outside two-player games this always returns true.
        if (multiplayerGame && correctAnswer != m_nAnswerSel && (state != 2440 || !playerCanAnswer || !opponentCanAnswer)
                && state != 2448) {
            return false;
        }
        return true;
    }

    /**
     * Draws the four answers around the cursor, each on a background stretched to its width:
     * answer 0 at y 81, 1 to the right, 2 at the bottom and 3 to the left, the side ones wrapped
     * into up to six lines.
     */
    private void drawAnswers(Graphics graphics) {
        // Side answers wrap within cx_bb - 15, which is 105 pixels when cx_bb is 120.
        int sideWidth = cx_bb - 15;
        boolean reveal = revealCorrectAnswer();
        if (answers[0].compareTo(" ") != 0 && answers[0].compareTo("") != 0) {
            int textWidth = getTextWidth(answers[0], (byte) 1, false);
            // Outside the result states, or for an answer that is not the key, the normal
            // background is used, or the wrong one for the chosen answer in 2440; the key answer
            // in a result state gets the right background when revealCorrectAnswer allows it.
            if (state != 2448 && state != 2430 && state != 2440 || correctAnswer != 0) {
                if (state == 2440 && m_nAnswerSel == 0) {
                    graphics.drawImage(answerWrongBackground, cx_bb - textWidth / 2 - 9, 81, 20);
                } else {
                    graphics.drawImage(answerBackground, cx_bb - textWidth / 2 - 9, 81, 20);
                }
            } else {
                graphics.drawImage(reveal ? answerCorrectBackground : answerBackground, cx_bb - textWidth / 2 - 9, 81,
                        20);
            }
            // Extends the background across the text: each step redraws it one pixel further
            // right, clipped to start 9 pixels in, so its left edge is drawn once and the rest is
            // smeared over the text width.
            for (int step = 0; step < textWidth - 3; step++) {
                graphics.setClip(cx_bb - textWidth / 2 + step, 81, answerBackground.getWidth(),
                        answerBackground.getHeight());
                if (state != 2448 && state != 2430 && state != 2440 || correctAnswer != 0) {
                    if (state == 2440 && m_nAnswerSel == 0) {
                        graphics.drawImage(answerWrongBackground, cx_bb - textWidth / 2 - 9 + step, 81, 20);
                    } else {
                        graphics.drawImage(answerBackground, cx_bb - textWidth / 2 - 9 + step, 81, 20);
                    }
                } else {
                    graphics.drawImage(reveal ? answerCorrectBackground : answerBackground,
                            cx_bb - textWidth / 2 - 9 + step, 81, 20);
                }
            }
            graphics.setClip(0, 0, w_bb, h_bb);
            // In state 7200 only the backgrounds show; the answer texts stay hidden until play
            // starts.
            if (state != 7200) {
                drawText(graphics, answers[0], cx_bb - textWidth / 2, 94,
                        m_nAnswerSelTmp == 0 && state != 2448 && state != 2430 && state != 2440 ? (byte) 0 : (byte) 1,
                        false);
            }
        }
        // The right answer is wrapped even when blank; each resulting line is checked before
        // drawing.
        int rightLines = wrapText(answers[1], (byte) 1, sideWidth, 0, 6, false);
        for (int line = 0; line < rightLines; line++) {
            if (wrappedLines[line].compareTo(" ") != 0 && wrappedLines[line].compareTo("") != 0) {
                // Lines are centred around the cursor height: one line sits at h_bb - (h_bb - 81)
                // / 2 + 6, which is 207 on a 320-pixel screen, and each extra line moves the block
                // up half a line.
                int baseY = h_bb - (h_bb - 81 >> 1) + 6 - ((rightLines - 1) * (getLineHeight((byte) 0, false) - 3) >> 1);
                // Centre of the right column: w_bb - (cx_bb - 7) / 2, which is 184 on a 240-pixel
                // screen.
                int centerX = w_bb - (cx_bb - 7 >> 1);
                int lineWidth = getTextWidth(wrappedLines[line], (byte) 1, false);
                // With five or more lines every row moves up by one line.
                int rowY = baseY - 13 + (rightLines < 5 ? line : line - 1) * (getLineHeight((byte) 0, false) - 3);
                if (state != 2448 && state != 2430 && state != 2440 || correctAnswer != 1) {
                    if (state == 2440 && m_nAnswerSel == 1) {
                        graphics.drawImage(answerWrongBackground, centerX - lineWidth / 2 - 9, rowY, 20);
                    } else {
                        graphics.drawImage(answerBackground, centerX - lineWidth / 2 - 9, rowY, 20);
                    }
                } else {
                    graphics.drawImage(reveal ? answerCorrectBackground : answerBackground,
                            centerX - lineWidth / 2 - 9, rowY, 20);
                }
                for (int step = 0; step < lineWidth - 3; step++) {
                    graphics.setClip(centerX - lineWidth / 2 + step, rowY, answerBackground.getWidth(),
                            answerBackground.getHeight());
                    if (state != 2448 && state != 2430 && state != 2440 || correctAnswer != 1) {
                        if (state == 2440 && m_nAnswerSel == 1) {
                            graphics.drawImage(answerWrongBackground, centerX - lineWidth / 2 - 9 + step, rowY, 20);
                        } else {
                            graphics.drawImage(answerBackground, centerX - lineWidth / 2 - 9 + step, rowY, 20);
                        }
                    } else {
                        graphics.drawImage(reveal ? answerCorrectBackground : answerBackground,
                                centerX - lineWidth / 2 - 9 + step, rowY, 20);
                    }
                }
                graphics.setClip(0, 0, w_bb, h_bb);
                if (state != 7200) {
                    drawText(graphics, wrappedLines[line], centerX - lineWidth / 2,
                            baseY - 1 + (rightLines < 5 ? line : line - 1) * (getLineHeight((byte) 0, false) - 3),
                            m_nAnswerSelTmp == 1 && state != 2448 && state != 2430 && state != 2440 ? (byte) 0
                                    : (byte) 1, false);
                }
            }
        }
        if (answers[2].compareTo(" ") != 0 && answers[2].compareTo("") != 0) {
            // The bottom answer's background sits just under one line above the bottom edge, and
            // its text 13 pixels lower.
            int topY = h_bb - getLineHeight((byte) 0, false) + 2;
            int textWidth = getTextWidth(answers[2], (byte) 1, false);
            if (state != 2448 && state != 2430 && state != 2440 || correctAnswer != 2) {
                if (state == 2440 && m_nAnswerSel == 2) {
                    graphics.drawImage(answerWrongBackground, cx_bb - textWidth / 2 - 9, topY + 1, 20);
                } else {
                    graphics.drawImage(answerBackground, cx_bb - textWidth / 2 - 9, topY + 1, 20);
                }
            } else {
                graphics.drawImage(reveal ? answerCorrectBackground : answerBackground, cx_bb - textWidth / 2 - 9,
                        topY + 1, 20);
            }
            for (int step = 0; step < textWidth - 3; step++) {
                graphics.setClip(cx_bb - textWidth / 2 + step, topY + 1, answerBackground.getWidth(),
                        answerBackground.getHeight());
                if (state != 2448 && state != 2430 && state != 2440 || correctAnswer != 2) {
                    if (state == 2440 && m_nAnswerSel == 2) {
                        graphics.drawImage(answerWrongBackground, cx_bb - textWidth / 2 - 9 + step, topY + 1, 20);
                    } else {
                        graphics.drawImage(answerBackground, cx_bb - textWidth / 2 - 9 + step, topY + 1, 20);
                    }
                } else {
                    graphics.drawImage(reveal ? answerCorrectBackground : answerBackground,
                            cx_bb - textWidth / 2 - 9 + step, topY + 1, 20);
                }
            }
            graphics.setClip(0, 0, w_bb, h_bb);
            if (state != 7200) {
                drawText(graphics, answers[2], cx_bb - textWidth / 2, topY + 13,
                        m_nAnswerSelTmp == 2 && state != 2448 && state != 2430 && state != 2440 ? (byte) 0 : (byte) 1,
                        false);
            }
        }
        if (answers[3].compareTo(" ") != 0 && answers[3].compareTo("") != 0) {
            int leftLines = wrapText(answers[3], (byte) 1, sideWidth, 0, 6, false);
            for (int line = 0; line < leftLines; line++) {
                if (wrappedLines[line].compareTo(" ") != 0 && wrappedLines[line].compareTo("") != 0) {
                    int baseY = h_bb - (h_bb - 81 >> 1) + 6
                            - ((leftLines - 1) * (getLineHeight((byte) 0, false) - 3) >> 1);
                    // Centre of the left column: (cx_bb - 7) / 2, which is 56 when cx_bb is 120.
                    int centerX = cx_bb - 7 >> 1;
                    int lineWidth = getTextWidth(wrappedLines[line], (byte) 1, false);
                    int rowY = baseY - 13 + (leftLines < 5 ? line : line - 1) * (getLineHeight((byte) 0, false) - 3);
                    if (state != 2448 && state != 2430 && state != 2440 || correctAnswer != 3) {
                        if (state == 2440 && m_nAnswerSel == 3) {
                            graphics.drawImage(answerWrongBackground, centerX - lineWidth / 2 - 9, rowY, 20);
                        } else {
                            graphics.drawImage(answerBackground, centerX - lineWidth / 2 - 9, rowY, 20);
                        }
                    } else {
                        graphics.drawImage(reveal ? answerCorrectBackground : answerBackground,
                                centerX - lineWidth / 2 - 9, rowY, 20);
                    }
                    for (int step = 0; step < lineWidth - 3; step++) {
                        graphics.setClip(centerX - lineWidth / 2 + step, rowY, answerBackground.getWidth(),
                                answerBackground.getHeight());
                        if (state != 2448 && state != 2430 && state != 2440 || correctAnswer != 3) {
                            if (state == 2440 && m_nAnswerSel == 3) {
                                graphics.drawImage(answerWrongBackground, centerX - lineWidth / 2 - 9 + step, rowY, 20);
                            } else {
                                graphics.drawImage(answerBackground, centerX - lineWidth / 2 - 9 + step, rowY, 20);
                            }
                        } else {
                            graphics.drawImage(reveal ? answerCorrectBackground : answerBackground,
                                    centerX - lineWidth / 2 - 9 + step, rowY, 20);
                        }
                    }
                    graphics.setClip(0, 0, w_bb, h_bb);
                    if (state != 7200) {
                        drawText(graphics, wrappedLines[line], centerX - lineWidth / 2,
                                baseY - 1 + (leftLines < 5 ? line : line - 1) * (getLineHeight((byte) 0, false) - 3),
                                m_nAnswerSelTmp == 3 && state != 2448 && state != 2430 && state != 2440 ? (byte) 0
                                        : (byte) 1, false);
                    }
                }
            }
        }
    }

    // Splits the text into lines that fit the width; returns the number of lines
    private int wrapText(String text, byte font, int width, int firstLine, int lineCount, boolean systemFont) {
        // Fills words greedily into up to 50 line buffers, then copies lines from firstLine onward
        // into wrappedLines, up to lineCount. If each word measures 40 pixels and a space 2, "aa
        // bb cc" at width 100 gives "aa bb" (82) and "cc". The returned count can exceed
        // lineCount; any exception prints the text and returns 0.
        try {
            for (int index = 0; index < lineCount; index++) {
                wrappedLines[index] = "";
            }
            int line = 0;
            if ((text = text.trim()).compareTo("") != 0) {
                int word = 0;
                StringBuffer[] buffers = new StringBuffer[50];
                String[] words = splitWords(text);
                for (int index = 0; index < 50; index++) {
                    buffers[index] = new StringBuffer("");
                }
                int wordCount = words.length;
                // No more than 50 lines are built; words beyond that are dropped.
                while (word < wordCount && line < 50) {
                    if (getTextWidth(words[word], font, systemFont) > width) {
                        // Word too long for a line: hyphenate it
                        if (buffers[line].length() > 0) {
                            line++;
                        }
                        // fitLength gives the longest prefix that fits with its hyphen; the rest
                        // goes back into words[word] for the next pass, so one word can span
                        // several lines. State 9700 leaves the hyphen off.
                        int cut = fitLength(words[word], font, width, systemFont);
                        String part = words[word].substring(0, cut) + (state == 9700 ? "" : "-");
                        words[word] = words[word].substring(cut);
                        buffers[line].append(part);
                        buffers[line].append(' ');
                        continue;
                    }
                    // A word joins the line when the line so far, trailing space included, plus
                    // the word fits the width.
                    if (getTextWidth(buffers[line].toString(), font, systemFont)
                            + getTextWidth(words[word], font, systemFont) <= width) {
                        buffers[line].append(words[word]);
                        buffers[line].append(' ');
                        word++;
                        continue;
                    }
                    // Drops the trailing space before starting the next line.
                    if (buffers[line].length() > 0) {
                        buffers[line].deleteCharAt(buffers[line].length() - 1);
                    }
                    line++;
                }
                // The last line still ends with the space added after its final word.
                buffers[line].deleteCharAt(buffers[line].length() - 1);
                int source = firstLine;
                int target = 0;
                line++;
                for (; source < line && target < lineCount; target++, source++) {
                    wrappedLines[target] = buffers[source].toString().trim();
                }
            }
            return line;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.print(" ******  E R R O R EN obtenerLineasAjustadas: " + text + "\n");
            return 0;
        }
    }

    /**
     * Shortens from the full length one character at a time until the prefix plus hyphen fits,
     * never below 1; a word of length 1 returns 1 at once.
     */
    private int fitLength(String word, byte font, int width, boolean systemFont) {
        int length = word.length();
        boolean searching = true;
        int cut = length;
        while (searching && cut > 1) {
            cut--;
            String part;
            if (getTextWidth(part = word.substring(0, cut) + (state == 9700 ? "" : "-"), font, systemFont) <= width) {
                searching = false;
            }
        }
        return cut;
    }

    /**
     * Walks the text once per word: skip spaces, then scan to the next space, and when the scan
     * stops on the last index it jumps to the end so the last character is kept. "ab cd" gives
     * "ab" (characters 0 to 1) and "cd" (characters 3 to 4).
     */
    private String[] splitWords(String text) {
        String[] words = new String[countWords(text)];
        int word = -1;
        int pos = 0;
        int length = text.length();
        if (length == 1) {
            words[0] = text;
            return words;
        }
        do {
            word++;
            for (; pos < length && text.charAt(pos) == ' '; pos++) {}
            int start = pos;
            do {
                pos++;
            } while (pos < length - 1 && text.charAt(pos) != ' ');
            if (pos == length - 1) {
                pos = length;
            }
            words[word] = text.substring(start, pos).trim();
        } while (pos < length);
        return words;
    }

    /**
     * The same walk as splitWords without building strings, so the array it sizes matches the
     * words that will be produced.
     */
    private static int countWords(String text) {
        int word = -1;
        int pos = 0;
        int length;
        if ((length = text.length()) == 1) {
            if (text.charAt(0) == ' ') {
                return 0;
            }
            return 1;
        }
        do {
            word++;
            for (; pos < length && text.charAt(pos) == ' '; pos++) {}
            do {
                pos++;
            } while (pos < length - 1 && text.charAt(pos) != ' ');
            if (pos == length - 1) {
                pos = length;
            }
        } while (pos < length);
        return word + 1;
    }

    /**
     * Draws one glyph by clipping to its cell and drawing the whole font image shifted by the
     * glyph's source position.
     */
    private static void drawGlyph(Graphics graphics, int x, int y, int width, int height, int sourceX, int sourceY,
            byte font) {
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        // Inside a text box only the vertical range is limited to the current clip: with clipY 50,
        // clip height 40 and a 16-pixel glyph at y 45, it starts at 50 and shows 11 rows. Fully
        // hidden glyphs are skipped.
        if (clipToParent) {
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipWidth = graphics.getClipWidth();
            clipHeight = graphics.getClipHeight();
            int offsetY = y - clipY;
            int top = offsetY >= 0 ? y : clipY;
            int visibleHeight = offsetY < 0 ? height + offsetY
                    : offsetY + height <= clipHeight ? height : height + (clipHeight - (offsetY + height));
            if (visibleHeight <= 0) {
                return;
            }
            graphics.setClip(x, top, width, visibleHeight);
        } else {
            graphics.setClip(x, y, width, height);
        }
        // Font 0 comes from fontHighlight, font 1 from fontNormal, and highlight mode always from
        // fontHighlight.
        if (!highlightMode) {
            switch (font) {
                case 0:
                    graphics.drawImage(fontHighlight, x - sourceX, y - sourceY, 20);
                    break;
                case 1:
                    graphics.drawImage(fontNormal, x - sourceX, y - sourceY, 20);
                    break;
                default:
                    break;
            }
        } else {
            graphics.drawImage(fontHighlight, x - sourceX, y - sourceY, 20);
        }
        // Restores the box's clip for the next glyph.
        if (clipToParent) {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * For the bitmap font, moves x and y by the usual MIDP anchor bits: VCENTER (2) raises y by
     * half a line, BOTTOM (0x20) or BASELINE (0x40) by a full line, RIGHT (8) moves x left by the
     * width, HCENTER (1) by half. System-font text is drawn at x and y unchanged.
     */
    public final void drawTextAnchored(Graphics graphics, String text, int x, int y, byte font, boolean systemFont,
            int anchor) {
        int lineHeight = 10;
        if (!systemFont) {
            switch (font) {
                case 0:
                    lineHeight = fontHighlight.getHeight() / charsets.length;
                    break;
                case 1:
                    lineHeight = fontNormal.getHeight() / charsets.length;
                    break;
                default:
                    break;
            }
            if ((anchor & 2) != 0) {
                y -= lineHeight >> 1;
            } else if ((anchor & 0x20) != 0 || (anchor & 0x40) != 0) {
                y -= lineHeight;
            }
            int width = getTextWidth(text, font, systemFont);
            if ((anchor & 8) != 0) {
                x -= width;
            } else if ((anchor & 1) != 0) {
                x -= width >> 1;
            }
        }
        drawText(graphics, text, x, y, font, systemFont);
    }

    // Text between '{' and '}' is drawn with the highlight font
    private void drawText(Graphics graphics, String text, int x, int y, byte font, boolean systemFont) {
        // Looks each character up row by row in charsets and draws it from the matching cell of a
        // 12-pixel grid, with the glyph tops 16 pixels above y. Both fonts take their paddings
        // from the first set in TEXT_SIZES.
        int yOffset = 0;
        if (!systemFont) {
            int lineHeight = 10;
            switch (font) {
                case 0:
                    lineHeight = fontHighlight.getHeight() / charsets.length;
                    yOffset = 16;
                    break;
                case 1:
                    lineHeight = fontNormal.getHeight() / charsets.length;
                    yOffset = 16;
                    break;
                default:
                    break;
            }
            int length = text.length();
            for (int index = 0; index < length; index++) {
                int column = -1;
                int row = 0;
                char ch;
                if ((ch = text.charAt(index)) == '{') {
                    highlightMode = true;
                } else if (ch == '}') {
                    highlightMode = false;
                } else {
                    while (row < charsets.length && column == -1) {
                        if ((column = charsets[row].indexOf(ch)) == -1) {
                            row++;
                        }
                    }
                    if (column != -1) {
                        // The cell starts at 12 * column and the glyph at its left padding; a
                        // glyph with paddings 3 and 2 is 7 pixels wide.
                        int sourceX = 12 * column + TEXT_SIZES[0][row][2 * column];
                        drawGlyph(graphics, x, y - yOffset,
                                12 - (TEXT_SIZES[0][row][2 * column] + TEXT_SIZES[0][row][2 * column + 1]), lineHeight,
                                sourceX, row * lineHeight, font);
                        x = x + 12 - (TEXT_SIZES[0][row][2 * column] + TEXT_SIZES[0][row][2 * column + 1]) + 1;
                        // The net step is glyph width minus 1, so neighbouring glyphs overlap by
                        // one pixel: paddings 3 and 2 give a 6-pixel step. Characters not in
                        // charsets, such as the space, only move x by 2.
                        x -= 2;
                    } else {
                        x += 2;
                    }
                }
            }
            graphics.setClip(0, 0, w_bb, h_bb);
            return;
        }
        // The system font is drawn in yellow for font 0 and blue for font 1, anchored BASELINE |
        // LEFT (68).
        switch (font) {
            case 0:
                graphics.setColor(255, 255, 0);
                break;
            case 1:
                graphics.setColor(50, 50, 255);
                break;
            default:
                break;
        }
        graphics.drawString(text, x, y, 68);
        graphics.setClip(0, 0, w_bb, h_bb);
    }

    /**
     * Uses the same step as drawText, so measuring and drawing agree: a glyph with paddings 3 and
     * 2 adds 12 - 5 + 1 - 2 = 6, unknown characters add 2, and braces add nothing.
     */
    private static int getTextWidth(String text, byte font, boolean systemFont) {
        int width = 0;
        if (!systemFont) {
            int glyphWidth = 0;
            switch (font) {
                case 0:
                    glyphWidth = 12;
                    break;
                case 1:
                    glyphWidth = 12;
                    break;
                default:
                    break;
            }
            int length = text.length();
            for (int index = 0; index < length; index++) {
                int column = -1;
                int row = 0;
                char ch;
                if ((ch = text.charAt(index)) != '{' && ch != '}') {
                    while (row < charsets.length && column == -1) {
                        if ((column = charsets[row].indexOf(ch)) == -1) {
                            row++;
                        }
                    }
                    if (column > -1) {
                        width += glyphWidth - TEXT_SIZES[0][row][2 * column] - TEXT_SIZES[0][row][2 * column + 1] + 1;
                        width -= 2;
                    } else {
                        width += 2;
                    }
                }
            }
        } else {
            width = Font.getDefaultFont().stringWidth(text);
        }
        return width;
    }

    /**
     * Whatever the font, the bitmap line height comes from fontHighlight's height divided by
     * eight, less 2; the system font uses its own height less 2.
     */
    private static int getLineHeight(byte font, boolean systemFont) {
        int height;
        if (!systemFont) {
            height = fontHighlight.getHeight() / charsets.length;
        } else {
            height = Font.getDefaultFont().getHeight();
        }
        return height - 2;
    }

    /**
     * Stops the animation timer; startAnim must follow for animFinished ever to return true.
     */
    private static void setAnimDuration(int millis) {
        animDuration = millis;
        animRunning = false;
    }

    private static void startAnim() {
        animRunning = true;
        animStart = System.currentTimeMillis();
    }

    /**
     * False until startAnim has run, then true once animDuration milliseconds have passed since it
     * ran.
     */
    private static boolean animFinished() {
        if (!animRunning) {
            return false;
        }
        if (System.currentTimeMillis() - animStart >= animDuration) {
            return true;
        }
        return false;
    }

    // Keeps the single player progress while a multiplayer game runs
    private void saveSingleState() {
        // Copies array elements into arrays of its own, so the round's changes to packResults and
        // rewardsUnlocked do not reach the saved copy.
        for (int index = 0; index < packResults.length; index++) {
            savedPackResults[index] = packResults[index];
        }
        for (int index = 0; index < rewardsUnlocked.length; index++) {
            savedRewards[index] = rewardsUnlocked[index];
        }
        savedStars = stars;
        savedWrongStreak = wrongStreak;
        savedCorrectStreak = correctStreak;
        savedDifficulty = difficulty;
        savedHints = hintsLeft;
        savedQuestionIndex = questionIndex;
        savedPack = currentPack;
    }

    /**
     * On closing during a multiplayer round, puts back the single-player progress saved when the
     * round began, so the round is not persisted over it.
     */
    public static void saveProgress() {
        if (multiplayerEnabled && multiplayerGame) {
            MlearningMidlet.canvas.restoreSingleState();
            multiplayerGame = false;
        }
    }

    /**
     * Closes the music player owned by the running canvas.
     */
    public static void releaseSound() {
        MlearningMidlet.canvas.mp.closePlayer();
    }

    private void restoreSingleState() {
        // Reverses saveSingleState field by field.
        for (int index = 0; index < packResults.length; index++) {
            packResults[index] = savedPackResults[index];
        }
        for (int index = 0; index < rewardsUnlocked.length; index++) {
            rewardsUnlocked[index] = savedRewards[index];
        }
        stars = savedStars;
        wrongStreak = savedWrongStreak;
        correctStreak = savedCorrectStreak;
        difficulty = savedDifficulty;
        hintsLeft = savedHints;
        questionIndex = savedQuestionIndex;
        currentPack = savedPack;
    }

    private void resetAll() {
        // Puts every saved value back to its first-start state, including the profile, the online
        // status and pack ownership, with only pack 0 owned.
        for (int index = 0; index < packResults.length; index++) {
            packResults[index] = 3;
        }
        for (int index = 0; index < rewardsUnlocked.length; index++) {
            rewardsUnlocked[index] = 0;
        }
        stars = 0;
        wrongStreak = 0;
        wrongCount = 0;
        correctStreak = 0;
        correctCount = 0;
        difficulty = 0;
        hintsLeft = 10;
        questionIndex = 0;
        currentPack = 10;
        avatarIsBoy = 0;
        languageID = 0;
        profileCreated = 0;
        userName = "";
        userId = "";
        avatarIndex = 0;
        multiplayerWins = 0;
        multiplayerLosses = 0;
        multiplayerDraws = 0;
        userStatus = 0;
        packsOwned[0] = 1;
        for (int pack = 1; pack < packsOwned.length; pack++) {
            packsOwned[pack] = 0;
        }
        for (int pack = 0; pack < packAnswered.length; pack++) {
            packAnswered[pack] = 0;
            packCorrect[pack] = 0;
            packWrong[pack] = 0;
            packCorrectStreak[pack] = 0;
            packWrongStreak[pack] = 0;
        }
    }

    // Saves the game state to the record store, or loads it from there
    public final void persist(boolean save) {
        // Opens or creates the store and uses its first record. Saving writes every field into one
        // buffer in a fixed order; loading reads them back in the same order. Changing either list
        // without the other misreads existing records. Failures are printed and the store is
        // closed afterwards.
        RecordStore store = null;
        try {
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore(recordStoreName, true))
                    .enumerateRecords(null, null, false);
            if (save) {
                // The record is always 297 bytes; the fields written below fill the first 207,
                // leaving the rest zero.
                byte[] data = new byte[297];
                bufferPos = 0;
                for (int index = 0; index < packResults.length; index++) {
                    writeByte(data, packResults[index]);
                }
                for (int index = 0; index < rewardsUnlocked.length; index++) {
                    writeByte(data, rewardsUnlocked[index]);
                }
                writeShort(data, stars);
                writeShort(data, wrongStreak);
                writeShort(data, wrongCount);
                writeShort(data, correctStreak);
                writeShort(data, correctCount);
                writeShort(data, difficulty);
                writeShort(data, hintsLeft);
                writeShort(data, questionIndex);
                writeShort(data, currentPack);
                writeByte(data, avatarIsBoy);
                writeByte(data, languageID);
                writeByte(data, profileCreated);
                writeString(data, userName, 10);
                writeString(data, userId, 12);
                writeByte(data, avatarIndex);
                writeInt(data, multiplayerWins);
                writeInt(data, multiplayerLosses);
                writeInt(data, multiplayerDraws);
                writeByte(data, userStatus);
                for (int pack = 0; pack < packsOwned.length; pack++) {
                    writeInt(data, packsOwned[pack]);
                }
                for (int pack = 0; pack < packAnswered.length; pack++) {
                    writeInt(data, packAnswered[pack]);
                    writeInt(data, packCorrect[pack]);
                    writeInt(data, packWrong[pack]);
                    writeInt(data, packCorrectStreak[pack]);
                    writeInt(data, packWrongStreak[pack]);
                }
                writeByte(data, firstRunDone);
                // Overwrites the first record when one exists, so the store keeps a single record.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } else if (enumeration.hasNextElement()) {
                byte[] record = store.getRecord(enumeration.nextRecordId());
                bufferPos = 0;
                for (int index = 0; index < packResults.length; index++) {
                    packResults[index] = readByte(record);
                }
                for (int index = 0; index < rewardsUnlocked.length; index++) {
                    rewardsUnlocked[index] = readByte(record);
                }
                stars = readShort(record);
                wrongStreak = readShort(record);
                wrongCount = readShort(record);
                correctStreak = readShort(record);
                correctCount = readShort(record);
                difficulty = readShort(record);
                hintsLeft = readShort(record);
                questionIndex = readShort(record);
                currentPack = readShort(record);
                avatarIsBoy = readByte(record);
                languageID = readByte(record);
                profileCreated = readByte(record);
                userName = readString(record, 10);
                userId = readString(record, 12);
                avatarIndex = readByte(record);
                multiplayerWins = readInt(record);
                multiplayerLosses = readInt(record);
                multiplayerDraws = readInt(record);
                userStatus = readByte(record);
                for (int pack = 0; pack < packsOwned.length; pack++) {
                    packsOwned[pack] = readInt(record);
                }
                for (int pack = 0; pack < packAnswered.length; pack++) {
                    packAnswered[pack] = readInt(record);
                    packCorrect[pack] = readInt(record);
                    packWrong[pack] = readInt(record);
                    packCorrectStreak[pack] = readInt(record);
                    packWrongStreak[pack] = readInt(record);
                }
                firstRunDone = readByte(record);
            }
            enumeration.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
        System.gc();
    }

    /**
     * Values are stored low byte first: writeShort writes 300 (0x012C) as 0x2C, 0x01 and writeInt
     * adds the two upper bytes.
     */
    private static void writeByte(byte[] data, byte value) {
        data[bufferPos++] = (byte) (value & 0xff);
    }

    private static void writeShort(byte[] data, short value) {
        data[bufferPos++] = (byte) (value & 0xff);
        data[bufferPos++] = (byte) (value >>> 8 & 0xff);
    }

    private static void writeInt(byte[] data, int value) {
        data[bufferPos++] = (byte) (value & 0xff);
        data[bufferPos++] = (byte) (value >>> 8 & 0xff);
        data[bufferPos++] = (byte) (value >>> 16 & 0xff);
        data[bufferPos++] = (byte) (value >>> 24 & 0xff);
    }

    private static byte readByte(byte[] data) {
        return (byte) (data[bufferPos++] & 0xff);
    }

    private static short readShort(byte[] data) {
        // Joins the bytes in the order writeShort wrote them: 0x2C, 0x01 give 0x012C = 300.
        return (short) (data[bufferPos++] & 0xff | (data[bufferPos++] & 0xff) << 8);
    }

    private static int readInt(byte[] data) {
        return data[bufferPos++] & 0xff | (data[bufferPos++] & 0xff) << 8 | (data[bufferPos++] & 0xff) << 16
                | (data[bufferPos++] & 0xff) << 24;
    }

    /**
     * Reads 2 * length bytes and makes each one a single char, then trims the padding spaces.
     */
    private static String readString(byte[] data, int length) {
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < length << 1; index++) {
            buffer.append((char) readByte(data));
        }
        return buffer.toString().trim();
    }

    // Strings take twice the given length, padded with spaces
    private static void writeString(byte[] data, String text, int length) {
        // A string longer than 2 * length bytes is cut. userName, with length 10, gets 20 bytes,
        // so "Ana" is written as 3 bytes and 17 spaces and trimmed again on reading.
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = text.getBytes();
        }
        for (int index = 0; index < length << 1; index++) {
            writeByte(data, index < bytes.length ? bytes[index] : (byte) 32);
        }
    }

    /**
     * Restarts the countdown with the time kept by hideNotify, so time spent hidden is not
     * counted; on the pause screen 2424 m_dwTimeOut already holds the remaining time and the clock
     * stays stopped.
     */
    public final void showNotify() {
        if (state != 2424) {
            startCountdown(m_dwTimeOut);
        }
        paused = false;
    }

    /**
     * Keeps the remaining question time and stops the music; in 2424 the remaining time was saved
     * when pausing, and getTimeLeft would also count the time spent on the pause screen.
     */
    public final void hideNotify() {
        super.hideNotify();
        paused = true;
        if (state != 2424) {
            m_dwTimeOut = getTimeLeft();
        }
        mp.requestStop();
    }

    /**
     * Returns true and resets the scroll only when the text differs from the cached one.
     */
    private static boolean setScrollText(String text) {
        if (scrollText != null && scrollText.equals(text)) {
            return false;
        }
        scrollOffset = 0;
        scrollText = text;
        return true;
    }

    // Draws wrapped text inside a box; text that does not fit scrolls upwards
    private void drawTextBox(Graphics graphics, String text, int x, int y, int width, int height, byte font) {
        // Draws only inside the part of the box that lies in the current clip, and restores that
        // clip afterwards. Text that fits is centred vertically; longer text starts below the box
        // and rises one pixel every second frame, starting again once it has passed the top.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Intersects the box with the clip: a box at x 5, 230 wide in a clip from 0 to 240 keeps 5
        // to 235.
        int left = x > clipX ? x : clipX;
        int top = y > clipY ? y : clipY;
        int visibleWidth = (x + width > clipX + clipWidth ? clipX + clipWidth : x + width) - left;
        int visibleHeight = (y + height > clipY + clipHeight ? clipY + clipHeight : y + height) - top;
        if (visibleWidth > 0 && visibleHeight > 0) {
            graphics.setClip(left, top, visibleWidth, visibleHeight);
            // Re-wraps only for a new text, copying into scrollLines and summing line height minus
            // 2 for each non-blank line.
            if (setScrollText(text)) {
                wrapText(text, font, width, 0, maxLines, false);
                scrollTextHeight = 0;
                for (int line = 0; line < maxLines; line++) {
                    scrollLines[line] = wrappedLines[line];
                    if (wrappedLines[line] != null && !wrappedLines[line].trim().equals("")) {
                        scrollTextHeight += getLineHeight(font, false) - 2;
                    }
                }
                scrollNeeded = scrollTextHeight > height;
            }
            y += 3;
            if (!scrollNeeded) {
                // Non-scrolling text is centred: a 40-pixel block in a 60-pixel box starts 10
                // pixels lower.
                y += (height - scrollTextHeight) >> 1;
            }
            // Scrolling text starts near the bottom of the box and moves up by scrollOffset.
            int startY = scrollNeeded ? y + height - 2 - scrollOffset : y;
            if (frameCounter % 2 == 0) {
                scrollOffset++;
            }
            int centerX = x + (width >> 1);
            // drawTextAnchored is called with HCENTER only, so y is a glyph baseline; the offset
            // places the first line within the box.
            int lineY = startY + ((getLineHeight(font, false) >> 1) + (getLineHeight(font, false) >> 2) - 2);
            for (int line = 0; line < maxLines; line++) {
                if (scrollLines[line] != null && !scrollLines[line].trim().equals("")) {
                    clipToParent = true;
                    graphics.setClip(left, top, visibleWidth, visibleHeight);
                    drawTextAnchored(graphics, scrollLines[line], centerX, lineY, font, useSystemFont, 1);
                    lineY += getLineHeight(font, false) - 2;
                    clipToParent = false;
                }
            }
            // Once the last line has scrolled above the box top, the scroll starts again from the
            // bottom.
            if (scrollNeeded && lineY < y) {
                scrollOffset = 0;
            }
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            return;
        }
    }

    /**
     * Loads both owl images and sprites; a failure leaves them null and is swallowed.
     */
    private static void loadOwl() {
        try {
            owlImage = Image.createImage("/buho.png");
            bubbleImage = Image.createImage("/globo.png");
            owlSprite = new SpriteAnimation(owlImage, SpriteData.owlRegions, SpriteData.owlParts,
                    SpriteData.owlSequences);
            bubbleSprite = new SpriteAnimation(bubbleImage, SpriteData.bubbleRegions, SpriteData.bubbleParts,
                    SpriteData.bubbleSequences);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the owl at the bottom-left, switching it to sequence 2 unless that sequence is already
     * playing, and a bubble with room for lines + 2 rows of text.
     */
    public final void drawOwlMessage(Graphics graphics, String text, int lines) {
        lines += 2;
        if (owlSprite.currentSequence != 2) {
            owlSprite.setSequence(2, 0, 0);
        }
        owlSprite.advance();
        owlSprite.draw(graphics, 21, h_bb);
        drawBubble(graphics, text, lines);
    }

    /**
     * Builds the bubble from part 1 at bottomY, then lines copies of part 2, then part 0, moving
     * by each part's vertical offset and summing the negated offsets as the text area's height.
     * The text box is then placed inside, with 3 pixels of margin.
     */
    private void drawBubble(Graphics graphics, String text, int lines) {
        int bottomY = h_bb - 47 + 10;
        bubbleSprite.drawParts(graphics, 1, cx_bb, bottomY, 0);
        int partY = bottomY + bubbleSprite.partFrames[1][0][2];
        int height = bubbleSprite.partFrames[1][0][2] * -1;
        for (int line = 0; line < lines; line++) {
            bubbleSprite.drawParts(graphics, 2, cx_bb, partY, 0);
            partY += bubbleSprite.partFrames[2][0][2];
            height += bubbleSprite.partFrames[2][0][2] * -1;
        }
        bubbleSprite.drawParts(graphics, 0, cx_bb, partY, 0);
        int topY = partY + bubbleSprite.partFrames[0][0][2];
        int textHeight = height + bubbleSprite.partFrames[0][0][2] * -1;
        int halfWidth = bubbleSprite.partFrames[0][0][1] * -1 - 3;
        drawTextBox(graphics, text, cx_bb - halfWidth, topY + 3, halfWidth << 1, textHeight - 6, (byte) 0);
    }

    /**
     * Nine bubble lines of control help; going back returns to the help menu through state 81.
     */
    private void paintControls(Graphics graphics) {
        drawBackground(graphics);
        drawOwlMessage(graphics, getText(34), 9);
        KeyState.drawSoftKeys(graphics, -1, 1);
        if (KeyState.isKeyCurrentlyDown(262144)) {
            state = 81;
            redraw = true;
        }
    }

    /**
     * Value of a decimal digit, or -1 for any other character.
     */
    private static byte digitValue(char ch) {
        switch (ch) {
            case '0':
                return 0;
            case '1':
                return 1;
            case '2':
                return 2;
            case '3':
                return 3;
            case '4':
                return 4;
            case '5':
                return 5;
            case '6':
                return 6;
            case '7':
                return 7;
            case '8':
                return 8;
            case '9':
                return 9;
            default:
                return -1;
        }
    }

    /**
     * Splits on '|'. Empty parts are kept between separators but not at the end: "READY|Ana" gives
     * two parts, "|B" gives "" and "B", "A|" gives only "A", and "" gives none.
     */
    private static String[] splitMessage(String message) {
        if (message == null) {
            return null;
        }
        Vector parts = new Vector();
        StringBuffer buffer = new StringBuffer();
        for (int index = 0; index < message.length(); index++) {
            char ch;
            if ((ch = message.charAt(index)) == '|') {
                parts.addElement(buffer.toString());
                buffer = new StringBuffer();
            } else {
                buffer.append(ch);
                if (index == message.length() - 1) {
                    parts.addElement(buffer.toString());
                }
            }
        }
        String[] result = new String[parts.size()];
        for (int index = 0; index < result.length; index++) {
            result[index] = (String) parts.elementAt(index);
        }
        return result;
    }

    // Reads "DATOS|name|pack|first question" sent by the host
    private boolean parseGameData(String message) {
        // "DATOS|Ana|2|40" sets opponentName to Ana, the pack to 2 and the first question to 40,
        // which passes because pack 2 allows up to 150 - 16 = 134. Only the first character of the
        // pack field is read; a pack outside 0 to 4 or a start outside range rejects the message.
        String[] parts;
        if ((parts = splitMessage(message)).length >= 4 && parts[0].equals("DATOS")) {
            opponentName = parts[1];
            String packText = parts[2].trim();
            short pack = packText.length() > 0 ? digitValue(packText.charAt(0)) : -1;
            if (pack < 0 || pack >= PACK_SIZES.length) {
                return false;
            }
            currentPack = pack;
            try {
                firstMultiplayerQuestion = Integer.parseInt(parts[3].trim());
                if (firstMultiplayerQuestion < 0 || firstMultiplayerQuestion > PACK_SIZES[currentPack] - 1 - 15) {
                    return false;
                }
            } catch (Exception e) {
                return false;
            }
            if (currentPack >= 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Client waits for the host's READY, which starts the game at 2400; any other message except
     * SERVER_IDLE is a communication error.
     */
    private void paintClientReady(Graphics graphics) {
        if (stateChanged) {
            idleCounter = 0;
            stateChanged = false;
        }
        drawHeader(graphics);
        drawOwlMessage(graphics, getText(63), 2);
        String message = client.nextMessage();
        System.out.println(message);
        if (message != null) {
            if (handleClientError(message)) {
                return;
            }
            if (!message.equals("SERVER_IDLE")) {
                if (message.equals("READY")) {
                    state = 2400;
                } else {
                    state = 6700;
                }
            }
        } else {
            idleCounter++;
        }
        if (idleCounter >= 600000) {
            state = 6200;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            closeClient();
            state = 50;
        }
        KeyState.drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Client waits for the host's game data; valid DATOS is answered with "READY|" and the user
     * name, anything unexpected leads to error state 6700.
     */
    private void paintClientJoin(Graphics graphics) {
        if (stateChanged) {
            idleCounter = 0;
            stateChanged = false;
        }
        drawHeader(graphics);
        drawOwlMessage(graphics, getText(63), 2);
        String message;
        if ((message = client.nextMessage()) != null) {
            if (handleClientError(message)) {
                return;
            }
            if (!message.equals("SERVER_IDLE")) {
                if (message.startsWith("DATOS")) {
                    if (parseGameData(message)) {
                        BluetoothClient.setOutgoingMessage("READY|" + userName);
                        state = 7100;
                    } else {
                        state = 6700;
                    }
                } else {
                    state = 6700;
                }
            }
        } else {
            idleCounter++;
        }
        if (idleCounter >= 600000) {
            state = 6200;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            closeClient();
            state = 50;
        }
        KeyState.drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Closes the client on entry and shows the message for 6500, 6600, 6700 or 6800 until mask
     * 262144 returns to the main menu.
     */
    private void paintClientError(Graphics graphics) {
        if (stateChanged) {
            closeClient();
            stateChanged = false;
        }
        drawHeader(graphics);
        if (state == 6500) {
            drawOwlMessage(graphics, getText(61), 2);
        } else if (state == 6600) {
            drawOwlMessage(graphics, getText(62), 2);
        } else if (state == 6700) {
            drawOwlMessage(graphics, getText(54), 2);
        } else if (state == 6800) {
            drawOwlMessage(graphics, getText(55), 2);
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            state = 50;
        }
        KeyState.drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Maps the client's error messages to their screens and returns true when the caller must stop
     * handling the message.
     */
    private static boolean handleClientError(String message) {
        if (message == null) {
            return false;
        }
        if (message.equals("CERRANDO_SERVER")) {
            state = 6200;
            return true;
        }
        if (message.equals("NO_SERVIDORES_DISPONIBLES")) {
            state = 6500;
            return true;
        }
        if (message.equals("ERROR_INICIAL")) {
            state = 6600;
            return true;
        }
        if (message.equals("ERROR_EN_COMUNICACION")) {
            state = 6700;
            return true;
        }
        if (message.equals("ERROR_DESCONOCIDO")) {
            state = 6800;
            return true;
        }
        return false;
    }

    /**
     * Reuses an existing client by stopping and restarting it; BUSCANDO_SERVICIO messages are
     * ignored, SERVER_IDLE moves on to 6900 and anything else is an error.
     */
    private void paintClientSearch(Graphics graphics) {
        drawHeader(graphics);
        drawOwlMessage(graphics, getText(60), 2);
        if (stateChanged) {
            idleCounter = 0;
            if (client == null) {
                client = new BluetoothClient();
            } else {
                client.stop();
            }
            client.start();
            stateChanged = false;
        }
        String message;
        if ((message = client.nextMessage()) != null) {
            if (handleClientError(message)) {
                return;
            }
            if (!message.equals("BUSCANDO_SERVICIO")) {
                if (message.equals("SERVER_IDLE")) {
                    state = 6900;
                } else {
                    state = 6700;
                }
            }
        } else {
            idleCounter++;
        }
        if (idleCounter >= 600000) {
            state = 6200;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            closeClient();
            state = 50;
        }
        KeyState.drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Host sends "DATOS|name|pack|first question" on entry and waits for exactly two parts
     * starting with READY; it stores the opponent's name, answers READY and starts loading the
     * game.
     */
    private void paintServerSendData(Graphics graphics) {
        if (stateChanged) {
            BluetoothServer.setOutgoingMessage("DATOS|" + userName + "|" + currentPack + "|" + firstMultiplayerQuestion);
            idleCounter = 0;
            stateChanged = false;
        }
        drawHeader(graphics);
        drawOwlMessage(graphics, getText(59), 2);
        String message = server.nextMessage();
        System.out.println(message);
        if (message != null) {
            if (handleServerError(message)) {
                return;
            }
            if (!message.equals("CLIENTE_IDLE")) {
                String[] parts;
                if ((parts = splitMessage(message)).length == 2 && parts[0].equals("READY")) {
                    opponentName = parts[1];
                    BluetoothServer.setOutgoingMessage("READY");
                    state = 2400;
                } else {
                    state = 5800;
                }
            }
        } else {
            idleCounter++;
        }
        if (idleCounter >= 600000) {
            state = 6100;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            closeServer();
            state = 50;
        }
        KeyState.drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Waits until a message other than ESPERANDO_CLIENTES arrives, then sends the game data in
     * 6400.
     */
    private void paintServerWaiting(Graphics graphics) {
        drawHeader(graphics);
        drawOwlMessage(graphics, getText(58), 2);
        if (stateChanged) {
            idleCounter = 0;
            stateChanged = false;
        }
        String message;
        if ((message = server.nextMessage()) != null) {
            if (handleServerError(message)) {
                return;
            }
            if (!message.equals("ESPERANDO_CLIENTES")) {
                state = 6400;
            }
        } else {
            idleCounter++;
        }
        if (idleCounter >= 600000) {
            state = 6100;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            closeServer();
            state = 50;
        }
        KeyState.drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Closes both sides on entry and shows the message for 6100 or 6200.
     */
    private void paintDisconnected(Graphics graphics) {
        if (stateChanged) {
            closeServer();
            closeClient();
            stateChanged = false;
        }
        drawHeader(graphics);
        if (state == 6100) {
            drawOwlMessage(graphics, getText(56), 2);
        } else if (state == 6200) {
            drawOwlMessage(graphics, getText(57), 2);
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            state = 50;
        }
        KeyState.drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Closes the server on entry and shows the message for 5700, 5800, 5900 or 6000.
     */
    private void paintServerError(Graphics graphics) {
        if (stateChanged) {
            closeServer();
            stateChanged = false;
        }
        drawHeader(graphics);
        if (state == 5700) {
            drawOwlMessage(graphics, getText(52), 2);
        } else if (state == 5800) {
            drawOwlMessage(graphics, getText(53), 2);
        } else if (state == 5900) {
            drawOwlMessage(graphics, getText(54), 2);
        } else if (state == 6000) {
            drawOwlMessage(graphics, getText(55), 2);
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            state = 50;
        }
        KeyState.drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Maps the server's error messages to their screens and returns true when the caller must stop
     * handling the message.
     */
    private static boolean handleServerError(String message) {
        if (message == null) {
            return false;
        }
        if (message.equals("ERROR_INICIAL")) {
            state = 5700;
            return true;
        }
        if (message.equals("CLIENTE_ERROR")) {
            state = 5800;
            return true;
        }
        if (message.equals("ERROR_EN_COMUNICACION")) {
            state = 5900;
            return true;
        }
        if (message.equals("ERROR_DESCONOCIDO")) {
            state = 6000;
            return true;
        }
        return false;
    }

    /**
     * Starts the server on entry, reusing an existing one; CREANDO_SERVER is ignored,
     * ESPERANDO_CLIENTES goes to waiting at 6300 and any other message straight to 6400.
     */
    private void paintServerCreate(Graphics graphics) {
        drawHeader(graphics);
        drawOwlMessage(graphics, getText(51), 2);
        if (stateChanged) {
            idleCounter = 0;
            if (server == null) {
                server = new BluetoothServer();
            } else {
                server.stop();
            }
            server.start();
            stateChanged = false;
        }
        String message;
        if ((message = server.nextMessage()) != null) {
            if (handleServerError(message)) {
                return;
            }
            if (!message.equals("CREANDO_SERVER")) {
                if (message.equals("ESPERANDO_CLIENTES")) {
                    state = 6300;
                } else {
                    state = 6400;
                }
            }
        } else {
            idleCounter++;
        }
        if (idleCounter >= 600000) {
            state = 6100;
        }
        if (KeyState.isKeyCurrentlyDown(262144)) {
            closeServer();
            server = null;
            state = 50;
        }
        KeyState.drawSoftKeys(graphics, -1, 1);
    }

    /**
     * Safe to call when no server exists; also clears the field so a later game creates a new one.
     */
    public static void closeServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static void closeClient() {
        if (client != null) {
            client.stop();
            client = null;
        }
    }

    // Returns the answer chosen by the other player, 9 for a confirmation, 4 for none
    private int receiveSelection() {
        // Reads one message from whichever side is active. "SELECCION|2" gives 2 and "SELECCION|9"
        // gives 9; the host needs exactly two parts, the client at least two. Errors, idle
        // messages and silence give 4, and any other message also moves to an error state.
        if (isHost) {
            lastMessage = server.nextMessage();
            if (lastMessage != null) {
                idleCounter = 0;
                if (handleServerError(lastMessage)) {
                    return 4;
                }
                if (!lastMessage.equals("CLIENTE_IDLE")) {
                    if (lastMessage.startsWith("SELECCION")) {
                        String[] parts;
                        if ((parts = splitMessage(lastMessage)).length == 2) {
                            return digitValue(parts[1].trim().charAt(0));
                        }
                        state = 5900;
                    } else {
                        state = 5900;
                    }
                }
            } else {
                idleCounter++;
            }
            if (idleCounter >= 600000) {
                state = 6100;
            }
        } else {
            lastMessage = client.nextMessage();
            if (lastMessage != null) {
                idleCounter = 0;
                if (handleClientError(lastMessage)) {
                    return 4;
                }
                if (!lastMessage.equals("SERVER_IDLE")) {
                    if (lastMessage.startsWith("SELECCION")) {
                        String[] parts;
                        if ((parts = splitMessage(lastMessage)).length >= 2) {
                            return digitValue(parts[1].trim().charAt(0));
                        }
                        state = 6700;
                    } else {
                        state = 6700;
                    }
                }
            } else {
                idleCounter++;
            }
            if (idleCounter >= 600000) {
                state = 6200;
            }
        }
        return 4;
    }

    /**
     * Sends the highlighted position, the value the other side reads as this player's choice.
     */
    private static void sendSelection() {
        String message = "SELECCION|" + Integer.toString(m_nAnswerSelTmp);
        if (isHost) {
            BluetoothServer.setOutgoingMessage(message);
            return;
        }
        BluetoothClient.setOutgoingMessage(message);
    }

    /**
     * Same message shape as sendSelection with a given code; the host uses 9 to confirm an answer.
     */
    private static void sendCode(int code) {
        String message = "SELECCION|" + Integer.toString(code);
        if (isHost) {
            BluetoothServer.setOutgoingMessage(message);
            return;
        }
        BluetoothClient.setOutgoingMessage(message);
    }

    /**
     * Drops pending messages of whichever side is active; does nothing outside two-player games.
     */
    private static void syncConnection() {
        if (multiplayerGame) {
            if (isHost) {
                server.clearMessages();
                return;
            }
            client.clearMessages();
        }
    }
}
