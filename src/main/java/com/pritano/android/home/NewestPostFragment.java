/*
 * Shows a pull-to-refresh list of the newest posts under an auto-scrolling poster banner.
 * onCreateView inflates the layout, wires the listeners and builds a CompositeAdapter with the
 * banner header at slot 0 and a NewestPostAdapter after it, then starts the first load. Each
 * refresh sends the poster request and the post request together and waits on a CallbackLatch for
 * both before ending the refresh animation. The poster count realNum comes from the latest poster
 * response and is shared by the handler-driven auto-play, the indicator dots and the gallery's
 * selection listener. onResume starts the auto-play loop and onPause stops it.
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

/**
 * The fragment is its own refresh, back-to-top click and scroll listener, so those callbacks all
 * land in the methods below.
 */
public class NewestPostFragment extends CupFragment implements PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener, AbsListView.OnScrollListener {
    /**
     * Holds the banner header at slot 0 and the post adapter at slot 1. Being null marks the first
     * pass through initData.
     */
    private CompositeAdapter compositeAdapter;
    private PullToRefreshListView refreshView;
    private NewestPostAdapter newestPostAdapter;
    /**
     * Set from each posts response that carries a box. Once it is non-null, initLoad does nothing,
     * so the first-load progress dialog shows only until a posts response succeeds.
     */
    private PostBox postBox;
    private ImageView backToTopIV;
    
    private View rootView;
    private View headerView;
    
    /**
     * Compared with the first visible list row, which counts the banner header as a row.
     */
    private static final int One_Page_Of_Items=10;
    /**
     * Banner height as a fraction of its width.
     */
    private static final float IMAGE_ASPECT_RATIO = 0.28333333F;
        
    private GalleryFlow galleryFlow;
    private PosterAdapter posterAdapter;
    /**
     * Starts at 1, so auto-play does not advance and no dots show until a poster response sets the
     * real count.
     */
    private int realNum = 1;
    private ImageView[] galleryInd;
    /**
     * Selected index in the endless gallery. It only grows, because auto-play adds 1 and the
     * selection listener maps position 0 to realNum.
     */
    private int currentPosition = 0;
    
    /**
     * Delay in milliseconds between banner advances.
     */
    private final int playTime = 5000;
    /**
     * Only sends message 0, so each advance and the re-arming happen in PosterCallback on the
     * handler's thread.
     */
    private final Runnable playPosterRun = new Runnable() {
        @Override
        public void run() {
            if (playPosterHandler != null) {
                playPosterHandler.sendEmptyMessage(0);
            }
        }
    };
    /**
     * Handler(Callback) binds to the looper of the thread that constructs the fragment, and the
     * runnable posted above is delivered there.
     */
    private final Handler playPosterHandler = new Handler(new PosterCallback());
    
