/*
 * Shows the user's payment history as a pull-to-refresh list of system messages, with a per-row
 * link that opens the related post for deposits or the wallet for withdrawals. onCreate finds the
 * views, sets a network observer and wires the listeners. initData then builds a
 * SysMessageListAdapter inside a CompositeAdapter and runs the first load. Every load goes through
 * onRefresh, which asks the client for wallet changes, hands the result to the adapter and ends
 * the pull state through a timer latch. The activity is also the click listener for the back
 * button and for each row's detail link.
 */
package com.pritano.android.profile.sysmessage;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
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
import com.pritano.android.data.PaymentBox;
import com.pritano.android.post.ViewPostActivity;
import com.pritano.android.profile.WalletActivity;
import com.pritano.android.util.Util;
import com.pritano.android.view.CompositeAdapter;
import com.pritano.android.view.ProgressHUD;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class SysMessageActivity extends CupActivity implements View.OnClickListener {
    private Button                  backBtn;
    private TextView                titleTV;
    private PullToRefreshListView   messageListPLV;
    private CompositeAdapter        compositeAdapter;
    private SysMessageListAdapter   sysMessageAdapter;
    private PaymentBox              paymentBox;

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.system_message);
        locateView();
        // register network observer, reloading an empty list when the network returns
        setNetworkObserver(new NetworkObserver(findViewById(R.id.rl_network_error), new Runnable() {
            @Override
            public void run() {
                // Reloads only after a completed load produced no rows, so a list that already
                // shows data is left as it is.
                if (sysMessageAdapter != null && sysMessageAdapter.hasLoaded() && sysMessageAdapter.getEntityCount() == 0)
                    initLoad();
            }
        }, null));
        registerListener();
        initData();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    protected void locateView() {
        backBtn = (Button) findViewById(R.id.btn_back);
        titleTV = (TextView) findViewById(R.id.tv_title);
        messageListPLV = (PullToRefreshListView) findViewById(R.id.plv_list_in_sysmessge);
    }

    @Override
    protected void registerListener() {
        backBtn.setOnClickListener(this);
        messageListPLV.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                onRefresh(Proto.LoadType.REFRESH, null);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                onRefresh(Proto.LoadType.LOAD_MORE, null);
            }
        });
    }

    private void initData() {
        if (titleTV != null) {
            titleTV.setText(R.string.system_messge);
        }

        compositeAdapter = new CompositeAdapter();

        // Passed to the adapter as its empty view; Util.setEmptyViewHeight sizes its text using
        // the value 40.
        View emptyView = LayoutInflater.from(this).inflate(R.layout.empty_text_view, null);
        TextView simpleTextView = (TextView) emptyView.findViewById(R.id.empty_text_tv);
        Util.setEmptyViewHeight(this, simpleTextView,40);
        
        // the view shown when there are no more items
        View noMoreView = LayoutInflater.from(this).inflate(R.layout.empty_text_view, null);
        TextView noMoreText = (TextView) noMoreView.findViewById(R.id.empty_text_tv);
        noMoreText.setText(getString(R.string.no_more_item));
        // The cast requires the empty_text_view layout to hold its text in a RelativeLayout; the
        // 100-pixel top margin pushes the no-more message down.
        RelativeLayout.LayoutParams layoutParams= (android.widget.RelativeLayout.LayoutParams) noMoreText.getLayoutParams();
        layoutParams.setMargins(0, 100, 0, 0);
        noMoreText.setLayoutParams(layoutParams);
        sysMessageAdapter = new SysMessageListAdapter(this, application, emptyView, noMoreView);
        compositeAdapter.addAdapter(sysMessageAdapter);
        messageListPLV.setAdapter(compositeAdapter);

        initLoad();
    }

    private void initLoad() {
        // load with a progress dialog only when no payment box is held
        if (paymentBox == null) {
            // The dialog is dismissed by the callback once the refresh's latch releases it.
            final ProgressHUD dialog = ProgressHUD.show(this, getString(R.string.waiting));
            onRefresh(Proto.LoadType.REFRESH, new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
        }
    }
    
    /**
     * For LOAD_MORE, the id of the adapter's last payment is sent as the cursor; a refresh, or an
     * empty list, sends null.
     */
    private void onRefresh(final Proto.LoadType loadType, final Runnable callback) {
        Long lastPaymentId = null;
        if (Proto.LoadType.LOAD_MORE == loadType) {
            Proto.Payment lastPayment = sysMessageAdapter.getLast();
            if (lastPayment != null) {
                lastPaymentId = lastPayment.getId();
            }
        }
        // Ending the pull state and running the caller's callback both pass through this timer
        // latch, not straight through onFinish.
        final CallbackLatch latch = CallbackLatch.createTimerLatch(Constants.REFRESH_MIN_DURATION);
        application.getClient().getWalletChanged(lastPaymentId, "false", new ProtoResponseHandler.GetWalletChangedHandler() {
            @Override
            protected void onFinish() {
                super.onFinish();
                latch.onFinish(new Runnable() {
                    @Override
                    public void run() {
                        messageListPLV.onRefreshComplete();
                        if (callback != null) {
                            callback.run();
                        }
                    }
                });
            }

            @Override
            protected void processResponse() {
                // Fewer payments than the request's limit marks the end of the list. Example: with
                // a limit of 20, 12 returned passes true and 20 returned passes false.
                sysMessageAdapter.onDataLoaded(getPaymentBox(), loadType,
                        getResponse().getPaymentCount() < request.getQuery().getLimit());
            }

            @Override
            protected void processError(VolleyError error) {
                // The adapter is marked as failed and redrawn, so its failure state is shown in
                // the list.
                sysMessageAdapter.onLoadFailed();
                sysMessageAdapter.notifyDataSetChanged();
            }
        });
    }
    
    /**
     * Handles the back button and each row's detail link, whose tag the adapter sets to that row's
     * payment.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
           case R.id.tv_look_detail_in_mesitem:
               Proto.Payment  payment=(Proto.Payment) v.getTag();
               if(null!=payment){
                   // Deposits open the post using its pid and owner, withdrawals open the wallet,
                   // and any other action does nothing.
                   if(Proto.Payment.Action.DEPOSIT==payment.getAction()){
                       Intent postIntent = new Intent(this, ViewPostActivity.class);
                       postIntent.putExtra("post_id", payment.getPid());
                       postIntent.putExtra("owner_id", payment.getOwner());
                       this.startActivity(postIntent);
                   }else if(Proto.Payment.Action.WITHDRAW==payment.getAction()){
                       Intent intent=new Intent(this,WalletActivity.class);
                       this.startActivity(intent);
                   }
               }
                break;
            default:
                break;
        }
    }
    /**
     * Started for result with RequestCode.RESULT_CODE_SYSTEM_MESSAGE, so the fragment can recognise
     * this return in onActivityResult.
     */
    public static void startActivityFromFragment(Fragment fragment) {
        // Uses the fragment's host activity as the context, but the result is delivered back to
        // the fragment itself.
        Intent intent = new Intent(fragment.getActivity(), SysMessageActivity.class);
        fragment.startActivityForResult(intent, RequestCode.RESULT_CODE_SYSTEM_MESSAGE);
    }
}
