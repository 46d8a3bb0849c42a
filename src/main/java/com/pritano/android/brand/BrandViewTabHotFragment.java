/*
 * Shows featured brands in a pull-to-refresh grid, and opens or returns the clicked brand
 * depending on the host activity. Every load goes through onRefresh: a successful response
 * replaces brandBox and refills hotAdapter as a REFRESH, and on finish a timer latch ends the pull
 * indicator and runs an optional callback. The first load and the reload after reconnecting go
 * through initLoad, which adds a progress dialog that this callback closes; a pull-down reloads
 * without a dialog. onItemClick shares brandBox and uses grid positions as its indexes.
 */
package com.pritano.android.brand;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.VolleyError;
import com.pritano.android.MainActivity;
import com.pritano.android.R;
import com.pritano.android.base.CallbackLatch;
import com.pritano.android.base.Constants;
import com.pritano.android.base.Constants.RequestCode;
import com.pritano.android.base.CupActivity;
import com.pritano.android.base.CupFragment;
import com.pritano.android.base.NetworkObserver;
import com.pritano.android.base.Proto;
import com.pritano.android.brand.posts.BrandPostsActivity;
import com.pritano.android.client.ProtoResponseHandler;
import com.pritano.android.data.BrandBox;
import com.pritano.android.post.choosebrand.ChooseBrandActivity;
import com.pritano.android.view.ProgressHUD;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

public class BrandViewTabHotFragment extends CupFragment implements AdapterView.OnItemClickListener,
        PullToRefreshBase.OnRefreshListener2<GridView> {

    private BrandDataHotAdapter hotAdapter;
    private PullToRefreshGridView pullGridview;

    private View rootView;
    /**
     * Replaced whole by each successful response, and null until the first one.
     */
    private BrandBox brandBox = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.brand_view_tab_hot, container, false);
        initView();
        // Both callbacks are field initializers, so they already exist when onCreateView passes
        // them here.
        setNetworkObserver(new NetworkObserver(rootView.findViewById(R.id.rl_network_error), activeCallback, inactiveCallback));
        initListener();
        initData();
        return rootView;
    }

    private void initView() {
        pullGridview = (PullToRefreshGridView) rootView.findViewById(R.id.brand_hot_gridview);
    }

    private void initListener() {
        pullGridview.setOnItemClickListener(this);
        pullGridview.setOnRefreshListener(this);
    }

    private void initData() {
        // A transparent selector (color 0) removes the pressed highlight on grid cells.
        pullGridview.getRefreshableView().setSelector(new ColorDrawable(0));
        hotAdapter = new BrandDataHotAdapter(getActivity(), application);
        initLoad();
        pullGridview.setAdapter(hotAdapter);
    }

    private void initLoad() {
        final ProgressHUD dialog = ProgressHUD.show(getActivity(), getString(R.string.waiting));
        onRefresh(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The grid position indexes brandBox directly; processResponse replaces brandBox and the
        // adapter's data together.
        Proto.Brand brand = brandBox.get(position);
        // Uses the same exact-class routing as the all-brands tab: MainActivity opens the brand's
        // posts, ChooseBrandActivity returns the name and id and finishes, and any other host does
        // nothing.
        if (getActivity().getClass().equals(MainActivity.class)) {
            long brandId = brand.getId();
            String brandName = brand.getDisplayName();
            boolean isFeatured = brand.getFeatured();
            Intent intent = new Intent(getActivity(), BrandPostsActivity.class);
            intent.putExtra("BrandId", brandId);
            intent.putExtra("brand_name", brandName);
            intent.putExtra("brand_featrue", isFeatured);
            startActivityForResult(intent, RequestCode.RESULT_CODE_BRANDOFPOST);
        } else if (getActivity().getClass().equals(ChooseBrandActivity.class)) {
            Intent intent = new Intent();
            intent.putExtra("selected_brand_name", brand.getDisplayName());
            intent.putExtra("selected_brand_id", brand.getId());
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    private void onRefresh(final Runnable callback) {
        // onRefreshComplete and the caller's callback run through this timer latch, not
        // straight from onFinish. This happens after success and failure alike.
        final CallbackLatch latch = CallbackLatch.createTimerLatch(Constants.REFRESH_MIN_DURATION);
        application.getClient().getFeaturedBrands(new ProtoResponseHandler.GetAllBrandsResponseHandler() {
            @Override
            protected void onFinish() {
                super.onFinish();
                latch.onFinish(new Runnable() {
                    @Override
                    public void run() {
                        pullGridview.onRefreshComplete();
                        if (callback != null) {
                            callback.run();
                        }
                    }
                });
            }

            @Override
            protected void processResponse() {
                brandBox = new BrandBox(getResponse().getBrandList(), dataStore);
                hotAdapter.onDataLoaded(brandBox, Proto.LoadType.REFRESH, null);
            }

            @Override
            protected void processError(VolleyError error) {
                hotAdapter.onLoadFailed();
                hotAdapter.notifyDataSetChanged();
                // The toast appears only while the fragment is visible, so a failure after leaving
                // the tab stays silent, though the adapter is still marked failed.
                if (isVisible()) {
                    ((CupActivity) getActivity()).showToast(R.string.get_brandlist_failure);
                }
            }
        });
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
        onRefresh(null);
    }

    /**
     * Pull-up does nothing, because the grid shows a single featured list with no further pages.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
    }

    private final Runnable activeCallback = new Runnable() {
        @Override
        public void run() {
            // Reloads with the progress dialog only when a load completed with no entries, so
            // losing and regaining the network leaves a filled grid as it is.
            if (hotAdapter != null && hotAdapter.hasLoaded() && hotAdapter.getEntityCount() == 0) {
                initLoad();
            }
        }
    };

    private final Runnable inactiveCallback = new Runnable() {
        @Override
        public void run() {
            // On losing the network with data present, the no-tips view is hidden; with no data it
            // is left as it was.
            if (hotAdapter != null && hotAdapter.getEntityCount() > 0) {
                rootView.findViewById(R.id.brand_view_tab_hot_no_tips).setVisibility(View.GONE);
            }
        }
    };
}
