/*
 * Fills the header row of a post: author name and avatar, formatted post time, and an optional
 * brand logo. The constructor finds the child views once. assign then looks up the author, photo
 * and brand in the given DataStore each time the header shows a post.
 */
package com.pritano.android.post;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritano.android.R;
import com.pritano.android.base.CupApplication;
import com.pritano.android.base.Proto;
import com.pritano.android.data.DataStore;
import com.pritano.android.util.Util;

public class PostHeaderView implements View.OnClickListener {
	private final View root;
	private final CupApplication application;
	private final ImageView avatarView;
	private final ImageView brandIV;
	private final ImageView brandMaskIV;
	TextView nameView;
	TextView timeView;
	private Proto.User user;
	private DataStore dataStore;

	public PostHeaderView(View view, CupApplication application) {
		this.root = view;
		this.application = application;
		nameView = (TextView) root.findViewById(R.id.post_header_name);
		avatarView = (ImageView) root.findViewById(R.id.post_header_avatar);
		timeView = (TextView) root.findViewById(R.id.post_header_time);
		brandIV = (ImageView) root.findViewById(R.id.post_header_brand);
		brandMaskIV = (ImageView) root
				.findViewById(R.id.post_header_brand_mask);
		// Name and avatar are the only views routed to this class's onClick.
		nameView.setOnClickListener(this);
		avatarView.setOnClickListener(this);
	}

	public void assign(Proto.Post post, final DataStore dataStore) {
		this.dataStore = dataStore;
		// The author is expected in the DataStore; its nickname and photo key are read without a
		// null check.
		user = dataStore.getUserById(post.getUid());
		nameView.setText(user.getNickname());
		Proto.Photo photo = dataStore.getPhotoByKey(user.getPhotoKey());
		application.displayImage(photo, Proto.Photo.ImageType.AVATAR,
				avatarView, R.drawable.default_avatar);
		timeView.setText(Util.formatTime(post.getTimestamp()));

		Proto.Brand brand = dataStore.getBrandById(post.getBrandId());
		if (brand != null) {
			// The full logo is preferred; the thumbnail is used only when no full logo is found.
			Proto.Logo logo = dataStore.getBrandLogo(brand);
			if (logo == null) {
				logo = dataStore.getBrandLogoThumb(brand);
			}
			// Logo and mask are shown or hidden together. With no brand, no logo or no URL base
			// both become GONE, so a reused header does not keep an earlier post's logo.
			if (logo != null && logo.getUrlBase() != null) {
				brandIV.setVisibility(View.VISIBLE);
				brandMaskIV.setVisibility(View.VISIBLE);
				application.displayImage(logo.getUrlBase(), brandIV,
						R.drawable.default_brand);
			} else {
				brandIV.setVisibility(View.GONE);
				brandMaskIV.setVisibility(View.GONE);
			}
		} else {
			brandIV.setVisibility(View.GONE);
			brandMaskIV.setVisibility(View.GONE);
		}
	}

	public void assignMaskColor() {
		// Replaces the mask background with a fixed drawable; assign does not reset it.
		brandMaskIV.setBackgroundResource(R.drawable.brand_bg_02_2);
	}

	public View getView() {
		return root;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.post_header_name:
		case R.id.post_header_avatar:

		}
	}
}
