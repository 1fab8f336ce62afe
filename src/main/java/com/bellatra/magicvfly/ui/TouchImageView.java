/*
 * Starts in FIT_CENTER and on the first gesture takes over the image matrix, then changes that one
 * matrix for each pinch and drag. The scale detector sees every event first; onTouchEvent then
 * pans with a single finger and records each event's position as the base for the next move.
 */
package com.bellatra.magicvfly.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture fitted and centred; pinching zooms it about the fingers and
 * dragging one finger moves it.
 */
public class TouchImageView extends ImageView {

    /**
     * One matrix is kept for the whole life of the view, so each scale and move builds on the
     * last.
     */
    Matrix matrix = new Matrix();
    ScaleGestureDetector scaleDetector;
    float lastX, lastY;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                startMatrix();
                // Scaling about the focus point keeps the spot between the fingers in place on
                // screen.
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // A drag during a pinch, or with two fingers down, is left to the scale detector
                // so the two moves do not add up.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    startMatrix();
                    // The shift is the distance from the last recorded event, so a move from x 50
                    // to x 60 shifts the picture 10 pixels right.
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    setImageMatrix(matrix);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Go on dragging with the finger that stays down.
                int stay = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stay);
                lastY = event.getY(stay);
                return true;
        }
        // Every other event, ACTION_DOWN included, records the position, so the first move's shift
        // is measured from the touch point.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    /** The first gesture starts from the fitted picture's matrix. */
    private void startMatrix() {
        // The FIT_CENTER matrix is copied once, before switching to MATRIX, so the picture does
        // not jump when the first gesture begins.
        if (getScaleType() != ScaleType.MATRIX) {
            matrix.set(getImageMatrix());
            setScaleType(ScaleType.MATRIX);
        }
    }
}
