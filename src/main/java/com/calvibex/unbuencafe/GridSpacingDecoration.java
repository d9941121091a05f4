package com.calvibex.unbuencafe;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the given spacing between the tiles of a grid: half of it on each side of every tile.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

	private final int halfSpacing;

	public GridSpacingDecoration(final Context context, final float spacingDp) {
		this.halfSpacing = Math.round(spacingDp * context.getResources().getDisplayMetrics().density / 2);
	}

	@Override
	public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent,
			final RecyclerView.State state) {
		outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
	}
}
