/*
 * Binds each post of the list box into a post_feed row, reusing a ViewHolder kept in the row's
 * tag, and turns taps on a row's like bar, comment bar and photo grid into actions. A tap stores
 * its holder and position in the shared fields clickedViewHolder and clickedPos. The click
 * handlers and the result callbacks (onViewPostReturn, onCommentSuccess) read those fields, so
 * they act on the row tapped last. Like and dislike requests go through the application client,
 * and on success the post at that position is rebuilt with a new like count, written back into the
 * list box, and redrawn through notifyDataSetChanged.
 */
package com.pritano.android.home;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pritano.android.LoginActivity;
import com.pritano.android.R;
import com.pritano.android.base.Clog;
import com.pritano.android.base.Constants.RequestCode;
import com.pritano.android.base.CupApplication;
import com.pritano.android.base.CupFragment;
import com.pritano.android.base.Proto.DislikePostResponse;
import com.pritano.android.base.Proto.Photo;
import com.pritano.android.base.Proto.Photo.ImageType;
import com.pritano.android.base.Proto.Post;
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

public class RecommendPostAdapter extends AbstractBoxAdapter<Post> {
	private final CupApplication application;
	private final CupFragment fragment;
	/**
	 * Null until a row's like or comment bar is tapped. onLikeClicked and onCommentBarClicked
	 * dereference it, so they must only run after such a tap.
	 */
	private ViewHolder clickedViewHolder = null;
	/**
	 * Stays -1 until a row is tapped or opened, so the result callbacks that read it expect an
	 * earlier tap to have set it.
	 */
	private int clickedPos = -1;
	
	public RecommendPostAdapter(CupFragment fragment, CupApplication application, View emptyView, View noMoreView) {
		super(fragment.getActivity(), emptyView, noMoreView);
		this.fragment = fragment;
		this.application = application;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The base adapter returns a view for the rows it handles itself. Only when it returns
		// null is a post row built here.
		View specialView = super.getView(position, view, parent);
		if (specialView == null) {
			ViewHolder holder = null;
			// A recycled view is reused only when its tag is a ViewHolder; any other view is
			// replaced by a freshly inflated post_feed layout.
			if (view != null && Util.isSameClass(view.getTag(), ViewHolder.class)) {
				holder = (ViewHolder) view.getTag();
			} else {
				view = LayoutInflater.from(context).inflate(R.layout.post_feed, null);
				holder = new ViewHolder(view);
				view.setTag(holder);
			}

			holder.assignData(position);
			specialView = view;
		}

		return specialView;
	}

	void startViewPostActivity(View view, int position) {
		// Recorded so that onViewPostReturn can write the returned post back into the same list
		// entry.
		this.clickedPos = position;
		Post post = getItem(position);
		ViewPostActivity.startForResult(fragment, listBox.getDataStore().getEncodedPostBoxOfPost(post.getId()),
				RequestCode.VIEW_POST_FROM_RECOMMEND_LIST);
	}

	void onViewPostReturn(final byte[] encodedPost) {
		// Replaces the entry at the position recorded by the last tap with the post decoded from
		// the returned bytes.
		listBox.update(clickedPos, ProtoUtil.decode(encodedPost, Post.getDefaultInstance()));
		notifyDataSetChanged();
	}

	public void onCommentBarClicked() {
		final View clickedView = clickedViewHolder.commentBar;
		// The bar is disabled while the tap is handled, and every return path below enables it
		// again.
		clickedView.setClickable(false);
		if (!application.getClient().loggedOn()) {
			LoginActivity.startForResult(fragment, RequestCode.RESULT_CODE_LOGIN_FROM_NEWESTPOST_COMMENT);
			clickedView.setClickable(true);
			return;
		}
		final int position = clickedPos;
		final Post clickedPost = getItem(position);
		if (clickedPost == null) {
			clickedView.setClickable(true);
			return;
		}
		
		ComposeReplyActivity.startForResult(fragment, clickedPost, RequestCode.RESULT_CODE_COMPOSE_REPLY);
		clickedView.setClickable(true);
	}
	
	/**
	 * Now that a comment is made, increment the number of replies.
	 */
	void onCommentSuccess() {
		final int position = clickedPos;
		final Post post = getItem(position);
		// Counted locally rather than reloaded, so a post showing 4 replies is stored and redrawn
		// with 5.
		final Post newPost = Post.newBuilder(post).setNumReply(post.getNumReply() + 1).build();
		listBox.update(position, newPost);
		notifyDataSetChanged();
	}
	
