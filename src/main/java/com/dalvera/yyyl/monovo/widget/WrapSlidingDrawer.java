/*
 * Measures a sliding drawer as tall as its handle plus its content, at the full width offered,
 * instead of taking the height the parent offers.
 */
package com.dalvera.yyyl.monovo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

/**
 * 高度随内容而定的 SlidingDrawer（SlidingDrawer 本身要求确定的高度）
 */
public class WrapSlidingDrawer extends SlidingDrawer {

	public WrapSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		View handle = getHandle();
		View content = getContent();
		measureChild(handle, widthMeasureSpec, heightMeasureSpec);
		// The content gets an exact width but an unspecified height, so it reports its natural
		// height. A 48 px handle over 300 px of content therefore makes the drawer 348 px tall.
		content.measure(
				MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		setMeasuredDimension(widthSize, handle.getMeasuredHeight()
				+ content.getMeasuredHeight());
	}
}
