/*
 * Shows recommended posts in a pull-to-refresh list whose first row is a poster banner gallery.
 * onCreateView inflates the views, wires the listeners, and calls initData, which builds a
 * CompositeAdapter (banner header at index 0, the post adapter after it) and starts the first
 * load. Each refresh sends two requests, one for posters and one for posts. Both count down one
 * CallbackLatch, and when it finishes the refresh indicator stops. The poster count realNum is
 * shared by the gallery selection listener, the indicator dots and the auto-play handler, which
 * advances the gallery every playTime ms from onResume until onPause removes the pending tick.
 */
package com.pritano.android.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pritano.android.R;
import com.pritano.android.base.CallbackLatch;
import com.pritano.android.base.Clog;
import com.pritano.android.base.Constants;
import com.pritano.android.base.Constants.RequestCode;
import com.pritano.android.base.CupFragment;
import com.pritano.android.base.NetworkObserver;
import com.pritano.android.base.Proto;
import com.pritano.android.client.ProtoResponseHandler;
import com.pritano.android.data.PostBox;
import com.pritano.android.home.poster.PosterActivity;
import com.pritano.android.post.ViewPostActivity;
import com.pritano.android.util.Util;
import com.pritano.android.view.CompositeAdapter;
import com.pritano.android.view.GalleryFlow;
import com.pritano.android.view.ProgressHUD;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class RecommendPostFragment extends CupFragment implements PullToRefreshBase.OnRefreshListener2<ListView>,
		AdapterView.OnItemClickListener, android.view.View.OnClickListener, AbsListView.OnScrollListener {
	/**
	 * Banner height is the banner width times this ratio; for a 720 px width, (int)(720 *
	 * 0.28333333) gives 203 px.
	 */
	private static final float IMAGE_ASPECT_RATIO = 0.28333333f;
	/**
	 * The back-to-top button appears only once the first visible list row index is greater than
	 * this value.
	 */
	private static final int One_Page_Of_Items = 10;

	/**
	 * Number of posters in the last poster response. It starts at 1, so no dots are shown and
	 * auto-play does not advance until posters arrive.
	 */
	private int realNum = 1;
	/**
	 * Gallery position that auto-play advances from. The selection listener overwrites it, so
	 * manual swipes and auto-play continue from the same place.
	 */
	private int currentPosition = 0;
	private GalleryFlow galleryFlow;
	private ImageView[] galleryInd;
	private PullToRefreshListView refreshView;
	private RecommendPostAdapter recommendPostAdapter;
	private CompositeAdapter compositeAdapter;
	private PosterAdapter posterAdapter;
	private PostBox postBox;
	private ImageView backToTopIV;

	private View rootView;
	private View headerView;
	
	private final int playTime = 5000;
	/**
	 * Each tick only sends message 0; PosterCallback does the work and posts this runnable again.
	 */
	private final Runnable playPosterRun = new Runnable() {
		@Override
		public void run() {
			if (playPosterHandler != null) {
				playPosterHandler.sendEmptyMessage(0);
			}
		}
	};
	
	private final Handler playPosterHandler = new Handler(new PosterCallback());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.recommend_post, container, false);
		initView();
		// After the network comes back, the list reloads only if an earlier load has finished and
		// left it empty, so a list that already has posts is not reloaded.
		setNetworkObserver(new NetworkObserver(rootView
				.findViewById(R.id.rl_network_error), new Runnable() {
			@Override
			public void run() {
				if (recommendPostAdapter != null
						&& recommendPostAdapter.hasLoaded()
						&& recommendPostAdapter.getEntityCount() == 0) {
					initLoad();
				}
			}
		}, null));
		// Listeners are attached before initData, which hands the list its adapter and starts the
		// first request.
		initListener();
		initData();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// onPause removes the pending tick, so each resume starts one new delayed tick and ticks
		// do not stack up.
		startAutoPlayPoster();
	}

	@Override
	public void onPause() {
		super.onPause();
		playPosterHandler.removeCallbacks(playPosterRun);
	}

	private void startAutoPlayPoster() {
		playPosterHandler.postDelayed(playPosterRun, playTime);
	}
	
	private void initView() {
		backToTopIV = (ImageView) rootView
				.findViewById(R.id.iv_backtotop_in_newestpost);
		refreshView = (PullToRefreshListView) rootView
				.findViewById(R.id.plv_recommend_post);
		// The banner is inflated without a parent because it becomes a list row through
		// CompositeAdapter.SimpleViewAdapter, not a child of rootView.
		headerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.home_banner, null);
		galleryFlow = (GalleryFlow) headerView
				.findViewById(R.id.gallery_in_homebanner);
	}

	private void initListener() {
		backToTopIV.setOnClickListener(this);
		refreshView.setOnRefreshListener(this);
		refreshView.setOnItemClickListener(this);
		refreshView.setOnScrollListener(this);
		galleryFlow.setClickable(true);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// The adapters are built once per fragment instance. When the view is created again, the
		// existing composite adapter is reused with the new banner in the old one's place, and
		// only the load is retried.
		if (compositeAdapter == null) {
			compositeAdapter = new CompositeAdapter();
			galleryFlow.clearAnimation();
			Display display = ((WindowManager) getActivity().getSystemService(
					Context.WINDOW_SERVICE)).getDefaultDisplay();
			// 海报显示区域宽度 = 屏幕较短边
			int imgWidth = Math.min(display.getWidth(), display.getHeight());
			imgWidth -= Util.dip2px(getActivity(), 0);
			int height = (int) (imgWidth * IMAGE_ASPECT_RATIO);
			posterAdapter = new PosterAdapter(getActivity(), application,
					imgWidth, height);
			posterAdapter.setParentFragment(this);
			galleryFlow.setAdapter(posterAdapter);
			// One dot for each id in Constants.GALLERY_IND, all hidden until a poster response
			// sets realNum.
			galleryInd = new ImageView[Constants.GALLERY_IND.length];
			for (int i = 0; i < Constants.GALLERY_IND.length; i++) {
				galleryInd[i] = (ImageView) headerView
						.findViewById(Constants.GALLERY_IND[i]);
				galleryInd[i].setVisibility(View.GONE);
			}
			compositeAdapter.addAdapter(new CompositeAdapter.SimpleViewAdapter(headerView));
			if (recommendPostAdapter == null) {
				// 初始化图片展示适配器
				View emptyView = LayoutInflater.from(
						this.getCupActivity() ).inflate(
						R.layout.empty_image_view, null);
				ImageView simpleImage = (ImageView) emptyView
						.findViewById(R.id.iv_simple_image);
				Util.setEmptyViewHeight(this, simpleImage, 194);
				View noMoreView = LayoutInflater.from(
						this.getCupActivity()).inflate(
						R.layout.empty_text_view, null);
				TextView noMoreText = (TextView) noMoreView
						.findViewById(R.id.empty_text_tv);
				noMoreText.setText(this.getString(R.string.no_more_item));
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) noMoreText
						.getLayoutParams();
				// Adds a 100 px top margin above the no-more-items text.
				layoutParams.setMargins(0, 100, 0, 0);
				noMoreText.setLayoutParams(layoutParams);
				recommendPostAdapter = new RecommendPostAdapter(this,
						application, emptyView, noMoreView);
			}
			compositeAdapter.addAdapter(recommendPostAdapter);
		} else {
			// On a recreated view the existing poster adapter is attached to the new gallery. The
			// dots are looked up again in the new header, and initMainGallery restores dot
			// visibility and the selection listener from the realNum already known.
			galleryFlow.setAdapter(posterAdapter);
			for (int i = 0; i < galleryInd.length; i++) {
				galleryInd[i] = (ImageView) headerView.findViewById(Constants.GALLERY_IND[i]);
			}
			compositeAdapter.changeAdapter(0, new CompositeAdapter.SimpleViewAdapter(headerView));
			galleryFlow.setOnItemClickListener(onGalleryItemClickListener);
			initMainGallery();
		}
		// initLoad does nothing once a post response has arrived, so a recreated view keeps the
		// posts it already has.
		initLoad();
		refreshView.setAdapter(compositeAdapter);
	}
	

	/**
	 * Only the first load, before postBox is set, shows a progress dialog. onRefresh's finish
	 * callback closes it after both requests complete.
	 */
	private void initLoad() {
		if (postBox == null) {
			final ProgressHUD dialog = ProgressHUD.show(getActivity(),
					getString(R.string.waiting));
			onRefresh(Proto.LoadType.REFRESH, new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
				}
			});
		}
	}

	private void initMainGallery() {
		// Dots are shown only for 2 to 8 posters, one per poster. With a single poster no dot is
		// shown.
		for (int i = 0; i < galleryInd.length; i++) {
			galleryInd[i].setVisibility(realNum <= 8 && realNum > 1 && i < realNum ? View.VISIBLE : View.GONE);
		}
		// With one poster or none the gallery gets no selection listener, so dots and
		// currentPosition are not updated.
		if (realNum > 1) {
			galleryFlow.setCallbackDuringFling(false);
			galleryFlow
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View v, int position, long id) {
							// Position 0 is replaced by realNum. For 3 posters, selecting 0 moves
							// the gallery to 3, and updateGalleryIndicator lights dot 3 % 3 = 0.
							if (position == 0) {
								position = realNum;
							}
							currentPosition = position;
							updateGalleryIndicator(position);
							galleryFlow.setSelection(position);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}
					});
		}
	}

	public void updateGalleryIndicator(int pos) {
		// With more posters than dots no dot is shown, so none is updated.
		if (realNum <= 0 || realNum > galleryInd.length) {
			return;
		}
		// The dot is the position modulo the poster count; for 4 posters, position 6 lights dot 2.
		// A negative position gives a negative remainder, which the next check rejects.
		int realPos = pos == 0 ? 0 : pos % realNum;
		if (realPos < 0 || realPos >= realNum) {
			return;
		}
		// Only the first realNum dots are reset, since the rest are hidden.
		for (int i = 0; i < realNum; i++) {
			galleryInd[i].setImageResource(R.drawable.dark_dot);
		}
		galleryInd[realPos].setImageResource(R.drawable.white_dot);
	}
	
	private final AdapterView.OnItemClickListener onGalleryItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The poster comes from the clicked view's tag. If the cast fails, the error is logged
			// and nothing opens. Otherwise its title and uri go to PosterActivity as extras.
			Proto.Poster p = null;
			try {
				p = (Proto.Poster) view.getTag();
			} catch (Exception e) {
				Clog.e(e.getMessage());
			}
			if (p != null) {
				Intent intent = new Intent(getActivity(), PosterActivity.class);
				intent.putExtra("poster_title", p.getTitle());
				intent.putExtra("poster_uri", p.getUri());
				RecommendPostFragment.this.startActivity(intent);
			}
		}
	};

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each request code, when its activity returns RESULT_OK, lets the post adapter continue
		// the action that started it.
		switch (requestCode) {
		case RequestCode.LOGIN_FROM_RECOMMEND_POST_FRAGMENT:
			// A cancelled child activity leaves the list unchanged.
			if (resultCode == Activity.RESULT_OK) {
				recommendPostAdapter.onLikeClicked();
			}
			break;
		case RequestCode.RESULT_CODE_COMPOSE_REPLY:
			if (resultCode == Activity.RESULT_OK) {
				recommendPostAdapter.onCommentSuccess();
			}
			break;
		case RequestCode.RESULT_CODE_LOGIN_FROM_NEWESTPOST_COMMENT:
			if (resultCode == Activity.RESULT_OK) {
				recommendPostAdapter.onCommentBarClicked();
			}
			break;
		case RequestCode.VIEW_POST_FROM_RECOMMEND_LIST:
			if (resultCode == Activity.RESULT_OK) {
				// The returned post arrives as bytes under ViewPostActivity.RESULT_KEY_POST.
				recommendPostAdapter.onViewPostReturn(data.getExtras()
						.getByteArray(ViewPostActivity.RESULT_KEY_POST));
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Minus one here for the header
		Pair<BaseAdapter, Integer> stub = 
				compositeAdapter.decomposePos(position - 1);
		// Only rows that map into the post adapter open a post; a tap on the banner row is ignored
		// here.
		if (recommendPostAdapter == stub.first) {
			recommendPostAdapter.startViewPostActivity(parent, stub.second);
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		onRefresh(Proto.LoadType.REFRESH, null);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		onRefresh(Proto.LoadType.LOAD_MORE, null);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_backtotop_in_newestpost:
			if (refreshView != null) {
				// Jumping to row 4 first means the smooth scroll only has to cover a few rows,
				// however far down the list is.
				refreshView.getRefreshableView().setSelection(4);
				refreshView.getRefreshableView().smoothScrollToPosition(0);
			}
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: first visible row 11 shows the button, row 10 hides it.
		if (firstVisibleItem > One_Page_Of_Items) {
			backToTopIV.setVisibility(View.VISIBLE);
		} else {
			backToTopIV.setVisibility(View.GONE);
		}

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	private void onRefresh(final Proto.LoadType loadType,
			final Runnable callback) {
		// Must equal the number of requests below, since each handler counts the latch down once
		// in its onFinish.
		final int requestNum = 2;
		// Constants.REFRESH_MIN_DURATION is passed to the latch along with the request count.
		final CallbackLatch latch = CallbackLatch.create(requestNum,
				Constants.REFRESH_MIN_DURATION);
		posterAdapter.getCount();
		doRefreshPoster(latch);
		doRefreshPosts(loadType, latch);
		// Runs after both requests have counted down. It stops the pull-to-refresh spinner and
		// then runs the caller's callback, which for initLoad is closing the dialog.
		latch.onFinish(new Runnable() {
			@Override
			public void run() {
				refreshView.onRefreshComplete();
				if (callback != null) {
					callback.run();
				}
			}
		});
	}

	private void doRefreshPoster(final CallbackLatch latch) {
		application.getClient().getPosters(
				new ProtoResponseHandler.GetPostersHandler() {
					@Override
					protected void onFinish() {
						super.onFinish();
						// Counting down in onFinish rather than processResponse ties the latch to
						// the call ending, not to a usable response.
						latch.countDown();
					}

					@Override
					protected void processResponse() {
						mPosterBox = this.getPosterBox();
						if (posterAdapter != null && mPosterBox != null) {
							// realNum is updated before setImageNumber and initMainGallery, so the
							// adapter, dots and selection listener all use the new count.
							realNum = mPosterBox.getList().size();
							posterAdapter.setImageNumber(realNum);
							posterAdapter.onDataLoaded(mPosterBox,
									Proto.LoadType.REFRESH, null);
							galleryFlow
									.setOnItemClickListener(onGalleryItemClickListener);
							initMainGallery();
						}
					}

					@Override
					protected void processError(final VolleyError error) {
						// On failure realNum keeps its previous value.
						posterAdapter.onLoadFailed();
					}
				});
	}

	private void doRefreshPosts(final Proto.LoadType loadType,
			final CallbackLatch latch) {
		// The offset stays -1 for any load type other than LOAD_MORE or REFRESH.
		int offset = -1;
		if (Proto.LoadType.LOAD_MORE == loadType) {
			Proto.Post last = recommendPostAdapter.getLast();
			Long lastUpdatedTime = last != null ? last.getTimestamp() : null;
			// Paging is by count; with 20 posts loaded, the next page is asked for from offset 20.
			offset = recommendPostAdapter.getEntityCount();
		} else if (Proto.LoadType.REFRESH == loadType) {
			offset = 0;
		}
		application.getClient().getRecommendPosts(null, offset,
				new ProtoResponseHandler.GetRecommendPostsHandler() {
					@Override
					protected void onFinish() {
						super.onFinish();
						latch.countDown();
					}

					@Override
					protected void processResponse() {
						// Storing the box marks the first load as done for initLoad, even when
						// later pages are what set it.
						RecommendPostFragment.this.postBox = this.getPostBox();
						if (postBox != null) {
							recommendPostAdapter.onDataLoaded(postBox,
									loadType, this.getResponse().getPostCount() < request.getQuery().getLimit());
						}
					}

					@Override
					public void processError(final VolleyError error) {
						recommendPostAdapter.onLoadFailed();
						// Redraws the list so the adapter's failure state becomes visible.
						recommendPostAdapter.notifyDataSetChanged();
					}
				});
	}
	
	/**
	 * Drives poster auto-play. Each tick schedules the next one and moves the gallery one item
	 * forward while there are at least two posters, so posters that arrive after a tick still play.
	 */
	private class PosterCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				try {
					// Moves forward one position only when there are at least two posters; the
					// tick is scheduled again either way.
					if (realNum > 1) {
						currentPosition = currentPosition + 1;
						galleryFlow.setSelection(currentPosition);
					}
					playPosterHandler.postDelayed(playPosterRun, playTime);
				} catch (Exception e) {
					Clog.e(e.getMessage());
				}
			default:
				break;
			}
			return true;
		}
	}
}
