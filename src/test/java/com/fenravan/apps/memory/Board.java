package com.fenravan.apps.memory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Timer;

/** The board of a started app, tapped and looked at as a player would. */
class Board {
    final Activity activity;
    final CardSurface surface;
    final int columns, rows, dim;

    Board(Activity activity, int columns, int rows) {
        this.activity = activity;
        this.surface = activity.findViewById(R.id.CardSurface);
        this.columns = columns;
        this.rows = rows;
        this.dim = Math.min(surface.getWidth() / columns, surface.getHeight() / rows);
    }

    void tap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    void tapCard(int cell) {
        tap(cell % columns * dim + dim / 2, cell / columns * dim + dim / 2);
    }

    /** What the board draws at the centre of each card, row by row. */
    int[] show() {
        Bitmap bitmap = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
        surface.draw(new Canvas(bitmap));
        int[] shown = new int[columns * rows];
        for (int cell = 0; cell < shown.length; cell++)
            shown[cell] = bitmap.getPixel(cell % columns * dim + dim / 2, cell / columns * dim + dim / 2);
        return shown;
    }

    String details() {
        return ((TextView) activity.findViewById(R.id.GameDetails)).getText().toString();
    }

    /** The dealt cards: pairs share a value, a removed card is -1. */
    int[] cards() throws Exception {
        Field layout = CardSurface.class.getDeclaredField("mCardLayout");
        layout.setAccessible(true);
        return ((int[]) layout.get(surface)).clone();
    }

    /** The strip of icons that the cards show. */
    Bitmap icons() throws Exception {
        Field icons = CardSurface.class.getDeclaredField("mIconSets");
        icons.setAccessible(true);
        return (Bitmap) icons.get(surface);
    }

    /** The timer that ticks the clock on the detail line. */
    Timer timer() throws Exception {
        Field timer = CardSurface.class.getDeclaredField("mCardTimer");
        timer.setAccessible(true);
        return (Timer) timer.get(surface);
    }

    /** The colour in the middle of a card back asset. */
    int back(String asset) throws Exception {
        Bitmap back = BitmapFactory.decodeStream(activity.getAssets().open(asset));
        return back.getPixel(back.getWidth() / 2, back.getHeight() / 2);
    }

    /** Lets the one second pass after which a turned pair leaves the board or turns back. */
    static void waitForFlip() throws InterruptedException {
        Thread.sleep(1250);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1250));
    }
}
