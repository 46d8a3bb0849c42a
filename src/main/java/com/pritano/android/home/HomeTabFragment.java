/*
 * Builds a two-tab header whose tabs share the top_tab indicator layout and each point at a
 * content container in home_tab, then loads a post list fragment into a container only when its
 * tab is first selected. setupTabs creates both list fragments and registers this class as the tab
 * listener before switching to the newest tab, so onTabChanged runs at once and fills the newest
 * container. The recommendation container stays empty until the user picks that tab.
 */
package com.pritano.android.home;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.pritano.android.R;
import com.pritano.android.base.Clog;
import com.pritano.android.base.CupFragment;

public class HomeTabFragment extends CupFragment 
    implements TabHost.OnTabChangeListener {

  /**
   * Tags serve both as tab ids and as fragment-manager tags, which is how onTabChanged decides
   * whether a tab's fragment is already attached.
   */
  private static final String RECOMMENDATION_TAB = "RecommendationTab";
  private static final String NEWEST_TAB = "NewestTab";
  private View mRootView;
  private NewestPostFragment mNewestPostFragment;
  private RecommendPostFragment mRecommendPostFragment;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    Clog.d("Enter");
    mRootView = LayoutInflater.from(getActivity()).inflate(
        R.layout.home_tab, null);
    setupTabs(mRootView);
    return mRootView;
  }

  private void setupTabs(View rootView) {
    TabHost tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
    // A TabHost found by id rather than hosted by a TabActivity needs setup() before any tab is
    // added.
    tabHost.setup();

    // Setup recommendation tab
    TabHost.TabSpec recommendTabSpec = tabHost.newTabSpec(RECOMMENDATION_TAB);
    View recommendIndicator = LayoutInflater.from(getActivity()).inflate(
        R.layout.top_tab, null);
    ((TextView) recommendIndicator.findViewById(R.id.text))
        .setText(getString(R.string.recommendation_tab_title));
    ((TextView) recommendIndicator.findViewById(R.id.text)).setTextSize(16);
    // The left selector goes on the first tab added and the right one on the second, matching
    // their order in the host.
    recommendIndicator.setBackgroundResource(R.drawable.top_left_tab_selector);
    recommendTabSpec.setIndicator(recommendIndicator);
    recommendTabSpec.setContent(R.id.home_tab_recommend);
    tabHost.addTab(recommendTabSpec);

    // Setup newest posts tab
    TabHost.TabSpec postsTabSpec = tabHost.newTabSpec(NEWEST_TAB);
    View postsIndicator = LayoutInflater.from(getActivity()).inflate(
        R.layout.top_tab, null);
    ((TextView) postsIndicator.findViewById(R.id.text))
        .setText(getString(R.string.latest_tab_title));
    ((TextView) postsIndicator.findViewById(R.id.text)).setTextSize(16);
    postsIndicator.setBackgroundResource(R.drawable.top_right_tab_selector);
    postsTabSpec.setIndicator(postsIndicator);
    postsTabSpec.setContent(R.id.home_tab_latest);

    tabHost.addTab(postsTabSpec);

    mRecommendPostFragment = new RecommendPostFragment();
    mNewestPostFragment = new NewestPostFragment();
    tabHost.setOnTabChangedListener(this);
    tabHost.setCurrentTabByTag(NEWEST_TAB);

    
  }

  @Override
  public void onTabChanged(String tabId) {
    FragmentManager fm = getFragmentManager();
    // A fragment already tagged with this tab id means the tab was filled before, so revisiting it
    // commits nothing; any other tab id is ignored.
    if (fm.findFragmentByTag(tabId) == null) {
      if (tabId.equals(RECOMMENDATION_TAB)) {
        // replace swaps whatever sits in the tab's own container for the list fragment, with a
        // fade between them.
        fm.beginTransaction().setCustomAnimations(android.R.animator.fade_in,
            android.R.animator.fade_out).replace(R.id.home_tab_recommend,
                mRecommendPostFragment, tabId).commit();
      } else if (tabId.equals(NEWEST_TAB)) {
        fm.beginTransaction().setCustomAnimations(android.R.animator.fade_in,
            android.R.animator.fade_out).replace(R.id.home_tab_latest,
                mNewestPostFragment, tabId).commit();
      }
    }
  }
}
