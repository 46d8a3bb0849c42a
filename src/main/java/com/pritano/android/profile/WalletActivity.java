/*
 * Shows the user's wallet: a balance figure, a pull-to-refresh list of payments, and a button that
 * opens the withdrawal screen. Every load goes through onRefresh, whether it is the first load, a
 * pull down or up, a network reconnect, or a return from a successful withdrawal. onRefresh sends
 * a summary request and a timeline request together and joins them with a CallbackLatch before
 * ending the refresh spinner. The summary fills the balance text and the withdrawal limits that
 * the withdraw button passes on. The timeline feeds WalletTimelineAdapter, which is wrapped in a
 * CompositeAdapter.
 */
package com.pritano.android.profile;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.pritano.android.base.CupActivity;
import com.pritano.android.base.NetworkObserver;
import com.pritano.android.base.Proto;
import com.pritano.android.client.ProtoResponseHandler;
import com.pritano.android.data.PaymentBox;
import com.pritano.android.profile.wallet.drawmoney.DrawMoneryActivity;
import com.pritano.android.util.Util;
import com.pritano.android.view.CompositeAdapter;
import com.pritano.android.view.ProgressHUD;
import com.pritano.android.view.PromptDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class WalletActivity extends CupActivity{
	// My wallet
	private PaymentBox paymentBox;
	private WalletTimelineAdapter timelineAdapter;
	private CompositeAdapter compositeAdapter;

	/**
	 * Intent extra keys that carry the minimum and maximum withdrawal amounts, as doubles, to
	 * DrawMoneryActivity.
	 */
	public static final String EXTRA_MINSUM="com.pritano.android.profile.MINSUM";
	public static final String EXTRA_MAXSUM="com.pritano.android.profile.MAXSUM";
	private PullToRefreshListView refreshView;
	private ImageView withdrawBtn;
	private TextView balanceTxt, titleTV;
	private Button backBtn;
	/**
	 * Withdrawal limits from the latest successful summary response; they stay 0 until one
	 * arrives.
	 */
	private double minSum,maxSum;
	/**
	 * Uses the fragment's host activity as the Intent context, so the fragment must be attached.
	 */
	public static void start(Fragment from){
		Intent intent = new Intent(from.getActivity(), WalletActivity.class);
		from.startActivity(intent);
	}
	
	/**
	 * Plays the reverse of the slide animation set in onCreate.
	 */
	public void finish(){
		super.finish();
		overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);// 动画
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wallet);
		// locateView must run before registerListener and initData, because both dereference the
		// view fields it assigns.
		locateView();
		registerListener();
		initData();
		// On reconnect, retries the first load only if the adapter has finished a load and still
		// holds no entities, so rows already shown are not reloaded.
		setNetworkObserver(new NetworkObserver(
				findViewById(R.id.rl_network_error), new Runnable() {
					@Override
					public void run() {
						if(timelineAdapter != null 
							&& timelineAdapter.hasLoaded()
							&& timelineAdapter.getEntityCount() == 0){
							initLoad();
						}
					}
				}, null));
		overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);// 动画
	}
	
	//XXX: ---------------------------view-------------------------
	@Override
	protected void locateView(){
		withdrawBtn = (ImageView) findViewById(R.id.wallet_withdraw_btn);
		refreshView = (PullToRefreshListView)findViewById(R.id.wallet_listview);
		balanceTxt = (TextView)findViewById(R.id.wallet_balance);
		backBtn = (Button) findViewById(R.id.btn_back);
		titleTV =(TextView) findViewById(R.id.tv_title);
	}
	
	private void initData(){
		
		if(titleTV != null){
			titleTV.setText(getString(R.string.wy_wallet_title));
		}
		
		// The timeline adapter is added to the composite adapter only when the composite is first
		// created, which keeps it from being added twice.
		if(compositeAdapter == null){
			compositeAdapter = new CompositeAdapter();
			
			if(timelineAdapter == null){
			
				// empty response view
				View emptyResultView = LayoutInflater.from(this).inflate(
						R.layout.empty_text_view, null);
				TextView emptyTextTV = (TextView) emptyResultView
						.findViewById(R.id.empty_text_tv);
				emptyTextTV.setText(getString(R.string.no_wallet_timeline));
				ViewGroup.LayoutParams layoutParams = emptyTextTV.getLayoutParams();
				// Makes the empty message fill the screen height minus 50dp and 160dp, both
				// converted to pixels.
				layoutParams.height = screenHeight - Util.dip2px(this, 50) - Util.dip2px(this, 160);
				emptyTextTV.setLayoutParams(layoutParams);
				
				//end of list view
				View endOfListView = LayoutInflater.from(this).inflate(
						R.layout.empty_text_view, null);
				TextView endOfListTextTV = (TextView) endOfListView
						.findViewById(R.id.empty_text_tv);
				endOfListTextTV.setText(getString(R.string.no_more_item));
				// This cast requires the text view's parent in empty_text_view to be a
				// RelativeLayout; the 100 margin is in raw pixels.
				RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) endOfListTextTV.getLayoutParams();
				relativeLayoutParams.setMargins(0, 100, 0, 0);
				endOfListTextTV.setLayoutParams(relativeLayoutParams);
				
				timelineAdapter = new WalletTimelineAdapter(this,application,emptyResultView, endOfListView);
			}
		    compositeAdapter.addAdapter(timelineAdapter);
			
		}
		
		initLoad();
		
		refreshView.setAdapter(compositeAdapter);
	}
	
	/**
	 * Loads only while no payment box has arrived, and shows a progress HUD that is dismissed once
	 * both requests have finished.
	 */
	private void initLoad(){
		// my wallet view
		if(paymentBox == null){
			final ProgressHUD dialog = ProgressHUD.show(this,getString(R.string.waiting));
			onRefresh(Proto.LoadType.REFRESH, new Runnable(){
				@Override
	            public void run() {
					dialog.dismiss();
	            }
			 });
		}
	}
	
	//XXX:----------------------------event---------------------------
	@Override
	protected void registerListener(){
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		withdrawBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Proto.NetworkType networkType = Util.getNetworkType(WalletActivity.this);
				if (networkType == Proto.NetworkType.NO_NETWORK) {
					new PromptDialog(WalletActivity.this, R.style.ProgressHUD).showSingle(R.string.network_interrupt_content);
				return;
				}
				
				Intent intent;
				double balance = 0;
				try {
					// The balance is read back from the text that the summary response wrote. If
					// that text does not parse, the error is logged and balance stays 0, so the
					// user sees the no-balance prompt.
					balance = Double.parseDouble(balanceTxt.getText().toString());
				} catch (Exception e) {
					Clog.e(e.getMessage());
				}
				// A zero balance gets a prompt; any other value opens the withdrawal screen with
				// the current limits.
				if(0 == (balance)){
					new PromptDialog(WalletActivity.this, R.style.ProgressHUD).showSingle(R.string.wallet_no_balance);
				}
				else{
					intent=new Intent(WalletActivity.this, DrawMoneryActivity.class);
					intent.putExtra(EXTRA_MINSUM, minSum);
					intent.putExtra(EXTRA_MAXSUM, maxSum);
					startActivityForResult(intent, RequestCode.RESULT_CODE_DRAW_MONEY);
				}
			}
		});
		
		refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
			@Override
			public void onPullDownToRefresh(final PullToRefreshBase<ListView> refreshView) {
				// Pulling down reloads from the first page; pulling up appends after the last
				// loaded payment.
				onRefresh(Proto.LoadType.REFRESH, null);
			}

			@Override
			public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) {
				onRefresh(Proto.LoadType.LOAD_MORE, null);
			}
		});
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    switch(requestCode){
	    	case RequestCode.RESULT_CODE_DRAW_MONEY:
	    		// Refresh only when the withdraw screen returns OK with INTENT_KEY_DRAW_SUCCESS set to
	    		// "yes".
	    		if(resultCode == RESULT_OK && data != null && data.getStringExtra(DrawMoneryActivity.INTENT_KEY_DRAW_SUCCESS).equals("yes")){
	    			onRefresh(Proto.LoadType.REFRESH, null);
	    		}
	    		break;
	    }
	}
	
	
	//XXX:-----------------------raw proto---------------------------
	private void onRefresh(final Proto.LoadType loadType,final Runnable callback){
		//CallbackLatch:When all request completed,the refreshView complete refresh
		CallbackLatch latch = CallbackLatch.create(2, Constants.REFRESH_MIN_DURATION);
		doRefreshPaymentSummary(latch);
		doRefreshPaymentTimeline(loadType, latch);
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
	
	private void doRefreshPaymentTimeline(final Proto.LoadType loadType, final CallbackLatch latch){
		
		// If loadType is LoadType.LOAD_MORE set lastPaymentId, else refresh data
		Long lastPaymentId = null;
		if(Proto.LoadType.LOAD_MORE == loadType){
			Proto.Payment lastPayment = timelineAdapter.getLast();
			if(lastPayment != null){
				lastPaymentId = lastPayment.getId();
			}
		}
		
		application.getClient().getPaymentTimeline(lastPaymentId,new ProtoResponseHandler.GetPaymentTimelineHandler(){
			@Override
			protected void onFinish(){
				super.onFinish();
				latch.countDown();
			}
			
			@Override
			protected void processResponse() {
				// Overwritten by every timeline response, and once it is non-null initLoad stops
				// loading.
				paymentBox = getPaymentBox();
				if (paymentBox != null) {
					// The last argument marks the end of the list when fewer payments came back
					// than the query's limit, for example 12 returned against a limit of 20.
					timelineAdapter.onDataLoaded(paymentBox, loadType,getResponse().getPaymentCount() < request.getQuery().getLimit());
				}
			}

			@Override
			protected void processError(VolleyError error) {
				timelineAdapter.onLoadFailed();
			}
		});
	}
	
	private void doRefreshPaymentSummary(final CallbackLatch latch){
		application.getClient().getPaymentSummary(new ProtoResponseHandler.GetPaymentSummaryHandler(){
			@Override
			protected void onFinish(){
				super.onFinish();
				latch.countDown();
			}			
			
			@Override
			protected void processResponse() {
				// This text is what the withdraw button later parses as the balance.
				balanceTxt.setText(getResponse().getBalance()+"");
				minSum=getResponse().getMinimalAmount();
				maxSum=getResponse().getMaximalAmount();
			}

			@Override
			protected void processError(VolleyError error) {
			}
		});
	}
	
} // end class WalletActivity
