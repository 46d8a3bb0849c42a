/*
 * Shows one post as a single pull-to-refresh list: the post body, its photos, a likes/replies bar
 * and then either the reply list or the like list. The caller passes an encoded PostBox, or a post
 * id and owner id, and gets the current post back as bytes under RESULT_KEY_POST when the user
 * goes back. onCreate inflates the body and bar rows, finds the views, builds the CompositeAdapter
 * and then runs the same four-request refresh that a pull-down runs. Each request reports to a
 * shared CallbackLatch, and the list's spinner stops once the latch finishes. Liking and replying
 * need a logged-on client; otherwise LoginActivity runs first and the action is retried from
 * onActivityResult.
 */
package com.pritano.android.post;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pritano.android.LoginActivity;
import com.pritano.android.R;
import com.pritano.android.base.CallbackLatch;
import com.pritano.android.base.Clog;
import com.pritano.android.base.Constants;
import com.pritano.android.base.Constants.RequestCode;
import com.pritano.android.base.CupActivity;
import com.pritano.android.base.CupFragment;
import com.pritano.android.base.NetworkObserver;
import com.pritano.android.base.Proto;
import com.pritano.android.client.ProtoResponseHandler;
import com.pritano.android.data.PostBox;
import com.pritano.android.util.Util;
import com.pritano.android.view.CompositeAdapter;
import com.pritano.android.view.ProgressHUD;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own pull-to-refresh listener and its own click listener for the buttons and for
 * both halves of the likes/replies bar.
 */
public class ViewPostActivity extends CupActivity implements PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener {

    /**
     * One key does two jobs: the launch intent extra that holds the encoded PostBox, and the
     * saved-state entry written in onSaveInstanceState.
     */
    private static final String INTENT_KEY_POSTBOX = "post";
    /**
     * The value stored under this key is the serialized current post, produced by
     * post.toByteArray(), so it includes any like or reply counts changed on this screen.
     */
    public static final String RESULT_KEY_POST = "return-post";

    private View headerView;
    private PostHeaderView postHeader;
    private TextView titleTV;
    private Button backBtn;
    private TextView descView;
    private PullToRefreshListView refreshView;

    private PhotoAdapter photoAdapter;

    /**
     * Every network request uses postId and ownerId. They come from the decoded post, or else from
     * the "post_id"/"owner_id" extras, which default to -1 when absent.
     */
    private long postId;
    private long ownerId;
    /**
     * Holds the current copy of the post. It is replaced by each post refresh and by local like,
     * dislike and reply-count edits. It stays null until the first load when the screen was opened
     * by ids only.
     */
    private Proto.Post post;
    private Proto.Model model;

    /**
     * Assigned only from the launch intent; later post refreshes replace post but not this box.
     */
    private PostBox postBox;

    private ImageView likeIV;
    private TextView likeCountTV;
    private TextView replyCountTV;

    private LinearLayout praiseBtn;
    private LinearLayout replyBtn;

    private PostLikeAdapter likeAdapter;
    private PostReplyAdapter replyAdapter;

    private LinearLayout likeBarLL;

    private LinearLayout commentBarLL;

    /**
     * The single list adapter. It joins the body row, the photo rows, the bar row and a last slot
     * that holds either replyAdapter or likeAdapter.
     */
    private CompositeAdapter compositeAdapter;

    /**
     * Reply text kept while the login screen is shown, so startReply can pass it on once the login
     * succeeds.
     */
    private String replyDraft;

    private TextView samePaipaiNumberTV;
    private TextView styleNumberTV;

    private RelativeLayout styleNumberLL;

    /**
     * These two views are inflated without a parent and fed to the list as rows, so their children
     * must be found through them rather than through the activity layout.
     */
    private View postBodyView;
    private View commentsBarView;

