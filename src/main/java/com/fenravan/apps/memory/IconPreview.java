/*
 * Shows a preview of an icon strip, cut into one, two or three equal vertical slices by mode, with
 * each slice stretched across the full width as a stacked band. onMeasure and setMode give the
 * view a height that depends on the mode, and onDraw divides both the strip and the view by the
 * same count. Any of the three setIconSet overloads replaces the bitmap and redraws; nothing is
 * drawn but white until one succeeds.
 */
package com.fenravan.apps.memory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.fenravan.apps.memory.icons.IconLibrary;
import com.fenravan.apps.memory.icons.IconSet;

import java.io.IOException;
import java.io.InputStream;

public class IconPreview extends ImageView {
    private Bitmap mIcons = null;

    /**
     * Starts from the mode IconLibrary holds when the view is built; setMode changes it
     * afterwards.
     */
    private int mMode = IconLibrary.getMode();
    private Context mParentContext;

    public IconPreview(Context context) {
        super(context);
        mParentContext = context;
    }

    public IconPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        mParentContext = context;
    }

    public IconPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mParentContext = context;
    }

    /**
     * Height follows the mode from the width: 600 pixels gives 100 for EASY, 240 for NORMAL and
     * 360 for HARD, while an unknown mode gives 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = 0;

        switch (mMode) {
        case IconSet.FLAG_EASY:
            heightSize = widthSize / 6;
            break;
        case IconSet.FLAG_NORMAL:
            heightSize = widthSize / 5 * 2;
            break;
        case IconSet.FLAG_HARD:
            heightSize = widthSize / 5 * 3;
            break;
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * A failure to open or read the asset is printed and leaves the previous bitmap in place.
     */
    public void setIconSet(String filename) {
        try (InputStream in = mParentContext.getResources().getAssets().open(filename)) {
            mIcons = BitmapFactory.decodeStream(in);

            invalidate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same height rule as onMeasure right away, and requestLayout lets the parent measure
     * again with it; the redraw runs even if the mode is unchanged.
     */
    public void setMode(int mode) {
        if (mMode != mode) {
            int width = getWidth();
            int height = 0;

            if (mode == IconSet.FLAG_EASY)
                height = width / 6;
            else if (mode == IconSet.FLAG_NORMAL)
                height = width / 5 * 2;
            else if (mode == IconSet.FLAG_HARD)
                height = width / 5 * 3;

            mMode = mode;
            setMeasuredDimension(width, height);

            requestLayout();
        }

        invalidate();
    }

    /**
     * Loads from a raw resource rather than an asset; a read failure is printed and the view still
     * redraws with the old bitmap.
     */
    public void setIconSet(int resID) {
        try (InputStream in = mParentContext.getResources().openRawResource(resID)) {
            mIcons = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }

        invalidate();
    }

    public void setIconSet(Bitmap bitmap) {
        mIcons = bitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint p = new Paint();

        canvas.drawColor(Color.WHITE);

        if (mIcons == null)
            return;

        int width = getWidth();
        int height = getHeight();
        int iconWidth = mIcons.getWidth();
        int iconHeight = mIcons.getHeight();

        switch (mMode) {
        case IconSet.FLAG_EASY: {
            Rect src = new Rect(0, 0, iconWidth, iconHeight);
            Rect dest = new Rect(0, 0, width, height);

            canvas.drawBitmap(mIcons, src, dest, p);
        }
            break;

        // The left half of the strip fills the top band and the right half fills the bottom band.
        case IconSet.FLAG_NORMAL: {
            Rect srcTop = new Rect(0, 0, iconWidth / 2, iconHeight);
            Rect srcBottom = new Rect(iconWidth / 2, 0, iconWidth, iconHeight);
            Rect destTop = new Rect(0, 0, width, height / 2);
            Rect destBottom = new Rect(0, height / 2, width, height);

            canvas.drawBitmap(mIcons, srcTop, destTop, p);

            canvas.drawBitmap(mIcons, srcBottom, destBottom, p);

        }
            break;

        // A 900-pixel strip is cut at x 300 and 600, and its three slices fill the top, middle and
        // bottom thirds of the view in order.
        case IconSet.FLAG_HARD: {
            Rect srcTop = new Rect(0, 0, iconWidth / 3, iconHeight);
            Rect srcMiddle = new Rect(iconWidth / 3, 0, iconWidth / 3 * 2, iconHeight);
            Rect srcBottom = new Rect(iconWidth / 3 * 2, 0, iconWidth, iconHeight);
            Rect destTop = new Rect(0, 0, width, height / 3);
            Rect destMiddle = new Rect(0, height / 3, width, height / 3 * 2);
            Rect destBottom = new Rect(0, height / 3 * 2, width, height);

            canvas.drawBitmap(mIcons, srcTop, destTop, p);
            canvas.drawBitmap(mIcons, srcMiddle, destMiddle, p);
            canvas.drawBitmap(mIcons, srcBottom, destBottom, p);

        }

            break;
        }
    }
}
