/*
 * Draws a circular progress gauge. setProgress stores a clamped level and a label, and onDraw
 * recomputes every path from the view's current size on each call. The wave is a sine curve
 * sampled across the circle's width at the level height and closed down to the bottom. It is
 * clipped to the circle before the ring and the centred label are drawn on top. The setters only
 * change paints or sizes and then invalidate, so they may be called in any order.
 */
package com.talvivo.UIHelper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A ring filled from the bottom by a wave up to the progress level (0 to 100), with a label
 * drawn in the middle. The fill level and the label are set apart, so the fill can be kept at a
 * minimum while the label shows the real value.
 */
public class WaveProgressView extends View {

    private int progress;
    /**
     * Starts empty so that onDraw can run before setProgress is ever called.
     */
    private String label = "";
    /** Height of the wave crests and length of one wave, in pixels. */
    private float waveHeight;
    private float waveWidth;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path circlePath = new Path();
    private final Path wavePath = new Path();

    public WaveProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        waveHeight = dpToPx(10);
        waveWidth = dpToPx(70);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(dpToPx(3));
        ringPaint.setColor(Color.WHITE);
        wavePaint.setStyle(Paint.Style.FILL);
        wavePaint.setColor(Color.parseColor("#2cffc9"));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 28,
                getResources().getDisplayMetrics()));
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Fill level in percent (clamped to 0..100) and the text shown in the middle.
     */
    public void setProgress(int progress, String label) {
        this.progress = Math.max(0, Math.min(100, progress));
        this.label = label == null ? "" : label;
        invalidate();
    }

    /**
     * Crest height and wave length, in dp.
     */
    public void setWave(float waveHeight, float waveWidth) {
        this.waveHeight = dpToPx(waveHeight);
        this.waveWidth = dpToPx(waveWidth);
        invalidate();
    }

    /**
     * Colour of the wave, e.g. "#2cffc9".
     */
    public void setWaveColor(String color) {
        wavePaint.setColor(Color.parseColor(color));
        invalidate();
    }

    /**
     * Colour (e.g. "#FFFFFF") and size in pixels of the label.
     */
    public void setTextStyle(String color, int textSize) {
        textPaint.setColor(Color.parseColor(color));
        textPaint.setTextSize(textSize);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        // The radius shrinks by the stroke width so the ring stays inside the view; a 200 px
        // square with a 6 px stroke gives radius 94.
        float radius = Math.min(width, height) / 2 - ringPaint.getStrokeWidth();
        float top = cy - radius;
        float bottom = cy + radius;

        // The wave's mean line rises from the bottom of the circle to its top with the progress.
        float level = bottom - (bottom - top) * progress / 100f;
        // At 0, nothing is filled, not even the wave crests.
        if (progress > 0) {
            wavePath.reset();
            float left = cx - radius;
            float right = cx + radius;
            // Takes sixteen samples per wave, but never steps under 1 px, so a tiny wave length
            // cannot stall the loop.
            float step = Math.max(1f, waveWidth / 16f);
            wavePath.moveTo(left, bottom);
            // Sampling runs one step past the right edge so the curve covers the whole circle, and
            // the clip trims the excess.
            for (float x = left; x <= right + step; x += step) {
                // The phase starts at 0 on the left edge, so the curve begins at the level and
                // first moves below it, since screen y grows downward.
                double angle = 2 * Math.PI * (x - left) / waveWidth;
                wavePath.lineTo(x, level + (float) (Math.sin(angle) * waveHeight / 2));
            }
            wavePath.lineTo(right + step, bottom);
            wavePath.close();

            circlePath.reset();
            circlePath.addCircle(cx, cy, radius, Path.Direction.CW);
            canvas.save();
            // Clipping to the circle path rounds the filled region to the shape of the ring.
            canvas.clipPath(circlePath);
            canvas.drawPath(wavePath, wavePaint);
            canvas.restore();
        }
        canvas.drawCircle(cx, cy, radius, ringPaint);

        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Shifting the baseline by half of ascent plus descent centres the text vertically on cy.
        canvas.drawText(label, cx, cy - (metrics.ascent + metrics.descent) / 2, textPaint);
    }
}
