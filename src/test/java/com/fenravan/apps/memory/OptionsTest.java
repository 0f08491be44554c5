/*
 * Robolectric tests for the Memory activity's options menu and its About and Options dialogs. Each
 * test starts a fresh activity with start, opens a dialog through choose, then drives it with
 * press, pick or card clicks, reading the icon label after the main looper has run what the click
 * posted. Board taps and reads the game surface to check that Select applies mode, card back and
 * icons, and that a later start restores them. IconLibrary's mode and subset iterator are read
 * directly to check what Cancel leaves behind.
 */
package com.fenravan.apps.memory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenravan.apps.memory.icons.IconLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/**
 * Native graphics makes the surface draw real pixels, which Board.show compares against the card
 * back asset.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest {

    private static Memory start() {
        return Robolectric.buildActivity(Memory.class).setup().get();
    }

    private static Dialog choose(Memory memory, int item) {
        // clickMenuItem is true only when the activity handled the item, so an unhandled id fails
        // here rather than at getLatestDialog.
        assertTrue(shadowOf(memory).clickMenuItem(item));
        // Showing the dialog may be posted, so the looper is drained before the latest dialog is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String press(Dialog options, int button) {
        options.findViewById(button).performClick();
        // Advancing the looper clock 100 ms runs work the click posted, so the returned label
        // reflects the new subset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return label(options);
    }

    private static String pick(Dialog options, int mode) {
        ((Spinner) options.findViewById(R.id.ModeSpinner)).setSelection(mode);
        // The spinner reports its new selection through the looper, so the label is read only
        // after idling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return label(options);
    }

    private static String label(Dialog options) {
        return ((TextView) options.findViewById(R.id.IconLabel)).getText().toString();
    }

    private static int highlight(View card) {
        Drawable background = card.getBackground();
        // A card with no background counts as transparent; a highlighted one is expected to carry
        // a ColorDrawable.
        return background == null ? Color.TRANSPARENT : ((ColorDrawable) background).getColor();
    }

    @Test
    public void theMenuListsOptionsAndAbout() {
        Memory memory = start();
        Menu menu = new RoboMenu(memory);
        assertTrue(memory.onCreateOptionsMenu(menu));
        assertEquals(2, menu.size());
        assertEquals("Options", menu.findItem(R.id.MenuOption).getTitle().toString());
        assertEquals("About", menu.findItem(R.id.MenuAbout).getTitle().toString());
    }

    @Test
    public void aboutShowsNameAndVersionAndOkClosesIt() {
        Dialog about = choose(start(), R.id.MenuAbout);
        assertEquals("Memory V1.0", ((TextView) about.findViewById(R.id.TextView01)).getText().toString());
        about.findViewById(R.id.AboutOK).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void difficultySwitchesTheModeAndThePreviewRows() {
        Dialog options = choose(start(), R.id.MenuOption);
        IconPreview preview = options.findViewById(R.id.ImagePreview);
        int width = preview.getWidth();
        assertEquals("Baked Goods 1", label(options));
        // The preview height is width/5 per row: with width 600 it is 240 by default, 360 in mode
        // 4, and 100 (width/6) in mode 1.
        assertEquals(width / 5 * 2, preview.getHeight());

        assertEquals("Baked Goods 1", pick(options, 2));
        assertEquals(4, IconLibrary.getMode());
        assertEquals(width / 5 * 3, preview.getHeight());
        pick(options, 0);
        assertEquals(1, IconLibrary.getMode());
        assertEquals(width / 6, preview.getHeight());
    }

    @Test
    public void prevAndNextStepThroughTheSubsetsWrappingAtBothEnds() {
        Dialog options = choose(start(), R.id.MenuOption);
        // Prev from the first subset wraps to the last one, and Next from there wraps back.
        assertEquals("Wild Animals 3", press(options, R.id.ButtonPrev));
        assertEquals("Baked Goods 1", press(options, R.id.ButtonNext));
        assertEquals("Baked Goods 2", press(options, R.id.ButtonNext));
        for (int step = 0; step < 4; step++)
            press(options, R.id.ButtonNext);
        // After Baked Goods 2 the four steps plus this one make six Nexts from the start, landing
        // on Bugs.
        assertEquals("a set of one subset is not numbered", "Bugs", press(options, R.id.ButtonNext));
    }

    @Test
    public void theCardBacksScrollInARowAndATapHighlightsTheTappedOneAlone() {
        Dialog options = choose(start(), R.id.MenuOption);
        LinearLayout row = options.findViewById(R.id.cardLayout);
        assertEquals(25, row.getChildCount());
        assertTrue(row.getParent() instanceof HorizontalScrollView);
        // The row is wider than its scroll view, so some backs are only reachable by scrolling.
        assertTrue(row.getWidth() > ((View) row.getParent()).getWidth());
        // Before any click the first back is the highlighted one.
        assertEquals(Color.CYAN, highlight(row.getChildAt(0)));

        row.getChildAt(4).performClick();
        for (int card = 0; card < 25; card++) {
            assertEquals(card == 4 ? Color.CYAN : Color.TRANSPARENT, highlight(row.getChildAt(card)));
            assertEquals(card == 4, row.getChildAt(card).isSelected());
        }
    }

    @Test
    public void selectAppliesModeCardBackAndIconsAndTheNextStartRestoresThem() throws Exception {
        Memory memory = start();
        Board before = new Board(memory, 4, 5);
        before.tapCard(0);
        // Two taps leave a turned pair pending when the options are applied.
        before.tapCard(1);
        Dialog options = choose(memory, R.id.MenuOption);
        pick(options, 2);
        press(options, R.id.ButtonNext);
        // After picking mode 4 the label still shows Baked Goods 1, so two Nexts reach Birds 1.
        assertEquals("Birds 1", press(options, R.id.ButtonNext));
        ((LinearLayout) options.findViewById(R.id.cardLayout)).getChildAt(4).performClick();
        press(options, R.id.ButtonSel);
        assertFalse(options.isShowing());

        // Mode 4 deals a 5 by 6 board, 30 cards or 15 pairs, which is why icons 0 to 15 of Birds
        // are expected.
        Board board = new Board(memory, 5, 6);
        assertEquals(30, board.cards().length);
        int[] backs = new int[30];
        // The fifth back, child 4, is expected to be the asset card back 5.png, face down on every
        // cell.
        Arrays.fill(backs, board.back("card back 5.png"));
        assertArrayEquals(backs, board.show());
        assertTrue(board.icons().sameAs(IconLibrary.getSet("Birds").getIconSubset(0, 15)));
        // Lets the dropped pending turn's delay pass before new taps.
        Board.waitForFlip();
        board.tapCard(0);
        board.tapCard(1);
        board.show();
        // A count of one shows the earlier two taps neither count nor block this turn.
        assertTrue("a turn still plays after the pending one was dropped", board.details().startsWith("   Turns: 1\t"));

        // A second activity must read back the chosen board size, card back and subset.
        Memory again = start();
        Board restored = new Board(again, 5, 6);
        assertEquals(30, restored.cards().length);
        assertArrayEquals(backs, restored.show());
        assertEquals("Birds 1", label(choose(again, R.id.MenuOption)));
    }

    @Test
    public void cancelClosesAndRollsBackModeAndSubsetWhileTheBoardStays() throws Exception {
        Memory memory = start();
        Board board = new Board(memory, 4, 5);
        int[] cards = board.cards();
        Dialog options = choose(memory, R.id.MenuOption);
        press(options, R.id.ButtonNext);
        press(options, R.id.ButtonPrev);
        press(options, R.id.ButtonPrev);
        pick(options, 2);
        press(options, R.id.ButtonNext);
        press(options, R.id.ButtonCancel);
        assertFalse(options.isShowing());

        // Mode 2 and iterator 0 are the starting Baked Goods 1 state, so Cancel undid both the
        // subset steps and the mode pick.
        assertEquals(2, IconLibrary.getMode());
        assertEquals(0, IconLibrary.getCurrentIterator());
        // Cancel leaves the dealt cards untouched.
        assertArrayEquals(cards, board.cards());
        assertEquals("Baked Goods 1", label(choose(memory, R.id.MenuOption)));
    }

    @Test
    public void aNewModeKeepsTheSetShowingOrTheOneBeforeWhenThatSetLacksTheModesIcons() {
        Dialog options = choose(start(), R.id.MenuOption);
        for (int step = 0; step < 4; step++)
            press(options, R.id.ButtonNext);
        assertEquals("Birds 2", label(options));
        // Birds 2 has no mode 4 icons, so the pick falls back to Birds 1 of the same set.
        assertEquals("Birds 1", pick(options, 2));
        press(options, R.id.ButtonNext);
        // Two Nexts from Birds 1 skip Bugs and Reptiles, which lack mode 4 subsets.
        assertEquals("bugs and reptiles have no hard subset", "Drawing 1", press(options, R.id.ButtonNext));
        assertEquals("Drawing 1", pick(options, 1));
        // In mode 2 Bugs is reachable again, one step before Drawing 1.
        assertEquals("Bugs", press(options, R.id.ButtonPrev));
        // Switching Bugs to mode 4 moves back to Birds 1, the nearest earlier subset the mode has.
        assertEquals("Birds 1", pick(options, 2));
    }
}
