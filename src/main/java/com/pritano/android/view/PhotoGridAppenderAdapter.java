/*
 * Adds a trailing "add photo" cell after the photos while their number is under an optional limit.
 * Positions below the parent's count are photos, and the position after them is the appender cell,
 * backed by a supplied view and a placeholder item. Two view types keep recycled photo views from
 * being offered to the appender slot.
 */
package com.pritano.android.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pritano.android.R;
import com.pritano.android.base.CupApplication;

public class PhotoGridAppenderAdapter extends PhotoGridAdapter {

	private static enum ItemType {
		NORMAL,
		APPENDER
	}

	private int limit;
	private boolean bFull;

	private final View appenderView;
	private final PhotoGridItem appenderItem = new PhotoGridItem(null, "compose_add_photo");
	
	public PhotoGridAppenderAdapter(Context context, CupApplication application, View appenderView) {
		super(context, application);
		// A limit of -1 means no limit.
		this.limit = -1;
		this.bFull = false;
		this.appenderView = appenderView;
	}

	private boolean isNormalGrid(int position) {
		return position < super.getCount();
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public boolean getFullFlag() {
		return this.bFull;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isNormalGrid(position) ? ItemType.NORMAL.ordinal() : ItemType.APPENDER.ordinal();
	}

	@Override
	public int getCount() {
		int count;
		// Example: with a limit of 3 and 2 photos, the count is 3 including the appender and bFull
		// is false. With 3 photos, the count is 3 without the appender and bFull is true.
		// getFullFlag reflects the most recent call here.
		if (limit == -1 || super.getCount() < limit) {
			count = super.getCount() + 1;
			bFull = false;
		} else {
			count = super.getCount();
			bFull = true;
		}
		return count;
	}

	@Override
	public PhotoGridItem getItem(int position) {
		return isNormalGrid(position) ? super.getItem(position) : this.appenderItem;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (isNormalGrid(position)) {
			ImageView imageView;
			if (convertView == null) {
				imageView = (SquareImageView) inflater.inflate(R.layout.post_grid_photo, parent, false);
				view = imageView;
			} else {
				imageView = (ImageView) convertView;
				view = imageView;
			}

			// load the bitmap from url
			application.displayImage(getItem(position).url, imageView, R.drawable.ico_clothes_vacant2, animateFirstListener);
		} else {
			// The same supplied view is returned every time, and convertView is ignored.
			view = this.appenderView;
		}

		return view;
	}
}
