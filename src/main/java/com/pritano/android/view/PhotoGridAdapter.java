/*
 * Grid adapter over a list of photo items, each a url plus a key. Each item is shown in a square
 * image view whose bitmap is loaded from its url through the application's displayImage, with a
 * placeholder drawable. Every mutation method notifies observers so the grid redraws. Items can be
 * written to and read from a Parcel. An image fades in only the first time its url finishes
 * loading in the process, and later loads of that url show without animation.
 */
package com.pritano.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pritano.android.R;
import com.pritano.android.base.CupApplication;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PhotoGridAdapter extends BaseAdapter {

	public static class PhotoGridItem implements Parcelable {

		public final String url;
		public final String key;

		public PhotoGridItem(String url, String key) {
			this.url = url;
			this.key = key;
		}

		/**
		 * Reads the fields in the same order writeToParcel writes them, and the two orders must
		 * stay matched.
		 */
		public PhotoGridItem(Parcel in) {
			this.url = in.readString();
			this.key = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Parcelable.Creator<PhotoGridItem> CREATOR = new Parcelable.Creator<PhotoGridItem>() {
			public PhotoGridItem createFromParcel(Parcel in) {
				return new PhotoGridItem(in);
			}

			public PhotoGridItem[] newArray(int size) {
				return new PhotoGridItem[size];
			}
		};

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.url);
			dest.writeString(this.key);
		}

	}

	private final ArrayList<PhotoGridItem> items = new ArrayList<PhotoGridItem>();
	protected LayoutInflater inflater;
	protected Context context;
	protected CupApplication application;
	protected ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	public PhotoGridAdapter(Context context, CupApplication application) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.application = application;
	}

	/**
	 * Returns the live list, so changes made through it bypass notifyDataSetChanged.
	 */
	public ArrayList<PhotoGridItem> getItems() {
		return items;
	}

	public void addPhoto(PhotoGridItem item) {
		items.add(item);
		notifyDataSetChanged();
	}

	public void delete(int index) {
		// Only the upper bound is checked here, and a negative index still fails inside
		// ArrayList.remove.
		if (index >= getCount()) {
			throw new IndexOutOfBoundsException("Invalid index:" + index);
		}

		items.remove(index);
		notifyDataSetChanged();
	}

	public void addPhotos(List<PhotoGridItem> newItems) {
		items.addAll(newItems);
		notifyDataSetChanged();
	}

	/**
	 * Replaces the whole content with the new list.
	 */
	public void updatePhotos(List<PhotoGridItem> newItems) {
		items.clear();
		addPhotos(newItems);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public PhotoGridItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id shifts when an earlier item is deleted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			// New cells are inflated from the layout as SquareImageView, and a recycled
			// convertView is reused as is.
			imageView = (SquareImageView) inflater.inflate(R.layout.post_grid_photo, parent, false);
		} else {
			imageView = (ImageView) convertView;
		}

		// load the bitmap from url
		application.displayImage(getItem(position).url, imageView, R.drawable.loading_pic, animateFirstListener);
		return imageView;
	}

	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		/**
		 * Static, so it is shared by every adapter instance. It grows by one entry per distinct
		 * url and is never cleared here.
		 */
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

}
