/*
 * Binds one row per user who liked a post, showing nickname and avatar. Rows the base adapter
 * returns for the empty or no-more state are passed through unchanged. Other rows reuse a tagged
 * ViewHolder or inflate post_like_item.
 */
package com.pritano.android.post;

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

public class PostLikeAdapter extends AbstractBoxAdapter<Proto.User> {
	private CupApplication application;

	private class ViewHolder {
		private TextView nameTxt;
		private ImageView avatarImg;

		ViewHolder(View v) {
			this.nameTxt = (TextView) v.findViewById(R.id.post_like_name);
			this.avatarImg = (ImageView) v.findViewById(R.id.post_reply_avatar);
		}
	}

	public PostLikeAdapter(Context context, CupApplication application,
			View emptyView, View noMoreView) {
		super(context, emptyView, noMoreView);
		this.application = application;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// the base adapter supplies the empty or no-more view when needed
		View specialView = super.getView(position, convertView, parent);

		if (specialView == null) {
			ViewHolder holder = null;
			// A recycled view is reused only when its tag is a ViewHolder; any other view is
			// replaced by a fresh inflation.
			if ((convertView != null)
					&& (convertView == null || Util.isSameClass(
							convertView.getTag(), ViewHolder.class))) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.post_like_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}

			Proto.User user = getItem(position);
			// The avatar photo is found in the list box's DataStore by the user's photo key and
			// shown with tab_profile_unselected as the default drawable.
			Proto.Photo avatar = listBox.getDataStore().getPhotoByKey(
					user.getPhotoKey());
			holder.nameTxt.setText(user.getNickname());
			application.displayImage(avatar, Proto.Photo.ImageType.AVATAR,
					holder.avatarImg, R.drawable.tab_profile_unselected);
			specialView = convertView;
		}
		return specialView;
	}
}
