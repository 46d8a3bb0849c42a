/*
 * Shows each of the user's posts as a post_feed row and keeps the stored posts in step with
 * actions taken on them. An inner ViewHolder binds a post's header, text, reply and like counts
 * and photo grid. A tap on the like bar sends a like or unlike request. On success it rebuilds the
 * post with the new flag and count, writes it back into listBox at that position and redraws.
 * Comment-bar taps and row taps store the row in clickedPos and then start another screen for a
 * result. MyPostsActivity later calls onCommentSuccess or onViewPostReturn, which update whichever
 * post clickedPos names at that moment.
 */
package com.pritano.android.profile.mypost;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pritano.android.R;
import com.pritano.android.base.Clog;
import com.pritano.android.base.CupActivity;
import com.pritano.android.base.CupApplication;
import com.pritano.android.base.Proto;
import com.pritano.android.client.ProtoResponseHandler;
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
import com.pritano.android.view.ProgressHUD;

import java.util.List;

public class MyPostListAdapter extends AbstractBoxAdapter<Proto.Post> {
  private final CupApplication application;
  private final CupActivity activity;
  /**
   * Non-static inner class, so every holder reads the adapter's application, activity, context and
   * listBox directly.
   */
  private class ViewHolder {
    PostHeaderView postHeader;
    TextView content;
    TextView replyView;
    View likeBar;
    View commentBar;
    TextView likeCountView;
    private final ImageView likeIcon;
    ExpandableHeightGridView photoGrid;

    ViewHolder(View root) {
      postHeader = new PostHeaderView(root.findViewById(R.id.post_feed_header), application);
      content = (TextView) root.findViewById(R.id.post_feed_content);
      replyView = (TextView) root.findViewById(R.id.post_feed_reply_count);
      likeBar = root.findViewById(R.id.post_feed_like_bar);
      commentBar = root.findViewById(R.id.post_feed_comment_bar);
      likeCountView = (TextView) root.findViewById(R.id.post_feed_like_count);
      likeIcon = (ImageView) root.findViewById(R.id.post_feed_like_icon);
      photoGrid = (ExpandableHeightGridView) root.findViewById(R.id.post_feed_photos);
    }

