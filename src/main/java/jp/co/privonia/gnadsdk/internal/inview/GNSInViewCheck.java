/*
 * Polls once a second on the main looper whether an ad view is on screen, and reports changes to a
 * listener. On each tick, checkRunnable calls checkInView, which requires the view to be attached,
 * to have a root view, and to be VISIBLE along with every ancestor View. updateViewSizeStatus then
 * compares the on-screen area in dp against two area thresholds derived from the in-view and
 * out-view percentages. The two thresholds give hysteresis: the status turns true once the visible
 * area reaches the in-view share, and turns false only when it drops below the out-view share,
 * which the setters keep at or below the in-view share. startTimer and stopTimer begin and end the
 * polling.
 */
package jp.co.privonia.gnadsdk.internal.inview;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewParent;

import jp.co.privonia.gnadsdk.common.GNAdLogger;
import jp.co.privonia.gnadsdk.common.GNUtil;

public class GNSInViewCheck {
	private GNSInViewCheckListener listener = null;
	/**
	 * Visible share of the view's area, from 0 to 1; updateViewSizeStatus refreshes it and resets
	 * it to 0 when the view has no size or no visible rectangle.
	 */
	private float viewAbleRatio = 0;

	/**
	 * Non-null only while polling runs; checkRunnable reschedules itself only while this is set,
	 * so nulling it in stopTimer also ends a tick already in progress.
	 */
	private Handler timerHandler;
	private String logTag = GNSInViewCheck.class.getSimpleName();
	private Context context;
	private View view;
	private GNAdLogger logger;
	/**
	 * Last in-view state the listener accepted; each new result is compared with it to decide
	 * whether to notify.
	 */
	private Boolean lastInView = false;
	/**
	 * Forces a notification on the next tick even if the state did not change; startTimer sets it
	 * and it is cleared once the listener accepts a value.
	 */
	private Boolean needsNotify = true;
	/**
	 * Hysteresis state carried between ticks; its current value decides which of the two
	 * thresholds applies.
	 */
	private Boolean viewSizeStatus = false;
	/**
	 * Integer percentage; setInViewDisplayRatio replaces values above 100 or below 0 with 50.
	 */
	private int inViewMinSizeProportion; //viewAbleSize / viewSize(現状の画面に表示中の面積)で閾値を算出する割合
	/**
	 * Both setters keep this no greater than inViewMinSizeProportion.
	 */
	private int outViewMinSizeProportion; //viewAbleSize / viewSize(現状の画面に表示中の面積)で閾値を算出する割合

	/*
	 * Please set this value false for release
	 */
	private final Boolean debugEnabled = false;

	private void logDebug(String msg) {
		if (debugEnabled) {
			logger.i(logTag, msg);
		}
	}

	private void logIfChanged(String msg, Boolean curr) {
		if (debugEnabled || curr == lastInView || needsNotify) {
			logger.i(logTag, msg);
		}
	}

