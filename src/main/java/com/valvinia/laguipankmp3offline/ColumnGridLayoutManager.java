/*
 * Grid layout manager that, once attached to a RecyclerView, may replace the requested span count
 * with one fitted to the view's width when ScreenUtils reports the adaptive grid as enabled. If
 * the view has no width yet, a one-shot global layout listener retries after layout. The requested
 * count is kept in spanCount and each recomputation starts from it, going through
 * super.setSpanCount so the computed value never overwrites it.
 */
package com.valvinia.laguipankmp3offline;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * The span count last requested through setSpanCount; computeSpanCount uses it as its starting
	 * point.
	 */
	protected int spanCount;

	/**
	 * Weak, so the manager does not keep a detached view alive; empty while detached.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

	// region Constructors

	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	// endregion Constructors

	protected final int computeSpanCount(int defaultSpanCount) {
		RecyclerView rv = recyclerViewRef.get();
		if (rv == null) {
			return defaultSpanCount;
		}
		// Zero width means no layout yet; the listener calls this again once the width is known.
		if (rv.getWidth() == 0) {
			rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(rv));
			return defaultSpanCount;
		}
		int spanCount = defaultSpanCount;
		Context context = rv.getContext();
		if (ScreenUtils.isAdaptiveGridEnabled(context)) {
			int recyclerViewWidth = rv.getWidth();
			// look for the span count whose column width is closest to the reference column width
			final int width = ScreenUtils.getScreenWidth(context) / defaultSpanCount;
			int previousDiff = Integer.MAX_VALUE;
			int diff = Integer.MAX_VALUE;
			for (int i = 0; i < 9; i++) {
				int count = defaultSpanCount + i;
				int current = Math.abs((recyclerViewWidth / count) - width);
				if (current < diff) {
					diff = current;
					spanCount = count;
				} else if (current > previousDiff) {
					break;
				}
				previousDiff = current;
			}
		}
		return spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);
		recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
		// super.setSpanCount applies the computed count without overwriting the requested one.
		super.setSpanCount(computeSpanCount(spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);
		recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		private RecyclerView recyclerView;

		public SpanCountLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi")
		@Override
		public final void onGlobalLayout() {
			View target = this.recyclerView;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				target.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// Removes itself first so it runs once, then recomputes from the requested count as
			// onAttachedToWindow does.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}
}
