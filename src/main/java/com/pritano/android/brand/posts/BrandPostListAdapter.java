/*
 * Shows brand posts as feed rows and handles like/unlike, comment and photo/post taps for each
 * row. getView builds a row only when the superclass returns no view, and the ViewHolder binds a
 * Post to it and installs click handlers. Those handlers store the tapped holder and position in
 * adapter fields, which changeLikeStatus, onCommentBarClicked, onCommentSuccess and
 * onViewPostReturn read later, including when the hosting activity calls them after a login or
 * child-screen result, so a row tap must come before those calls. Every local change is written
 * with listBox.update and then shown with notifyDataSetChanged.
 */
package com.pritano.android.brand.posts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pritano.android.LoginActivity;
import com.pritano.android.R;
import com.pritano.android.base.Clog;
import com.pritano.android.base.Constants.RequestCode;
import com.pritano.android.base.CupActivity;
import com.pritano.android.base.CupApplication;
import com.pritano.android.base.Proto.DislikePostResponse;
import com.pritano.android.base.Proto.Photo;
import com.pritano.android.base.Proto.Photo.ImageType;
import com.pritano.android.base.Proto.Post;
import com.pritano.android.base.Proto.Post.Builder;
import com.pritano.android.client.ProtoResponseHandler.DislikePostHandler;
import com.pritano.android.client.ProtoResponseHandler.LikePostHandler;
import com.pritano.android.data.AbstractBoxAdapter;
import com.pritano.android.post.ComposeReplyActivity;
import com.pritano.android.post.PostHeaderView;
import com.pritano.android.post.ViewPhotoActivity;
import com.pritano.android.post.ViewPostActivity;
import com.pritano.android.util.PhotoUtil;
import com.pritano.android.util.ProtoUtil;
import com.pritano.android.util.Util;
import com.pritano.android.view.ExpandableHeightGridView;
import com.pritano.android.view.PhotoGridAdapter;
import com.pritano.android.view.PhotoGridAdapter.PhotoGridItem;
import com.pritano.android.view.ProgressHUD;

import java.util.List;

public class BrandPostListAdapter extends AbstractBoxAdapter<Post> {

	private final CupActivity activity;
	private final CupApplication application;
	/**
	 * Set by the like and comment bar handlers; null until the first such tap, and
	 * onCommentBarClicked and changeLikeStatus dereference it without a check.
	 */
	private ViewHolder clickedViewHolder = null;
	/**
	 * Row index shared by every deferred action; -1 until a row is tapped or opened.
	 */
	private int clickedPos = -1;

	public BrandPostListAdapter(Context context, CupApplication application, View emptyView,
			View upRefreshEmptyView) {
		super(context, emptyView, upRefreshEmptyView);
		// The context must be a CupActivity or this cast throws; it is needed to start screens for
		// a result and to show toasts.
		this.activity = (CupActivity) context;
		this.application = application;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A non-null view from the superclass is returned as-is; only a null result means a post
		// row is built or rebound here.
		View view = super.getView(position, convertView, parent);
		if (view == null) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.post_feed,
						null);
				holder = new ViewHolder(convertView);

