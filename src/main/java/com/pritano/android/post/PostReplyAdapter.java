/*
 * Binds the reply list of a post. Each row shows the reply text, floor number, author name,
 * friendly time and avatar, and looks up the author and photo in the list box's DataStore. Empty
 * and no-more rows come from the base adapter. Each row's reply button calls the owning
 * ViewPostActivity with a prefilled addressing line.
 */
package com.pritano.android.post;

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

public class PostReplyAdapter extends AbstractBoxAdapter<Proto.Reply> {
	private final CupApplication application;
	private final ViewPostActivity activity;
	/**
	 * Highest floor number; rows count down from it by position. It stays 0 unless set from
	 * outside this class.
	 */
	int replyNum = 0;

	private class ViewHolder {
		private final TextView indexText;
		private final TextView nameTxt;
		private final TextView timeTxt;
		private final ImageView avatarImg;
		TextView content;
		private final ImageView replyIB;

		ViewHolder(View v) {
			this.indexText = (TextView) v
					.findViewById(R.id.post_reply_index);
			this.nameTxt = (TextView) v.findViewById(R.id.post_reply_name);
			this.timeTxt = (TextView) v.findViewById(R.id.post_reply_time);
			this.avatarImg = (ImageView) v
					.findViewById(R.id.post_reply_avatar);
			this.content = (TextView) v.findViewById(R.id.post_reply_content);
			this.replyIB = (ImageView) v.findViewById(R.id.post_reply_reply_btn);
		}
	}

	public PostReplyAdapter(ViewPostActivity activity,
			CupApplication application, View emptyView, View noMoreView) {
		super(activity, emptyView, noMoreView);
		this.activity = activity;
		this.application = application;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// the base adapter supplies the empty or no-more view when needed
		View specialView = super.getView(position, convertView, parent);

		if (specialView == null) {
			ViewHolder holder = null;
			// Only a view tagged with a ViewHolder is reused; anything else is inflated fresh from
			// post_reply.
			if ((convertView != null)
					&& (convertView == null || Util.isSameClass(
							convertView.getTag(), ViewHolder.class))) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.post_reply, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}

			final Proto.Reply reply = getItem(position);
			final Proto.User user = listBox.getDataStore().getUserById(
					reply.getUid());
			Proto.Photo avatar = listBox.getDataStore().getPhotoByKey(
					user.getPhotoKey());
			holder.content.setText(reply.getDesc());
			// The int subtraction runs before the string join. With replyNum 10, position 0 shows
			// "10" followed by the floor label, and position 9 shows "1".
			holder.indexText.setText(replyNum - position
					+ context.getString(R.string.lou));
			holder.nameTxt.setText(user.getNickname());
			holder.timeTxt.setText(Util.formatFriendlyTime(reply.getTimestamp()));
			application.displayImage(avatar, Proto.Photo.ImageType.AVATAR,
					holder.avatarImg, R.drawable.tab_profile_unselected);
			// The listener is set again on every bind, so a recycled row addresses the author of
			// its current reply.
			holder.replyIB.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The draft is the reply-type label, then the nickname, then ": ", handed to
					// startReply.
					String content = context.getString(R.string.notification_type_reply)+user.getNickname()+": ";
					activity.startReply(content);
				}
			});
			specialView = convertView;
		}
		return specialView;
	}
}
