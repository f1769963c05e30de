package com.fendelix.free;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that can be told where to scroll before its content is laid out: planScrollBy
 * remembers a target Y, which is applied after the next layout or by doPlannedScroll.
 */
public class SuperScrollView extends ScrollView {

	private int plannedY = -1;

	public SuperScrollView(Context context) {
		super(context);
	}

	public SuperScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SuperScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void planScrollBy(int y) {
		plannedY = y;
	}

	public void doPlannedScroll() {
		if (plannedY >= 0) {
			smoothScrollTo(0, plannedY);
			plannedY = -1;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		doPlannedScroll();
	}
}