    /**
     * Rows are recycled, so every view and listener is set again on each bind; the listeners
     * capture this call's position, not the post object.
     */
    public void assignData(final int position) {

      final Proto.Post post = getItem(position);
      postHeader.assign(post, listBox.getDataStore());
      content.setText(post.getDesc());
      replyView.setText(String.valueOf(post.getNumReply()));

      commentBar.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Only one pending comment click is tracked; a later tap on another row overwrites both
          // fields before the compose screen returns.
          clickedViewHolder = ViewHolder.this;
          clickedPos = position;
          onCommentBarClicked();
        }
      });
      likeCountView.setText(String.valueOf(post.getNumLike()));
      // The liked flag picks between the two favour drawables (the _s and _n variants).
      if (post.getLiked()) {
        likeIcon.setImageResource(R.drawable.post_favour_s);
      } else {
        likeIcon.setImageResource(R.drawable.post_favour_n);
      }
      likeBar.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          changeLikeStatus(likeBar, likeCountView, position);
        }
      });
      // A new grid adapter is built per bind from the data store's photos for the post, using the
      // THUMB image type for each URI.
      PhotoGridAdapter photoAdapter = new PhotoGridAdapter(context, application);
      final List<Proto.Photo> photos = listBox.getDataStore().getPostPhotos(post);
      for (Proto.Photo photo : photos) {
        photoAdapter.addPhoto(new PhotoGridAdapter.PhotoGridItem(PhotoUtil.buildUri(photo, Proto.Photo.ImageType.THUMB), photo.getKey()));
      }
      photoGrid.setAdapter(photoAdapter);
      photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // This position shadows the row position: it is the index of the tapped photo, passed
          // together with the full photo list.
          ViewPhotoActivity.start(photoGrid.getContext(), photos, position);
        }
      });
    }

    /**
     * Reads the post again by position and sends like when it is not liked, otherwise unlike; the
     * local copy changes only after a successful response.
     */
    private void changeLikeStatus(final View clickedView, final TextView countView, final int position) {
      if (!Util.checkNetwork(activity)) {
        return;
      }

      final Proto.Post post = getItem(position);
      // The bar stays unclickable until the request's onFinish, so repeated taps cannot send
      // overlapping requests; both branches restore it there.
      clickedView.setClickable(false);
      final ProgressHUD waitingDialog = ProgressHUD.show(context, activity.getString(R.string.loading));
      // A post whose liked field is unset counts as not liked and gets a like request.
      if (!post.hasLiked() || !post.getLiked()) {
        application.getClient().likePost(post.getId(), post.getUid(), new ProtoResponseHandler.LikePostHandler() {
          @Override
          protected void onFinish() {
            super.onFinish();
            clickedView.setClickable(true);
            waitingDialog.dismiss();
          }

          @Override
          protected void processResponse() {
            Proto.Post.Builder builder = Proto.Post.newBuilder(post);
            builder.setLiked(true);
            // The count is built from the post captured before the request, for example 4 likes
            // becomes 5, and is stored at the row's original position.
            builder.setNumLike(post.getNumLike() + 1);
            Proto.Post newPost = builder.build();
            listBox.update(position, newPost);
            notifyDataSetChanged();
          }
          @Override
          protected void processError(VolleyError error) {
            // A failed like is only logged; the row is left as it was.
            Clog.d("Failed to like post!" + error.getMessage());
          }
        });
      }
      else {
        application.getClient().dislikePost(post.getId(), post.getUid(), new ProtoResponseHandler.DislikePostHandler() {
          @Override
          protected void onFinish() {
            super.onFinish();
            clickedView.setClickable(true);
            waitingDialog.dismiss();
          }

          @Override
          protected void processResponse() {
            Proto.DislikePostResponse response = getResponse();
            // Unlike also checks the success flag in the response body; if it is false, the post
            // is left unchanged and a toast is shown.
            if (response.getSuccess()) {
              Proto.Post.Builder builder = Proto.Post.newBuilder(post);
              builder.setLiked(false);
              // Example: 5 likes becomes 4 and liked becomes false.
              builder.setNumLike(post.getNumLike() - 1);
              Proto.Post newPost = builder.build();
              listBox.update(position, newPost);
              notifyDataSetChanged();
            }
            else {
              activity.showToast("取消赞失败");
            }
          }

          @Override
          protected void processError(VolleyError error) {
            activity.showToast("取消赞失败");
          }
        });
      }
    }
  }

  /**
   * The context must be a CupActivity, because the cast here fails for any other Context.
   */
  public MyPostListAdapter(Context context, CupApplication application, View emptyView, View loadNoMoreView) {
    super(context, emptyView, loadNoMoreView);
    activity = (CupActivity)context;
    this.application = application;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // The base class returns its own view for rows it handles itself; a post row is built only
    // when it returns null.
    View specialView = super.getView(position, convertView, parent);
    if (specialView != null) {
      return specialView;
    }
    ViewHolder holder;
    // A recycled view is reused only if its tag is one of these holders, because it may be one of
    // the base class's special views.
    if (convertView == null	|| !Util.isSameClass(convertView.getTag(), ViewHolder.class)) {
      convertView = LayoutInflater.from(context).inflate(R.layout.post_feed, null);
      holder = new ViewHolder(convertView);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    holder.assignData(position);
    return convertView;
  }

  /**
   * Shared by the comment, view-post and result handlers; each result is applied to whatever row
   * this holds when it arrives.
   */
  private int clickedPos;
  private ViewHolder clickedViewHolder;

  /**
   * Sends the encoded post box for this post; VIEW_POST_INTENT makes MyPostsActivity pass the
   * result to onViewPostReturn.
   */
  void startViewPostActivity(View view, int position) {
    clickedPos = position;
    Proto.Post post = getItem(position);
    ViewPostActivity.startForResult(activity, listBox.getDataStore().getEncodedPostBoxOfPost(post.getId()), MyPostsActivity.VIEW_POST_INTENT);
  }

  /**
   * Replaces the post at clickedPos with the decoded one, which assumes the list has not been
   * reordered since the tap.
   */
  void onViewPostReturn(byte[] encodedPost) {
    listBox.update(clickedPos, ProtoUtil.decode(encodedPost, Proto.Post.getDefaultInstance()));
    notifyDataSetChanged();
  }

  /**
   * Depends on clickedViewHolder and clickedPos set by the comment-bar listener; the bar is
   * disabled only while the compose screen is being started.
   */
  public void onCommentBarClicked() {
    final View clickedView = clickedViewHolder.commentBar;
    clickedView.setClickable(false);
    int position = clickedPos;
    final Proto.Post clickedPost = getItem(position);
    if (clickedPost == null) {
      clickedView.setClickable(true);
    }
    else {
      ComposeReplyActivity.startForResult(activity, clickedPost, null, MyPostsActivity.COMPOSE_REPLY_INTENT);
      clickedView.setClickable(true);
    }
  }

  void onCommentSuccess() {
    int position = clickedPos;
    Proto.Post post = getItem(position);
    // Example: 2 replies becomes 3, applied to the post at clickedPos.
    Proto.Post newPost = Proto.Post.newBuilder(post).setNumReply(post.getNumReply() + 1).build();
    listBox.update(position, newPost);
    notifyDataSetChanged();
  }
}
