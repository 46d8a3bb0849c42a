/*
 * Screen listing the logged-on user's own posts in a pull-to-refresh list. onCreate finds the
 * views, installs a network observer, builds the post adapter inside a CompositeAdapter, then
 * loads the first page behind a progress dialog. Pulling down reloads from the start. Pulling up
 * asks for posts after the id of the last loaded one, and the response is passed to the adapter
 * with a flag saying whether more data remains. Row taps and results from the reply and view-post
 * screens are routed to the adapter, which updates the post at its recorded position.
 */
package com.pritano.android.profile.mypost;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.pritano.android.base.Proto;
import com.pritano.android.client.ProtoResponseHandler;
import com.pritano.android.data.PostBox;
import com.pritano.android.post.ViewPostActivity;
import com.pritano.android.util.Util;
import com.pritano.android.view.CompositeAdapter;
import com.pritano.android.view.ProgressHUD;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class MyPostsActivity extends CupActivity implements
    View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener {
  private Button backBtn;
  private TextView titleTV;
  private PullToRefreshListView myPostPLV;
  
  private MyPostListAdapter myPostListAdapter;
  private CompositeAdapter compositeAdapter;
  
  /**
   * Plays the slide-right exit animation after finishing.
   */
  @Override
  public void finish ()
  {
	  super.finish();
	  overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.myposts);
    
    locateView();
    // When the observer runs this, a new load starts only if a load has finished and left no
    // posts, so a filled list is not reloaded.
    setNetworkObserver(new NetworkObserver(findViewById(R.id.rl_network_error), new Runnable() {
      @Override
      public void run() {
        if (myPostListAdapter != null && myPostListAdapter.hasLoaded()
            && myPostListAdapter.getEntityCount() == 0) {
          initLoad();
        }
      }
    }, null));
    // The order matters: initData and initLoad use the views found by locateView, and onRefresh
    // needs the adapter that initData creates.
    registerListener();
    initData();
    initLoad();

    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
  }
  
  @Override
  protected void locateView()
  {
	  backBtn = (Button)findViewById(R.id.btn_back);
    titleTV = (TextView)findViewById(R.id.tv_title);
    myPostPLV = (PullToRefreshListView)findViewById(R.id.plv_mylist_in_mypost);
	}

  @Override
  protected void registerListener()
  {
	  if (backBtn != null)
		  backBtn.setOnClickListener(this);
	}
  
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.btn_back:
      finish();
      break;
    
    default:
      break;
    }
  }

  private void initData() {
    if (titleTV != null)
    	titleTV.setText(R.string.my_world);

    // The guard keeps the adapter and list wiring from being created twice.
    if (myPostListAdapter == null) {
    	View emptyView = LayoutInflater.from(this).inflate(R.layout.empty_image_view, null);
    	ImageView simpleImage = (ImageView) emptyView.findViewById(R.id.iv_simple_image);
    	Util.setEmptyViewHeight(this, simpleImage, 40);
    	
      View loadNoMoreView = LayoutInflater.from(this).inflate(R.layout.empty_text_view, null);
      TextView loadNoMoreText = (TextView)loadNoMoreView.findViewById(R.id.empty_text_tv);
      loadNoMoreText.setText(getString(R.string.no_more_item));
      RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loadNoMoreText.getLayoutParams();
      // setMargins takes pixels, so the top gap is 100 px on every screen density.
      layoutParams.setMargins(0, 100, 0, 0);
      loadNoMoreText.setLayoutParams(layoutParams);
      myPostListAdapter = new MyPostListAdapter(this, application, emptyView, loadNoMoreView);

      compositeAdapter = new CompositeAdapter();
      compositeAdapter.addAdapter(myPostListAdapter);
      myPostPLV.setAdapter(compositeAdapter);
      myPostPLV.setOnRefreshListener(this);
      myPostPLV.setOnItemClickListener(this);
    }
  }

  /**
   * The dialog is closed by the refresh callback, which runs after the request's onFinish passes
   * through the latch.
   */
  private void initLoad() {
    final ProgressHUD dialog = ProgressHUD.show(this, getString(R.string.waiting));
    onRefresh(Proto.LoadType.REFRESH, new Runnable() {
      @Override
      public void run() {
        dialog.dismiss();
      }
    });
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The list view's header occupies position 0
    Pair<BaseAdapter, Integer> stub = compositeAdapter.decomposePos(position - 1);
    // Taps that decompose to any adapter other than the posts adapter are ignored.
    if (myPostListAdapter == stub.first) {
      myPostListAdapter.startViewPostActivity(parent, stub.second);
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

  /**
   * lastPostId stays null for REFRESH and for LOAD_MORE on an empty list, so both request the
   * first page.
   */
  private void onRefresh(final Proto.LoadType loadType, final Runnable callback) {
    Long lastPostId = null;
    if (Proto.LoadType.LOAD_MORE == loadType) {
      Proto.Post post = myPostListAdapter.getLast();
      if (post != null) {
        lastPostId = post.getId();
      }
    }
    // onRefreshComplete and the callback run through this latch, created with
    // REFRESH_MIN_DURATION, rather than directly in onFinish.
    final CallbackLatch latch = CallbackLatch.createTimerLatch(Constants.REFRESH_MIN_DURATION);
    application.getClient().getMyPosts(lastPostId, application.getClient().getLoggedOnUserId().intValue(), new ProtoResponseHandler.GetMyPostsHandler() {
      @Override
      protected void onFinish() {
        super.onFinish();
        latch.onFinish(new Runnable() {
          @Override
          public void run() {
            myPostPLV.onRefreshComplete();
            if (callback != null) {
              callback.run();
            }
          }
        });
      }

      @Override
      protected void processResponse() {
        PostBox postBox = getMyPostBox();
        if (postBox != null) {
          // The end-of-data flag is true when fewer posts come back than the query limit: with
          // limit 20, a reply of 7 ends paging, while a reply of 20 allows another load. A null
          // post box leaves the adapter unchanged.
          myPostListAdapter.onDataLoaded(postBox, loadType, getResponse().getPostCount() < request.getQuery().getLimit());
        }
      }

      @Override
      protected void processError(VolleyError error) {
        // The adapter is marked as failed and redrawn, so it can show its failure state.
        myPostListAdapter.onLoadFailed();
        myPostListAdapter.notifyDataSetChanged();
      }
    });
  }

  public static void startActivityFromFragment(Fragment fragment) {
    Intent intent = new Intent(fragment.getActivity(), MyPostsActivity.class);
    // The result for RESULT_CODE_MYPOST is delivered to the fragment that started this screen.
    fragment.startActivityForResult(intent, RequestCode.RESULT_CODE_MYPOST);
  }

  /**
   * These aliases are used by the adapter when it starts screens, so the request codes it sends
   * match the cases below.
   */
  static final int COMPOSE_REPLY_INTENT = RequestCode.RESULT_CODE_COMPOSE_REPLY;
  static final int VIEW_POST_INTENT = RequestCode.VIEW_POST_FROM_MYPOST_LIST;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Results that are not OK, and request codes other than these two, are ignored.
    switch(requestCode) {
      case COMPOSE_REPLY_INTENT:
        if(resultCode == RESULT_OK) {
          // Adds one reply to the post whose comment bar was tapped last.
          myPostListAdapter.onCommentSuccess();
        }
        break;

      case VIEW_POST_INTENT:
        if (resultCode == RESULT_OK) {
          // An OK result from the post screen must carry the encoded post under
          // ViewPostActivity.RESULT_KEY_POST.
          myPostListAdapter.onViewPostReturn(
              data.getExtras().getByteArray(ViewPostActivity.RESULT_KEY_POST));
        }
        break;
    }
  }
  
}
