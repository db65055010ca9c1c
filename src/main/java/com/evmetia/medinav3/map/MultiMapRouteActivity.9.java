package com.evmetia.medinav3.map;
import android.app.Dialog;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.data.model.CustomAlert;
import com.evmetia.medinav3.debug.MapDebugDialog;
import com.evmetia.medinav3.routebuilder.RouteLeg;
import com.evmetia.medinav3.utils.LocationUtils;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.location.manager.PositionListener;
import com.evmetia.sdk.location.model.RegionAlert;
import com.evmetia.sdk.map.manager.MapTouchListener;
import com.evmetia.sdk.map.manager.OutsideNavigationEventListener;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;
import com.evmetia.sdk.map.model.Route;
import com.evmetia.sdk.map.utils.GoogleDirectionHelper;
import com.evmetia.sdk.map.utils.Step;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MultiMapRouteActivity
		extends BaseMapRouteActivity
		implements PositionListener,
		MixedMapFragment.MapReadyListener,
		MapTouchListener,
		OutsideNavigationEventListener,
		MapDebugDialog.DebugDialogListener,
		EssentialMapManager.OnRouteEventListener,
		EssentialMapManager.OnRouteReady
{
    private static final String TAG = MultiMapRouteActivity.class.getSimpleName();

    /*
        MAP
     */
    private View layoutMapReCenter;

	/*
		ROUTE STEP NAVIGATION
	 */
	private List<GoogleDirectionHelper.Leg> legList;
	private Route vgRoute;
	private EssentialMapManager.RouteResult mEssentialRoute;
	/**
	 * A value of -1 means no step or segment has been selected yet.
	 */
	private int appCurrentRouteStepIndex = -1;
	private int appCurrentRouteSegmentIndex = -1;

	private CardView alertBannerCardView;
	private TextView alertTextView;

    private boolean isCameraFollowingBlueDot;
    private boolean shouldShowBrowseMode;

    /* -------------------------------------------------------------------------------
     * --------------------------------- CALLBACK LISTENERS ---------------------------
     * ------------------------------------------------------------------------------- */

    @Override
    public void onLocationTypeChange(boolean isAtHome) {

    }

	private void showOutsideDirectionListDialog(){
		SysHelper.logMethod();

		// Only the first leg is used. Without it the user gets a toast and no dialog.
		if (legList == null || legList.isEmpty()){
			Toast.makeText(App.get(), getString(R.string.unable_to_calculate_route), Toast.LENGTH_SHORT).show();
			return;
		}

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_outside_map_direction_steps_list);

		TextView txtRouteOrigin = (TextView) dialog.findViewById(R.id.txtRouteOrigin);
		txtRouteOrigin.setText(legList.get(0).getStartAddress());
		TextView txtRouteDestination = (TextView) dialog.findViewById(R.id.txtRouteDestination);
		txtRouteDestination.setText(legList.get(0).getEndAddress());

		ListView listView = (ListView) dialog.findViewById(R.id.listViewRoute);

		listView.setAdapter(new OutsideRouteDirectionStepsAdapter(this, R.layout.item_outside_map_directions_step, legList.get(0).getStepList()));
		listView.setBackgroundColor(Color.WHITE);
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
				// route item selected
				dialog.dismiss();

				// move map to location on selection
                GoogleMap map = getOutsideMap();
                // If the outside map is gone, the dialog still closes, but the camera does not
                // move.
                if (map == null) {
                    return;
				}

				// The index is taken from the same step list given to the adapter, so rows and
				// steps line up.
				Step step = (Step) legList.get(0).getStepList().get(which);
				LatLng latLng = new LatLng(
						step.getStartLocation().getLatitude(),
						step.getStartLocation().getLongitude());

				// Moves to the step's start at zoom 17 and tilt 60, over 1000 ms.
				map.animateCamera(

						CameraUpdateFactory.newCameraPosition(
								new CameraPosition.Builder().target(latLng).zoom(17).tilt(60).build()), 1000, null);
			}
		});

		Window window = dialog.getWindow();
		// Without a window the dialog is never shown.
		if (window == null) {
			return;
		}

		// stretch dialog to full width
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		// Start from the window's current attributes so that only width and height change.
		layoutParams.copyFrom(window.getAttributes());
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		// The dialog is shown before the width and height are applied to its window, so the
		// full-width size is set on the window as shown.
		dialog.show();
		window.setAttributes(layoutParams);
	}

	private void showInsideDirectionListDialog(){
		SysHelper.logMethod();

		LayoutInflater inflater = LayoutInflater.from(this);
		View layout = inflater.inflate(R.layout.dialog_inside_map_direction_steps_list, null);
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(layout);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		TextView txtRouteOrigin = (TextView) layout.findViewById(R.id.txtRouteOrigin);
		txtRouteOrigin.setText(getStartName());
		TextView txtRouteDestination = (TextView) layout.findViewById(R.id.txtRouteDestination);
		txtRouteDestination.setText(getDestinationName());

		ListView listView = (ListView) layout.findViewById(R.id.listViewRoute);

		// only list steps that span more than one position
		final List<EssentialMapManager.RouteStep> stepsBySegment = new ArrayList<>();
		// mEssentialRoute must be set before this dialog opens.
		for (EssentialMapManager.RouteStep step : mEssentialRoute.getStepList()) {
			if (step.getPositionList().size() > 1) {
				stepsBySegment.add(step);
			}
		}

		listView.setAdapter(new InsideRouteDirectionStepsAdapter(this, R.layout.item_inside_map_directions_step, stepsBySegment));
		listView.setBackgroundColor(Color.WHITE);
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int which, long id) {
				// route item selected
				dialog.dismiss();

				// display step; map the filtered list position back to the full step list
				EssentialMapManager manager = getEssentialMapManager();
				// The list only holds steps with more than one position, so the tapped position is
				// mapped back to the full step list. For example, if step 1 of steps 0..4 has a
				// single position, tapped row 1 is full step 2.
				appCurrentRouteStepIndex = mEssentialRoute.getStepList().indexOf(stepsBySegment.get(which));
				manager.routeShowStep(mEssentialRoute, appCurrentRouteStepIndex,true);
				// The segment index is passed unchanged. Only the step changes here.
				routeInsideUpdateInstructionPanel(appCurrentRouteStepIndex, appCurrentRouteSegmentIndex, mEssentialRoute.getStepList().get(appCurrentRouteStepIndex).getLength());
			}
		});

		Window window = dialog.getWindow();
		if (window == null) {
			return;
		}

		// stretch dialog to full width
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.copyFrom(window.getAttributes());
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		dialog.show();
		window.setAttributes(layoutParams);
	}

    /*-------------------- MAP --------------------*/

    private void showRecenterView(boolean yes){
		SysHelper.logMethod();

		SlidingUpPanelLayout panelLayout = findViewById(R.id.slidingPanelLayout);

        if (yes) {
			if (panelLayout != null) {
				panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
				// The route panel layout is hidden together with the sliding panel, and only when
				// the sliding panel exists.
				findViewById(R.id.multiMapRouteSlidingPanelLayout).setVisibility(View.GONE);
			}

			// This guard keeps repeated calls from replaying the slide-in animation.
			if (layoutMapReCenter.getVisibility() != View.VISIBLE) {
                layoutMapReCenter.setVisibility(View.VISIBLE);
                // Raised high on the z axis so the recenter view draws above the other map views.
                layoutMapReCenter.setTranslationZ(999);
                // Slides up from one view height below its resting place.
                TranslateAnimation animate = new TranslateAnimation(0, 0, layoutMapReCenter.getHeight(), 0);
                animate.setDuration(500);
                layoutMapReCenter.startAnimation(animate);
            }

        } else {
			if (panelLayout != null) {
				panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
				findViewById(R.id.multiMapRouteSlidingPanelLayout).setVisibility(View.VISIBLE);
			}

			if (layoutMapReCenter.getVisibility() != View.GONE) {
                // Visibility is set to GONE right after the slide-down animation starts.
                TranslateAnimation animate = new TranslateAnimation(0, 0, 0, layoutMapReCenter.getHeight());
                animate.setDuration(500);
                layoutMapReCenter.startAnimation(animate);
                layoutMapReCenter.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Callers get an exception, never null, when no inside map is attached.
	 */
	private EssentialMapManager getEssentialMapManager() {
		EssentialMapManager insideMap = getMapFragment().getInsideMap();
		if (insideMap == null) {
			throw new IllegalStateException(TAG + " not attached to a mapFragment.");
		}
		return insideMap;
	}

	private GoogleMap getOutsideMap() {
		return getMapFragment().getOutsideMap();
	}

	// match the mini banner width to the instruction distance layout once it is laid out
	private void addInstructionDistanceLayoutListener(final FrameLayout minibannerFrameLayout) {
		final LinearLayout instructionDistanceLayout = (LinearLayout) findViewById(R.id.instructionDistanceLayout);
		instructionDistanceLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself on the first layout pass, so the width is copied
				// once.
				instructionDistanceLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) minibannerFrameLayout.getLayoutParams();
				layoutParams.width = instructionDistanceLayout.getWidth();
				minibannerFrameLayout.setLayoutParams(layoutParams);
			}
		});
	}

    /* -------------------------------------------------------------------------------
     * --------------------------------- ROUTE CONTROLLER -----------------------------
     * ------------------------------------------------------------------------------- */

	// GESTURE CLASS
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Horizontal fling speed, in pixels per second, that a swipe must exceed to page the
		 * route.
		 */
		private static final double FLING_VELOCITY = 700.0;

		@Override
		public boolean onDown(MotionEvent e) {

			SlidingUpPanelLayout panelLayout = findViewById(R.id.slidingPanelLayout);
			// While the panel is expanded, touches get default handling and the route is not
			// paged.
			if (panelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
				return super.onDown(e);
			}

			// ignore gesture for ENABLE DEBUG PANEL
			View btnMapDebugToggle = findViewById(R.id.dragBtnMapDebugOptions);
			if (isViewTouched(btnMapDebugToggle, (int) e.getX(), (int) e.getY())) {
				return super.onDown(e);
			}

			// ignore gesture for CLOSE BUTTON
			View btnClose = findViewById(R.id.close_full_screen_button);
			if (isViewTouched(btnClose, (int) e.getX(), (int) e.getY())) {
				return super.onDown(e);
			}

			// ignore gestures for LIST OF STEPS
			View viewOSLStepList = findViewById(R.id.layoutMapRouteOutsideDirectionListPanel);
			// The step list panel only passes the touch on while it is visible.
			if (isViewTouched(viewOSLStepList, (int) e.getX(), (int) e.getY())) {

				if (viewOSLStepList.getVisibility() == View.VISIBLE) {
					return super.onDown(e);
				}
			}

			// claim gestures on the route instruction panel
			boolean handled = false;
			View viewRoutePanel = findViewById(R.id.layoutMapRouteInstructionInfo);
			if (isViewTouched(viewRoutePanel, (int) e.getX(), (int) e.getY())) {
				handled = true;
			}

			// Touches on the instruction panel are reported as consumed by this listener.
			if (handled){
				return true;
			}

			return super.onDown(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			SlidingUpPanelLayout panelLayout = findViewById(R.id.slidingPanelLayout);
			// While the panel is being dragged, the fling goes to the panel and does not page the
			// route.
			if (panelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.DRAGGING) {
				panelLayout.dispatchTouchEvent(e2);
				return true;
			}

			// swipe gestures on the route instruction panel
			View view = findViewById(R.id.layoutMapRouteInstructionInfo);
			if (isViewTouched(view, (int) e1.getX(), (int) e1.getY())) {

				// ignore small flings
				if (Math.abs(velocityX) > FLING_VELOCITY) {

					// A leftward swipe, where the end x is less than the start x, pages forward. A
					// rightward swipe pages back.
					if (e2.getX() - e1.getX() < 0) {

						// scroll to next step or segment
						if (mEssentialRoute != null && routeView == 1) {
							routeGotoNextStep();
						} else if (routeView == 2) {
							routeGotoNextSegment();
						}

					} else {

						// scroll to previous step or segment
						if (mEssentialRoute != null && routeView == 1) {
							routeGotoPreviousStep();
						} else if (routeView == 2) {
							routeGotoPreviousSegment();
						}
					}

					landmarkHide2();
				}

				// Any fling that starts on the instruction panel is consumed, even one below the
				// velocity threshold.
				return true;
			}

			return false;
		}

		/**
		 * Move route to next step in segment
		 */
		private void routeGotoNextStep() {
			SysHelper.logMethod();

            int i = mEssentialRoute.getStepList().size() - 1;
            // An index of -1 means no step is selected yet, and nothing happens. At or past the
            // last step, paging forward moves on to the next leg instead. With 5 steps, i is 4, so
            // index 3 advances to 4 and index 4 goes to the next leg.
            if ((appCurrentRouteStepIndex <= -1) || (appCurrentRouteStepIndex >= i)) {

				if (appCurrentRouteStepIndex >= i) {
					routeGotoNextLeg();
				}

                return;
            }

			// Manual paging stops the camera from following the position, but only when a last
			// location is known and following was on. The recenter view is then offered to restore
			// it.
			if (LocationUtils.getLastLocation(MultiMapRouteActivity.this, true) != null && isCameraFollowingBlueDot) {
				isCameraFollowingBlueDot = false;
				EssentialMapManager manager = getEssentialMapManager();
                manager.setFollowCamera(isCameraFollowingBlueDot);
    			showRecenterView(true);
            }

    		appCurrentRouteStepIndex++;
    		routeGotoInstruction();

    		// if celebration step then show dialog
    		if (appCurrentRouteStepIndex == i) {
				if (getRouteCurrentLegIndex() == getRoute().getLegList().size() - 1) {
					showCustomYhaMessage();
					showRankingDialog();
				}
            }
        }

		/**
		 * Move route to the current step in segment
		 */
		private void routeGotoInstruction() {

			EssentialMapManager manager = getEssentialMapManager();
			manager.routeShowStep(mEssentialRoute, appCurrentRouteStepIndex,true);
			routeInsideUpdateInstructionPanel(appCurrentRouteStepIndex, appCurrentRouteSegmentIndex, mEssentialRoute.getStepList().get(appCurrentRouteStepIndex).getLength());
		}

		/**
		 * Move route to previous step in segment
		 */
		private void routeGotoPreviousStep() {
			SysHelper.logMethod();

			// Step 0 has nothing before it. Paging back from there does nothing.
			if (appCurrentRouteStepIndex > 0) {

    			appCurrentRouteStepIndex--;
    			routeGotoInstruction();
    		}
    	}

		/**
		 * Move route to next segment or route leg
		 */
		private void routeGotoNextSegment() {
			SysHelper.logMethod();

    		int legIndex = getRouteCurrentLegIndex();
    		boolean isLastLegInRoute = (legIndex == getRoute().getLegList().size() - 1);
			RouteLeg leg = getRoute().getLegList().get(legIndex);
			boolean isWalkingLeg = (leg.getRoutingType() == 1);  // only routing type 1 legs are segmented

			// Legs that are not segmented, or any leg without an inside route, page straight to
			// the next leg. The last leg goes nowhere.
			if (!isWalkingLeg || mEssentialRoute == null) {

            	if (!isLastLegInRoute) {
            		routeGotoNextLeg();
            	}
            } else {

                // segmented leg
    			boolean isLastSegment = (appCurrentRouteSegmentIndex == (mEssentialRoute.getPreviewSegmentList().size() - 1));
    			if (isLastSegment) {

					if (!isLastLegInRoute) {
						routeGotoNextLeg();
					}

				} else {
					appCurrentRouteSegmentIndex++;

					EssentialMapManager manager = getEssentialMapManager();
					EssentialMapManager.RoutePreviewSegment segment = mEssentialRoute.getPreviewSegmentList().get(appCurrentRouteSegmentIndex);
					// A segment is displayed by showing the step it starts at.
					manager.routeShowStep(mEssentialRoute, segment.getStartStepIndex(), true);

					onRouteInstructionDisplay();
				}
    		}
    	}

		/**
		 * Move route to previous segment or route leg
		 */
		private void routeGotoPreviousSegment() {
			SysHelper.logMethod();

    		int legIndex = getRouteCurrentLegIndex();
    		boolean isFirstLegInRoute = (legIndex == 0);
			RouteLeg leg = getRoute().getLegList().get(legIndex);
			boolean isWalkingLeg = (leg.getRoutingType() == 1);  // only routing type 1 legs are segmented

    		if (!isWalkingLeg) {

            	if (!isFirstLegInRoute) {
            		routeGotoPreviousLeg();
            	}
            } else {

                // segmented leg
    			boolean isFirstSegment = (appCurrentRouteSegmentIndex == 0);
    			if (isFirstSegment) {

					if (!isFirstLegInRoute) {
						routeGotoPreviousLeg();
					}

				} else if (vgRoute != null) {
					appCurrentRouteSegmentIndex--;

					EssentialMapManager manager = getEssentialMapManager();
					EssentialMapManager.RoutePreviewSegment segment = mEssentialRoute.getPreviewSegmentList().get(appCurrentRouteSegmentIndex);
					manager.routeShowStep(mEssentialRoute, segment.getStartStepIndex(), true);

					onRouteInstructionDisplay();
				}
    		}
    	}

		/**
		 * Move route to previous RouteLeg
		 */
		private void routeGotoPreviousLeg() {
			SysHelper.logMethod();

			int legIndex = getRouteCurrentLegIndex();
    		// The first leg has no previous leg.
    		if (legIndex <= 0) {
                return;
            }

    		legIndex--;
    		// The new index is stored before the leg is shown.
    		setRouteCurrentLegIndex(legIndex);

			// show previous route leg
			mapShowRouteLeg(getRoute().getLegList().get(legIndex));
		}

	} // END OF GESTURE CLASS

	// ---------------------------------------------------------------------------
	// ZONE ALERTS
	// ---------------------------------------------------------------------------

	@Override
	public void onRegionAlert(RegionAlert event) {
		super.onRegionAlert(event);
		if (event.isEnter()) {
			String eventCustomTags = event.getMessage();
			// Entry alerts with no message show no banner.
			if (eventCustomTags == null){
				// ignore
			} else {
				final List<CustomAlert> listCustomAlerts = App.helper().getCustomZoneAlertsForVenue(App.helper().getSelectedVenue());
				final int index = App.helper().checkCustomZoneAlerts(listCustomAlerts, event);
				// An index of -1 means no custom alert matched, so the raw event message is shown
				// on a fixed fallback color.
				if (index != -1) {
					final CustomAlert alert = listCustomAlerts.get(index);
					String richText = alert.getRichText();
					String bgColor =  alert.getBackgroundColor();
					// Color.parseColor throws IllegalArgumentException when the alert's background
					// color cannot be parsed.
					alertBannerCardView.setCardBackgroundColor(Color.parseColor(bgColor));
					alertTextView.setText(Html.fromHtml(richText));
					alertTextView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Browse mode is turned off before the alert's web page opens.
							shouldShowBrowseMode = false;
							showWebViewFragment(MultiMapRouteActivity.this, alert.getUrl(), null);
						}
					});
				} else {
					alertBannerCardView.setCardBackgroundColor(0xFF00A9F4);
					alertTextView.setText(eventCustomTags);
				}

				// Each entry alert starts its own timer, which hides the banner after 15000 ms (15
				// s).
				final Timer cardviewTimer = new Timer();
				cardviewTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// TimerTask runs on the timer's own thread, so the view change is posted
						// to the UI thread.
						runOnUiThread(new Runnable() {
							public void run() {
								alertBannerCardView.setVisibility(View.GONE);
							}
						});
					}
				}, 15000);

				alertBannerCardView.setVisibility(View.VISIBLE);
			}
		} else if(event.isExit()) {
			// Leaving the region hides the banner at once.
			alertBannerCardView.setVisibility(View.GONE);
		}
	}


	private void clearEssentialRoute() {
		// The map manager is only looked up when there is a route to clear. The field is reset to
		// null either way.
		if (mEssentialRoute != null) {
			EssentialMapManager manager = getEssentialMapManager();
			manager.routeClear();
		}

		mEssentialRoute = null;
	}
}