    /**
     * The encoded box must hold the post to show as its first entry, because onCreate reads only
     * list element 0.
     */
    public static void startForResult(CupFragment fragment, byte[] encodedPostBox, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), ViewPostActivity.class);
        intent.putExtra(INTENT_KEY_POSTBOX, encodedPostBox);
        fragment.startActivityForResult(intent, requestCode);
    }

    public static void startForResult(CupActivity activity, byte[] encodedPostBox, int requestCode) {
        Intent intent = new Intent(activity, ViewPostActivity.class);
        intent.putExtra(INTENT_KEY_POSTBOX, encodedPostBox);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (postBox != null) {
            outState.putByteArray(INTENT_KEY_POSTBOX, postBox.encode());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_post);

        // Inflated before locateView, which looks up the header, description and bar children
        // inside these two views.
        postBodyView = getLayoutInflater().inflate(R.layout.view_post_body, null);
        commentsBarView = getLayoutInflater().inflate(R.layout.like_comment_bar_view, null);

        // The order matters: listeners need the views located first, and initData must create
        // photoAdapter and replyAdapter before assignPostData fills them below.
        locateView();
        registerListener();
        initData();

        setNetworkObserver(new NetworkObserver(findViewById(R.id.rl_network_error)));

        final Intent intent = getIntent();
        final Bundle extras = intent.getExtras();
        // The screen cannot start without extras, because both launch forms carry their data
        // there.
        Util.checkNotNull(extras);
        final byte[] postByte = extras.getByteArray(INTENT_KEY_POSTBOX);
        if (postByte != null) {
            postBox = PostBox.createFrom(postByte);
            // The first post in the box is the one displayed; assignPostData below re-reads the
            // same entry and fills the views.
            post = postBox.getList().get(0);

            postId = post.getId();
            ownerId = post.getUid();

            assignPostData(postBox);

            if (post != null) {
                // A non-zero model id shows the model value from the post right away;
                // doRefreshModel later replaces it with the full model details.
                if (post.getModelId() != 0) {
                    styleNumberTV.setText(post.getModel() + "");
                }
            }
        } else {
            // In this case post stays null, so the first refresh skips the model request and a
            // praise or reply tap does nothing until the post has loaded.
            postId = extras.getLong("post_id", -1);
            ownerId = extras.getLong("owner_id", -1);
        }

        // The first load reuses the pull-down path and passes the field so the spinner is stopped
        // when the latch finishes.
        onPullDownToRefresh(refreshView);

        //animation
        overridePendingTransition(R.anim.push_left_in,
                R.anim.push_left_out);
    }

    /**
     * Both the back button and the back key end up here, so the exit animation always pairs with
     * the entry animation set in onCreate.
     */
    public void finish() {
        super.finish();
        //animation
        overridePendingTransition(R.anim.push_right_in,
                R.anim.push_right_out);
    }

    @Override
    protected void locateView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        titleTV = (TextView) findViewById(R.id.tv_title);
        refreshView = (PullToRefreshListView) findViewById(R.id.view_post_list);

        headerView = postBodyView.findViewById(R.id.view_post_header);
        descView = (TextView) postBodyView.findViewById(R.id.view_post_content);
        samePaipaiNumberTV = (TextView) postBodyView.findViewById(R.id.tv_same_paipai_number);
        styleNumberTV = (TextView) postBodyView.findViewById(R.id.tv_style_number);

        // The reply and praise buttons, like likeIV below, belong to the activity layout, unlike
        // the body and bar children.
        replyBtn = (LinearLayout) findViewById(R.id.view_post_add_reply);
        praiseBtn = (LinearLayout) findViewById(R.id.btn_zan_in_view_post);

        // Fills the header part of the body row with the post's author data in assignPostData.
        postHeader = new PostHeaderView(headerView, application);

        likeIV = (ImageView) findViewById(R.id.post_feed_like_icon);

        likeBarLL = (LinearLayout) commentsBarView.findViewById(R.id.ll_like_bar_in_barview);
        commentBarLL = (LinearLayout) commentsBarView.findViewById(R.id.ll_comment_bar_in_barview);

        likeCountTV = (TextView) likeBarLL.findViewById(R.id.tv_like_count_in_barview);
        replyCountTV = (TextView) commentBarLL.findViewById(R.id.tv_reply_count_in_barview);

        // The container that assignModelData shows when a model has loaded and hides when the
        // model is null.
        styleNumberLL = (RelativeLayout) postBodyView.findViewById(R.id.ll_style_number);
    }

    @Override
    protected void registerListener() {
        replyBtn.setOnClickListener(this);
        praiseBtn.setOnClickListener(this);
        refreshView.setOnRefreshListener(this);
        backBtn.setOnClickListener(this);

        likeBarLL.setOnClickListener(this);
        commentBarLL.setOnClickListener(this);
    }

    private void initData() {
        if (titleTV != null) {
            titleTV.setText(getString(R.string.post_detail_title));
        }

        // Adapters are added in row order: body, photos, bar, and replies in the last slot. The
        // like list starts outside the list and is swapped into that slot by the bar.
        compositeAdapter = new CompositeAdapter();
        compositeAdapter.addAdapter(new CompositeAdapter.SimpleViewAdapter(postBodyView));
        photoAdapter = new PhotoAdapter();
        compositeAdapter.addAdapter(photoAdapter);
        compositeAdapter.addAdapter(new CompositeAdapter.SimpleViewAdapter(commentsBarView));

        View emptyLikeView = getLayoutInflater().inflate(R.layout.simple_empty_like_view, null);
        View emptyReplyView = getLayoutInflater().inflate(R.layout.simple_replay_view, null);
        ((ImageView) emptyReplyView.findViewById(R.id.iv_simple_image)).setImageResource(R.drawable.no_comment);

        // One "no more items" view is shared by both list adapters. The cast assumes the text's
        // parent in that layout is a RelativeLayout, and setMargins takes pixels, so the top gap
        // is 100 px.
        View noMoreView = LayoutInflater.from(this).inflate(R.layout.empty_text_view, null);
        TextView noMoreText = (TextView) noMoreView.findViewById(R.id.empty_text_tv);
        noMoreText.setText(getString(R.string.no_more_item));
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) noMoreText.getLayoutParams();
        layoutParams.setMargins(0, 100, 0, 0);
        noMoreText.setLayoutParams(layoutParams);
        replyAdapter = new PostReplyAdapter(this, application, emptyReplyView, noMoreView);
        // Created now so likes can load in the background even while replies are shown.
        likeAdapter = new PostLikeAdapter(this, application, emptyLikeView, noMoreView);

        compositeAdapter.addAdapter(replyAdapter);

        refreshView.setAdapter(compositeAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // Opened by ids, the post may not have loaded yet: then there is none to hand back.
                if (post != null) {
                    final Intent data = new Intent();
                    data.putExtra(RESULT_KEY_POST, post.toByteArray());
                    setResult(RESULT_OK, data);
                }
                finish();
                break;
            case R.id.ll_like_bar_in_barview:
                // Tapping the likes half swaps only when replies are currently in the list. If
                // likes are already shown, replyAdapter is not found, the position is
                // INVALID_POSITION and nothing changes.
                final int position = compositeAdapter.getPositionOfAdapter(replyAdapter);
                if (AdapterView.INVALID_POSITION != position) {
                    // The tapped half gets the selected background and the other half the normal
                    // one, so the bar always marks which list is shown.
                    v.setBackgroundResource(R.drawable.bar_selected_selector);
                    commentBarLL.setBackgroundResource(R.drawable.btn_post_opetate_selector);
                    compositeAdapter.changeAdapter(position, likeAdapter);
                }
                break;
            case R.id.ll_comment_bar_in_barview:
                // Mirror of the case above: it swaps back to replies only when the like list
                // currently holds the slot.
                final int likePosition = compositeAdapter.getPositionOfAdapter(likeAdapter);
                if (AdapterView.INVALID_POSITION != likePosition) {
                    v.setBackgroundResource(R.drawable.bar_selected_selector);
                    likeBarLL.setBackgroundResource(R.drawable.btn_post_opetate_selector);
                    compositeAdapter.changeAdapter(likePosition, replyAdapter);
                }
                break;
            case R.id.btn_zan_in_view_post:
                startPraise(v);
                break;
            case R.id.view_post_add_reply:
                // A reply started from the button has no prefilled text.
                startReply(null);
                break;
            default:
                break;
        }

    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RequestCode.RESULT_CODE_COMPOSE_REPLY:
                if (resultCode == RESULT_OK) {
                    // Pull down to refresh
                    if (data != null && data.getStringExtra(ComposeReplyActivity.INTENT_KEY_REPLY_SUCCESS).equals("yes")) {
                        onPullDownToRefresh(refreshView);

                        // post is non-null here, because startReply opens the compose screen only
                        // when a post exists.
                        Proto.Post.Builder pb = Proto.Post.newBuilder(post);
                        pb.setNumReply(post.getNumReply() + 1);
                        post = pb.build();

                        if (replyCountTV != null && post != null) {
                            replyCountTV.setText(post.getNumReply() + "");
                        }
                    }
                }
                break;
            case RequestCode.LOGIN_FROM_POST_DETAIL_LIKE:
                if (resultCode == RESULT_OK) {
                    // This retries the praise on praiseBtn, the view whose clickable state
                    // startPraise toggles when it is tapped.
                    startPraise(praiseBtn);
                }
                break;
            case RequestCode.LOGIN_FROM_POST_DETAIL_COMMENT:
                if (resultCode == RESULT_OK) {
                    // The draft is passed on once and then cleared, so a later login round trip
                    // cannot reuse it.
                    startReply(replyDraft);
                    replyDraft = null;
                }
                break;
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Request post, replies, likes and model
        final CallbackLatch latch = CallbackLatch.create(4, Constants.REFRESH_MIN_DURATION);
        doRefreshPost(latch);
        doRefreshReply(Proto.LoadType.REFRESH, latch);
        doRefreshLike(Proto.LoadType.REFRESH, latch);
        doRefreshModel(latch);

        latch.onFinish(new Runnable() {
            @Override
            public void run() {
                refreshView.onRefreshComplete();
            }
        });
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Loading more only pages the two lists, so this latch waits for two callbacks and leaves
        // the post and model untouched.
        final CallbackLatch latch = CallbackLatch.create(2, Constants.REFRESH_MIN_DURATION);
        doRefreshReply(Proto.LoadType.LOAD_MORE, latch);
        doRefreshLike(Proto.LoadType.LOAD_MORE, latch);

        latch.onFinish(new Runnable() {
            @Override
            public void run() {
                refreshView.onRefreshComplete();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled and consumed. Any other key returns false without reaching
        // the superclass handler.
        boolean bol = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back, from the key or the button, returns the current post to the caller, including
            // local like and reply changes, once there is a post.
            if (post != null) {
                final Intent data = new Intent();
                data.putExtra(RESULT_KEY_POST, post.toByteArray());
                setResult(RESULT_OK, data);
            }
            finish();
            bol = true;
        }
        return bol;
    }

    /**
     * With no logged-on client the draft is stored and the login screen opens; otherwise the
     * compose screen opens for the current post with the given text.
     */
    void startReply(String preContent) {
        if (!application.getClient().loggedOn()) {
            // The text is kept across the login round trip and handed back to the compose screen
            // once the login returns.
            replyDraft = preContent;
            LoginActivity.startForResult(this, RequestCode.LOGIN_FROM_POST_DETAIL_COMMENT);
        } else {
            // Replying requires a post, which is missing when the activity was opened by ids and
            // the post has not loaded yet: then the tap does nothing, as a praise does.
            if (post != null) {
                ComposeReplyActivity.startForResult(this, post, preContent, RequestCode.RESULT_CODE_COMPOSE_REPLY);
            }
        }
    }

    /**
     * The network check runs first, so with no network nothing changes. After it, the view is made
     * unclickable to block repeated taps while a request is pending, and every path below makes it
     * clickable again.
     */
    private void startPraise(final View view) {
        if (!Util.checkNetwork(this)) {
            return;
        }

        view.setClickable(false);
        if (!application.getClient().loggedOn()) {
            LoginActivity.startForResult(this, RequestCode.LOGIN_FROM_POST_DETAIL_LIKE);
            // No request is sent on this path. The praise is retried from onActivityResult once
            // the login returns.
            view.setClickable(true);
        } else {
            if (post == null) {
                view.setClickable(true);
                return;
            }
            final ProgressHUD waitingDialog = ProgressHUD.show(this, getString(R.string.loading));
            // Dislike is chosen only when the liked flag is both set and true. An unset flag leads
            // to a like request.
            if (post.hasLiked() && post.getLiked()) {
                application.getClient().dislikePost(post.getId(), post.getUid(), new ProtoResponseHandler.DislikePostHandler() {

                    @Override
                    protected void processResponse() {
                        // The post is updated locally instead of being fetched again: liked
                        // becomes false and the count drops by one, for example from 5 to 4.
                        final Proto.Post.Builder pb = Proto.Post.newBuilder(post);
                        pb.setLiked(false);
                        pb.setNumLike(post.getNumLike() - 1);
                        post = pb.build();

                        // The count, icon and button only update after the like list has reloaded,
                        // so the count shown and the list agree when the dialog closes.
                        final CallbackLatch latch = CallbackLatch.createCounterLatch(1);
                        doRefreshLike(Proto.LoadType.REFRESH, latch);
                        latch.onFinish(new Runnable() {
                            @Override
                            public void run() {
                                likeCountTV.setText(post.getNumLike() + "");
                                likeIV.setImageResource(R.drawable.post_feed_unlike_selector);

                                view.setClickable(true);
                                waitingDialog.dismiss();
                            }
                        });
                    }

                    @Override
                    protected void processError(VolleyError error) {
                        Clog.e(error.getMessage());
                        showToast("取消赞失败");
                        view.setClickable(true);
                        waitingDialog.dismiss();
                    }
                });
            } else {
                application.getClient().likePost(post.getId(), post.getUid(), new ProtoResponseHandler.LikePostHandler() {
                    @Override
                    protected void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    protected void processResponse() {
                        // Mirror of the dislike path: liked becomes true and the count rises by
                        // one, for example from 4 to 5, before the like list reloads.
                        final Proto.Post.Builder pb = Proto.Post.newBuilder(post);
                        pb.setLiked(true);
                        pb.setNumLike(post.getNumLike() + 1);
                        post = pb.build();

                        final CallbackLatch latch = CallbackLatch.createCounterLatch(1);
                        doRefreshLike(Proto.LoadType.REFRESH, latch);
                        latch.onFinish(new Runnable() {
                            @Override
                            public void run() {
                                likeCountTV.setText(post.getNumLike() + "");
                                likeIV.setImageResource(R.drawable.post_feed_like_selector);

                                view.setClickable(true);
                                waitingDialog.dismiss();
                            }
                        });
                    }

                    @Override
                    protected void processError(VolleyError error) {
                        Clog.e(error.getMessage());
                        showToast("操作失败");
                        view.setClickable(true);
                        waitingDialog.dismiss();
                    }
                });
            }

        }
    }

    /**
     * Replies are paged by id. Refresh sends null for the first page, and load-more sends the rid
     * of the last loaded reply, or null again if the list is empty.
     */
    private void doRefreshReply(final Proto.LoadType loadType, final CallbackLatch latch) {
        Long lastReplyId = null;
        if (Proto.LoadType.LOAD_MORE == loadType) {
            final Proto.Reply reply = replyAdapter.getLast();
            if (reply != null) {
                lastReplyId = reply.getRid();
            }
        }
        application.getClient().getReply(postId, ownerId, lastReplyId, new ProtoResponseHandler.GetReplyHandler() {
            @Override
            protected void onFinish() {
                super.onFinish();
                // The latch is counted in onFinish and not in processResponse or processError, so
                // each request counts once whichever of those two ran.
                latch.countDown();
            }

            @Override
            protected void processResponse() {
                // The last argument marks the end of the list when a page holds fewer replies than
                // the query's limit. For example, with a limit of 20 and 7 replies returned it is
                // true.
                replyAdapter.onDataLoaded(replyBox, loadType, getResponse().getReplyCount() < request.getQuery().getLimit());
            }

            @Override
            public void processError(VolleyError error) {
                Clog.e("Failed to load reply! Reason:" + error.getMessage());
                replyAdapter.onLoadFailed();
            }
        });
    }

    /**
     * Same paging scheme as replies, with the cursor being the uid of the last user in the like
     * list.
     */
    private void doRefreshLike(final Proto.LoadType loadType, final CallbackLatch latch) {
        // last uid
        Long lastLikeUid = null;
        if (Proto.LoadType.LOAD_MORE == loadType) {
            final Proto.User user = likeAdapter.getLast();
            if (user != null) {
                lastLikeUid = user.getUid();
            }
        }

        application.getClient().getPostLike(lastLikeUid, postId, ownerId, new ProtoResponseHandler.GetPostLikeHandler() {
            @Override
            protected void onFinish() {
                super.onFinish();
                latch.countDown();
            }

            @Override
            protected void processResponse() {
                // As with replies, a page shorter than the query limit tells the adapter there are
                // no more likes to load.
                likeAdapter.onDataLoaded(userBox, loadType, getResponse().getUserCount() < request.getQuery().getLimit());
            }

            @Override
            public void processError(VolleyError error) {
                likeAdapter.onLoadFailed();
            }
        });
    }

    /**
     * Reloads the post by id and passes the result through assignPostData, which replaces post.
     * notifyDataSetChanged makes the body and photo rows redraw.
     */
    private void doRefreshPost(final CallbackLatch latch) {
        application.getClient().getPost(postId, ownerId, new ProtoResponseHandler.GetActivityStreamHandler() {

            @Override
            protected void onFinish() {
                super.onFinish();
                latch.countDown();
            }

            @Override
            protected void processResponse() {
                assignPostData(getPostBox());
                compositeAdapter.notifyDataSetChanged();
            }

            @Override
            public void processError(VolleyError error) {
                Clog.e(error.getMessage());
            }
        });
    }

    private void doRefreshModel(final CallbackLatch latch) {
        // When there is no post yet or it has no model, the latch is counted down at once so a
        // four-count refresh still finishes.
        if (post == null || post.getModelId() == 0) {
            latch.countDown();
            return;
        }
        application.getClient().getModelDetail(post.getModelId(), new ProtoResponseHandler.GetModelDetailHandler() {
            @Override
            protected void onFinish() {
                super.onFinish();
                latch.countDown();
            }

            @Override
            protected void processResponse() {
                // The loaded model is kept in a field as well as shown in the body row.
                model = getResponse().getModel();
                assignModelData(model);
                compositeAdapter.notifyDataSetChanged();
            }

            @Override
            public void processError(VolleyError error) {
                Clog.e(error.getMessage());
            }
        });
    }

    /**
     * A non-null model shows the style container with its post count and model value; null hides
     * the container entirely.
     */
    private void assignModelData(Proto.Model model) {
        if (model != null) {
            styleNumberLL.setVisibility(View.VISIBLE);
            samePaipaiNumberTV.setText(model.getPostCount() + "");
            styleNumberTV.setText(model.getModel() + "");
        } else {
            styleNumberLL.setVisibility(View.GONE);
        }
    }

    private void assignPostData(PostBox postBox) {
        // Always shows the box's first post and makes it the current post, overwriting any local
        // like or reply edits.
        post = postBox.getList().get(0);
        if (post != null) {
            postHeader.assign(post, postBox.getDataStore());
            postHeader.assignMaskColor();
            String desc = post.getDesc();
            desc = desc.trim();
            descView.setText(desc);

            // Photos are looked up through the box's data store for this post, then handed to the
            // photo rows.
            final List<Proto.Photo> photos = postBox.getDataStore().getPostPhotos(post);
            photoAdapter.setPhotos(photos);

            likeCountTV.setText(post.getNumLike() + "");

            if (post.getLiked()) {
                likeIV.setImageResource(R.drawable.post_feed_like_selector);
            } else {
                likeIV.setImageResource(R.drawable.post_feed_unlike_selector);
            }

            replyCountTV.setText(post.getNumReply() + "");
            // The reply adapter also receives the reply total, in addition to the count shown in
            // the bar.
            replyAdapter.replyNum = post.getNumReply();

        }
    }

    /**
     * Supplies the photo rows between the body row and the bar. setPhotos swaps the whole list
     * without notifying; the refresh path calls notifyDataSetChanged on the composite adapter
     * afterwards.
     */
    private class PhotoAdapter extends BaseAdapter {
        private List<Proto.Photo> photos = new ArrayList<Proto.Photo>();

        PhotoAdapter() {
        }

        public void setPhotos(List<Proto.Photo> photos) {
            this.photos = photos;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Proto.Photo getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id, because photos have no id used here.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // Recycled views in the composite list can come from other adapters, so a view not
            // tagged with this ViewHolder is inflated anew instead of reused.
            if (convertView == null || !Util.isSameClass(convertView.getTag(), ViewHolder.class)) {
                convertView = getLayoutInflater().inflate(R.layout.view_post_photo, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Loads the photo's display-size image into the row, with a placeholder drawable until
            // it arrives.
            application.displayImage(
                    getItem(position), Proto.Photo.ImageType.DISPLAY, holder.imageItemIV, R.drawable.loading_pic2);

            holder.imageItemIV.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Opens the photo viewer with the whole photo list and the tapped index. The
                    // listener is set on every bind, so a recycled row always carries its current
                    // position.
                    ViewPhotoActivity.start(ViewPostActivity.this, photos, position);
                }
            });

            return convertView;
        }

        /**
         * Caches the row's image view so a recycled row is not searched again.
         */
        private class ViewHolder {
            private final ImageView imageItemIV;

            ViewHolder(View convertView) {
                imageItemIV = (ImageView) convertView.findViewById(R.id.riv_image);
            }
        }
    }
}
