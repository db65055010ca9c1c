/*
 * Lets a floating action button follow the finger. ACTION_DOWN stores where the touch began and
 * the button's offset from it, ACTION_MOVE repositions the button by that offset, and ACTION_UP
 * turns a short touch into performClick.
 */
package com.evmetia.medinav3.ui;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A floating action button that the user can drag around its parent. A touch that moves less than
 * the touch slop is a click.
 */
public class DraggableFloatingActionButton extends FloatingActionButton {

    private float downRawX;
    private float downRawY;
    private float offsetX;
    private float offsetY;

    public DraggableFloatingActionButton(Context context) {
        super(context);
    }

    public DraggableFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraggableFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                // This is the offset from finger to button in screen terms. For example, button x
                // 100 and raw x 400 give -300, so a move to raw x 450 puts the button at 150. Raw
                // coordinates are used because coordinates relative to the moving button would
                // shift with it.
                offsetX = getX() - downRawX;
                offsetY = getY() - downRawY;
                // Returning true claims the gesture, so the MOVE and UP events come here.
                return true;
            case MotionEvent.ACTION_MOVE:
                setX(event.getRawX() + offsetX);
                setY(event.getRawY() + offsetY);
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(event.getRawX() - downRawX) < slop && Math.abs(event.getRawY() - downRawY) < slop) {
                    return performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
