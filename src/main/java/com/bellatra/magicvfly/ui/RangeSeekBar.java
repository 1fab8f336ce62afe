/*
 * Keeps each thumb as a fraction from 0 to 1 of the bar and converts between three spaces: values
 * of type T, those fractions, and screen pixels. Touches go through toNormalized to move the thumb
 * chosen on ACTION_DOWN, while the setters go through normalized; both keep the minimum no higher
 * than the maximum. onDraw maps the fractions back to pixels, and the getters map them back to T
 * through valueOf, rounding for Integer and Long.
 */
package com.bellatra.magicvfly.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that pick a range between an absolute minimum and maximum. The listener
 * hears each change the user makes.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private final T absoluteMinValue, absoluteMaxValue;
    private final double absoluteMin, absoluteMax;
    /** The thumbs' places, 0 at the absolute minimum and 1 at the maximum. */
    private double normalizedMin = 0d, normalizedMax = 1d;
    /**
     * Null when no drag is under way, true while the minimum thumb is dragged and false for the
     * maximum.
     */
    private Boolean draggingMinThumb;
    private OnRangeSeekBarChangeListener<T> listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        absoluteMin = absoluteMinValue.doubleValue();
        absoluteMax = absoluteMaxValue.doubleValue();
        // 12 density-independent pixels turned into screen pixels, so the thumbs are the same
        // physical size on every screen.
        thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
        setFocusable(true);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public T getSelectedMinValue() {
        return valueOf(normalizedMin);
    }

    public T getSelectedMaxValue() {
        return valueOf(normalizedMax);
    }

    public void setSelectedMinValue(T value) {
        // The minimum is held between 0 and the current maximum, so it can never pass the other
        // thumb.
        normalizedMin = Math.max(0d, Math.min(normalized(value), normalizedMax));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        // The maximum is held between the current minimum and 1.
        normalizedMax = Math.min(1d, Math.max(normalized(value), normalizedMin));
        invalidate();
    }

    private double normalized(T value) {
        // Equal bounds would divide by zero, so every value then maps to 0.
        return absoluteMax == absoluteMin ? 0d : (value.doubleValue() - absoluteMin) / (absoluteMax - absoluteMin);
    }

    @SuppressWarnings("unchecked")
    private T valueOf(double normalized) {
        // With bounds 0 and 100, a fraction of 0.25 gives 25.0, which an Integer bar returns as
        // 25.
        double v = absoluteMin + normalized * (absoluteMax - absoluteMin);
        if (absoluteMinValue instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(v));
        } else if (absoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(v));
        } else if (absoluteMinValue instanceof Float) {
            return (T) Float.valueOf((float) v);
        }
        return (T) Double.valueOf(v);
    }

    private float toScreen(double normalized) {
        // The track is inset by one thumb radius at each end: width 224 and radius 12 leave 200
        // pixels, so 0.5 lands at 12 + 100 = 112.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double toNormalized(float x) {
        double width = getWidth() - 2 * thumbRadius;
        // Touches past either end clamp to 0 or 1; before layout the width is 0 or less and every
        // touch maps to 0.
        return width <= 0 ? 0d : Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width offered by the parent the bar takes 200 pixels; its height is always three
        // thumb radii.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? 200 : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, (int) (thumbRadius * 3));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        paint.setStrokeWidth(thumbRadius / 3);
        paint.setColor(Color.GRAY);
        canvas.drawLine(thumbRadius, centerY, getWidth() - thumbRadius, centerY, paint);
        paint.setColor(Color.rgb(30, 120, 220));
        canvas.drawLine(toScreen(normalizedMin), centerY, toScreen(normalizedMax), centerY, paint);
        canvas.drawCircle(toScreen(normalizedMin), centerY, thumbRadius, paint);
        canvas.drawCircle(toScreen(normalizedMax), centerY, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; when they meet, the side of the touch decides.
                float toMin = Math.abs(x - toScreen(normalizedMin));
                float toMax = Math.abs(x - toScreen(normalizedMax));
                // With both thumbs at x = 100, a touch at 90 takes the minimum thumb and a touch
                // at 110 the maximum, so the user can pull them apart either way.
                draggingMinThumb = toMin < toMax || (toMin == toMax && x < toScreen(normalizedMin));
                // Stops a scrolling parent from taking the drag away while a thumb moves.
                getParent().requestDisallowInterceptTouchEvent(true);
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only a move after ACTION_DOWN drags, since only that sets draggingMinThumb.
                if (draggingMinThumb != null) {
                    moveThumb(x);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggingMinThumb = null;
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void moveThumb(float x) {
        double value = toNormalized(x);
        // Unboxing is only reached after ACTION_DOWN has set the flag.
        if (draggingMinThumb) {
            // A dragged thumb stops at the other one instead of crossing it.
            normalizedMin = Math.min(value, normalizedMax);
        } else {
            normalizedMax = Math.max(value, normalizedMin);
        }
        invalidate();
        // Only touches call the listener; setSelectedMinValue and setSelectedMaxValue do not.
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }
}