				convertView.setTag(holder);
			} else {
				// A recycled row already carries its holder in the tag, so only rebinding is
				// needed.
				holder = (ViewHolder) convertView.getTag();
			}
			holder.assignData(position);

			view = convertView;

		}
		return view;
	}

	void startViewPostActivity(View view, int position) {
		// The position is stored so onViewPostReturn replaces this row.
		clickedPos = position;
		Post post = getItem(position);
		// The post is sent as its encoded box from the data store, and the edited post comes back
		// through the activity into onViewPostReturn.
		ViewPostActivity.startForResult(activity, listBox.getDataStore()
				.getEncodedPostBoxOfPost(post.getId()), RequestCode.VIEW_POST_FROM_BRAND_POST_LIST);
	}

	void onViewPostReturn(byte[] encodedPost) {
		// Replaces whatever row sits at clickedPos, so the list must not have been reordered since
		// the tap that opened the post.
		listBox.update(clickedPos, ProtoUtil.decode(encodedPost, Post.getDefaultInstance()));
		notifyDataSetChanged();
	}

	private class ViewHolder {
		PostHeaderView postHeader;
		TextView content;
		TextView replyView;
		View likeBar;
		View commentBar;
		TextView likeCountView;
		ExpandableHeightGridView photoGrid;
		private final ImageView likeIcon;

		ViewHolder(View view) {
			postHeader = new PostHeaderView(view.findViewById(R.id.post_feed_header), application);
			content = (TextView) view.findViewById(R.id.post_feed_content);
			replyView = (TextView) view.findViewById(R.id.post_feed_reply_count);
			likeBar = view.findViewById(R.id.post_feed_like_bar);
			commentBar = view.findViewById(R.id.post_feed_comment_bar);
			likeCountView = (TextView) view.findViewById(R.id.post_feed_like_count);
			likeIcon = (ImageView) view.findViewById(R.id.post_feed_like_icon);
			photoGrid = (ExpandableHeightGridView) view.findViewById(R.id.post_feed_photos);
		}

		/**
		 * Rebinds every view and listener on each call, because a recycled holder may still hold
		 * listeners for another position.
		 */
		public void assignData(final int position) {
			final Post post = getItem(position);
			postHeader.assign(post, listBox.getDataStore());
			content.setText(post.getDesc());
			replyView.setText(String.valueOf(post.getNumReply()));
			commentBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Holder and position are kept in fields because this handler is run again
					// after login with no view to read them from.
					clickedViewHolder = ViewHolder.this;
					clickedPos = position;
					onCommentBarClicked();
				}
			});
			likeCountView.setText(String.valueOf(post.getNumLike()));
			if (post.getLiked()) {
				likeIcon.setImageResource(R.drawable.post_favour_s);
			} else {
				likeIcon.setImageResource(R.drawable.post_favour_n);
			}
			likeBar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					clickedViewHolder = ViewHolder.this;
					clickedPos = position;
					changeLikeStatus();
				}

			});
			PhotoGridAdapter photoAdapter = new PhotoGridAdapter(context, application);
			// Captured by the grid click listener, so its size separates real photos from padding
			// cells.
			final List<Photo> photos = listBox.getDataStore().getPostPhotos(post);
			for (Photo photo : photos) {
				photoAdapter.addPhoto(new PhotoGridItem(
						PhotoUtil.buildUri(photo, ImageType.THUMB), photo.getKey()));
			}
			// pad the last row of the grid with empty cells
			if (photos.size() % 3 != 0) {
				for (int i = 0; i < 3 - photos.size() % 3; i++) {
					photoAdapter.addPhoto(new PhotoGridItem(null, null));
				}
			}
			photoGrid.setAdapter(photoAdapter);
			photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					// A tap on a padding cell opens the whole post instead of a photo.
					if (pos < photos.size()) {
						ViewPhotoActivity.start(photoGrid.getContext(), photos, pos);
					} else {
						startViewPostActivity(parent, position);
					}
				}

			});

		}
	}

	/**
	 * The bar is disabled while this runs and enabled again on every exit path. Without login it
	 * starts login, and the activity calls this again once login returns OK, using the holder and
	 * position saved by the earlier tap.
	 */
	public void onCommentBarClicked() {
		View commentBar = clickedViewHolder.commentBar;
		commentBar.setClickable(false);
		if (!application.getClient().loggedOn()) {
			LoginActivity.startForResult(activity, RequestCode.LOGIN_FROM_BRAND_POSTS_COMMENT);
			commentBar.setClickable(true);
		} else {
			int position = clickedPos;
			Post post = getItem(position);
			if (post == null) {
				commentBar.setClickable(true);
				return;
			}
			ComposeReplyActivity.startForResult(activity, post, null, RequestCode.RESULT_CODE_COMPOSE_REPLY);
			commentBar.setClickable(true);
		}
	}

	/**
	 * Adds one reply to the post at clickedPos without a server round trip; for example a count of
	 * 5 becomes 6.
	 */
	void onCommentSuccess() {
		int position = clickedPos;
		Post post = getItem(position);
		Post.Builder builder = Post.newBuilder(post);
		builder.setNumReply(post.getNumReply() + 1);
		Post newPost = builder.build();
		listBox.update(position, newPost);
		notifyDataSetChanged();
	}

	/**
	 * Does nothing when there is no network. Without login it starts login, and the
	 * activity calls this again on success. The bar stays unclickable from the tap until the
	 * request's onFinish, which blocks double submits.
	 */
	void changeLikeStatus() {
		if (Util.checkNetwork(activity)) {
			final View likeBar = clickedViewHolder.likeBar;
			// Position and post are captured now, so the response updates the row tapped at this
			// moment, built from the post as it was then.
			final int position = clickedPos;
			final Post post = getItem(position);
			likeBar.setClickable(false);
			if (!application.getClient().loggedOn()) {
				LoginActivity.startForResult(activity, RequestCode.LOGIN_FROM_BRAND_POSTS_LIKE);
				likeBar.setClickable(true);
			} else {
				final ProgressHUD waitingDialog = ProgressHUD.show(context,
						activity.getString(R.string.loading));
				// Unlike only when the liked field is set and true; an unset field takes the like
				// path.
				if (post.hasLiked() && post.getLiked()) {
					application.getClient().dislikePost(post.getId(), post.getUid(), new DislikePostHandler() {
						@Override
						protected void onFinish() {
							super.onFinish();
							// Re-enabling here, not in processResponse, unblocks the bar whether
							// the request succeeded or failed.
							likeBar.setClickable(true);
							waitingDialog.dismiss();
						}

						@Override
						protected void processResponse() {
							DislikePostResponse response = getResponse();
							// The count changes only when the server reports success; for example
							// 7 likes become 6.
							if (response.getSuccess()) {
								Builder builder = Post.newBuilder(post);
								builder.setLiked(false);
								builder.setNumLike(post.getNumLike() - 1);
								Post newPost = builder.build();
								BrandPostListAdapter.this.listBox.update(position, newPost);
								BrandPostListAdapter.this.notifyDataSetChanged();
							} else {
								BrandPostListAdapter.this.activity.showToast(R.string.cancel_like_failed);
							}
						}

						@Override
						protected void processError(VolleyError error) {
							BrandPostListAdapter.this.activity.showToast(R.string.cancel_like_failed);
							Clog.e(error.getMessage());
						}
					});
				} else {
					application.getClient().likePost(post.getId(), post.getUid(), new LikePostHandler() {
						@Override
						protected void onFinish() {
							super.onFinish();
							likeBar.setClickable(true);
							waitingDialog.dismiss();
						}

						@Override
						protected void processResponse() {
							// Unlike the dislike path, no success flag is checked: any processed
							// response marks the post liked and adds one like.
							Builder builder = Post.newBuilder(post);
							builder.setLiked(true);
							builder.setNumLike(post.getNumLike() + 1);
							Post newPost = builder.build();
							BrandPostListAdapter.this.listBox.update(position, newPost);
							BrandPostListAdapter.this.notifyDataSetChanged();
						}

						@Override
						protected void processError(VolleyError error) {
							BrandPostListAdapter.this.activity.showToast(R.string.like_failed);
							Clog.e("Failed to like post!" + error.getMessage());
						}
					});
				}

			}
		}
	}
}
