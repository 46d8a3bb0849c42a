/*
 * Shows every brand in a letter-indexed ListView, with a side bar that jumps to a letter and a
 * search box whose matches fill a second ListView. doRefreshAllBrands fetches brands through the
 * application client, copies each brand once per initial, sorts the copies with PinyinComparator
 * into brandBox and hands them to allBrandAdapter. brandBox also acts as the loaded flag: while it
 * is null, initData and onResume start a fetch, and a restored network starts one when the adapter
 * has loaded but holds nothing. The side bar and the search act only once the adapter has entries.
 * Clicks in either list are routed by the exact class of the host activity.
 */
package com.pritano.android.brand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pritano.android.MainActivity;
import com.pritano.android.R;
import com.pritano.android.base.Clog;
import com.pritano.android.base.Constants.RequestCode;
import com.pritano.android.base.CupActivity;
import com.pritano.android.base.CupFragment;
import com.pritano.android.base.NetworkObserver;
import com.pritano.android.base.Proto;
import com.pritano.android.brand.posts.BrandPostsActivity;
import com.pritano.android.client.ProtoResponseHandler;
import com.pritano.android.data.BrandBox;
import com.pritano.android.post.choosebrand.ChooseBrandActivity;
import com.pritano.android.util.Util;
import com.pritano.android.view.ClearEditText;
import com.pritano.android.view.ProgressHUD;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BrandViewTabAllFragment extends CupFragment implements AdapterView.OnItemClickListener {

    private PinyinComparator pinyinComparator;
    private BrandDataAllAdapter allBrandAdapter;

    /**
     * Sorted brands with one copy per initial, null until the first successful fetch; positions in
     * allBrandLV index it.
     */
    private BrandBox brandBox;
    /**
     * Result of the latest filtered keystroke; positions in searchList index it, so it is replaced
     * together with the search adapter.
     */
    private BrandBox searchBrandBox;

    private View rootView;
    private SideBar sideBar;
    private TextView dialog;
    private ListView allBrandLV;
    private ListView searchList;
    private ClearEditText clearEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.brand_view_tab_all, container, false);
        initView();
        // The reload runs only when a load has finished with zero entries, so reconnecting does
        // not refetch a filled list; no callback is given for losing the network.
        setNetworkObserver(new NetworkObserver(rootView.findViewById(R.id.rl_network_error), new Runnable() {
            @Override
            public void run() {
                if (allBrandAdapter != null && allBrandAdapter.hasLoaded() && allBrandAdapter.getEntityCount() == 0) {
                    doRefreshAllBrands();
                }
            }
        }, null));
        initListener();
        initData();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (brandBox == null) {
            doRefreshAllBrands();
        }
    }

    private void initView() {
        sideBar = (SideBar) rootView.findViewById(R.id.sidrbar);
        dialog = (TextView) rootView.findViewById(R.id.dialog);
        sideBar.setTextView(dialog);
        allBrandLV = (ListView) rootView.findViewById(R.id.brand_all_listview);
        clearEditText = (ClearEditText) rootView.findViewById(R.id.filter_edit);
        searchList = (ListView) rootView.findViewById(R.id.lv_search_list_in_brandalltab);
    }

    private void initListener() {
        allBrandLV.setOnItemClickListener(this);
        searchList.setOnItemClickListener(this);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                if(isDataSourceReady()) {
                    // The section lookup uses the touched letter's first char; -1 means no brand
                    // has that index, and the list stays where it is.
                    int position = allBrandAdapter.getPositionForSection(s.charAt(0));
                    if (position != -1) {
                        allBrandLV.setSelection(position);
                    }
                }

            }
        });
        clearEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable strSearch) {
                if (isDataSourceReady()) {
                    String strTemp = strSearch.toString();
                    // The query is trimmed and lower-cased with the default locale, but search
                    // keys are matched as stored, so matching ignores case only for keys kept in
                    // lower case.
                    strTemp = strTemp.trim().toLowerCase(Locale.getDefault());
                    // A blank query hides the search list and leaves the indexed list untouched.
                    if (strTemp == null || strTemp.isEmpty()) {
                        if (searchList != null) {
                            searchList.setVisibility(View.GONE);
                        }
                    } else {
                        searchBrandBox = filterData(strTemp, brandBox);

                        // A non-null result with no matches still gets a fresh adapter, which is
                        // given the no-result text view as its empty view.
                        if (searchBrandBox != null) {
                            View emptyView = getActivity().getLayoutInflater().inflate(R.layout.simple_text_view, null);
                            TextView tvContent = (TextView) emptyView.findViewById(R.id.simple_text_tv);
                            tvContent.setText(getString(R.string.no_result));
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                            tvContent.setLayoutParams(lp);
                            tvContent.setHeight(120);
                            // A new adapter and empty view are built on each filtered keystroke
                            // instead of updating one adapter, so searchList positions match the
                            // searchBrandBox just assigned.
                            BrandDataSearchAdapter searchAdapter = new BrandDataSearchAdapter(getActivity(), application, emptyView, null);
                            searchAdapter.onDataChanged(searchBrandBox);

                            searchList.setAdapter(searchAdapter);
                            searchList.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    private void initData() {
        clearEditText.clearFocus();
        if (pinyinComparator == null) {
            pinyinComparator = new PinyinComparator();
        }
        // The adapter and comparator are kept across view recreation; only a missing adapter is
        // rebuilt, and a cached brandBox is pushed into it without a new request.
        if (allBrandAdapter == null) {
            View emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_text_view, null);
            TextView emptyTV = (TextView) emptyView.findViewById(R.id.empty_text_tv);
            emptyTV.setText(getString(R.string.no_brand_tips));
            Util.setEmptyViewHeight(this, emptyTV, 200);
            allBrandAdapter = new BrandDataAllAdapter(getActivity(), application, emptyView);
        }
        if (brandBox == null) {
            doRefreshAllBrands();
        } else {
            allBrandAdapter.onDataChanged(brandBox);
        }
        allBrandLV.setAdapter(allBrandAdapter);
    }

    private void doRefreshAllBrands() {
        final ProgressHUD dialogHud = ProgressHUD.show(getActivity(), getString(R.string.waiting));

        application.getClient().getAllBrands(new ProtoResponseHandler.GetAllBrandsResponseHandler() {
            @Override
            protected void onFinish() {
                super.onFinish();
                // The existing comment on onRefresh in the hot tab notes onFinish runs after
                // success and failure alike, so the dialog is closed here in both cases, after
                // super.onFinish.
                dialogHud.dismiss();
            }

            @Override
            protected void processResponse() {
                // The expanded list, not the raw response, backs brandBox, so adapter positions
                // and section lookups include the per-initial copies.
                List<Proto.Brand> rawBrandList = changeSourceWithIndex(this.getResponse().getBrandList());
                brandBox = new BrandBox(rawBrandList, this.getDataStore());
                // Copies that share an index keep their response order, because Collections.sort
                // is stable and the comparator returns 0 for equal indexes.
                Collections.sort(brandBox.getList(), pinyinComparator);
                allBrandLV.setAdapter(allBrandAdapter);
                allBrandAdapter.onDataChanged(brandBox);
            }

            @Override
            protected void processError(VolleyError error) {
                // brandBox keeps its previous value. If it was still null, the next onResume loads
                // again. A fragment already detached from its activity shows no toast.
                allBrandAdapter.onLoadFailed();
                allBrandAdapter.notifyDataSetChanged();
                if (getActivity() != null) {
                    ((CupActivity) getActivity()).showToast(R.string.get_brandlist_failure);
                }
            }

        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After any activity started from here returns, the search box loses focus and is made
        // unfocusable so focus does not go back to it.
        clearEditText.clearFocus();
        clearEditText.setFocusable(false);
    }

    /**
     * The position indexes brandBox or searchBrandBox, depending on which list was clicked.
     * MainActivity opens the brand's posts with RequestCode.RESULT_CODE_BRANDOFPOST.
     * ChooseBrandActivity receives the name and id and finishes. Any other host does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Proto.Brand brand = null;
        // Both lists share this listener; a click from any other list leaves brand null and does
        // nothing.
        if (R.id.brand_all_listview == parent.getId()) {
            brand = brandBox.get(position);
        } else if (R.id.lv_search_list_in_brandalltab == parent.getId()) {
            brand = searchBrandBox.get(position);
        }
        if (brand != null) {
            // This is an exact class comparison, so a subclass of MainActivity or
            // ChooseBrandActivity matches neither branch.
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
    }

    // One copy of each brand per initial, so it appears under every index letter
    private List<Proto.Brand> changeSourceWithIndex(List<Proto.Brand> source) {

        // Any exception while copying is logged, and the whole result becomes null instead of a
        // partial list.
        try {
            List<Proto.Brand> list = new ArrayList<Proto.Brand>();
            for (Proto.Brand brand : source) {
                // A brand with an empty initials list produces no copy and drops out of the
                // indexed list.
                for (String index : brand.getInitialsList()) {

                    Proto.Brand.Builder builder = Proto.Brand.newBuilder(brand);
                    builder.setIndex(index);
                    Proto.Brand changeBrand = builder.build();

                    list.add(changeBrand);

                }

            }
            return list;
        } catch (Exception e) {
            Clog.e(e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when source is missing or empty, returns source itself for an empty filter, and
     * otherwise returns a new BrandBox over the same data store that holds each matching brand
     * once.
     */
    private BrandBox filterData(String filterStr, BrandBox source) {

        BrandBox reBrandBox = null;

        if (source == null) {
            return reBrandBox;
        }

        List<Proto.Brand> brandList = source.getList();
        if (brandList == null || brandList.size() <= 0) {
            return reBrandBox;
        }
        List<Proto.Brand> reBrandList = new ArrayList<Proto.Brand>();
        if (TextUtils.isEmpty(filterStr)) {
            return source;
        } else {
            reBrandList.clear();
            for (Proto.Brand brand : brandList) {
                // brandList holds one copy per initial, so a brand already added through an
                // earlier copy is skipped; for example, a matching brand indexed under A and B is
                // added once. Each check scans the matches found so far.
                if (!isBrandInList(brand, reBrandList)) {
                    for (String searchKey : brand.getSearchKeyList()) {
                        // A match is a plain substring test against each search key, stopping at
                        // the first key that contains the query; for example, the query "abc"
                        // matches the key "xabcx".
                        if (searchKey.indexOf(filterStr) != -1) {
                            reBrandList.add(brand);
                            break;
                        }
                    }
                }
            }
        }

        reBrandBox = new BrandBox(reBrandList, source.getDataStore());


        return reBrandBox;
    }

    /**
     * Compares by id rather than by equality, because the copies of one brand differ in their
     * index field.
     */
    private boolean isBrandInList(Proto.Brand sourceBrand, List<Proto.Brand> sourceBrandList) {
        for (Proto.Brand brand : sourceBrandList) {
            if (brand.getId() == sourceBrand.getId()) {
                return true;
            }
        }

        return false;
    }

    private boolean isDataSourceReady() {
        // Counts the adapter's entries rather than checking brandBox, so the side bar and search
        // stay inert until a load has produced at least one entry.
        return allBrandAdapter != null && allBrandAdapter.getEntityCount() != 0;
    }
}
