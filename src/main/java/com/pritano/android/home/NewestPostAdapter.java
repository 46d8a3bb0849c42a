/*
 * Binds posts from the base adapter's list box to post_feed rows, using the base view whenever the
 * base class supplies one. Each row's click listeners record their holder and position in
 * clickedViewHolder and clickedPos, which the like, comment and view-post handlers then read.
 * Results from started activities or network calls are written into the list box at that position,
 * followed by notifyDataSetChanged.
 */
package com.pritano.android.home;

import android.os.Handler;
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
import com.pritano.android.base.CupApplication;
import com.pritano.android.base.CupFragment;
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

/**
 * PostAdapter class to bind all Posts to Home page.
 */
public class NewestPostAdapter extends AbstractBoxAdapter<Proto.Post> {
  private final CupFragment fragment;
  private final CupApplication application;
  /**
   * Set with clickedPos by a row's like or comment listener just before its handler runs; null
   * until such a tap, so those handlers must be reached through the listeners.
   */
  private ViewHolder clickedViewHolder = null;
  /**
   * -1 until a row is tapped; it is not cleared afterwards, so activity results apply to the last
   * tapped row.
   */
  private int clickedPos = -1;

  public NewestPostAdapter(CupFragment fragment,
      CupApplication application, View emptyView,
      View noMoreItemView) {
    super(fragment.getActivity(), emptyView, noMoreItemView);
    this.fragment = fragment;
    this.application = application;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A non-null view from the base class is returned untouched; only a null result means a post
    // row must be built here.
    View retView = super.getView(position, convertView, parent);    
    if (retView == null) {
      View view;
      ViewHolder holder;
      // Recycled views are reused only if their tag is a ViewHolder, since a recycled view may
      // carry another tag or none.
      if (convertView == null || !Util.isSameClass(convertView.getTag(), ViewHolder.class)) {
        view = LayoutInflater.from(context).inflate(R.layout.post_feed, null);
        holder = new ViewHolder(view);
        view.setTag(holder);
      } else {
        view = convertView;
        holder = (ViewHolder) view.getTag();
      }
      holder.assignData(position);
      retView = view;
    }
    return retView;
  }

  /**
   * Records the position so onViewPostReturn can write the returned post back to the same row; the
   * post box is encoded from the store by post id.
   */
  void startViewPostActivity(View view, int position) {
    clickedPos = position;
    Proto.Post post = getItem(position);
    ViewPostActivity.startForResult(fragment,
        listBox.getDataStore().getEncodedPostBoxOfPost(post.getId()),
        RequestCode.VIEW_POST_FROM_NEWEST_LIST);
  }

  /**
   * Callback activity finish in
   * <code>startForResult(fragment, byte[] serializedPostBox, int
   * requestCode)</code>
   * 
   * @param data the encoded post returned by the activity
   */
  void onViewPostReturn(byte[] data) {
    // Decodes the returned bytes into a Post and puts it at clickedPos, relying on
    // startViewPostActivity having set that position before the activity started.
    listBox.update(clickedPos, ProtoUtil.decode(data, Proto.Post.getDefaultInstance()));
    notifyDataSetChanged();
  }

  void onCommentBarClicked() {
    final View view = clickedViewHolder.commentBar;
    final int clickedPosition = clickedPos;
    // Clicks are blocked while the next activity is launched and restored in every branch,
    // including the early return for a missing post.
    view.setClickable(false);
    if (!application.getClient().loggedOn()) {
      LoginActivity.startForResult(fragment, RequestCode.RESULT_CODE_LOGIN_FROM_NEWESTPOST_COMMENT);
      view.setClickable(true);
    } else {
      Proto.Post post = getItem(clickedPosition);
      if (post == null) {
        view.setClickable(true);
        return;
      }
      ComposeReplyActivity.startForResult(fragment, post,
          RequestCode.RESULT_CODE_COMPOSE_REPLY);
      view.setClickable(true);
    }
  }

  void onCommentSuccess() {
    // Counts the new reply locally rather than refetching: a post showing 4 replies becomes 5 at
    // clickedPos.
    int position = clickedPos;
    Proto.Post post = getItem(position);
    Proto.Post newPost = Proto.Post.newBuilder(post)
        .setNumReply(post.getNumReply() + 1).build();
    listBox.update(position, newPost);
    notifyDataSetChanged();    
  }

