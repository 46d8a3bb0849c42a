/*
 * Binds the full brand list to rows with a letter header, logo, name, featured mark and divider,
 * and indexes sections from each brand's index. Data arrives either as a server response, which is
 * wrapped into a BrandBox with the handler's data store, or as a ready BrandBox; both replace the
 * list through a REFRESH load. getView asks the base class first and builds a brand row only when
 * that returns null, using getSectionForPosition and getPositionForSection to decide which rows
 * open a section.
 */
package com.pritano.android.brand;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pritano.android.R;
import com.pritano.android.base.CupApplication;
import com.pritano.android.base.Proto;
import com.pritano.android.client.ProtoResponseHandler;
import com.pritano.android.data.AbstractBoxAdapter;
import com.pritano.android.data.BrandBox;
import com.pritano.android.util.Util;

import java.util.List;

/**
 * Alphabetical brand list. A section is the character code of the upper-cased first char of a
 * brand's index, and the first row of each section shows a letter header.
 */
public class BrandDataAllAdapter extends AbstractBoxAdapter<Proto.Brand> implements SectionIndexer {

	private static final String TAG = BrandDataAllAdapter.class.getSimpleName();
	private final Context context;
	private final CupApplication application;

	public BrandDataAllAdapter(Context context, CupApplication application, View emptyView) {
		// No tail view is passed to the base class.
		super(context, emptyView, null);
		this.context = context;
		this.application = application;
	}

	public void onDataChanged(ProtoResponseHandler.GetAllBrandsResponseHandler handler) {
		List<Proto.Brand> rawBrandList = handler.getResponse().getBrandList();
		BrandBox box = new BrandBox(rawBrandList, handler.getDataStore());
		onDataLoaded(box, Proto.LoadType.REFRESH, null);
	}

	public void onDataChanged(BrandBox brandBox) {
		onDataLoaded(brandBox, Proto.LoadType.REFRESH, null);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A non-null result is the base class's view for this position and is returned unchanged.
		View specialView = super.getView(position, convertView, parent);
		if (specialView == null) {
			ViewHolder viewHolder;
			// A recycled row is reused only when its tag passes Util.isSameClass against
			// ViewHolder; otherwise a new row is inflated and its children are cached in a fresh
			// holder.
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
				viewHolder.view_spaceline = convertView
						.findViewById(R.id.brand_item_row_spaceline);
				convertView.setTag(viewHolder);
			}
			Proto.Brand brand = getItem(position);
			int section = getSectionForPosition(position);
			// A row opens its section when it is the first position with that section. For
			// example, indexes Acme, Apex and Bolt give sections 65, 65 and 66, so rows 0 and 2
			// show headers. A row with an empty index gets -1, which no char matches, so it shows
			// no header. The header shows the index's first char as stored, not upper-cased.
			if (position == getPositionForSection(section)) {
				viewHolder.tv_letter.setVisibility(View.VISIBLE);
				viewHolder.tv_letter.setText(brand.getIndex().charAt(0) + "");
			} else {
				viewHolder.tv_letter.setVisibility(View.GONE);
			}

			// The divider is reset first because recycled rows keep their old state. It shows only
			// when a next row exists in the same section, so the last row of each section has
			// none.
			viewHolder.view_spaceline.setVisibility(View.GONE);
			if (position+1 != getCount() && getSectionForPosition(position+1) == section) {
				viewHolder.view_spaceline.setVisibility(View.VISIBLE);
			}

			Proto.Logo logo = listBox.getDataStore().getBrandLogo(brand);
			String name = brand.getDisplayName();
			if (logo != null) {
				viewHolder.iv_brand_logo.setVisibility(View.VISIBLE);
				application.displayImage(logo.getUrlBase(), viewHolder.iv_brand_logo, R.drawable.default_brand, null);
			} else {
				viewHolder.iv_brand_logo.setVisibility(View.INVISIBLE);
			}
			viewHolder.tv_brand_name.setText(name);
			if (brand.hasFeatured() && brand.getFeatured()) {
				viewHolder.iv_brand_featured.setVisibility(View.VISIBLE);
			} else {
				viewHolder.iv_brand_featured.setVisibility(View.INVISIBLE);
			}
			specialView = convertView;
		}
		return specialView;

	}
	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int section) {
		if (getCount() > 0) {
			for (int i = 0; i < getCount(); i++) {
				// Use the first char of each item's index, upper-cased as getSectionForPosition
				// gives it; an empty index is in no section
				String sortStr = getItem(i).getIndex();
				if (!sortStr.isEmpty() && sortStr.toUpperCase().charAt(0) == section) {
					return i;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		// Any exception while reading the item is logged and treated as no section, -1.
		try {
			if (getCount() > 0) {
				Proto.Brand brand = getItem(position);
				if (brand != null) {
					String index = brand.getIndex();
					if (index != null && index.length() > 0) {
						// The char is widened to its int code, so an index starting with b or B
						// gives 66.
						return index.toUpperCase().charAt(0);
					}
				}
			}
		}catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
		}

		return -1;
	}

	static final class ViewHolder {
		TextView tv_letter;
		ImageView iv_brand_logo;
		TextView tv_brand_name;
		ImageView iv_brand_featured;
		View view_spaceline;
	}
}
