/*
 * Hosts a two-tab brand screen, hot and all, on a TabHost whose tab bodies are containers. The
 * first time a tag is selected, the matching fragment is placed into its container through the
 * fragment manager. When the host activity is ChooseBrandActivity, a back button that finishes the
 * activity is shown and the tab widget is stretched between equal side margins.
 */
package com.pritano.android.brand;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pritano.android.R;
import com.pritano.android.base.CupFragment;
import com.pritano.android.post.choosebrand.ChooseBrandActivity;
import com.pritano.android.util.Util;

public class BrandTabFragment extends CupFragment
		implements TabHost.OnTabChangeListener, View.OnClickListener {

	private static final String HOT_TAB = "HotTab";
	private static final String ALL_TAB = "AllTab";
	private static final int ZOOM_TABWIDGET_WIDTH = 400;
	private TabWidget brandTW;
	private Button backBtn;
	private BrandViewTabHotFragment tabHot;
	private BrandViewTabAllFragment tabAll;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.brand_view, container, false);

		backBtn = (Button) view
				.findViewById(R.id.btn_back_in_brand);
		backBtn.setOnClickListener(this);
		// If we are called from choosebrand activity
		if (getActivity().getClass().equals(ChooseBrandActivity.class)) {
			backBtn.setVisibility(View.VISIBLE);
			brandTW = (TabWidget) view.findViewById(android.R.id.tabs);
			// The cast requires the tab widget's layout params to be RelativeLayout params; the
			// value Util.dip2px returns for 70 sets both margins.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) brandTW
					.getLayoutParams();
			int marginLeft = Util.dip2px(getActivity(), 70.0F);
			layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			layoutParams.leftMargin = marginLeft;
			layoutParams.rightMargin = marginLeft;
			brandTW.setLayoutParams(layoutParams);
		}

		TabHost tabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		// setup is required before addTab when the TabHost comes from a layout rather than a
		// TabActivity.
		tabHost.setup();

		TabHost.TabSpec spec = tabHost.newTabSpec(HOT_TAB);
		View tab = LayoutInflater.from(getActivity()).inflate(
				R.layout.top_tab, null);
		((TextView) tab.findViewById(R.id.text)).setText(getString(R.string.hot_brand));
		((TextView) tab.findViewById(R.id.text)).setTextSize(16);
		tab.setBackgroundResource(R.drawable.top_left_tab_selector);
		spec.setIndicator(tab);
		spec.setContent(R.id.brand_view_tab_hot);
		tabHost.addTab(spec);

		TabHost.TabSpec spec1 = tabHost.newTabSpec(ALL_TAB);
		View tab1 = LayoutInflater.from(getActivity())
				.inflate(R.layout.top_tab, null);
		((TextView) tab1.findViewById(R.id.text)).setText(getString(R.string.all_brand));
		tab1.setBackgroundResource(R.drawable.top_right_tab_selector);
		((TextView) tab1.findViewById(R.id.text)).setTextSize(16);
		spec1.setIndicator(tab1);
		spec1.setContent(R.id.brand_view_tab_all);
		tabHost.addTab(spec1);
		// The listener is set after both tabs are added, so adding them raises no callback.
		tabHost.setOnTabChangedListener(this);

		// New instances are created on every view creation, but onTabChanged adds one only if the
		// manager has no fragment with its tag yet.
		tabHot = new BrandViewTabHotFragment();
		tabAll = new BrandViewTabAllFragment();

		// Selecting the already-current first tab raises no change callback, so the hot fragment
		// is placed by calling onTabChanged directly.
		tabHost.setCurrentTabByTag(HOT_TAB);
		onTabChanged(HOT_TAB);
		return view;
	}

	@Override
	public void onTabChanged(String tag) {
		FragmentManager fm = getFragmentManager();
		// Once a tab's fragment is added, it is never replaced here; later selections only switch
		// which container the TabHost shows.
		if (fm.findFragmentByTag(tag) == null) {
			if (tag.equals(HOT_TAB)) {
				fm.beginTransaction()
						.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
						.replace(R.id.brand_view_tab_hot, tabHot, tag).commit();
			} else if (tag.equals(ALL_TAB)) {
				fm.beginTransaction()
						.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
						.replace(R.id.brand_view_tab_all, tabAll, tag).commit();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only the back button is handled; other ids are ignored.
		switch (v.getId()) {
		case R.id.btn_back_in_brand:
			getActivity().finish();
			break;

		default:
			break;
		}
	}
}
