/*
 * Runs the app's bottom tab bar as a retained fragment. Three tabs show a fragment placed into the
 * tab's placeholder view, and the compose tab only opens the compose screen. onTabChanged adds
 * fragments lazily and sends logged-out users to login. lastTab still holds the previous tab while
 * a change runs, so the profile and compose tabs copy it aside for onActivityResult to switch back
 * to.
 */
package com.pritano.android;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pritano.android.base.Constants.RequestCode;
import com.pritano.android.base.CupFragment;
import com.pritano.android.brand.BrandTabFragment;
import com.pritano.android.home.HomeTabFragment;
import com.pritano.android.post.ComposeActivity;
import com.pritano.android.profile.ProfileTabFragment;

public class TabBar extends CupFragment implements TabHost.OnTabChangeListener {

    public static final String TAB_HOME = "home";

    private static final String TAB_BRAND = "brand";

    private static final String TAB_PROFILE = "profile";

    private static final String TAB_COMPOSE = "compose";

    private View root;

    private HomeTabFragment homeFragment;

    private BrandTabFragment brandFragment;

    private ProfileTabFragment profileFragment;

    private TabHost tabHost;

    private final String defaultTag = TAB_HOME;

    /**
     * Tag of the tab shown after the latest onTabChanged. It is read before being overwritten, so
     * it names the tab the user came from.
     */
    private String lastTab = null;

    /**
     * Tab to return to when a login started from the profile tab is cancelled. Null sends the user
     * home instead.
     */
    private String tabBeforeProfile = null;