	/**
	 * Recomputes viewAbleRatio and viewSizeStatus from the view's size and its global visible
	 * rectangle, converting every pixel value to dp first.
	 */
	private void updateViewSizeStatus() {
		int viewWidth = GNUtil.convertPxToDp(this.view.getWidth(), context);
		int viewHeight = GNUtil.convertPxToDp(this.view.getHeight(), context);
		logDebug("viewWidth: " + viewWidth);
		logDebug("viewHeight: " + viewHeight);

		// A zero-size view counts as out of view; returning here also keeps viewSize from being 0
		// in the division below.
		if (viewWidth <= 0 || viewHeight <= 0) {
			logIfChanged("isViewSizeStatus = false: AdSize is 0dp", true);
			viewSizeStatus = false;
			viewAbleRatio = 0;
			return;
		}

		Rect globalVisibleRect = new Rect();
		// getGlobalVisibleRect returns false when no part of the view is visible at the root
		// level, and that case sets the status to false.
		if (this.view.getGlobalVisibleRect(globalVisibleRect)) {
			int globalVisibleRectTop = GNUtil.convertPxToDp(globalVisibleRect.top, context);
			int globalVisibleRectBottom = GNUtil.convertPxToDp(globalVisibleRect.bottom, context);
			int globalVisibleRectLeft = GNUtil.convertPxToDp(globalVisibleRect.left, context);
			int globalVisibleRectRight = GNUtil.convertPxToDp(globalVisibleRect.right, context);
			logDebug("globalVisibleRectTop: " + globalVisibleRectTop);
			logDebug("globalVisibleRectBottom: " + globalVisibleRectBottom);
			logDebug("globalVisibleRectLeft: " + globalVisibleRectLeft);
			logDebug("globalVisibleRectRight: " + globalVisibleRectRight);

			int viewAbleWidth = globalVisibleRectRight - globalVisibleRectLeft;
			int viewAbleHeight = globalVisibleRectBottom - globalVisibleRectTop;
			logDebug("viewAbleWidth Check is true");

			// Example: a 320x50 dp view with 320x25 dp visible gives viewAbleSize 8000 and
			// viewSize 16000; with both percentages at 50, each threshold is 8000 and the ratio is
			// 0.5.
			int viewAbleSize = viewAbleWidth * viewAbleHeight;
			int viewSize = viewWidth * viewHeight;
			// 割合(0-100)から閾値となる面積を算出
			int viewAbleMinSize = (int) (inViewMinSizeProportion * viewSize * 0.01);
			// 割合(0-100)から閾値となる面積を算出
			int viewUnAbleMinSize = (int) (outViewMinSizeProportion * viewSize * 0.01);
			logDebug("viewAbleSize: " + viewAbleSize);
			logDebug("viewAbleMinSize: " + viewAbleMinSize);
			logDebug("viewUnAbleMinSize: " + viewUnAbleMinSize);

			// The float cast keeps the fraction, and the cap keeps the ratio at most 1 if the
			// visible area computes larger than viewSize.
			viewAbleRatio = (float) viewAbleSize / viewSize;
			if (viewAbleRatio > 1) {
				viewAbleRatio = 1;
			}
			logDebug("viewAbleRatio: " + viewAbleRatio);

			// インビュー判定
			if (!viewSizeStatus && viewAbleSize >= viewAbleMinSize) {
				// Only a false status can turn true, and only when the visible area reaches the
				// in-view threshold; in the example above, 8000 >= 8000 turns it true.
				logIfChanged("isViewSizeStatus = true", false);
				viewSizeStatus = true;
			} else if (viewSizeStatus && viewAbleSize < viewUnAbleMinSize) {
				// Only a true status can turn false, and only when the visible area falls under
				// the out-view threshold; between the two thresholds the previous status is kept.
				viewSizeStatus = false;
			}
		}
		else {
			logIfChanged("isViewSizeStatus = false: getGlobalVisibleRect is false", true);
			viewSizeStatus = false;
			viewAbleRatio = 0;
		}
	}

	/**
	 * Returns false without measuring when the view is detached, has no root, or it or any
	 * ancestor is not VISIBLE; otherwise it returns the freshly updated hysteresis status.
	 */
	private Boolean checkInView() {
		Boolean result = false;

		logDebug("===================inViewCheck===================");

		// The do/while(false) lets each failed check break straight to the final log and return.
		do {
			if (this.view.getParent() == null) {
				break;
			}

			if (this.view.getRootView() == null) {
				break;
			}

			if (!isViewVisibleInTree(this.view)) {
				break;
			}

			updateViewSizeStatus();
			result = viewSizeStatus;
		} while(false);

		logDebug("IsViewableFlg = " + result);

		return result;
	}

	/**
	 * Returns the ratio from the last measurement without remeasuring; refreshViewAbleRatio
	 * measures first.
	 */
	public float getViewAbleRatio() {
		return(viewAbleRatio);
	}

