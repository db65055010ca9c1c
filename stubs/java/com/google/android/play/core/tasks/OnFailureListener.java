// Stand-in for Play Core's OnFailureListener (see Task).
package com.google.android.play.core.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
