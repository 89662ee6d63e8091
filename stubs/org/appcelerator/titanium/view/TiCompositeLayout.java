/* Stand-in for the Titanium runtime's TiCompositeLayout (outside code, not served by any registry):
   a layout that stacks its children (DEFAULT), puts them in a column (VERTICAL) or in a row (HORIZONTAL). */
package org.appcelerator.titanium.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class TiCompositeLayout extends ViewGroup
{
	public enum LayoutArrangement { DEFAULT, VERTICAL, HORIZONTAL }

	public static class LayoutParams extends ViewGroup.LayoutParams
	{
		public boolean autoFillsWidth;
		public boolean autoFillsHeight;

		public LayoutParams()
		{
			super(WRAP_CONTENT, WRAP_CONTENT);
		}
	}

	private final LayoutArrangement arrangement;

	public TiCompositeLayout(Context context, LayoutArrangement arrangement)
	{
		super(context);
		this.arrangement = arrangement;
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		int width = 0, height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams p = child.getLayoutParams();
			boolean fillW = p instanceof LayoutParams && ((LayoutParams) p).autoFillsWidth;
			boolean fillH = p instanceof LayoutParams && ((LayoutParams) p).autoFillsHeight;
			child.measure(getChildMeasureSpec(widthSpec, 0, fillW ? LayoutParams.MATCH_PARENT : p.width),
				getChildMeasureSpec(heightSpec, 0, fillH ? LayoutParams.MATCH_PARENT : p.height));
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			width = arrangement == LayoutArrangement.HORIZONTAL ? width + w : Math.max(width, w);
			height = arrangement == LayoutArrangement.VERTICAL ? height + h : Math.max(height, h);
		}
		setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(height, heightSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Each child is placed from the top-left corner and only at its measured size; Titanium's
		// TiCompositeLayout also places children by their left, top, right, bottom and center
		// options, which this stub ignores.
		int x = 0, y = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			if (arrangement == LayoutArrangement.HORIZONTAL) {
				x += child.getMeasuredWidth();
			} else if (arrangement == LayoutArrangement.VERTICAL) {
				y += child.getMeasuredHeight();
			}
		}
	}
}
