/*
 * Paints a drawable over the edge strips of this LinearLayout that system window insets cover,
 * such as the status and navigation bars. The drawable is read from a styled attribute when the
 * view is built, fitSystemWindows stores the insets and schedules a redraw, and draw paints only
 * when both exist. Attach and detach set and clear the drawable's callback.
 */
package com.fenvetor.virginia;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to 
 * {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome (status and 
 * navigation bars, overlay action bars).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable insetForeground;

    private Rect insets;

    private Rect scrimRect = new Rect();
    
    /**
     * Interface to listen for changes to insets
     */
    public interface OnInsetsCallback {

    }
    
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * Reads the drawable at index 0 of the styleable array; a null array leaves the foreground
     * null, so draw never paints.
     */
    private void initAttributes(
        Context context,
        AttributeSet attrs,
        int defStyle
    ) {
        TypedArray typedArray;
        
        typedArray = context.obtainStyledAttributes(
                attrs,
                ResourceIds.Styleables.ScrimInsetsFrameLayout,
                defStyle,
                0
            );
        
        if (typedArray == null) {
            return;
        }

        insetForeground = typedArray.getDrawable(0);

        // Must come after the last read, because the TypedArray returns to a shared pool.
        typedArray.recycle();

        // will not draw unless some foreground is provided
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        
        if (insets == null ||
            insetForeground == null) {
            return;
        }

        // With a 720 by 1280 view and insets top 48, bottom 96, left 0, right 0, the strips are
        // (0,0,720,48) and (0,1184,720,1280); both side strips are empty.
        int sc = canvas.save();
        // Offsetting by the scroll position keeps the strips fixed to the visible edges.
        canvas.translate(getScrollX(), getScrollY());

        // Top
        scrimRect.set(0, 0, width, insets.top);
        insetForeground.setBounds(scrimRect);
        insetForeground.draw(canvas);

        // Bottom
        scrimRect.set(0, height - insets.bottom, width, height);
        insetForeground.setBounds(scrimRect);
        insetForeground.draw(canvas);

        // Left
        scrimRect.set(0, insets.top, insets.left, height - insets.bottom);
        // Sides run from the bottom of the top strip to the top of the bottom strip, so corners
        // are drawn once.
        insetForeground.setBounds(scrimRect);
        insetForeground.draw(canvas);

        // Right
        scrimRect.set(width - insets.right, insets.top, width, height - insets.bottom);
        insetForeground.setBounds(scrimRect);
        insetForeground.draw(canvas);

        canvas.restoreToCount(sc);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stored as a copy, independent of later changes to the argument.
        this.insets = new Rect(insets);
        
        // Drawing is enabled only when a foreground is set, overriding the disable from
        // construction.
        setWillNotDraw(insetForeground == null);

        ViewCompat.postInvalidateOnAnimation(this);
        
        // Skipping the superclass call means the insets are not applied as padding.
        return true;    // consume insets
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Lets the drawable invalidate this view when its state or animation changes.
        if (insetForeground != null) insetForeground.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (insetForeground != null) insetForeground.setCallback(null);
    }

    /**
     * Sets the callback for changes to insets
     */
    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
