/*
 * Deprecated callback that hands over a raw MotionEvent.
 */
package com.evmetia.sdk.map.manager;

import android.view.MotionEvent;

@Deprecated
public interface MapInteractionEventListener {
    void onMapAction(MotionEvent motionEvent);
}
