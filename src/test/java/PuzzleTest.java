/*
 * Runs the rewards shop and its jigsaw round in the live MIDlet. The tests chain in name order: c
 * opens the round, and d to g move GameCanvas.puzzleRound's cursor and tiles directly, let a few
 * frames pass and check what the round made of it. h then leaves the round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rewards shop and its jigsaw round, through the running MIDlet. Tests run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest {
    @Before
    public void boot() throws Exception {
        Phone.boot();
    }

    private static void openShop() throws Exception {
        Phone.waitMainMenu();
        Phone.choose(2);
        Phone.waitState(2506, 2000);
    }

    /** Lets the round play a few frames after the test has moved its pieces. */
    private static void frames() throws InterruptedException {
        Thread.sleep(250);
    }

    @Test
    public void a_theLockedRewardCannotBeBought() throws Exception {
        // Five stars would pay the price, so only the lock keeps SELECT on the shop screen, 2506.
        GameCanvas.stars = 5;
        openShop();
        Phone.press(Phone.SELECT);
        assertEquals(2506, GameCanvas.state);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void b_theHundredthRightAnswerUnlocksTheRewardAndPlayGoesOn() throws Exception {
        Phone.waitMainMenu();
        Phone.choose(0);
        Phone.waitState(7300, 2000);
        Phone.profileIfAsked('2');
        Phone.waitState(95, 2000);
        ((int[]) Phone.get("packAnswered"))[0] = 120;
        ((int[]) Phone.get("packCorrect"))[0] = 99;
        // With 99 of 120 right on pack 0, set just above, the next right answer is the hundredth.
        Phone.choose(0);
        Phone.waitState(9800, 2000);
        Phone.choose(0); // Continue
        Phone.waitState(2420, 3000);
        assertEquals(0, ((byte[]) Phone.get("rewardsUnlocked"))[0]);
        Phone.answer(true);
        // Phone.answer presses SELECT on the notice only before answering, so the test handles
        // 4600 itself.
        Phone.waitState(4600, 2000);
        assertEquals(1, ((byte[]) Phone.get("rewardsUnlocked"))[0]);
        Phone.press(Phone.SELECT);
        Phone.waitState(2420, 3000);
        // The right soft key leads to 2424, whose left soft key returns to 9800; two right soft
        // presses then reach the main menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(2424, 2000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(9800, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(95, 2000);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void c_withoutStarsTheShopSaysSoAndWithThemThePriceOpensThePuzzle() throws Exception {
        GameCanvas.stars = 0;
        openShop();
        // With no stars the shop shows 2508; with two, SELECT shows the price on 2512, and a
        // second SELECT opens the round, 7400, at the cost of one star.
        Phone.press(Phone.SELECT);
        Phone.waitState(2508, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(2506, 2000);
        GameCanvas.stars = 2;
        Phone.press(Phone.SELECT);
        Phone.waitState(2512, 2000);
        Phone.press(Phone.SELECT);
        Phone.waitState(7400, 2000);
        assertEquals(1, GameCanvas.stars);
        assertTrue(GameCanvas.puzzleRound.scoreAllowed);
        // The round queues track 4 on the canvas's MidiPlayer, whose private field is read by
        // reflection.
        java.lang.reflect.Field track = MidiPlayer.class.getDeclaredField("pendingTrack");
        track.setAccessible(true);
        assertEquals(4, track.getInt(MlearningMidlet.canvas.mp));
    }

    @Test
    public void d_theCursorMovesWhileHeldAndAPickedTileFollowsItOnTop() throws Exception {
        AssetManager round = GameCanvas.puzzleRound;
        int x = round.cursor.x;
        // Holding RIGHT for 500 ms moves the cursor at least 9 px, so the movement repeats while
        // the key is held.
        Phone.hold(Phone.RIGHT, 500);
        assertTrue(round.cursor.x >= x + 9);
        // Over a tile, fire picks the top one; it is drawn last from then on.
        round.cursor.x = round.tiles[3].x + round.tileWidth / 2;
        round.cursor.y = round.tiles[3].y + round.tileHeight / 2;
        frames();
        Sprite top = round.tiles[round.hoveredIndex];
        Phone.hold(Phone.SELECT, 150);
        // The picked tile moves to the last slot, 16, and so is drawn last; the slots run from 1
        // to 16, and 0 means nothing is in hand.
        assertEquals(16, round.selectedIndex);
        assertSame(top, round.tiles[16]);
        round.cursor.y += 12;
        frames();
        // The held tile follows with its centre on the cursor, so 12 px down moves its top 12 px
        // down.
        assertEquals(round.cursor.y - (round.tileHeight >> 1), top.y);
    }

    @Test
    public void e_aDropSnapsToTheCellItOverlapsMost() throws Exception {
        AssetManager round = GameCanvas.puzzleRound;
        Sprite held = round.tiles[round.selectedIndex];
        // 5 px over column 0 and 4 px over row 1: most of it lies in column 1, row 2.
        round.cursor.x = round.boardX + round.tileWidth - 5 + (round.tileWidth >> 1);
        round.cursor.y = round.boardY + 2 * round.tileHeight - 4 + (round.tileHeight >> 1);
        frames();
        // The drop snaps the tile's corner to column 1, row 2 and empties the hand.
        Phone.hold(Phone.SELECT, 150);
        assertEquals(0, round.selectedIndex);
        assertEquals(round.boardX + round.tileWidth, held.x);
        assertEquals(round.boardY + 2 * round.tileHeight, held.y);
    }

    @Test
    public void f_solvedOnlyWithEveryTileWithinToleranceAndNoneInHand() throws Exception {
        AssetManager round = GameCanvas.puzzleRound;
        for (int k = 1; k <= 16; k++) {
            // Every tile is put on its target, then tile 1 is pushed 10 px off, which counts as
            // wrong: 15 of 16 are right.
            round.tiles[k].x = round.boardX + round.tileTargetX[k];
            round.tiles[k].y = round.boardY + round.tileTargetY[k];
        }
        round.tiles[1].x += 10;
        frames();
        assertEquals(15, round.correctCount);
        // The last tile is picked up and held right over its cell: not solved while in hand.
        round.cursor.x = round.tiles[16].x + (round.tileWidth >> 1);
        round.cursor.y = round.tiles[16].y + (round.tileHeight >> 1);
        frames();
        Phone.hold(Phone.SELECT, 150);
        // At 9 px off, tile 1 counts again, so the tolerance reaches at least 9 px; all 16 are
        // right, but with one tile in hand the round is not solved.
        round.tiles[1].x -= 1;
        frames();
        assertEquals(16, round.correctCount);
        assertFalse(round.gameOver);
        Phone.hold(Phone.SELECT, 150);
        frames();
        assertTrue(round.gameOver);
        assertEquals(1, round.solvedFlag);
        // The next confirm scores one and brings a new picture.
        Sprite old = round.tiles[1];
        // The left soft key confirms: the score becomes 1 and tile 1 is a new Sprite.
        Phone.hold(Phone.LEFT_SOFT, 150);
        frames();
        assertEquals(1, round.score);
        assertFalse(round.gameOver);
        assertNotSame(old, round.tiles[1]);
    }

    @Test
    public void g_theClockBorrowsMinutesAndEndsTheRoundWhichLivesRetry() throws Exception {
        AssetManager round = GameCanvas.puzzleRound;
        // Traced: minutes 1 and seconds 60, after one tick, read 0 and 59, so seconds at 60 borrow
        // a minute; at minutes 0 the same tick ends the round.
        round.minutes = 1;
        round.seconds = 60;
        round.lastTickMillis -= 1000;
        frames();
        assertEquals(0, round.minutes);
        assertEquals(59, round.seconds);
        round.seconds = 60;
        round.lastTickMillis -= 1000;
        frames();
        assertTrue(round.gameOver);
        String picture = round.imagePath;
        // SELECT after the time-out leaves lives at 1 and restarts the same picture with six
        // minutes.
        Phone.hold(Phone.SELECT, 150);
        frames();
        assertEquals(1, round.lives);
        assertFalse(round.gameOver);
        assertEquals(6, round.minutes); // difficulty 1: six minutes
        assertEquals(picture, round.imagePath);
        // With no lives left, a time-out and SELECT end on 2516, one star richer, with the score
        // of 1 from test f in the texts.
        round.lives = 0;
        round.minutes = 0;
        round.seconds = 60;
        round.lastTickMillis -= 1000;
        frames();
        int stars = GameCanvas.stars;
        Phone.hold(Phone.SELECT, 150);
        Phone.waitState(2516, 2000);
        assertEquals(stars + 1, GameCanvas.stars);
        assertEquals("Puzzle finished. 1", GameCanvas.m_szCategory);
        assertEquals("Score: 1", GameCanvas.g_szFinalResult);
        Phone.hold(Phone.SELECT, 150);
        Phone.waitState(2506, 2000);
    }

    @Test
    public void h_theBackKeyLeavesTheRoundToTheResultAndTheMainMenu() throws Exception {
        // One star is the price seen in test c, so the round opens again; its back key ends on the
        // result with score 0, and the result's back key ends on the main menu.
        GameCanvas.stars = 1;
        Phone.hold(Phone.SELECT, 150);
        Phone.waitState(2512, 2000);
        Phone.hold(Phone.SELECT, 150);
        Phone.waitState(7400, 2000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(2516, 2000);
        assertEquals("Puzzle finished. 0", GameCanvas.m_szCategory);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(50, 2000);
    }
}
