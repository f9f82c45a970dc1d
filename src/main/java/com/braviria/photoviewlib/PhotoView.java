/*
 * Shows a picture that can be pinched between its fitted size and three times that, and dragged
 * while zoomed. baseMatrix fits the drawable into the view, and zoomMatrix holds the user's scale
 * and pan in view coordinates. applyMatrix multiplies the two into drawMatrix and clamps the
 * result to the view's bounds by adjusting zoomMatrix. A new drawable or view size clears both
 * matrices and refits the picture.
 */
package com.braviria.photoviewlib;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its picture in the centre, zooms it with two fingers (1x to 3x) and pans
 * it with one finger while zoomed. A new picture starts unzoomed.
 */
public class PhotoView extends ImageView {

    private static final float MAX_SCALE = 3f;
    private Matrix baseMatrix = new Matrix();
    private Matrix zoomMatrix = new Matrix();
    private Matrix drawMatrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private float lastX, lastY;
    /**
     * The pointer count of the previous event; panning needs one pointer in this event and the
     * last, so lifting a finger after a pinch does not make the picture jump.
     */
    private int lastPointers;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                // Keeps the total scale within 1 to 3. At scale 2.5 a factor of 1.5 is cut to 1.2,
                // because 2.5 × 1.2 = 3.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        // Width is still 0 here, so the base stays the identity until onSizeChanged refits.
        resetMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Also called from ImageView's constructor, before the matrices exist.
        if (baseMatrix != null) {
            resetMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first, so isInProgress is current when ACTION_MOVE is
        // handled.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The parent may scroll unless the picture is zoomed or pinched.
                getParent().requestDisallowInterceptTouchEvent(getScale() > 1f);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger always claims the gesture, so the parent cannot take the pinch.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && lastPointers == 1 && getScale() > 1f) {
                    // Moves by the change since the last event, in view coordinates after the
                    // zoom.
                    zoomMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    applyMatrix();
                }
                break;
        }
        // Recorded for every action, so the next move is measured from the latest point.
        lastX = event.getX();
        lastY = event.getY();
        lastPointers = event.getPointerCount();
        return true;
    }

    private float getScale() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        // Only uniform postScale calls change the scale, so x equals y; 1 means the fitted size.
        return values[Matrix.MSCALE_X];
    }

    private void resetMatrix() {
        Drawable drawable = getDrawable();
        baseMatrix.reset();
        zoomMatrix.reset();
        // Before layout, width is 0 and the base stays the identity.
        if (drawable != null && getWidth() > 0) {
            // CENTER keeps the aspect ratio and centres the picture in the view.
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /** Keeps the picture centred while smaller than the view, and its edges on the view's edges when larger. */
    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(rect);
            float dx = shift(rect.left, rect.right, getWidth());
            float dy = shift(rect.top, rect.bottom, getHeight());
            // The correction goes into zoomMatrix so it persists into later gestures.
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(drawMatrix);
    }

    /**
     * Example for size 100: a picture spanning 10 to 70 shifts by (100 - 60) / 2 - 10 = 10 to be
     * centred. A larger span from 20 shifts by -20, one from -50 to 80 shifts by +20, and one
     * covering the whole view stays put.
     */
    private static float shift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }
}