	void onLikeClicked() {
		// Returns before the bar is disabled, so a tap with no network leaves the bar enabled.
		if (!Util.checkNetwork(fragment))
			return;
		final View clickedView = clickedViewHolder.likeBar;
		final int position = clickedPos;
		final Post post = getItem(position);
		clickedView.setEnabled(false);
		if (!application.getClient().loggedOn()) {
			LoginActivity.startForResult(fragment, RequestCode.LOGIN_FROM_RECOMMEND_POST_FRAGMENT);
			clickedView.setEnabled(true);
			return;
		}
		final ProgressHUD waitingDialog = ProgressHUD.show(context,
				fragment.getActivity().getString(R.string.loading));
		// A post counts as liked only when the liked field is set and true; in every other case a
		// like request is sent instead.
		if (post.hasLiked() && post.getLiked()) {
			application.getClient().dislikePost(post.getId(), post.getUid(), new DislikePostHandler() {
				@Override
				protected void onFinish() {
					super.onFinish();
					// The bar is enabled again one second after the request finishes, which blocks
					// an immediate repeat tap. The progress dialog is dismissed right away.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							clickedView.setEnabled(true);
						}
					}, 1000);
					waitingDialog.dismiss();
				}

				@Override
				protected void processResponse() {
					DislikePostResponse response = getResponse();
					// The count changes only when the server reports success, so a post showing 10
					// likes drops to 9. Otherwise a failure toast is shown and the row stays as it
					// is.
					if (response.getSuccess()) {
						Post.Builder builder = Post.newBuilder(post);
						builder.setLiked(false);
						builder.setNumLike(post.getNumLike() - 1);
						Post newPost = builder.build();
						listBox.update(position, newPost);
						notifyDataSetChanged();
					} else {
						fragment.getCupActivity().showToast(R.string.cancel_like_failed);
					}
				}

				@Override
				protected void processError(VolleyError error) {
					fragment.getCupActivity().showToast(R.string.cancel_like_failed);
					Clog.e(error.getMessage());
				}
			});
		} else {
			application.getClient().likePost(post.getId(), post.getUid(), new LikePostHandler() {
				@Override
				protected void onFinish() {
					super.onFinish();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							clickedView.setEnabled(true);
						}
					}, 1000);
					waitingDialog.dismiss();
				}

				@Override
				protected void processResponse() {
					// The response body is not checked here. Any response marks the post liked, so
					// 10 likes become 11.
					Post.Builder builder = Post.newBuilder(post);
					builder.setLiked(true);
					builder.setNumLike(post.getNumLike() + 1);
					Post newPost = builder.build();
					listBox.update(position, newPost);
					notifyDataSetChanged();
				}

				@Override
				protected void processError(VolleyError error) {
					fragment.getCupActivity().showToast(R.string.like_failed);
					Clog.e("Failed to like post!" + error.getMessage());
				}
			});
		}
	}

	/**
	 * Holds one row's subviews, found once when the layout is inflated and reused each time the
	 * row is bound again.
	 */
	private class ViewHolder {
		// Header
		PostHeaderView postHeader;
		
		TextView content;
		ExpandableHeightGridView photoGrid;
		
		TextView replyView;
		View commentBar;
		
		View likeBar;
		private final ImageView likeIcon;
		TextView likeCountView;

		

		ViewHolder(View contentView) {
			this.postHeader = new PostHeaderView(contentView.findViewById(R.id.post_feed_header), application);

			this.content = (TextView) contentView.findViewById(R.id.post_feed_content);

			this.replyView = (TextView) contentView.findViewById(R.id.post_feed_reply_count);

			this.likeBar = contentView.findViewById(R.id.post_feed_like_bar);
			this.commentBar = contentView.findViewById(R.id.post_feed_comment_bar);
			this.likeIcon = (ImageView) contentView.findViewById(R.id.post_feed_like_icon);
			this.likeCountView = (TextView) contentView.findViewById(R.id.post_feed_like_count);

			photoGrid = (ExpandableHeightGridView) contentView.findViewById(R.id.post_feed_photos);
		}

		public void assignData(final int position) {
			final Post post = getItem(position);
			postHeader.assign(post, listBox.getDataStore());
			content.setText(post.getDesc());
			replyView.setText(String.valueOf(post.getNumReply()));
			likeCountView.setText(String.valueOf(post.getNumLike()));
			// show the liked or unliked icon
			if (post.getLiked()) {
				likeIcon.setImageResource(R.drawable.post_favour_s);
			} else {
				likeIcon.setImageResource(R.drawable.post_favour_n);
			}

			likeBar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Each listener captures its holder and position, and stores them in the
					// shared fields before calling the handler that reads them.
					clickedViewHolder = ViewHolder.this;
					clickedPos = position;
					onLikeClicked();
				}
			});

			commentBar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					clickedViewHolder = ViewHolder.this;
					clickedPos = position;
					onCommentBarClicked();
				}
			});
			
			// Set up photo grid
			final PhotoGridAdapter adapter = new PhotoGridAdapter(context, application);
			// A new grid adapter is filled on every bind, with one thumbnail item per photo of the
			// post, in order.
			final List<Photo> photos = listBox.getDataStore().getPostPhotos(post);
			for (Photo photo : photos) {
				adapter.addPhoto(new PhotoGridItem(PhotoUtil.buildUri(photo, ImageType.THUMB), photo.getKey()));
			}
			// Pads to a full row of three cells. With 4 photos, 4 % 3 is 1, so 2 blank items are
			// added, giving 6 cells. With 0 or 3 photos, nothing is added.
			if (photos.size() % 3 != 0) {
				// Pad the last row with empty items up to three
				for (int i=0; i<3 - photos.size() % 3 ; ++i) {
					adapter.addPhoto(new PhotoGridItem(null, null));
				}
			}
			
			photoGrid.setAdapter(adapter);
			photoGrid.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					// Positions at or beyond photos.size() are the blank padding cells, so tapping
					// one opens the whole post instead of a photo.
					if (pos < photos.size()) {
						ViewPhotoActivity.start(photoGrid.getContext(), photos, pos);
					} else {
						startViewPostActivity(parent, position);
					}
				}
			});
		}
	}
}
