/*
 * Drives the Memory activity under Robolectric with native graphics through the Board helper,
 * which taps card centres, samples the pixel at each cell's centre, reads the dealt layout by
 * reflection and reads the detail line. The tests cover the first deal, a mismatched turn, a match
 * leaving the board, ignored taps, the win screen and the next deal, and the clock timer ending
 * with the activity. Each check of a turned pair's aftermath must follow Board.waitForFlip,
 * because the pair only leaves the board or turns back once that wait has passed.
 */
package com.fenravan.apps.memory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
    /**
     * The ARGB pixel, opaque white, that show() reads at the centre of a cell whose card was
     * removed.
     */
    private static final int REMOVED = 0xffffffff;

    /**
     * Runs the activity through setup and wraps it in a Board; the columns and rows must match the
     * grid the app deals, or tapCard and show land on the wrong cells.
     */
    private static Board start(int columns, int rows) {
        return new Board(Robolectric.buildActivity(Memory.class).setup().get(), columns, rows);
    }

    /**
     * Linear scan for the first other index holding the same value; for {3, 1, 3, ...} card 0
     * gives 2. A value of -1 would match any other removed card, so callers skip those.
     */
    private static int partner(int[] cards, int card) {
        for (int other = 0; other < cards.length; other++)
            if (other != card && cards[other] == cards[card])
                return other;
        // Reached only when the value appears once, which would mean the deal is broken.
        throw new AssertionError("no pair for card " + card);
    }

    /**
     * The pattern spans the whole line, so only the digits remain: "   Turns: 1\tTime: 3 seconds"
     * gives 3. A line without that tail stays unchanged and parseInt throws.
     */
    private static int seconds(String text) {
        return Integer.parseInt(text.replaceAll(".*Time: (\\d+) seconds", "$1"));
    }

    @Test
    public void startDealsTenPairsFaceDownInTheNormalGridAndTheClockStopsWithTheApp() throws Exception {
        ActivityController<Memory> app = Robolectric.buildActivity(Memory.class).setup();
        Board board = new Board(app.get(), 4, 5);

        int[] cards = board.cards();
        // Sorting loses positions but keeps the multiset; cards() hands back a copy, so the game
        // is untouched.
        Arrays.sort(cards);
        assertArrayEquals(new int[] {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9}, cards);
        int[] backs = new int[20];
        Arrays.fill(backs, board.back("card back 1.png"));
        assertArrayEquals(backs, board.show());
        assertEquals("   Turns: 0\tTime: 0 seconds", board.details());

        app.destroy();
        final Timer clock = board.timer();
        // java.util.Timer refuses any schedule once cancelled, so this throw shows that destroying
        // the activity cancelled the clock's timer.
        assertThrows(IllegalStateException.class, () -> clock.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1000));
    }

    @Test
    public void aTurnShowsTwoIconsCountsOneTurnAndAMismatchTurnsBack() throws Exception {
        Board board = start(4, 5);
        int back = board.back("card back 1.png");
        int[] cards = board.cards();
        // Each value appears exactly twice, so if card 1 pairs card 0 then card 2 cannot, and the
        // pair is always a mismatch.
        int second = cards[1] != cards[0] ? 1 : 2;

        board.tapCard(0);
        int[] shown = board.show();
        assertNotEquals(back, shown[0]);
        assertEquals(back, shown[second]);
        board.tapCard(second);
        shown = board.show();
        assertNotEquals(back, shown[second]);
        // Without distinct centre pixels the later checks could not tell a turned card from
        // another icon.
        assertNotEquals("two icons look alike", shown[0], shown[second]);
        assertTrue(board.details().startsWith("   Turns: 1\tTime: "));

        Board.waitForFlip();
        shown = board.show();
        assertEquals(back, shown[0]);
        assertEquals(back, shown[second]);
        assertTrue(board.details().startsWith("   Turns: 1\tTime: "));
        // waitForFlip sleeps 1.25 s of real time, so a clock started by the first tap reads at
        // least 1.
        assertTrue("the clock runs from the first touch", seconds(board.details()) >= 1);
    }

    @Test
    public void aMatchLeavesTheBoardAndTapsOutsideTheGridOrOnARemovedCardDoNothing() throws Exception {
        Board board = start(4, 5);
        int back = board.back("card back 1.png");
        int[] cards = board.cards();
        int match = partner(cards, 0);
        // partner never returns 0, so other is neither card 0 nor its match.
        int other = match == 1 ? 2 : 1;

        board.tapCard(0);
        board.tapCard(match);
        int[] shown = board.show();
        assertEquals(shown[0], shown[match]);
        Board.waitForFlip();
        shown = board.show();
        assertEquals(REMOVED, shown[0]);
        assertEquals(REMOVED, shown[match]);

        board.tapCard(0);
        // Taps one pixel past the right edge of the grid, then one pixel below it.
        board.tap(board.columns * board.dim + 1, 1);
        board.tap(1, board.rows * board.dim + 1);
        shown = board.show();
        for (int card = 0; card < cards.length; card++)
            assertEquals(card == 0 || card == match ? REMOVED : back, shown[card]);

        board.tapCard(other);
        board.tapCard(match);
        shown = board.show();
        assertNotEquals(back, shown[other]);
        assertEquals(REMOVED, shown[match]);
        // Still one turn: had the removed card or an outside tap started a turn, tapping other
        // would have completed it and made two.
        assertTrue(board.details().startsWith("   Turns: 1\tTime: "));
    }

    @Test
    public void theLastPairShowsTheWinScreenAndTheNextTapDealsANewGame() throws Exception {
        // With mode 1 stored before the start, the app deals 12 cards, played here as 3 columns by
        // 4 rows.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putInt("mode", 1).commit();
        Board board = start(3, 4);
        int[] cards = board.cards();
        assertEquals(12, cards.length);
        for (int card = 0; card < cards.length; card++) {
            if (cards[card] == -1)
                continue;
            int match = partner(cards, card);
            board.tapCard(card);
            board.tapCard(match);
            // Marks both cards in the local copy so that the loop skips the partner when it
            // reaches it.
            cards[card] = cards[match] = -1;
            // Each pair must leave before the next turn; six waits of 1.25 s give the clock at
            // least 7.5 s.
            Board.waitForFlip();
        }

        final List<String> texts = new ArrayList<String>();
        Bitmap bitmap = Bitmap.createBitmap(board.surface.getWidth(), board.surface.getHeight(), Bitmap.Config.ARGB_8888);
        // Records drawText strings instead of pixels, in draw order; only this overload is
        // captured.
        board.surface.draw(new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        assertEquals("Turns: 6", texts.get(0));
        assertTrue(texts.get(1), seconds(texts.get(1)) >= 6);
        View details = board.activity.findViewById(R.id.GameDetails);
        assertEquals(View.INVISIBLE, details.getVisibility());

        // Any tap on the win screen deals afresh, with the detail line reset and visible again.
        board.tap(1, 1);
        int[] backs = new int[12];
        Arrays.fill(backs, board.back("card back 1.png"));
        assertArrayEquals(backs, board.show());
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals("   Turns: 0\tTime: 0 seconds", board.details());
    }
}