  void onLikeClicked() {
    // Returns before touching the button when there is no network, so nothing is disabled.
    if (!Util.checkNetwork(fragment)){
      return;
    }
    final View view = clickedViewHolder.likeBar;
    // Position and post are copied into finals because the callbacks run later, after another tap
    // may have changed clickedPos.
    final int clickedPosition = clickedPos;
    final Proto.Post post = getItem(clickedPosition);
    view.setEnabled(false);
    if (!application.getClient().loggedOn()) {
      LoginActivity.startForResult(fragment, RequestCode.LOGIN_FROM_LATEST_POST_FRAGMENT);
      view.setEnabled(true);
    } else {
      final ProgressHUD waitingDialog = ProgressHUD.show(context,
          fragment.getActivity().getString(R.string.loading));
      // The liked flag is checked for presence and value, so an unset flag counts as not liked and
      // leads to a like request.
      if (post.hasLiked() && post.getLiked()) {
        application.getClient().dislikePost(
            post.getId(), post.getUid(),
            new ProtoResponseHandler.DislikePostHandler() {
              @Override
              protected void onFinish() {
                super.onFinish();
                // Keep the button disabled for a second before re-enabling it
                new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    view.setEnabled(true);
                  }
                }, 1000);
                waitingDialog.dismiss();
              }
              
              @Override
              protected void processResponse() {
                Proto.DislikePostResponse response = getResponse();
                if (response.getSuccess()) {
                  Proto.Post.Builder builder = Proto.Post.newBuilder(post);
                  builder.setLiked(false);
                  // Patches the copy locally: a post with 7 likes shown as liked becomes 6 and not
                  // liked, replacing the row at the captured position.
                  builder.setNumLike(post.getNumLike() - 1);
                  Proto.Post newPost = builder.build();
                  listBox.update(clickedPosition, newPost);
                  notifyDataSetChanged();
                } else {
                  // A response whose success flag is false leaves the row unchanged and only shows
                  // a toast.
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
        application.getClient().likePost(post.getId(),
            post.getUid(),
            new ProtoResponseHandler.LikePostHandler() {
              @Override
              protected void onFinish() {
                super.onFinish();
                // Keep the button disabled for a second before re-enabling it
                new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    view.setEnabled(true);
                  }
                }, 1000);
                waitingDialog.dismiss();
              }

              @Override
              protected void processResponse() {
                // Builds the liked copy from the post captured at tap time, so 7 likes become 8,
                // then replaces the row at the captured position.
                Proto.Post.Builder builder = Proto.Post.newBuilder(post);
                builder.setLiked(true);
                builder.setNumLike(post.getNumLike() + 1);
                Proto.Post newPost = builder.build();
                listBox.update(clickedPosition, newPost);
                notifyDataSetChanged();    
              }

              @Override
              protected void processError(VolleyError error) {
                // On a request error the row keeps its old state; the failure is only shown and
                // logged.
                fragment.getCupActivity().showToast(R.string.like_failed);
                Clog.e("Failed to like post!" + error.getMessage());
              }
            });
      }
    }
  }
  
  /**
   * Caches the views of one post_feed row; it is stored as the row's tag so recycled rows skip the
   * lookups.
   */
  private class ViewHolder {
    private final ImageView likeIcon;
    TextView replyView;
    TextView likeCountView;
    View likeBar;
    TextView content;
    View commentBar;
    PostHeaderView postHeader;
    ExpandableHeightGridView photoGrid;

    ViewHolder(View root) {
      postHeader = new PostHeaderView(root.findViewById(R.id.post_feed_header),
          application);
      content = (TextView) root.findViewById(R.id.post_feed_content);
      replyView = (TextView) root.findViewById(R.id.post_feed_reply_count);
      likeBar = root.findViewById(R.id.post_feed_like_bar);
      commentBar = root.findViewById(R.id.post_feed_comment_bar);
      likeCountView = (TextView) root.findViewById(R.id.post_feed_like_count);
      likeIcon = (ImageView) root.findViewById(R.id.post_feed_like_icon);
      photoGrid = (ExpandableHeightGridView) root.findViewById(R.id.post_feed_photos);
    }

    /**
     * Runs on every bind, so listeners are replaced each time and close over the current position
     * and holder, not those of the row's earlier use.
     */
    public void assignData(final int position) {
      final Proto.Post post = getItem(position);
      postHeader.assign(post, listBox.getDataStore());
      // Strip the leading/tailing white spaces
      String strDesc = post.getDesc().trim();
      content.setText(strDesc);
      replyView.setText(String.valueOf(post.getNumReply()));
      likeCountView.setText(String.valueOf(post.getNumLike()));
      if (post.getLiked()) {
        likeIcon.setImageResource(R.drawable.post_favour_s);
      } else {
        likeIcon.setImageResource(R.drawable.post_favour_n);
      }
      // Like bar
      likeBar.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            clickedViewHolder = ViewHolder.this;
            clickedPos = position;
            onLikeClicked();
          }
      });
      commentBar.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          clickedViewHolder = ViewHolder.this;
          clickedPos = position;
          onCommentBarClicked();
        }
      });
      // Photos
      PhotoGridAdapter photoAdapter = new PhotoGridAdapter(context, 
          application);
      final List<Proto.Photo> photos = listBox.getDataStore().getPostPhotos(post);
      for (Proto.Photo photo : photos) {
        photoAdapter.addPhoto(new PhotoGridAdapter.PhotoGridItem(PhotoUtil.buildUri(photo, 
            Proto.Photo.ImageType.THUMB), photo.getKey()));
      }
      // Pad the empty grid
      if (photos.size() % 3 != 0) {
        for (int i = 0; i < 3 - photos.size() % 3; i++) {
          photoAdapter.addPhoto(new PhotoGridAdapter.PhotoGridItem(null, null));
        }
      }
      photoGrid.setAdapter(photoAdapter);
      photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v,
            int pos, long id) {
          // Cells before photos.size() are real photos and open the viewer at that index; a
          // padding cell opens the whole post instead.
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
