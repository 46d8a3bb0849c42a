package com.pritano.android.view;

import android.content.Context;
import android.util.AttributeSet;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * Pull-to-refresh list used by the follower and following screens. Everything it does comes
 * from PullToRefreshListView; the inner ListView is reached through getRefreshableView().
 */
public class PullAndLoadListView extends PullToRefreshListView {

	public PullAndLoadListView(Context context) {
		super(context);
	}

	public PullAndLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullAndLoadListView(Context context, Mode mode) {
		super(context, mode);
	}

	public PullAndLoadListView(Context context, Mode mode, AnimationStyle style) {
		super(context, mode, style);
	}
}
