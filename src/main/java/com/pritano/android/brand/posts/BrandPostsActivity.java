/*
 * Lists one brand's posts in a pull-to-refresh list backed by two adapters: one for the default
 * source when sortStr is null and one for the sorted source otherwise. sortStr decides which
 * adapter is attached, which box is loaded and which adapter gets results back from login,
 * compose-reply and view-post screens. onRefresh is the one path to the server, for both full
 * refresh and load-more, and sends results to the adapter matching the sort it was called with.
 * setSortAndSource switches the source, loading it the first time and redisplaying its cached box
 * afterwards. A static field exposes the live instance.
 */
package com.pritano.android.brand.posts;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pritano.android.R;
import com.pritano.android.base.CallbackLatch;
import com.pritano.android.base.Constants;
import com.pritano.android.base.Constants.RequestCode;
import com.pritano.android.base.CupActivity;
import com.pritano.android.base.NetworkObserver;
import com.pritano.android.base.Proto.LoadType;
import com.pritano.android.base.Proto.Post;
import com.pritano.android.client.ProtoResponseHandler.GetBrandOfPostsHandler;
import com.pritano.android.data.PostBox;
import com.pritano.android.post.ViewPostActivity;
import com.pritano.android.util.Util;
import com.pritano.android.view.ProgressHUD;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class BrandPostsActivity extends CupActivity implements View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener,
		AbsListView.OnScrollListener {
	/**
	 * First-visible-row index above which the back-to-top button is shown.
	 */
	private final static int One_Page_Of_Items = 10;
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this instance.
	 */
	public static BrandPostsActivity thisActivity;
	private PullToRefreshListView brandPostsListPTR;
	private String brandName;
	private Button backBtn;
	private Button moreBtn;
	private TextView titleTV;
	private ImageView backToTopIV;
	private BrandPostListAdapter brandOfPublishListAdapter;
	private BrandPostListAdapter brandOfReplyListAdapter;
	private String sortStr = null;
	/**
	 * Stays -1 when the intent has no "BrandId" extra.
	 */
	private long brandId = -1;
	private PostBox publishPostBox;
	private PostBox replyPostBox;
	private boolean isFeatured = false;
	private ImageView featuredIV;

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brand_of_posts);
		locateView();
		setNetworkObserver(new NetworkObserver(findViewById(R.id.rl_network_error),
				new Runnable() {

					@Override
					public void run() {
						// && binds tighter than ||, so this reads as two cases: reload after the
						// network returns only when the adapter for the current source has loaded
						// and holds no entries.
						if (sortStr == null
								&& brandOfPublishListAdapter != null
								&& brandOfPublishListAdapter.hasLoaded()
								&& brandOfPublishListAdapter.getEntityCount() == 0
								|| sortStr != null
								&& brandOfReplyListAdapter != null
								&& brandOfReplyListAdapter.hasLoaded()
								&& brandOfReplyListAdapter.getEntityCount() == 0) {
							initLoad();
						}
					}
				}, null));
		registerListener();
		initData();
		initLoad();
		thisActivity = this;
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	protected void onDestroy() {
		// Drops the static reference unless a newer screen has already taken it.
		if (thisActivity == this) {
			thisActivity = null;
		}
		super.onDestroy();
	}

	@Override
	protected void locateView() {
		backBtn = (Button) findViewById(R.id.btn_back);
		moreBtn = (Button) findViewById(R.id.btn_more_in_brandofposts);
		titleTV = (TextView) findViewById(R.id.tv_title_in_brandofposts);
		brandPostsListPTR = (PullToRefreshListView) findViewById(R.id.plv_mylist_in_brandofposts);
		featuredIV = (ImageView) findViewById(R.id.iv_featured_in_brandofposts);
		backToTopIV = (ImageView) findViewById(R.id.iv_backtotop_in_brandofposts);
	}

	@Override
	protected void registerListener() {
		backBtn.setOnClickListener(this);
		moreBtn.setOnClickListener(this);
		backToTopIV.setOnClickListener(this);
		brandPostsListPTR.setOnScrollListener(this);
	}

	private void initData() {
		Intent intent = this.getIntent();
		brandId = intent.getLongExtra("BrandId", -1);
		brandName = intent.getStringExtra("brand_name");
		isFeatured = intent.getBooleanExtra("brand_featrue", false);
		if (brandName != null) {
			titleTV.setText(brandName);
		}
		if (isFeatured) {
			featuredIV.setVisibility(View.VISIBLE);
		}
		// Both adapters are created together and share the same empty views, so the null check
		// guards both.
		if (brandOfPublishListAdapter == null) {
			View emptyView = LayoutInflater.from(BrandPostsActivity.this).inflate(R.layout.empty_image_view,
					null);
			View upRefreshEmptyView = LayoutInflater.from(BrandPostsActivity.this).inflate(R.layout.empty_text_view,
					null);
			ImageView simpleImage = (ImageView) emptyView.findViewById(R.id.iv_simple_image);
			Util.setEmptyViewHeight(BrandPostsActivity.this, simpleImage, 40);
			TextView noMoreText = (TextView) upRefreshEmptyView.findViewById(R.id.empty_text_tv);
			noMoreText.setText(getString(R.string.no_more_item));
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) noMoreText.getLayoutParams();
			// setMargins takes pixels, so the 100 top margin does not scale with screen density.
			layoutParams.setMargins(0, 100, 0, 0);
			noMoreText.setLayoutParams(layoutParams);
			brandOfPublishListAdapter = new BrandPostListAdapter(BrandPostsActivity.this, application,
					emptyView, upRefreshEmptyView);
			brandOfReplyListAdapter = new BrandPostListAdapter(BrandPostsActivity.this, application,
					emptyView, upRefreshEmptyView);
			// The default-source adapter is attached first because sortStr starts null.
			brandPostsListPTR.setAdapter(brandOfPublishListAdapter);
			brandPostsListPTR.setOnRefreshListener(this);
			brandPostsListPTR.setOnItemClickListener(this);
		}

	}

	/**
	 * Shows a waiting dialog that the refresh callback dismisses once the load ends.
	 */
	private void initLoad() {
		final ProgressHUD dialog = ProgressHUD.show(this, getString(R.string.waiting));
		onRefresh(LoadType.REFRESH, new Runnable() {

			@Override
			public void run() {
				dialog.dismiss();
			}
		}, sortStr);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_more_in_brandofposts:
			TopRightDialog.start(this, brandId, brandName, sortStr);
			break;
		case R.id.iv_backtotop_in_brandofposts:
			if (brandPostsListPTR != null) {
				// Jumping to row 4 first means the smooth scroll only animates over a few rows
				// instead of the whole list.
				brandPostsListPTR.getRefreshableView().setSelection(4);
				brandPostsListPTR.getRefreshableView().smoothScrollToPosition(0);
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// the pull-to-refresh header takes the first list position
		int i = position - 1;
		if (sortStr == null) {

			// i is the adapter index; the same adapter must be attached, which sortStr keeps in
			// step.
			brandOfPublishListAdapter.startViewPostActivity(parent, i);
		} else {
			brandOfReplyListAdapter.startViewPostActivity(parent, i);

		}

	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		onRefresh(LoadType.REFRESH, null, sortStr);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		onRefresh(LoadType.LOAD_MORE, null, sortStr);
	}

	private void onRefresh(final LoadType loadType, final Runnable callback, final String sort) {
		// Load-more pages by last post id for the default source and by offset for the sorted one;
		// for example 20 loaded sorted posts give offset 20. A full refresh sends a null id and
		// offset -1.
		Long lastPostId = null;
		int offset = -1;
		if (LoadType.LOAD_MORE == loadType) {
			if (sort == null) {
				Post post = brandOfPublishListAdapter.getLast();
				if (post != null) {
					lastPostId = post.getId();
				}
			} else {
				offset = brandOfReplyListAdapter.getEntityCount();
			}

		}

		// onRefreshComplete and the callback are handed to the latch rather than run straight from
		// onFinish.
		final CallbackLatch latch = CallbackLatch.createTimerLatch(Constants.REFRESH_MIN_DURATION);
		application.getClient().getBrandOfPosts(lastPostId, brandId, sort, offset,
				new GetBrandOfPostsHandler() {
					@Override
					protected void onFinish() {
						super.onFinish();

						latch.onFinish(new Runnable() {

							@Override
							public void run() {
								brandPostsListPTR.onRefreshComplete();
								if (callback != null) {
									callback.run();
								}
							}

						});
					}

					@Override
					protected void processResponse() {
						// Uses the sort captured at request time, not the current sortStr, so a
						// late response still lands in the adapter it was loaded for.
						if (sort == null) {
							publishPostBox = getPostBox();
							// The flag is true when fewer posts came back than the query limit;
							// with a limit of 10, 7 posts give true and 10 give false. The sorted
							// branch below computes the same test written the other way round.
							brandOfPublishListAdapter.onDataLoaded(publishPostBox, loadType,
									getResponse().getPostCount() < request.getQuery().getLimit() ? true
											: false);
						} else {
							replyPostBox = getPostBox();
							brandOfReplyListAdapter.onDataLoaded(replyPostBox, loadType, getResponse()
									.getPostCount() >= request.getQuery().getLimit() ? false
                                    : true);
						}
					}

					@Override
					protected void processError(VolleyError error) {
						if (sort == null) {
							brandOfPublishListAdapter.onLoadFailed();
							brandOfPublishListAdapter.notifyDataSetChanged();
						} else {
							brandOfReplyListAdapter.onLoadFailed();
							brandOfReplyListAdapter.notifyDataSetChanged();
						}
					};
				});

	}

	/**
	 * Swaps the attached adapter; a source with no box yet is loaded behind a waiting dialog,
	 * otherwise its cached data is redrawn.
	 */
	void setSortAndSource(String sort) {
		this.sortStr = sort;
		if (sortStr == null) {
			brandPostsListPTR.setAdapter(brandOfPublishListAdapter);
			if (publishPostBox == null) {
				final ProgressHUD dialog = ProgressHUD.show(this, getString(R.string.waiting));
				onRefresh(LoadType.REFRESH, new Runnable() {

					@Override
					public void run() {
						dialog.dismiss();
					}
				}, sortStr);
			} else {
				brandOfPublishListAdapter.notifyDataSetChanged();
			}

		} else {
			brandPostsListPTR.setAdapter(brandOfReplyListAdapter);
			if (replyPostBox == null) {
				final ProgressHUD dialog = ProgressHUD.show(this, getString(R.string.waiting));
				onRefresh(LoadType.REFRESH, new Runnable() {

					@Override
					public void run() {
						dialog.dismiss();
					}
				}, sortStr);
			} else {
				brandOfReplyListAdapter.notifyDataSetChanged();
			}

		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {

		// For example a first visible row of 11 shows the button, while 10 or less hides it.
		if (firstVisibleItem > One_Page_Of_Items) {
			backToTopIV.setVisibility(View.VISIBLE);
		} else {
			backToTopIV.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RequestCode.RESULT_CODE_COMPOSE_REPLY:
			if (resultCode == RESULT_OK) {
				// In the default source the row's reply count is bumped locally, and the "reply"
				// source is reloaded in the background; sortStr stays null, so only that adapter's
				// data changes.
				if (sortStr == null) {
					brandOfPublishListAdapter.onCommentSuccess();
					onRefresh(LoadType.REFRESH, null,"reply");
				} else {
					// In the sorted source the whole list is reloaded instead of a local bump.
					onRefresh(LoadType.REFRESH, null, sortStr);
				}
			}
			break;
		// After a successful login the like is retried on the active adapter, which reads the
		// holder and position saved by the tap that led to login.
		case RequestCode.LOGIN_FROM_BRAND_POSTS_LIKE:
			if (resultCode == RESULT_OK) {
				if (sortStr == null) {
					brandOfPublishListAdapter.changeLikeStatus();
				} else {
					brandOfReplyListAdapter.changeLikeStatus();
				}
			}
			break;
		case RequestCode.LOGIN_FROM_BRAND_POSTS_COMMENT:
			if (resultCode == RESULT_OK) {
				if (sortStr == null) {
					brandOfPublishListAdapter.onCommentBarClicked();
				} else {
					brandOfReplyListAdapter.onCommentBarClicked();
				}
			}
			break;
		case RequestCode.VIEW_POST_FROM_BRAND_POST_LIST:
			if (resultCode == RESULT_OK) {
				// The active adapter is the one whose startViewPostActivity set the row position
				// that onViewPostReturn replaces.
				if (sortStr == null) {
					// On RESULT_OK the result intent is expected to carry the encoded post under
					// ViewPostActivity.RESULT_KEY_POST.
					brandOfPublishListAdapter.onViewPostReturn(
							data.getExtras().getByteArray(ViewPostActivity.RESULT_KEY_POST));
				} else {
					brandOfReplyListAdapter.onViewPostReturn(
							data.getExtras().getByteArray(ViewPostActivity.RESULT_KEY_POST));
				}
			}
			break;
		}

	}

}