	/**
	 * Converts the integer percentage to a fraction for the setters, which multiply it back by 100
	 * and truncate to int, and starts polling at once.
	 */
	public GNSInViewCheck(Context context, View adView, GNAdLogger logger, int i_inViewMinSizeProportion, float f_outViewMinSizeProportion, Boolean enableDebug) {
		this.context = context;
		this.view = adView;
		this.logger = logger;

		logger.debug_i(logTag, "GNSInViewCheck inViewMinSizeProportion(Ratio)=" + i_inViewMinSizeProportion);
		// Example: 50 becomes 0.5f, which the setters turn back into 50.
		float f_inViewMinSizeProportion = ((float)i_inViewMinSizeProportion / 100);
		setInViewDisplayRatio(f_inViewMinSizeProportion);
		setOutViewDisplayRatio(f_inViewMinSizeProportion);

		startTimer();
	}

	public void clearListener() {
		listener = null;
	}

	/**
	 * Does nothing while polling is already active; otherwise it sets needsNotify so the first
	 * tick reports the current state, and posts the first check to the main looper right away.
	 */
	public void startTimer() {
		if (timerHandler == null) {
			logger.i(logTag, "startInViewCheckTimer");
			needsNotify = true;
			timerHandler = new Handler(Looper.getMainLooper());
			timerHandler.post(checkRunnable);
		}
	}

	/**
	 * Removes pending ticks. If the listener last accepted true, it tells the listener false and
	 * resets lastInView, so a later start begins from out of view.
	 */
	public void stopTimer() {
		if (timerHandler != null) {
			timerHandler.removeCallbacks(checkRunnable);
			timerHandler = null;
			if (lastInView) {
				if (listener != null) {
					logger.i(logTag, "stopInViewCheckTimer: isInView = false");
					listener.onChangeInView(false);
				}
				else {
					logger.w(logTag, "stopInViewCheckTimer: GNSInViewCheckListener is null");
				}
				lastInView = false;
			} else {
				logger.i(logTag, "stopInViewCheckTimer");
			}
		}
	}

	/**
	 * Takes a fraction from 0 to 1 and stores it as a truncated percentage; if the out-view
	 * percentage now exceeds it, the out-view one is lowered. Example: 1.5 gives 150, which is
	 * replaced with 50.
	 */
	public void setInViewDisplayRatio(float f_inViewDisplayRatio) {
		logger.debug_i(logTag, "setInViewDisplayRatio inViewDisplayRatio=" + f_inViewDisplayRatio);

		inViewMinSizeProportion = (int)(f_inViewDisplayRatio * 100);
		logger.debug_i(logTag, "setInViewDisplayRatio before mInViewMinSizeProportion(Ratio)=" + inViewMinSizeProportion);

		// 範囲外の値を設定
		if (100 < inViewMinSizeProportion) {
			logger.debug_w(logTag, "setInViewDisplayRatio (Out of range) 100 < mInViewMinSizeProportion(Ratio):" + inViewMinSizeProportion + " to default:50");
			inViewMinSizeProportion = 50;
		} else {
			if (0 > inViewMinSizeProportion) {
				logger.debug_w(logTag, "setInViewDisplayRatio (Out of range) 0 > mInViewMinSizeProportion(Ratio):" + inViewMinSizeProportion + " to default:50");
				inViewMinSizeProportion = 50;
			}
		}
		logger.debug_i(logTag, "setInViewDisplayRatio mInViewMinSizeProportion(Ratio)=" + inViewMinSizeProportion);

		// 他の表示割合値との整合性チェック
		if (outViewMinSizeProportion > inViewMinSizeProportion) {
			logger.debug_w(logTag, "setInViewDisplayRatio (Conflict resolution) mOutViewMinSizeProportion(Ratio):"+ outViewMinSizeProportion
					+ " > mInViewMinSizeProportion(Ratio):" + inViewMinSizeProportion);
			setOutViewDisplayRatio(inViewMinSizeProportion);
		}
	}

