/*
 * Base fragment for sliding-panel content: onCreateView inflates the subclass layout and wires a
 * drag-icon toggle that tells the host activity to anchor or expand the panel. The host is
 * captured in onAttach and released in onDetach.
 */
package com.evmetia.medinav3.shuttle;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.evmetia.medinav3.R;
import com.evmetia.medinav3.ui.BaseAppFragment;

public abstract class BaseSlidingFragment extends BaseAppFragment {
    private OnSlidingPanelDragIconClick mSlidindPanelDragIconListener;

    public abstract int getLayoutId();

    public void initViews(View v) {
        initSlidingPanelContent(v);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(getLayoutId(), container, false);

        initViews(v);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnSlidingPanelDragIconClick; otherwise attaching fails
        // at once with a RuntimeException.
        if (context instanceof OnSlidingPanelDragIconClick) {
            mSlidindPanelDragIconListener = (OnSlidingPanelDragIconClick) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSlidingPanelDragIconClick");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mSlidindPanelDragIconListener = null;
    }

    private void initSlidingPanelContent(View v) {
        // Every subclass layout must contain a ToggleButton with this id.
        final ToggleButton imgPlaceProfileDragIcon = (ToggleButton) v.findViewById(R.id.imgShuttleProfileDragIcon);
        imgPlaceProfileDragIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle has already flipped when onClick runs: checked anchors the panel and
                // scrolls it to the top, unchecked expands it. The setChecked calls set again the
                // state the toggle already holds.
                if (imgPlaceProfileDragIcon.isChecked()) {
                    mSlidindPanelDragIconListener.resetSlidingPanel();
                    imgPlaceProfileDragIcon.setChecked(true);
                } else {
                    mSlidindPanelDragIconListener.maximizeSlidingPanel();
                    imgPlaceProfileDragIcon.setChecked(false);
                }
            }
        });
    }


    public interface OnSlidingPanelDragIconClick {
        void resetSlidingPanel();

        void maximizeSlidingPanel();
    }
}
