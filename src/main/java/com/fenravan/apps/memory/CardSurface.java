/*
 * Runs a memory card game on one view: scrambleCards deals pairs into a grid of cells, taps flip
 * two cards, and FlipTask later removes a matching pair or turns the pair back face down. Size and
 * difficulty set the grid geometry in calculateDimensions, which also redeals. The game state, the
 * flipped indices and mGameCounter are shared by the touch code, the delayed flip and a
 * once-a-second timer, and each path only asks mRefreshHandler to redraw. setDetailView must be
 * called before the first draw, because onDraw writes the turn and time text to it. Once every
 * cell is removed, a win screen shows until the next touch starts a new deal.
 */
package com.fenravan.apps.memory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenravan.apps.memory.icons.IconLibrary;
import com.fenravan.apps.memory.icons.IconSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class CardSurface extends ImageView {

    /**
     * One entry per grid cell, indexed row * columns + col, holding a pair id from 0 to cardCount
     * / 2 - 1, or -1 once that card has been matched and removed.
     */
    private int mCardLayout[] = null;
    private Bitmap mCardBitmap = null;
    private Bitmap mEmptyCardBitmap = null;
    private Bitmap mIconSets = null;
    private Bitmap mWinBitmap = null;

    private Rect mCardBackRect;
    private Rect mBlankCardRect;

    private long mPressStarted = 0;

    private enum STATE {
        NOT_INITIALIZED, GAME_IN_PROGRESS, GAME_WON
    };
    /**
     * NOT_INITIALIZED lasts until scrambleCards first runs with a layout, and onDraw draws only
     * the white background in that state.
     */
    private STATE mGameState = STATE.NOT_INITIALIZED;

    /**
     * Cell indices of the face-up cards, with -1 for none; the second is set only while a FlipTask
     * is pending, which blocks further flips.
     */
    private int mFlippedCard1 = -1;
    private int mFlippedCard2 = -1;
    private Timer mCardTimer = new Timer();

    /**
     * Set when a touch on the win screen starts a new deal, so the rest of that gesture neither
     * starts the clock nor flips a card.
     */
    private boolean mIgnoreNextUp = false;
    private int mTurnCount = 0;
    /**
     * 0 means the clock has not started; during play it holds the start time in milliseconds, and
     * after a win it holds the elapsed seconds.
     */
    private long mGameCounter = 0;

    private TextView mDetailView = null;

    /**
     * Columns and rows of the grid for each level; each product is even (12, 20 and 30 cards), so
     * every card has a partner.
     */
    public enum Difficulty {
        EASY(3, 4), NORMAL(4, 5), HARD(5, 6);

        private final int cardCount;
        private final int columns;
        private final int rows;

        private Difficulty(int c, int r) {
            this.cardCount = c * r;
            this.columns = c;
            this.rows = r;
        }

        public int getCardCount() {
            return cardCount;
        }

        public int getColumns() {
            return columns;
        }

        public int getRows() {
            return rows;
        }
    }

    private Difficulty mCurrentDifficulty = Difficulty.NORMAL;

    private int mCardDimension = 0;

    /**
     * Icon slices of the icon set bitmap, indexed by pair id, and per-cell card and icon
     * rectangles, indexed like mCardLayout.
     */
    private Rect[] mIconSources = null;
    private Rect[] mIconDestinations = null;
    private Rect[] mCardDestinations = null;

    private String mCardBackAsset = "card back 1.png";

    /**
     * Runs through mRefreshHandler on the view's thread one second after the second card of a
     * turn is shown, so it never races taps or a new layout. A matching pair is removed by setting
     * both cells to -1; either way both flipped indices go back to -1 so the next tap starts a new
     * pair. setIconSet drops a pending task along with the pair it would turn.
     */
    private class FlipTask implements Runnable {

        @Override
        public void run() {
            if (mCardLayout[mFlippedCard1] == mCardLayout[mFlippedCard2]) {
                mCardLayout[mFlippedCard1] = -1;
                mCardLayout[mFlippedCard2] = -1;

                mFlippedCard1 = -1;
                mFlippedCard2 = -1;

                checkForWin();

                mRefreshHandler.sendEmptyMessage(0);
            }
            else {
                mFlippedCard1 = -1;
                mFlippedCard2 = -1;

                mRefreshHandler.sendEmptyMessage(0);
            }
        }

    }
    /**
     * The size from the first onSizeChanged, kept so setMode can rebuild the grid for a new
     * difficulty without waiting for a layout.
     */
    private int mMaxWidth = 0;
    private int mMaxHeight = 0;

    /***************************************************************************
     * Constructor(s)
     **************************************************************************/
    public CardSurface(Context context) {
        super(context);
        setup(context);
    }

    public CardSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public CardSurface(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    /**
     * Loads the default card back, the face-up card frame and the win image from assets; a failed
     * load is printed and leaves that bitmap null.
     */
    private void setup(Context context) {
        setFocusable(true);
        try {
            try (InputStream in = context.getResources().getAssets().open("card back 1.png")) {
                mCardBitmap = BitmapFactory.decodeStream(in);
            }
            mCardBackRect = new Rect(0, 0, mCardBitmap.getWidth(), mCardBitmap.getHeight());

            try (InputStream in = context.getResources().getAssets().open("empty_card.png")) {
                mEmptyCardBitmap = BitmapFactory.decodeStream(in);
            }
            mBlankCardRect = new Rect(0, 0, mEmptyCardBitmap.getWidth(), mEmptyCardBitmap.getHeight());

            try (InputStream in = context.getResources().getAssets().open("win_screen.png")) {
                mWinBitmap = BitmapFactory.decodeStream(in);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Ticks once a second to refresh the elapsed-time text. It skips until the first touch
        // sets mGameCounter, and it skips outside GAME_IN_PROGRESS. onDetachedFromWindow ends it.
        mCardTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (mGameCounter == 0)
                    return;

                if (mGameState == STATE.GAME_IN_PROGRESS)
                    mRefreshHandler.sendEmptyMessage(0);
            }

        }, 1000, 1000);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the once-a-second timer thread so it no longer sends refresh messages after the
        // view leaves its window.
        mCardTimer.cancel();
    }

    /**
     * Flags other than the three known ones keep the current difficulty, and an unchanged
     * difficulty does nothing; getParent() needs the view to be attached.
     */
    public void setMode(int mode) {
        Difficulty newDifficulty = mCurrentDifficulty;

        if (mode == IconSet.FLAG_EASY)
            newDifficulty = Difficulty.EASY;
        else if (mode == IconSet.FLAG_NORMAL)
            newDifficulty = Difficulty.NORMAL;

        else if (mode == IconSet.FLAG_HARD)
            newDifficulty = Difficulty.HARD;

        if (newDifficulty != mCurrentDifficulty) {
            // Once a size is known, calling onSizeChanged with old sizes of 0 reruns its
            // first-size branch, which narrows the width for the new column count and rebuilds and
            // redeals the grid.
            if (mMaxWidth != 0 && mMaxHeight != 0) {
                Log.i("Test", "requesting new layout");
                mCurrentDifficulty = newDifficulty;

                onSizeChanged(mMaxWidth, mMaxHeight, 0, 0);
                getParent().requestLayout();
            }
            else {
                mCurrentDifficulty = newDifficulty;
                getParent().requestLayout();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Log.i("Test", String.format("onSizeChanged(%d, %d, %d, %d)", w, h, oldw, oldh));

        // Only the first size, or a call from setMode, records the full size and trims the
        // measured width to whole cards; e.g. 480x800 on NORMAL gives dim = min(120, 160) = 120
        // and a width of 480.
        if (oldw == 0 && oldh == 0) {
            mMaxWidth = w;
            mMaxHeight = h;

            int dimX = w / mCurrentDifficulty.columns;
            int dimY = h / mCurrentDifficulty.rows;

            int dim = Math.min(dimX, dimY);

            Log.i("Test", String.format("onSizeChanged: setting width=%d height=%d dim=%d", dim
                    * mCurrentDifficulty.columns, h, dim));
            setMeasuredDimension(dim * mCurrentDifficulty.columns, h);
        }
        calculateDimensions();
    }

    /**
     * Rebuilding the arrays throws away the current deal, so scrambleCards is needed before
     * drawing; the cell size is the smaller of the column and row shares, keeping cards square.
     */
    private void calculateDimensions() {

        int dimX = getWidth() / mCurrentDifficulty.columns;
        int dimY = getHeight() / mCurrentDifficulty.rows;

        mCardDimension = Math.min(dimX, dimY);

        Log.i("Test", String.format("calculateDimensions: width=%d height=%d mDim=%d", getWidth(),
                getHeight(), mCardDimension));

        mCardLayout = new int[mCurrentDifficulty.cardCount];
        mCardDestinations = new Rect[mCurrentDifficulty.cardCount];
        mIconDestinations = new Rect[mCurrentDifficulty.cardCount];

        for (int col = 0; col < mCurrentDifficulty.columns; col++) {
            for (int row = 0; row < mCurrentDifficulty.rows; row++) {
                // With mCardDimension 120, col 1 and row 2 give the card rectangle (120, 240, 240,
                // 360), and the icon rectangle is inset by 4 pixels to (124, 244, 236, 356).
                Rect dest = new Rect(mCardDimension * col, mCardDimension * row, mCardDimension
                        * (col + 1), mCardDimension * (row + 1));
                Rect iconDest = new Rect(mCardDimension * col + 4,
                        mCardDimension * row + 4, mCardDimension
                                * (col + 1) - 4, mCardDimension
                                * (row + 1) - 4);
                mCardDestinations[row * mCurrentDifficulty.columns + col] = dest;
                mIconDestinations[row * mCurrentDifficulty.columns + col] = iconDest;
            }
        }

        scrambleCards();
        invalidate();
    }

    public void setDetailView(TextView view) {
        mDetailView = view;
        mDetailView.setTextColor(Color.BLACK);
    }

    public String getCardBack() {
        return mCardBackAsset;
    }

    public void setCardBack(String asset) {
        if (!mCardBackAsset.equals(asset)) {
            mCardBackAsset = asset;
            try (InputStream in = getContext().getResources().getAssets().open(asset)) {
                mCardBitmap = BitmapFactory.decodeStream(in);
                mCardBackRect = new Rect(0, 0, mCardBitmap.getWidth(), mCardBitmap.getHeight());
                invalidate();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isCardBack(String asset) {
        return mCardBackAsset.equals(asset);
    }

    /**
     * Slices the bitmap into equal-width icons across its full height, then redeals; the number of
     * icons comes from IconSet.ICONS_IN_SET for the current IconLibrary mode.
     */
    public void setIconSet(Bitmap bitmap) {
        mIconSets = bitmap;

        int width = mIconSets.getWidth();
        int iconCount = IconSet.ICONS_IN_SET[IconLibrary.getMode()];
        // Integer division: a 1000-pixel-wide strip with 10 icons gives 100-pixel slices, so icon
        // 3 spans x 300 to 400, and any leftover pixels at the right end are never drawn.
        int iconWidth = width / iconCount;
        int height = mIconSets.getHeight();

        mIconSources = new Rect[iconCount];

        for (int index = 0; index < iconCount; index++) {
            Rect src = new Rect(index * iconWidth, 0, (index + 1) * iconWidth, height);
            mIconSources[index] = src;
        }

        // A new icon set restarts the game: no flipped cards or pending flip, zero turns, and the
        // clock waits for the next touch.
        mRefreshHandler.removeCallbacksAndMessages(null);
        mFlippedCard1 = -1;
        mFlippedCard2 = -1;
        mTurnCount = 0;
        mGameCounter = 0;

        // The win screen hides the detail view, so a new icon set shown after a win makes it
        // visible again.
        if (mGameState == STATE.GAME_WON)
            mDetailView.setVisibility(View.VISIBLE);

        scrambleCards();
        invalidate();
    }

    /**
     * Does nothing until calculateDimensions has created mCardLayout; otherwise it puts the game
     * back in progress with no cards removed.
     */
    public void scrambleCards() {
        Random rand = new Random();

        if (mCardLayout != null) {
            int index;

            for (index = 0; index < mCurrentDifficulty.cardCount; index++) {
                mCardLayout[index] = -1;
            }

            // Each index goes to a random empty cell, and index-- retries the same index when the
            // cell is already filled; index / 2 gives each pair id to exactly two cells, e.g. 20
            // cards get ids 0 to 9.
            for (index = 0; index < mCurrentDifficulty.cardCount; index++) {
                int position = rand.nextInt(mCurrentDifficulty.cardCount);

                if (mCardLayout[position] == -1) {
                    mCardLayout[position] = index / 2;
                }
                else
                    index--;
            }

            mGameState = STATE.GAME_IN_PROGRESS;
        }
    }

    /**
     * Created without a Looper argument, so messages from the timer thread or FlipTask are handled
     * on the thread that built the view, where invalidate is allowed.
     */
    private Handler mRefreshHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            CardSurface.this.invalidate();
        }
    };

    /**
     * While playing, removed cells stay white, face-up cells show the frame plus their icon, and
     * every other cell shows the card back.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Paint p = new Paint();

        canvas.drawColor(Color.WHITE);

        if (mGameState == STATE.GAME_IN_PROGRESS) {
            for (int col = 0; col < mCurrentDifficulty.columns; col++) {
                for (int row = 0; row < mCurrentDifficulty.rows; row++) {
                    // Same row-major index that calculateDimensions used to store the rectangles.
                    int cardCell = col + (row * mCurrentDifficulty.columns);

                    if (mCardLayout[cardCell] != -1) {
                        if (cardCell == mFlippedCard1 || cardCell == mFlippedCard2) {
                            canvas.drawBitmap(mEmptyCardBitmap, mBlankCardRect,
                                    mCardDestinations[cardCell], p);
                            canvas.drawBitmap(mIconSets, mIconSources[mCardLayout[cardCell]],
                                    mIconDestinations[cardCell], p);
                        }
                        else
                            canvas.drawBitmap(mCardBitmap, mCardBackRect, mCardDestinations[cardCell],
                                    p);
                    }
                }
            }

            // Elapsed whole seconds since the first touch, redrawn by the timer tick each second.
            if (mGameCounter != 0) {
                long gameTime = (System.currentTimeMillis() - mGameCounter) / 1000;
                mDetailView.setText(String.format("   Turns: %d\tTime: %d seconds", mTurnCount,
                        gameTime));
            }
            else
                mDetailView.setText(String.format("   Turns: %d\tTime: 0 seconds", mTurnCount));

        }
        else if (mGameState == STATE.GAME_WON) {
            Rect winSrc = new Rect(0, 0, mWinBitmap.getWidth(), mWinBitmap.getHeight());
            Rect winDest = new Rect();

            // scale the win screen to the view width, shrinking it if it
            // would overlap the detail view
            final int Y_OFFSET = 60;
            // The ratio leaves Y_OFFSET pixels below the image for text: a 400x300 image gives 360
            // / 400 = 0.9, so a 480-wide view gets height 432, or less if the detail view would
            // not fit.
            final float ASPECT_RATIO = (float) (mWinBitmap.getHeight() + Y_OFFSET) / mWinBitmap.getWidth();
            int displayWidth = getWidth();
            int displayHeight = getHeight();
            int detailHeight = mDetailView.getHeight();
            int modifiedWidth = displayWidth;
            int modifiedHeight = (int) (displayWidth * ASPECT_RATIO);
            if (modifiedHeight + detailHeight > displayHeight) {
                modifiedHeight = (displayHeight - detailHeight);
                modifiedWidth = (int) (modifiedHeight / ASPECT_RATIO );
            }

            // center the image horizontally in the container
            winDest.left = (getWidth() - modifiedWidth) / 2;
            winDest.right = winDest.left + modifiedWidth;
            winDest.top = 0;
            // The image ends Y_OFFSET above modifiedHeight, and the turns and time lines are drawn
            // at that bottom edge and 30 pixels below it.
            winDest.bottom = modifiedHeight - Y_OFFSET;

            p.setTextSize(p.getTextSize() * 2);
            p.setFlags(Paint.FAKE_BOLD_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            canvas.drawBitmap(mWinBitmap, winSrc, winDest, p);
            mDetailView.setVisibility(View.INVISIBLE);

            String sTurns = String.format("Turns: %d", mTurnCount);
            float width = p.measureText(sTurns, 0, sTurns.length());
            canvas.drawText(sTurns, (getWidth() - width) / 2, winDest.bottom, p);

            // At this point checkForWin has already turned mGameCounter into seconds, so it is
            // printed directly.
            String sTime = String.format("Time: %d seconds", mGameCounter);
            width = p.measureText(sTime, 0, sTime.length());
            canvas.drawText(sTime, (getWidth() - width) / 2, winDest.bottom + 30, p);
        }
    }

    /**
     * Any cell still holding a pair id means cards remain, and the method returns without a state
     * change.
     */
    private void checkForWin() {
        for (int x = 0; x < mCurrentDifficulty.cardCount; x++)
            if (mCardLayout[x] != -1)
                return;

        mGameState = STATE.GAME_WON;
        // Converts the start timestamp to elapsed seconds, e.g. a win 95400 ms after the start
        // leaves 95.
        mGameCounter = System.currentTimeMillis() - mGameCounter;
        mGameCounter /= 1000;
    }

    /**
     * Returns false for taps outside the grid or on removed cells and true otherwise, including
     * repeat taps on the first card or taps while a flip is pending, which change nothing.
     */
    private boolean checkCard(int x, int y) {
        boolean clicked = true;
        // The row and column bounds are tested before mCardLayout is read, so taps outside the
        // grid are never used as indices.
        int row = y / mCardDimension;
        int col = x / mCardDimension;

        // With mCardDimension 120 on NORMAL, a tap at (250, 130) gives col 2 and row 1, so cell 2
        // + 1 * 4 = 6.
        int cardCell = col + (row * mCurrentDifficulty.columns);

        if (row < mCurrentDifficulty.rows && col < mCurrentDifficulty.columns
                && mCardLayout[cardCell] != -1) {
            if (mFlippedCard1 == -1) {
                mFlippedCard1 = cardCell;
            }
            else if (mFlippedCard1 != -1 && cardCell != mFlippedCard1) {
                if (mFlippedCard2 == -1) {
                    mFlippedCard2 = cardCell;
                    mTurnCount++;

                    // The second card counts one turn and stays shown for one second before
                    // FlipTask decides the pair.
                    mRefreshHandler.postDelayed(new FlipTask(), 1000);
                }
            }
        }
        else {
            clicked = false;
        }

        return clicked;
    }

    /**
     * Always consumes the event so the view keeps getting the rest of the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The first touch of a new game starts the clock; while mIgnoreNextUp is set, the start is
        // left for the next gesture.
        if (mGameCounter == 0 && mIgnoreNextUp == false) {
            mGameState = STATE.GAME_IN_PROGRESS;
            mGameCounter = System.currentTimeMillis();
        }

        if (mGameState == STATE.GAME_IN_PROGRESS) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mPressStarted = System.currentTimeMillis();
                    break;

                case MotionEvent.ACTION_UP:
                    if (!mIgnoreNextUp) {
                        if (checkCard((int) event.getX(), (int) event.getY()))
                            invalidate();
                    }
                    else
                        mIgnoreNextUp = false;

                case MotionEvent.ACTION_MOVE:
                    // A press held for at least 3000 ms clears the recorded start time.
                    if (mPressStarted > 0 && System.currentTimeMillis() - mPressStarted >= 3000) {
                        mPressStarted = 0;
                    }
                    break;

                default:
                    break;
            }
        }
        else if (mGameState == STATE.GAME_WON) {
            // Any touch on the win screen resets turns and clock and deals a new game, then sets
            // mIgnoreNextUp so the release of this same touch is not taken as a card tap.
            mDetailView.setVisibility(View.VISIBLE);
            mTurnCount = 0;
            mGameCounter = 0;

            scrambleCards();
            invalidate();
            mIgnoreNextUp = true;
        }

        return true;
    }
}
