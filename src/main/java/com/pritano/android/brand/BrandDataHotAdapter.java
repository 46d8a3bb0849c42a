/*
 * Binds brands to compact blocks that show only a logo and the brand's post count. Unlike the row
 * adapters, it does not ask the base class for a special view first, so every position is drawn as
 * a brand block. It passes no empty or tail view to the base class.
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
import com.pritano.android.util.Util;

public class BrandDataHotAdapter extends AbstractBoxAdapter<Proto.Brand> {

	private final CupApplication application;

	public BrandDataHotAdapter(Context context, CupApplication application) {
		super(context);
		this.application = application;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A recycled block is reused only when its tag passes Util.isSameClass against this
		// ViewHolder; otherwise a new block is inflated.
		if (convertView != null && (convertView == null || Util.isSameClass(convertView.getTag(), ViewHolder.class))) {
			viewHolder = (ViewHolder) convertView.getTag();
		} else {
			convertView = LayoutInflater.from(context).inflate(R.layout.brand_item_block, null);
			viewHolder = new ViewHolder();
			viewHolder.logoView = (ImageView) convertView.findViewById(R.id.brand_item_block_logo);
			viewHolder.countView = (TextView) convertView.findViewById(R.id.brand_item_block_count);
			convertView.setTag(viewHolder);
		}
		Proto.Brand brand = getItem(position);
		Proto.Logo logo = listBox.getDataStore().getBrandLogo(brand);
		int postCount = brand.getPostCount();
		// A brand whose logo the data store lacks gets an empty address, which clears the block's image.
		application.displayImage(logo != null ? logo.getUrlBase() : null, viewHolder.logoView, R.drawable.default_brand, null);
		// The count is shown as a plain decimal, so 12 becomes "12".
		viewHolder.countView.setText(Integer.toString(postCount));
		return convertView;
	}

	private class ViewHolder {
		ImageView logoView;
		TextView countView;
	}
}