    /**
     * Tab to return to once login or compose started from the compose tab has ended. Null means
     * home.
     */
    private String tabBeforeCompose = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.tab_bar, null);

        // create the fragments, or take those still registered under their tags when the view is recreated
        FragmentManager fm = getFragmentManager();
        homeFragment = (HomeTabFragment) fm.findFragmentByTag(TAB_HOME);
        brandFragment = (BrandTabFragment) fm.findFragmentByTag(TAB_BRAND);
        profileFragment = (ProfileTabFragment) fm.findFragmentByTag(TAB_PROFILE);
        if (homeFragment == null) {
            homeFragment = new HomeTabFragment();
        }
        if (brandFragment == null) {
            brandFragment = new BrandTabFragment();
        }
        if (profileFragment == null) {
            profileFragment = new ProfileTabFragment();
        }

        // create tabs
        tabHost = (TabHost) root.findViewById(android.R.id.tabhost);
        // setup() must run before addTab when the TabHost is found by id rather than used inside a
        // TabActivity.
        tabHost.setup();

        // Each placeholder id is the content view that onTabChanged fills with the matching
        // fragment.
        tabHost.addTab(buildTabSpec(TAB_HOME, R.id.tab_home, R.drawable.tab_home_selector, R.string.tab_home));
        tabHost.addTab(buildTabSpec(TAB_BRAND, R.id.tab_brand, R.drawable.tab_brand_selector, R.string.tab_brand));
        tabHost.addTab(buildTabSpec(TAB_PROFILE, R.id.tab_profile, R.drawable.tab_profile_selector, R.string.tab_profile));
        tabHost.addTab(buildTabSpec(TAB_COMPOSE, R.id.tab_compose, R.drawable.tab_post_selector, R.string.tab_compose));

        // The listener is only registered in onActivityCreated, so the home fragment is placed by
        // calling the handler directly. This also sets lastTab for the first time.
        onTabChanged(TAB_HOME);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeping the instance across configuration changes preserves the fragment fields and the
        // remembered previous tabs.
        setRetainInstance(true);
        tabHost.setOnTabChangedListener(this);
    }

    @Override
    public void onTabChanged(String tag) {
        FragmentManager fm = getFragmentManager();

        if (TAB_HOME.equals(tag)) {
            // Replacing only when no fragment holds the tag stops revisits from committing the
            // same fragment again.
            if (fm.findFragmentByTag(tag) == null) {
                fm.beginTransaction().replace(R.id.tab_home, homeFragment, tag).commit();
            }
        } else if (TAB_BRAND.equals(tag)) {
            if (fm.findFragmentByTag(tag) == null) {
                fm.beginTransaction().replace(R.id.tab_brand, brandFragment, tag).commit();
            }
        } else if (TAB_PROFILE.equals(tag)) {
            // lastTab still names the previous tab here. For example, it is "brand" when profile
            // is tapped from the brand tab, so a cancelled login can return there.
            if (!application.getClient().loggedOn()) {
                tabBeforeProfile = lastTab;
                LoginActivity.startForResult(this, RequestCode.LOGIN_FROM_PROFILE_TAB);
            }

            // The profile fragment is placed even while login is pending, so it already exists
            // when login succeeds and this method runs again.
            if (fm.findFragmentByTag(tag) == null) {
                fm.beginTransaction().replace(R.id.tab_profile, profileFragment, tag).commit();
            }

            if (application.getClient().loggedOn()) {
                // Runs the commit above at once, so the profile fragment is attached before
                // refresh() is called on it.
                fm.executePendingTransactions();
                profileFragment.refresh();
            }
        } else if (TAB_COMPOSE.equals(tag)) {
            tabBeforeCompose = lastTab;
            if (!application.getClient().loggedOn()) {
                LoginActivity.startForResult(this, RequestCode.LOGIN_FROM_COMPOSE_TAB);
            } else {
                ComposeActivity.startForResult(this, RequestCode.COMPOSE_FROM_NAVI_TAB);
            }
        }

        // Read after the handlers above, so it becomes the previous tab for the next change.
        lastTab = tabHost.getCurrentTabTag();
    }

    public void setCurrentTab(String tag) {
        // TabHost calls onTabChanged when this moves to a different tab, so the fragment and login
        // handling also runs for it.
        tabHost.setCurrentTabByTag(tag);
    }

    private TabHost.TabSpec buildTabSpec(String tag, int placeHolder, int iconResId, int textResId) {
        ViewGroup tabGroup = (ViewGroup) root.findViewById(android.R.id.tabs);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        View indicator = LayoutInflater.from(getActivity()).inflate(R.layout.tab, tabGroup, false);

        TextView text = (TextView) indicator.findViewById(R.id.text);
        text.setText(textResId);

        ImageView tabImage = (ImageView) indicator.findViewById(R.id.tab_icon);
        tabImage.setBackgroundResource(iconResId);

        tabSpec.setIndicator(indicator);
        // The content is the placeholder view id, into which onTabChanged puts the tab's fragment.
        tabSpec.setContent(placeHolder);

        return tabSpec;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case RequestCode.LOGIN_FROM_PROFILE_TAB:
            if (resultCode == Activity.RESULT_OK) {
                // The handler now sees a logged-on client, so the profile fragment is refreshed.
                onTabChanged(TAB_PROFILE);
            } else if (tabBeforeProfile != null) {
                // when navi tab to profile, and then not logged on
                setCurrentTab(tabBeforeProfile);
            } else {
                setCurrentTab(TAB_HOME);
            }
            break;

        case RequestCode.LOGIN_FROM_COMPOSE_TAB:
            if (resultCode == Activity.RESULT_OK) {
                ComposeActivity.startForResult(this, RequestCode.COMPOSE_FROM_NAVI_TAB);
            } else {
                if (tabBeforeCompose != null) {
                    setCurrentTab(tabBeforeCompose);
                } else {
                    setCurrentTab(TAB_HOME);
                }
            }
            break;

        case RequestCode.COMPOSE_FROM_NAVI_TAB:
            // Whatever the compose result, the bar goes back to the tab used before compose, or to
            // home if none was recorded.
            if (tabBeforeCompose != null) {
                setCurrentTab(tabBeforeCompose);
            } else {
                setCurrentTab(TAB_HOME);
            }
            break;
        }
    }
}
