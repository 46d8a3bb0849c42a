package com.pritano.android;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code (tab buttons in the TabWidget, one content shown at a time) in place
 * of Robolectric's default TabHost and TabSpec shadows, which keeps the tabs aside.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** Keeps the tab's indicator and content in the TabSpec itself, where TabHost reads them. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
