/*
 * Draws a teal outline of a keyboard layout. setKeys pairs each KeyInfo with its rectangle, sets
 * the bounds to the furthest right and bottom key edge, then requests relayout and redraw.
 * onMeasure reports those bounds as the view's size, and onDraw outlines them, each key and each
 * key's character.
 */
package com.garrobex.nuanceshim;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import java.util.ArrayList;

public class KeyboardOverlayView extends View {
    Paint strokePaint = new Paint();
    Paint textPaint;
    ArrayList<Pair<Rect, KeyInfo>> keyEntries;
    Rect bounds;

    public KeyboardOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setColor(getResources().getColor(R.color.Teal));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3.0f);
        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(R.color.Teal));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(40);
        // The view has not been laid out yet, so this rect is empty and the view measures 0 by 0
        // until setKeys runs.
        bounds = new Rect(0, 0, getWidth(), getHeight());
        keyEntries = new ArrayList<Pair<Rect, KeyInfo>>();
    }

    public void setKeys(KeyInfo[] keys) {
        // Null clears the keys but keeps the old bounds, so the previous size and outer outline
        // remain.
        if (keys == null) {
            keyEntries.clear();
            requestLayout();
            invalidate();
            return;
        }
        keyEntries.clear();
        // The overlay's size is the furthest right and bottom edge of any key.
        int maxWidth = 0;
        int maxHeight = 0;
        for (KeyInfo key : keys) {
            Rect r = new Rect(key.left, key.top, key.right, key.bottom);
            Pair<Rect, KeyInfo> entry = new Pair<Rect, KeyInfo>(r, key);
            keyEntries.add(entry);
            if (r.right > maxWidth) {
                maxWidth = r.right;
            }
            if (r.bottom > maxHeight) {
                maxHeight = r.bottom;
            }
        }
        // The bounds are anchored at the origin: keys ending at right 300 and 500, both with
        // bottom 80, give a 500 by 80 view.
        bounds = new Rect(0, 0, maxWidth, maxHeight);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored.
        setMeasuredDimension(bounds.width(), bounds.height());
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(bounds, strokePaint);
        for (Pair<Rect, KeyInfo> entry : keyEntries) {
            canvas.drawRect(entry.first, strokePaint);
            int x = entry.second.x;
            int y = entry.second.y;
            // The key code is cast to a single char, centred on x, with y as the text baseline.
            canvas.drawText(Character.toString((char) entry.second.keyCode), x, y, textPaint);
        }
    }
}