	/**
	 * Uses the same conversion and out-of-range replacement as the in-view setter, then caps the
	 * result at the in-view percentage so the out threshold never exceeds the in threshold.
	 * Example: with in-view at 50, a fraction of 0.8 gives 80, which is capped to 50.
	 */
	public void setOutViewDisplayRatio(float f_outViewDisplayRatio) {
		logger.debug_i(logTag, "setOutViewDisplayRatio outViewDisplayRatio=" + f_outViewDisplayRatio);

		int i_outViewMinSizeProportion = (int)(f_outViewDisplayRatio * 100);
		logger.debug_i(logTag, "setOutViewDisplayRatio before outViewMinSizeProportion(Ratio)=" + i_outViewMinSizeProportion);

		// 範囲外の値を設定
		if (100 < i_outViewMinSizeProportion) {
			logger.debug_w(logTag, "setOutViewDisplayRatio (Out of range) 100 < outViewMinSizeProportion(Ratio):" + i_outViewMinSizeProportion + " to default:50");
			i_outViewMinSizeProportion = 50;
		} else {
			if (0 > i_outViewMinSizeProportion) {
				logger.debug_w(logTag, "setOutViewDisplayRatio (Out of range) 0 > outViewMinSizeProportion(Ratio):" + i_outViewMinSizeProportion + " to default:50");
				i_outViewMinSizeProportion = 50;
			}
		}

		// 他の表示割合値との整合性チェック
		if (i_outViewMinSizeProportion > inViewMinSizeProportion) {
			logger.debug_w(logTag, "setOutViewDisplayRatio (Conflict resolution) outViewMinSizeProportion(Ratio):"+ i_outViewMinSizeProportion
					+ " > InViewMinSizeProportion(Ratio):" + inViewMinSizeProportion);
			outViewMinSizeProportion = inViewMinSizeProportion;
		} else {
			outViewMinSizeProportion = i_outViewMinSizeProportion;
		}
		logger.debug_i(logTag, "setOutViewDisplayRatio mOutViewMinSizeProportion(Ratio)=" + outViewMinSizeProportion);
	}

	/**
	 * Measures immediately, outside the polling schedule; this also updates viewSizeStatus, which
	 * the next tick builds on.
	 */
	public float refreshViewAbleRatio() {
		updateViewSizeStatus();
		return(viewAbleRatio);
	}

	public void setListener(GNSInViewCheckListener listener) {
		this.listener = listener;
	}

	public GNSInViewCheckListener getListener() {
		return listener;
	}

    /**
     * Walks up the parents recursively. Any view that is not VISIBLE makes the result false, and
     * the walk stops at the first parent that is not a View.
     */
    private Boolean isViewVisibleInTree(View targetView) {
	    Boolean isVisible = true;

        if (targetView.getVisibility() == View.VISIBLE) {
        	ViewParent parent = targetView.getParent();
        	if (parent != null && parent instanceof View) {
        		isVisible = isViewVisibleInTree((View)parent);
			}
        } else {
        	isVisible = false;
		}
        return isVisible;
    }

	/**
	 * Notifies the listener when the state differs from the last accepted one or a notification is
	 * pending. If the listener returns false, neither lastInView nor needsNotify changes, so the
	 * same value is offered again on the next tick; with no listener set, it only logs a warning.
	 */
	private Runnable checkRunnable = new Runnable() {
		@Override
		public void run() {
			Boolean isInView = checkInView();

			if (lastInView != isInView || needsNotify) {
				if (listener != null) {
					Boolean changed = listener.onChangeInView(isInView);
					if (changed) {
						needsNotify = false;
						lastInView = isInView;
					}
				} else {
					logger.w(logTag, "GNSInViewCheckListener is null");
				}
			}

			// Reschedules itself every 1000 ms, but only while polling is active.
			if (timerHandler != null) {
				timerHandler.postDelayed(this, 1000);
			}
		}
		
	};
}