    private final class PosterCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 0 re-arms itself every playTime ms and advances the banner by one slot while
            // more than one poster is loaded, so posters that arrive late still play. The chain
            // stops if an exception is thrown before the re-post, until the next onResume.
            switch (msg.what) {
            case 0:
                try {
                    if (realNum > 1) {
                        currentPosition = currentPosition + 1;
                        galleryFlow.setSelection(currentPosition);
                    }
                    playPosterHandler.postDelayed(playPosterRun, playTime);
                } catch (Exception e) {
                    Clog.e(e.getMessage());
                }
                break;
            default:
                break;
            }
            return true;
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.newest_post, container, false);
        initView();                
        // On a network change, the list is reloaded only when the post adapter has finished a load
        // and still holds no entities. initLoad then adds its own postBox check.
        setNetworkObserver(new NetworkObserver(rootView.findViewById(R.id.rl_network_error), 
                new Runnable() {
                    @Override
                    public void run() {
                        if (newestPostAdapter != null && 
                        		newestPostAdapter.hasLoaded() &&
                        		newestPostAdapter.getEntityCount() == 0) {
                            initLoad();
                        }
                    }
                }, null));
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

        // Each resume starts one delayed chain, which onPause removes, so pausing and resuming do
        // not stack timers.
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
        refreshView = (PullToRefreshListView)rootView.findViewById(R.id.plv_newest_post);
        backToTopIV = (ImageView)rootView.findViewById(R.id.iv_backtotop_in_newestpost);
        
        // Inflated with no parent so it can be handed to the CompositeAdapter as an ordinary list
        // row.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.home_banner, null);
        this.galleryFlow = (GalleryFlow)headerView.findViewById(R.id.gallery_in_homebanner);        
    }
    
    private void initListener() {
        //点击事件监听器
        backToTopIV.setOnClickListener(this);
        //刷新监听器
        refreshView.setOnRefreshListener(this);
        //ListView的点击事件
        refreshView.setOnItemClickListener(onPListViewItemClickListener);
        refreshView.setOnScrollListener(this);
        
        galleryFlow.setClickable(true);
    }

    private void initData() {
        // Adapters are built once and kept across view recreation. Only the first pass inflates
        // them; a later pass puts the new banner in the old one's place. initLoad and setAdapter
        // run every time.
        if (compositeAdapter == null) {
            compositeAdapter = new CompositeAdapter();
            
            galleryFlow.clearAnimation();      
            // The banner width is the shorter screen side, so a landscape screen does not get a
            // banner wider than the portrait width.
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int imgWidth = display.getWidth();
            int imgHeight = display.getHeight();
            if(imgWidth > imgHeight) {
                imgWidth = imgHeight;
            }
            
            imgWidth = imgWidth - Util.dip2px(getActivity(), 0);
            // Height is width times the ratio, e.g. 720 px wide gives a height of about 204 px.
            posterAdapter = new PosterAdapter(getActivity(), application, imgWidth, (int)(imgWidth*IMAGE_ASPECT_RATIO));
            posterAdapter.setParentFragment(this);
            galleryFlow.setAdapter(posterAdapter);
            // One dot per entry of Constants.GALLERY_IND. All start hidden and initMainGallery
            // shows them once posters are counted.
            this.galleryInd = new ImageView[Constants.GALLERY_IND.length];
            for (int i = 0; i < Constants.GALLERY_IND.length; i++) {
            	this.galleryInd[i] = (ImageView) headerView.findViewById(Constants.GALLERY_IND[i]);
                galleryInd[i].setVisibility(View.GONE);
            }
            
            // Added first so the header occupies composite slot 0, which the list click handler
            // relies on when it subtracts one and decomposes the position.
            compositeAdapter.addAdapter(new CompositeAdapter.SimpleViewAdapter(headerView));
            // The post adapter and its empty and no-more views are built only if none exists yet.
            if (newestPostAdapter == null) {
                View emptyView = LayoutInflater.from(getCupActivity()).inflate(R.layout.empty_image_view, null);
                ImageView simpleImage = (ImageView)emptyView.findViewById(R.id.iv_simple_image);
                
                Util.setEmptyViewHeight(this,simpleImage,194);
                
                View noMoreView = LayoutInflater.from(getCupActivity()).inflate(R.layout.empty_text_view, null);
                TextView noMoreText = (TextView)noMoreView.findViewById(R.id.empty_text_tv);
                noMoreText.setText(getString(R.string.no_more_item));
                
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)noMoreText.getLayoutParams();
                // setMargins takes pixels, so this 100 is a raw pixel top margin.
                layoutParams.setMargins(0, 100, 0, 0);
                noMoreText.setLayoutParams(layoutParams);
                newestPostAdapter = new NewestPostAdapter(this, application, emptyView,noMoreView);
            }
            compositeAdapter.addAdapter(newestPostAdapter);
        } else {
            // The adapters and postBox survive while the view is rebuilt, so here only the new
            // gallery and dots are bound and the click listener and dots are restored from the
            // existing realNum.
            galleryFlow.setAdapter(posterAdapter);
            for (int i = 0; i < galleryInd.length; i++) {
                galleryInd[i] = (ImageView) headerView.findViewById(Constants.GALLERY_IND[i]);
            }
            compositeAdapter.changeAdapter(0, new CompositeAdapter.SimpleViewAdapter(headerView));
            galleryFlow.setOnItemClickListener(onGalleryItemClickListener);
            initMainGallery();
        }
        initLoad();
        refreshView.setAdapter(compositeAdapter);
    }
    
    private void initLoad() {
        // Shows a blocking progress dialog and dismisses it from the refresh completion callback,
        // which runs once both requests have finished.
        if (postBox == null) {
            final ProgressHUD dialog = ProgressHUD.show(getActivity(), getString(R.string.waiting));
            onRefresh(Proto.LoadType.REFRESH, new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
        }
    }

    private void initMainGallery() {
        // Dots appear only for 2 to 8 posters, one per poster. A single poster shows none.
        for (int i = 0; i < galleryInd.length; i++) {
            galleryInd[i].setVisibility(realNum <= 8 && realNum > 1 && i < realNum ? View.VISIBLE : View.GONE);
        }
        
        if (realNum > 1) {
            // With fling callbacks off, the selection listener fires only when the gallery
            // settles, so currentPosition and the dots do not churn mid-fling.
            galleryFlow.setCallbackDuringFling(false);
            galleryFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // The gallery is endless, so position 0 is treated as realNum. That keeps
                    // currentPosition moving forward, and realNum % realNum still selects dot 0.
                    if(position == 0) {
                        position = realNum;
                    }
                    currentPosition = position;
                    updateGalleryIndicator(position);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }
    
    /**
     * Maps an endless-gallery position to a dot, e.g. 3 posters and position 7 lights dot 1.
     * With more posters than Constants.GALLERY_IND.length no dot is shown, so none is updated.
     */
    public void updateGalleryIndicator(int pos) {
        // realNum above the number of dots would index past galleryInd, and realNum 0 would divide
        // by zero in the modulo.
        if (realNum > 0 && realNum <= galleryInd.length) {
            int realPos = 0;
            
            if(pos == 0) {
                realPos = 0;
            } else {
                realPos = pos % realNum;
            }

            if (realPos >= 0 && realPos < realNum) {
                for (int i = 0; i < realNum; i++) {
                    galleryInd[i].setImageResource(R.drawable.dark_dot);
                }
                galleryInd[realPos].setImageResource(R.drawable.white_dot);
            }
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each case acts only on RESULT_OK and forwards to the post adapter the action that
        // started the child activity, e.g. a login launched from a like leads to onLikeClicked.
        switch (requestCode) {
        case RequestCode.LOGIN_FROM_LATEST_POST_FRAGMENT:
            if (resultCode == Activity.RESULT_OK) {
                newestPostAdapter.onLikeClicked();
            }
            break;
        case RequestCode.RESULT_CODE_COMPOSE_REPLY:
            if (resultCode == Activity.RESULT_OK) {
                newestPostAdapter.onCommentSuccess();
            }
            break;
        case RequestCode.RESULT_CODE_LOGIN_FROM_NEWESTPOST_COMMENT:
            if (resultCode == Activity.RESULT_OK) {
                newestPostAdapter.onCommentBarClicked();
            }
            break;
        // A returning post page hands back the post as bytes under ViewPostActivity.RESULT_KEY_POST
        // so the list can update that entry.
        case RequestCode.VIEW_POST_FROM_NEWEST_LIST:
            if (resultCode == Activity.RESULT_OK) {
                // Assumes the returned Intent carries extras, since data and its bundle are used
                // without null checks.
                Bundle b = data.getExtras();
                byte[] postBuf = b.getByteArray(ViewPostActivity.RESULT_KEY_POST);                        
                newestPostAdapter.onViewPostReturn(postBuf);
            }
            break;
        default:
            break;
        }
    }
 
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull-down refresh reloads both posters and the first page of posts.
        onRefresh(Proto.LoadType.REFRESH, null);
    }
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull-up load also refreshes the posters, because onRefresh always sends both requests.
        onRefresh(Proto.LoadType.LOAD_MORE, null);
    }
    
    //按钮的点击事件，用于回到ListView的顶部
    @Override
    public void onClick(View view) {
        
        switch (view.getId()) {
        case R.id.iv_backtotop_in_newestpost:
            if(refreshView != null) {
                // Jumping to row 4 first makes the smooth scroll to the top short, however deep in
                // the list the user is.
                refreshView.getRefreshableView().setSelection(4);
                refreshView.getRefreshableView().smoothScrollToPosition(0);
            }
            break;
        default:
            break;
        }
    }
    

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
        // The button shows once the first visible row is past row 10, e.g. at row 11, and hides
        // again at 10 or less.
        if(firstVisibleItem > One_Page_Of_Items) {
            backToTopIV.setVisibility(View.VISIBLE);
        } else {
            backToTopIV.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }
    
    //下拉刷新，上启加载更多
    private void onRefresh(final Proto.LoadType loadType, final Runnable callback) {
        // The count of 2 matches the two requests below, each of which counts down in its onFinish
        // whether it succeeded or failed. The completion then ends the refresh animation and runs
        // the caller's callback, e.g. dismissing initLoad's dialog.
        CallbackLatch latch = CallbackLatch.create(2, Constants.REFRESH_MIN_DURATION);
        doRefreshPoster(latch);
        doRefreshPosts(loadType, latch);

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
    //刷新poster
    private void doRefreshPoster(final CallbackLatch latch) {
        application.getClient().getPosters(new ProtoResponseHandler.GetPostersHandler() {
            @Override
            protected void onFinish() {
                super.onFinish();
                latch.countDown();
            }

            @Override
            protected void processResponse() {
                // mPosterBox is a field of the response handler, not of the fragment.
                mPosterBox = getPosterBox();
                if (posterAdapter != null && mPosterBox != null) {
                    // The same count drives the adapter's modulo mapping and the fragment's dots
                    // and auto-play, so both are updated together before the gallery is
                    // reinitialised.
                    realNum = mPosterBox.getList().size();
                    posterAdapter.setImageNumber(realNum);
                    posterAdapter.onDataLoaded(mPosterBox, Proto.LoadType.REFRESH, null);
                    galleryFlow.setOnItemClickListener(onGalleryItemClickListener);
                    initMainGallery();
                }
            }
            @Override
            protected void processError(VolleyError error) {
                // Unlike the success path, this does not check posterAdapter for null.
                posterAdapter.onLoadFailed();
            }
        });
    }

    //刷新post
    private void doRefreshPosts(final Proto.LoadType loadType, final CallbackLatch latch) {
        Long lastPostId = null;
        // Load-more pages from the id of the last post shown. A refresh, or an empty list, sends
        // null and asks for the first page.
        if (Proto.LoadType.LOAD_MORE == loadType) {
            Proto.Post post = newestPostAdapter.getLast();
            if (post != null) {
                lastPostId = post.getId();
            }
        }
        application.getClient().getLatestStream(lastPostId, new ProtoResponseHandler.GetActivityStreamHandler() {
            @Override
            protected void onFinish() {
                super.onFinish();
                latch.countDown();
            }
            @Override
            protected void processResponse() {
                postBox = getPostBox();
                if (postBox != null) {
                	// The flag is true when fewer posts came back than the request's limit, e.g.
                	// limit 10 and 7 returned, which tells the adapter there are no more pages.
                	newestPostAdapter.onDataLoaded(postBox, loadType, 
    						getResponse().getPostCount() < request.getQuery().getLimit());
                }
            }
            @Override
            public void processError(VolleyError error) {
                newestPostAdapter.onLoadFailed();
                // Redraws the list so the failed state shows.
                newestPostAdapter.notifyDataSetChanged();
            }
        });
    }
    
    private final AdapterView.OnItemClickListener onGalleryItemClickListener = 
    		new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Proto.Poster poster = null;
			try {
				// PosterAdapter.getView puts the bound poster on the image view's tag. A slot
				// drawn before any poster loaded has a null tag and opens nothing.
				poster = (Proto.Poster) view.getTag();
			} catch (Exception ex) {
				Clog.e(ex.getMessage());
			}
			if (poster != null) {					
				Intent intent = new Intent(getActivity(), PosterActivity.class);
				intent.putExtra("poster_title", poster.getTitle());
				intent.putExtra("poster_uri", poster.getUri());
				startActivity(intent);				
			}
		}
	};	    
    
    private final AdapterView.OnItemClickListener onPListViewItemClickListener = 
    		new AdapterView.OnItemClickListener() {
    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		// The list position is shifted down by one before decomposing into an adapter and a
    		// local index. Only rows that belong to the post adapter open a post, so taps on the
    		// banner slot are ignored here.
    		Pair<BaseAdapter, Integer> stub = compositeAdapter.decomposePos(position - 1);
    		if (newestPostAdapter == stub.first) {
    			newestPostAdapter.startViewPostActivity(parent, stub.second);
    		}
        }
    };
}
