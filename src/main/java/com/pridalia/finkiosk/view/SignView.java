/*
 * Collects finger strokes into one Path drawn with black, 8-pixel anti-aliased lines, and repaints
 * after every touch event. getSign copies that same path onto a fresh bitmap filled with the
 * view's background colour. Strokes add up, so the bitmap shows everything drawn since the view
 * was created.
 */
package com.pridalia.finkiosk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad: draws the strokes the finger makes and hands them out as a bitmap on its
 * background colour.
 */
public class SignView extends View {
    final Path path = new Path();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(8f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DOWN starts a new subpath so separate strokes aren't joined; every other action,
        // including UP and CANCEL, draws a line to the event's point.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            path.moveTo(event.getX(), event.getY());
        } else {
            path.lineTo(event.getX(), event.getY());
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    public int getBackgroundColor() {
        // A background that isn't a plain colour, or no background at all, counts as white.
        return getBackground() instanceof ColorDrawable ? ((ColorDrawable) getBackground()).getColor() : Color.WHITE;
    }

    /** The strokes drawn on the background colour, at the view's size. */
    public Bitmap getSign() {
        // The size is at least 1×1, because createBitmap rejects a zero width or height before
        // layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(getBackgroundColor());
        canvas.drawPath(path, paint);
        return bitmap;
    }
}
