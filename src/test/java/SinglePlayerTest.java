/*
 * These tests play the single-player quiz by driving the booted MIDlet through Phone: key presses,
 * menu choices, waits for GameCanvas.state codes, and reads or writes of game fields by name.
 * Tests run in name order and share the game's saved progress, so later ones rely on earlier ones:
 * c continues the pack that b started over, and g turns sound off, which j turns back on. The
 * helpers walk between the main menu, the pack menu (state 95), the first pack's game menu (9800)
 * and a question (2420). Most tests return to the main menu so that the next can start from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The single-player quiz, played through the running MIDlet. Tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SinglePlayerTest {
    @Before
    public void boot() throws Exception {
        Phone.boot();
    }

    /** From the main menu: Play, the profile on first use, the pack menu, the first pack. */
    private static void toFirstPackMenu() throws Exception {
        // Choosing Play only asks for a profile when none exists yet, so profileIfAsked copes with
        // both a first run and a later one.
        Phone.waitMainMenu();
        Phone.choose(0);
        Phone.profileIfAsked('2');
        Phone.waitState(95, 2000);
        Phone.choose(0);
        Phone.waitState(9800, 2000);
    }

    /** The first pack's game menu, then New game. */
    private static void newGameInFirstPack() throws Exception {
        toFirstPackMenu();
        Phone.choose(MenuScreen.options.length - 4); // New game, or Start over after Continue
        Phone.waitState(2420, 3000);
    }

    private static void backToMainMenu() throws Exception {
        // Still on a question: the right soft key pauses (2424), and the left soft key gives the
        // question up, which lands on the game menu; otherwise the game menu is already showing.
        if (GameCanvas.state == 2420) {
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitState(2424, 2000);
            Phone.press(Phone.LEFT_SOFT);
        }
        Phone.waitState(9800, 3000);
        // Two right soft presses back out through the pack menu (95) to the main menu (55).
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(95, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(55, 2000);
    }

    @Test
    public void a_playingScoresRightAndWrongAnswersAndFiveInARowWinAStar() throws Exception {
        newGameInFirstPack();
        assertEquals("A", Phone.get("userName"));
        // Stars are compared against their value before the game, because earlier tests and the
        // saved profile may have left some.
        int starsBefore = GameCanvas.stars;
        // Difficulty 1 gives 60 s a question.
        int shown = Phone.getInt("m_nTimeTotSecond");
        // The clock has already run for a moment when it is read, so anything from 51 to 60
        // passes.
        assertTrue("clock " + shown, shown > 50 && shown <= 60);
        for (int i = 0; i < 5; i++) {
            Phone.answer(true);
        }
        assertEquals(5, Phone.getInt("correctCount"));
        assertEquals(starsBefore + 1, GameCanvas.stars);
        // A star resets the streak: after exactly five right answers it is back to 0.
        assertEquals(0, Phone.getInt("correctStreak"));
        Phone.answer(false);
        assertEquals(1, Phone.getInt("wrongCount"));
        // Five right answers and one wrong one leave the index at 6, and packAnswered[0] follows
        // it.
        assertEquals(6, Phone.getInt("questionIndex"));
        assertEquals(6, ((int[]) Phone.get("packAnswered"))[0]);
        backToMainMenu();
    }

    @Test
    public void b_hintRemovesOneWrongAnswerWhileHintsLast() throws Exception {
        newGameInFirstPack();
        // Starting over forgets what the last game answered, so continue follows this one.
        assertEquals(0, ((int[]) Phone.get("packAnswered"))[0]);
        int correct = Phone.getInt("correctAnswer");
        int hints = Phone.getInt("hintsLeft");
        // The left soft key spends a hint, which blanks one answer slot to a single space.
        Phone.press(Phone.LEFT_SOFT);
        String[] answers = (String[]) Phone.get("answers");
        int blank = 0;
        for (int slot = 0; slot < 4; slot++) {
            if (answers[slot].equals(" ")) {
                blank++;
                // The blanked slot is never the right answer.
                assertNotEquals(correct, slot);
            }
        }
        assertEquals(1, blank);
        assertEquals(hints - 1, Phone.getInt("hintsLeft"));
        // One hint a question.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(hints - 1, Phone.getInt("hintsLeft"));
        Phone.answer(true);
        // None once they run out.
        Phone.set("hintsLeft", (short) 0);
        Phone.press(Phone.LEFT_SOFT);
        for (String answer : (String[]) Phone.get("answers")) {
            assertNotEquals(" ", answer);
        }
        backToMainMenu();
    }

    /** From the main menu to the options: Info, then Options. */
    private static void openOptions() throws Exception {
        Phone.waitMainMenu();
        Phone.choose(4);
        Phone.waitState(5500, 2000);
        Phone.choose(2);
        Phone.waitState(75, 2000);
    }

    private static void optionsToMainMenu() throws Exception {
        Phone.waitState(75, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(5500, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMainMenu();
    }

    @Test
    public void c_continueResumesThePackAndReviewShowsTheRightAnswers() throws Exception {
        toFirstPackMenu();
        // Continue heads the game menu only because b left answered questions in the first pack.
        assertEquals("Continue", MenuScreen.options[0]);
        int answered = ((int[]) Phone.get("packAnswered"))[0];
        Phone.choose(0);
        Phone.waitState(2420, 3000);
        assertEquals(answered, Phone.getInt("questionIndex"));
        assertEquals(((int[]) Phone.get("packCorrect"))[0], Phone.getInt("correctCount"));
        // Pause, then give up, to get back to the game menu where Review is listed.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(2424, 2000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(9800, 2000);
        Phone.choose(2); // Review
        Phone.waitState(3605, 2000);
        String[][] questions = (String[][]) Phone.get("questionData");
        assertEquals(0, Phone.getInt("reviewIndex"));
        // questionData is indexed [row][question]; row 5 holds the right answer's letter, so a 'C'
        // there gives 'C' - 'A' = 2 as the selected slot.
        assertEquals(questions[5][0].charAt(0) - 'A', Phone.getInt("m_nAnswerSelTmp"));
        Phone.press(Phone.RIGHT);
        Phone.waitState(3605, 1000);
        assertEquals(1, Phone.getInt("reviewIndex"));
        // After moving to the second question, answer slot 4 shows row 4 of that question's
        // column.
        assertEquals(questions[4][1], ((String[]) Phone.get("answers"))[4]);
        assertEquals(questions[5][1].charAt(0) - 'A', Phone.getInt("m_nAnswerSelTmp"));
        Phone.press(Phone.LEFT);
        Phone.waitState(3605, 1000);
        assertEquals(0, Phone.getInt("reviewIndex"));
        Phone.press(Phone.RIGHT_SOFT);
        backToMainMenu();
    }

    /** Continues the first pack two questions before its end with the given right answers. */
    private static int finishPackWith(int correctSoFar) throws Exception {
        toFirstPackMenu();
        ((int[]) Phone.get("packAnswered"))[0] = 328;
        ((int[]) Phone.get("packCorrect"))[0] = correctSoFar;
        Phone.press(Phone.RIGHT_SOFT); // the menu is built on entry, so enter it again
        Phone.waitState(95, 2000);
        Phone.choose(0);
        Phone.waitState(9800, 2000);
        Phone.choose(0); // Continue
        Phone.answer(true);
        Phone.answer(true);
        // After the last answer the game goes to the result screen (2610), where packResults[0] is
        // read before SELECT leaves it.
        Phone.waitState(2610, 3000);
        int result = ((byte[]) Phone.get("packResults"))[0];
        Phone.press(Phone.SELECT);
        Phone.waitState(9800, 2000);
        // Back out to the pack menu and then toward the main menu, so the next call starts from
        // there.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(95, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        return result;
    }

    @Test
    public void d_theLastQuestionLeadsToTheResultByPercentage() throws Exception {
        // 330 questions: 299 right is 90 %, 231 is 70 %, 165 is 50 %, 164 is 49 %.
        assertEquals(0, finishPackWith(297));
        assertEquals(1, finishPackWith(229));
        assertEquals(2, finishPackWith(163));
        assertEquals(4, finishPackWith(162));
    }

    @Test
    public void e_pauseResumesWithTheTimeLeftOrGivesTheQuestionUp() throws Exception {
        newGameInFirstPack();
        // The clock runs for about a second and a half before it is read, so that a clock still
        // running through the pause would show up.
        Thread.sleep(1500);
        int before = Phone.getInt("m_nTimeTotSecond");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(2424, 2000);
        // Paused for three seconds: the clock may have lost at most one second when play resumes.
        Thread.sleep(3000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(2420, 2000);
        Thread.sleep(200);
        assertTrue(Phone.getInt("m_nTimeTotSecond") >= before - 1);
        // Giving up counts as wrong; the fifth wrong in a row costs a star.
        GameCanvas.stars = 1;
        Phone.set("wrongStreak", (short) 4);
        int wrong = Phone.getInt("wrongCount");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(2424, 2000);
        // From the pause screen the left soft key gives the question up and returns to the game
        // menu.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(9800, 2000);
        assertEquals(wrong + 1, Phone.getInt("wrongCount"));
        assertEquals(0, GameCanvas.stars);
        assertEquals(0, Phone.getInt("wrongStreak"));
        backToMainMenu();
    }

    @Test
    public void f_hardDifficultyTimesOutAQuestionAsWrong() throws Exception {
        openOptions();
        // The first option leads to the difficulty list (4800).
        Phone.choose(0);
        Phone.waitState(4800, 2000);
        Phone.choose(3); // Hard: 15 s
        optionsToMainMenu();
        newGameInFirstPack();
        int wrong = Phone.getInt("wrongCount");
        int index = Phone.getInt("questionIndex");
        // The wait allows two seconds past the 15 s clock; state 2448 follows the timeout, which
        // counts as wrong and moves the index on by one.
        Phone.waitState(2448, 17000);
        assertEquals(wrong + 1, Phone.getInt("wrongCount"));
        assertEquals(index + 1, Phone.getInt("questionIndex"));
        // The next question starts again with a fresh clock of at most 15 s.
        Phone.waitState(2420, 5000);
        assertTrue(Phone.getInt("m_nTimeTotSecond") <= 15);
        backToMainMenu();
        openOptions();
        Phone.choose(0);
        Phone.waitState(4800, 2000);
        Phone.choose(0); // no clock
        optionsToMainMenu();
        newGameInFirstPack();
        // With no clock, the question is still showing after 1.2 s and difficulty reads 0.
        Thread.sleep(1200);
        assertEquals(2420, GameCanvas.state);
        assertEquals(0, GameCanvas.difficulty);
        backToMainMenu();
    }

    @Test
    public void g_optionsSwitchLanguageSoundVibrationAndResetAfterConfirming() throws Exception {
        openOptions();
        // Option 3 opens the language list (10200); row 1 switches the texts to Spanish, and row 0
        // switches them back to English.
        Phone.choose(3);
        Phone.waitState(10200, 2000);
        Phone.choose(1);
        Phone.waitState(75, 2000);
        assertEquals("Jugar", GameCanvas.getText(1));
        Phone.choose(3);
        Phone.waitState(10200, 2000);
        Phone.choose(0);
        Phone.waitState(75, 2000);
        assertEquals("Play", GameCanvas.getText(1));
        // Row 1 of the sound screen (4900) turns music off, and row 1 of the vibration screen
        // (5000) turns vibration off.
        Phone.choose(1);
        Phone.waitState(4900, 2000);
        Phone.choose(1);
        Phone.waitState(75, 2000);
        assertFalse(GameCanvas.m_bMusicON);
        Phone.choose(2);
        Phone.waitState(5000, 2000);
        Phone.choose(1);
        Phone.waitState(75, 2000);
        assertFalse(GameCanvas.m_bVibrationON);
        GameCanvas.stars = 3;
        Phone.choose(4);
        Phone.waitState(9900, 2000);
        // The reset question (9900): the right soft key declines, and SELECT confirms and shows
        // state 10000.
        Phone.press(Phone.RIGHT_SOFT); // not confirmed: nothing is lost
        Phone.waitState(75, 2000);
        assertEquals(3, GameCanvas.stars);
        Phone.choose(4);
        Phone.waitState(9900, 2000);
        Phone.press(Phone.SELECT);
        Phone.waitState(10000, 2000);
        assertEquals(0, GameCanvas.stars);
        // Reset also clears profileCreated, so the next Play asks for a profile again.
        assertEquals(0, Phone.getInt("profileCreated"));
        assertEquals(0, ((int[]) Phone.get("packAnswered"))[0]);
        Phone.press(Phone.SELECT);
        optionsToMainMenu();
    }

    @Test
    public void h_infoShowsAboutHowToPlayAndControls() throws Exception {
        Phone.choose(4);
        Phone.waitState(5500, 2000);
        Phone.choose(0);
        Phone.waitState(4700, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(5500, 2000);
        Phone.choose(1);
        Phone.waitState(80, 2000);
        Phone.choose(0);
        Phone.waitState(82, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(81, 2000);
        Phone.choose(1);
        Phone.waitState(84, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(81, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(5500, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitMainMenu();
    }

    @Test
    public void i_whatIsSavedIsWhatIsLoaded() throws Exception {
        GameCanvas.stars = 12;
        Phone.set("userName", "Ana");
        ((int[]) Phone.get("packCorrect"))[2] = 45;
        Phone.set("firstRunDone", (byte) 1);
        // persist(true) saves and persist(false) loads; the fields are cleared in between, so the
        // asserts can only pass if the values came back from storage.
        MlearningMidlet.canvas.persist(true);
        GameCanvas.stars = 0;
        Phone.set("userName", "");
        ((int[]) Phone.get("packCorrect"))[2] = 0;
        MlearningMidlet.canvas.persist(false);
        assertEquals(12, GameCanvas.stars);
        assertEquals("Ana", Phone.get("userName"));
        assertEquals(45, ((int[]) Phone.get("packCorrect"))[2]);
        assertEquals(1, Phone.getInt("firstRunDone"));
    }

    /**
     * pendingTrack is private, so reflection reads the track number that the canvas's player was
     * last asked for.
     */
    private static int requestedTrack() throws Exception {
        java.lang.reflect.Field field = MidiPlayer.class.getDeclaredField("pendingTrack");
        field.setAccessible(true);
        return field.getInt(MlearningMidlet.canvas.mp);
    }

    @Test
    public void j_eachScreenAsksForItsTrack() throws Exception {
        openOptions();
        Phone.choose(1);
        Phone.waitState(4900, 2000);
        // Track numbers as the test expects them: 0 for the menus, 1 for a question, 2 after a
        // right answer (state 2430), 3 after a wrong one.
        Phone.choose(0); // sound on asks for the menu track
        Phone.waitState(75, 2000);
        assertTrue(GameCanvas.m_bMusicON);
        assertEquals(0, requestedTrack());
        optionsToMainMenu();
        newGameInFirstPack();
        // The short sleeps give the game time to ask for the track before it is read.
        Thread.sleep(200);
        assertEquals(1, requestedTrack());
        int correct = Phone.getInt("correctAnswer");
        Phone.press(Phone.answerKey(correct));
        Phone.press(Phone.SELECT);
        Phone.waitState(2430, 2000);
        Thread.sleep(200);
        assertEquals(2, requestedTrack());
        Phone.answer(false);
        assertEquals(3, requestedTrack());
        backToMainMenu();
    }

    @Test
    public void k_aMissingTrackLeavesTheOthersUnloadedAndTheStartGoesOn() throws Exception {
        // The player's class loaded where the first track can't be found.
        java.net.URLClassLoader loader = new java.net.URLClassLoader(
                new java.net.URL[] {MidiPlayer.class.getProtectionDomain().getCodeSource().getLocation()},
                getClass().getClassLoader()) {
            // MidiPlayer itself is defined by this loader rather than its parent, so a fresh copy
            // of the class is made with its own static fields, and resource lookups go through the
            // override below; all other classes still come from the parent.
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                return name.equals("MidiPlayer") ? findClass(name) : super.loadClass(name, resolve);
            }

            public java.net.URL getResource(String name) {
                // Only the menu track is hidden; all other resources resolve as usual.
                return name.endsWith("MENU.mid") ? null : super.getResource(name);
            }
        };
        final Class<?> player = loader.loadClass("MidiPlayer");
        // The player is built on a daemon thread joined for up to three seconds, so a constructor
        // that hangs fails the assert instead of blocking the test run.
        Thread start = new Thread() {
            public void run() {
                try {
                    player.newInstance();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        start.setDaemon(true);
        start.start();
        start.join(3000);
        assertFalse(start.isAlive());
        // trackData is read from the fresh class; a null second track shows that loading stopped
        // once the first track was missing.
        byte[][] tracks = (byte[][]) player.getField("trackData").get(null);
        assertEquals(null, tracks[1]);
    }
}
