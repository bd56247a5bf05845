// Stand-in for the SeekArc view (com.triggertrap.seekarc), which no registry serves: a plain view that
// draws the download's progress (0-100) as an arc, with only what the app calls.
package com.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SeekArc extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private int progress;

    /**
     * Unlike the library view, reads no SeekArc XML attributes and has no thumb or touch handling,
     * so users can't drag it.
     */
    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12 * getResources().getDisplayMetrics().density);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth();
        arc.set(inset, inset, getWidth() - inset, getHeight() - inset);
        paint.setColor(Color.LTGRAY);
        canvas.drawArc(arc, -90, 360, false, paint);
        paint.setColor(Color.parseColor("#4285F4"));
        canvas.drawArc(arc, -90, 360 * progress / 100f, false, paint);
    }
}
