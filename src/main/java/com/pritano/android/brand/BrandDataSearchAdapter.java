/*
 * Binds brand search results to the same row layout as the full list, without the letter header
 * and divider. getView asks the base class first and returns any non-null result unchanged. It
 * builds a brand row only when that result is null, and new results replace the list through a
 * REFRESH load.
 */
package com.pritano.android.brand;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritano.android.R;
import com.pritano.android.base.CupApplication;
import com.pritano.android.base.Proto;
import com.pritano.android.data.AbstractBoxAdapter;
import com.pritano.android.data.BrandBox;
import com.pritano.android.util.Util;

public class BrandDataSearchAdapter extends AbstractBoxAdapter<Proto.Brand> {

	private final Context context;
	private final CupApplication application;

	public BrandDataSearchAdapter(Context context, CupApplication application, View emptyView, View tailView) {
		super(context, emptyView, tailView);
		this.context = context;
		this.application = application;
	}

	public void onDataChanged(BrandBox brandBox) {
		onDataLoaded(brandBox, Proto.LoadType.REFRESH, null);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View specialView = super.getView(position, convertView, parent);
		if (specialView == null) {
			ViewHolder viewHolder;
			// A recycled row is reused only when its tag passes Util.isSameClass against
			// ViewHolder; this holder has no divider field.
			if (convertView != null && (convertView == null || Util.isSameClass(convertView.getTag(), ViewHolder.class))) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.brand_item_row, null);
				viewHolder.tv_letter = (TextView) convertView
						.findViewById(R.id.catalog);
				viewHolder.iv_brand_logo = (ImageView) convertView
						.findViewById(R.id.brand_item_row_logo);
				viewHolder.tv_brand_name = (TextView) convertView
						.findViewById(R.id.brand_item_row_name);
				viewHolder.iv_brand_featured = (ImageView) convertView
						.findViewById(R.id.brand_item_row_featured);

				convertView.setTag(viewHolder);
			}
			Proto.Brand brand = getItem(position);
			// The header is hidden on every bind, because search rows have no sections.
			viewHolder.tv_letter.setVisibility(View.GONE);
			Proto.Logo logo = listBox.getDataStore().getBrandLogo(brand);
			String name = brand.getDisplayName();
			if (logo != null) {
				viewHolder.iv_brand_logo.setVisibility(View.VISIBLE);
				application.displayImage(logo.getUrlBase(), viewHolder.iv_brand_logo, R.drawable.default_brand, null);
			} else {
				// INVISIBLE rather than GONE keeps the logo's space, so names stay aligned with
				// rows that have a logo.
				viewHolder.iv_brand_logo.setVisibility(View.INVISIBLE);
			}
			viewHolder.tv_brand_name.setText(name);
			// The featured mark is shown only when the field is set and true.
			if (brand.hasFeatured() && brand.getFeatured()) {
				viewHolder.iv_brand_featured.setVisibility(View.VISIBLE);
			} else {
				viewHolder.iv_brand_featured.setVisibility(View.INVISIBLE);
			}
			specialView = convertView;
		}
		return specialView;

	}

	/**
	 * Caches the row's children so findViewById runs only when a row is inflated.
	 */
	static final class ViewHolder {
		TextView tv_letter;
		ImageView iv_brand_logo;
		TextView tv_brand_name;
		ImageView iv_brand_featured;
	}
}
