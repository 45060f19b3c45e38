package com.eldaren.mkiapp.music;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	/**
	 * This field has no initializer, so a value stored by the overridden setSpanCount during the
	 * superclass constructor is kept.
	 */
	protected int spanCount;

	public ColumnGridLayoutManager(final Context context, final int spanCount) {
		super(context, spanCount);
	}

	/** Calculates the span count such that the width
	 * of each element comes closest to the column
	 * width for the suggested span count.
	 *
	 * @param suggestedSpanCount A suggested span count.
	 *
	 * @return A span count that produces the column
	 *         size.
	 */
	protected final int calculateSpanCount(final int suggestedSpanCount) {
		int spanCount = suggestedSpanCount;

		final RecyclerView recyclerView = recyclerViewRef.get();
		if (recyclerView == null) {
			return spanCount;
		}

		int containerWidth = recyclerView.getWidth();
		// A width of 0 means the view is not laid out yet. Each such call adds another listener.
		if (recyclerView.getWidth() == 0) {
			// Not laid out yet, recalculate once the layout is done
			final ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
			viewTreeObserver.addOnGlobalLayoutListener(new SpanCountListener(recyclerView));

			return spanCount;
		}

		Context context = recyclerView.getContext();
		// On non-tablets the suggested count is returned unchanged.
		if (ScreenUtils.isTablet(context)) {
			// The target column width is the screen width divided by the suggested span. Spans
			// from 1 to suggested + 8 are tried, and the one whose width comes closest is kept.
			// For example, with a screen of 1600 and span 4, the target is 400. In a
			// container of 1600, span 4 gives 400 (delta 0) and span 5 gives 320 (delta 80). The
			// delta grew, so the search stops at 4.
			final int columnSize = ScreenUtils.getScreenWidth(context) / spanCount;
			int bestSpanCount = spanCount;
			int deltaFromBestSpanCount = Integer.MAX_VALUE;
			int deltaFromColumnSize = Integer.MAX_VALUE;
			int adjustedSpanCount;
			for (int spanCountIncrement = 1 - spanCount;
				 spanCountIncrement < 9;
				 ++spanCountIncrement) {
				adjustedSpanCount = spanCount + spanCountIncrement;
				int thisSpanWidth = containerWidth / adjustedSpanCount;
				int newDelta = Math.abs(thisSpanWidth - columnSize);
				if (newDelta < deltaFromBestSpanCount) {
					deltaFromBestSpanCount = newDelta;
					bestSpanCount = adjustedSpanCount;
				} else if (newDelta > deltaFromColumnSize) {
					// Delta is increasing, no point attempting to find a better match,
					// use the best we have
					break;
				}
				deltaFromColumnSize = newDelta;
			}
			spanCount = bestSpanCount;
		}

		return spanCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView) {
		super.onAttachedToWindow(recyclerView);

		recyclerViewRef = new WeakReference<>(recyclerView);
		int newSpanCount = calculateSpanCount(spanCount);
		setSpanCount(newSpanCount);
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(recyclerView, recycler);

		// Once detached, calculateSpanCount returns the suggested count unchanged.
		recyclerViewRef = new WeakReference<>(null);
	}

	@Override
	public void setSpanCount(final int spanCount) {
		super.setSpanCount(spanCount);
		this.spanCount = spanCount;
	}

	protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

		public SpanCountListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// removeOnGlobalLayoutListener exists only from API 16. Removing the listener first
			// makes it fire once.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
		}

		private RecyclerView recyclerView;
	}
}
