package com.zenvarex.lynkco.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView with pinch zoom (1x to 4x over the fitted size) and drag. The image is kept inside the
 * view, and centred on an axis where it is smaller than the view.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;

    /** True while the image can still move left, i.e. its right edge is past the view's. */
    public boolean mLeftDragable;
    /** True while the image can still move right, i.e. its left edge is past the view's. */
    public boolean mRightDragable;

    private Matrix mMatrix;
    private final RectF mRect = new RectF();
    private float mScale = 1f;
    private float mLastX, mLastY;
    private final ScaleGestureDetector mScaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
                float factor = scale / mScale;
                mScale = scale;
                mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        resetZoom();
    }

    /**
     * Back to the whole image fitted and centred in the view.
     */
    public void resetZoom() {
        mScale = 1f;
        mMatrix.reset();
        if (hasImage()) {
            Drawable d = getDrawable();
            mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            mMatrix.setRectToRect(mRect, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Called by the ImageView constructor before this class has set its fields.
        if (mMatrix != null) {
            resetZoom();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // Follow a finger that stays down.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                mLastX = event.getX(index);
                mLastY = event.getY(index);
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    applyMatrix();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Pulls the image back inside the view, shows it and updates the two drag flags.
     */
    private void applyMatrix() {
        if (!hasImage()) {
            mLeftDragable = false;
            mRightDragable = false;
            setImageMatrix(mMatrix);
            return;
        }
        Drawable d = getDrawable();
        mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(mRect);
        float dx = offset(mRect.left, mRect.right, getWidth());
        float dy = offset(mRect.top, mRect.bottom, getHeight());
        mMatrix.postTranslate(dx, dy);
        mRect.offset(dx, dy);
        setImageMatrix(mMatrix);
        mLeftDragable = mRect.right > getWidth() + 0.5f;
        mRightDragable = mRect.left < -0.5f;
    }

    private boolean hasImage() {
        Drawable d = getDrawable();
        return d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0;
    }

    /**
     * The shift that brings the span [start, end] inside [0, size], or centres it when it is
     * smaller.
     */
    private static float offset(float start, float end, float size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
