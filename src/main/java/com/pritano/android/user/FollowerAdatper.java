/*
 * Adapts a UserBox to rows showing an avatar and a nickname. onDataChanged replaces the whole box
 * and tells the list to redraw. Until then getCount returns 0, so the list has no rows to request.
 * getView reuses recycled rows through a ViewHolder kept in the row's tag. assignData finds each
 * avatar in the box's DataStore by photo key and passes the tab_profile_unselected drawable to
 * displayImage.
 */
package com.pritano.android.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritano.android.R;
import com.pritano.android.base.CupApplication;
import com.pritano.android.base.Proto;
import com.pritano.android.data.UserBox;

public class FollowerAdatper extends BaseAdapter {
	private CupApplication application;
	private Context context;
	private UserBox userBox;

	public FollowerAdatper(CupApplication application, Context context) {
		this.application = application;
		this.context = context;
	}

	public void onDataChanged(UserBox userBox) {
		this.userBox = userBox;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return userBox == null ? 0 : userBox.size();
	}

	@Override
	public Proto.User getItem(int pos) {
		return userBox.get(pos);
	}

	@Override
	public long getItemId(int position) {
		// Each row's id is the uid of the user it shows.
		return getItem(position).getUid();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.follower_item, null);

			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			// A recycled row already carries its holder in the tag, so no new lookups are needed.
			holder = (ViewHolder) convertView.getTag();
		}
		assignData(holder, position);
		return convertView;
	}

	private void assignData(ViewHolder holder, int position) {
		Proto.User user = getItem(position);
		holder.nickTxt.setText(user.getNickname());
		Proto.Photo avatar = userBox.getDataStore().getPhotoByKey(
				user.getPhotoKey());
		application.displayImage(avatar, Proto.Photo.ImageType.AVATAR, holder.avatarView,
				R.drawable.tab_profile_unselected);
	}

	/**
	 * Holds a row's two child views, found once when the row is inflated and reused on every
	 * rebind.
	 */
	private class ViewHolder {
		ImageView avatarView;
		TextView nickTxt;

		ViewHolder(View root) {
			avatarView = (ImageView) root.findViewById(R.id.follower_avatar);
			nickTxt = (TextView) root.findViewById(R.id.follower_nickname);
		}
	}
}
