/*
 * Profile tab showing the nickname, avatar, unread payment-message count, wallet balance and post
 * count. Each time the fragment starts, or the user pulls to refresh, onRefresh fires four
 * independent client requests, each updating its own views. A CallbackLatch sized to those four
 * requests, counted down from each handler's onFinish, ends the pull-to-refresh animation.
 * hasNewSystemMessage, set from the notification summary, decides whether opening system messages
 * first marks payments read, and whether returning from that screen re-fetches the summary. Views
 * are looked up in onActivityCreated, before onStart issues the first refresh.
 */
package com.pritano.android.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pritano.android.R;
import com.pritano.android.TabBar;
import com.pritano.android.base.CallbackLatch;
import com.pritano.android.base.Clog;
import com.pritano.android.base.Constants;
import com.pritano.android.base.Constants.RequestCode;
import com.pritano.android.base.CupFragment;
import com.pritano.android.base.NetworkObserver;
import com.pritano.android.base.Proto;
import com.pritano.android.client.ProtoResponseHandler;
import com.pritano.android.data.DataStore;
import com.pritano.android.profile.mypost.MyPostsActivity;
import com.pritano.android.profile.sysmessage.SysMessageActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

public class ProfileTabFragment extends CupFragment implements PullToRefreshBase.OnRefreshListener<ScrollView>
{
	private LinearLayout mLLMypost;
	private LinearLayout mLLSysMessage;
	/**
	 * True when the last summary reported a non-zero payment count; stays unchanged when a summary
	 * carries no count.
	 */
	private boolean hasNewSystemMessage;
	private TextView unreadMsgTxt;
	private TextView nickTxt;
	private ImageView avatarImg;
	private TextView walletBalanceTxt;
	private TextView postCountTxt;
	private ImageButton settingBtn;
	private PullToRefreshScrollView refreshView;
	private LinearLayout walletLayout;
	private View mRootView;
	private TextView unreadMsgPoint;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mRootView = inflater.inflate(R.layout.profile, container, false);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Views are found through getActivity(), so they can only be looked up once the activity
		// exists. Lookup must also precede registerListener and setOnRefreshListener, which
		// dereference them.
		locateView();
		registerListener();
		refreshView.setOnRefreshListener(this);
		setNetworkObserver(new NetworkObserver(mRootView.findViewById(R.id.rl_network_error)));
	}

	@Override
	public void onStart()
	{
		// Runs on every start, including returning from the settings, posts, messages or wallet
		// screens, so all four sections are reloaded each time.
		super.onStart();

		// Refresh the view (but preserve the old view when error occurs)
		refresh();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			// Returning from settings
			case RequestCode.SETTING_LOGOUT:
				// When settings reports a successful logout, the tab bar is switched back to the
				// home tab.
				if (resultCode == Activity.RESULT_OK)
				{
					TabBar tabBar = (TabBar) getCupActivity().getFragmentManager().findFragmentById(R.id.tab_bar);
					tabBar.setCurrentTab(TabBar.TAB_HOME);
				}
				break;
			// Returning from system messages
			case RequestCode.RESULT_CODE_SYSTEM_MESSAGE:
				if (this.hasNewSystemMessage)
				{
					// A null latch is passed because no pull-to-refresh is in progress. Of the
					// four doRefresh methods, only doRefreshNotificationSummary tests its latch
					// for null.
					doRefreshNotificationSummary(null);
				}
				break;
			default:
		}
	}

	public void refresh()
	{
		// Passes the refreshView field; inside onRefresh the parameter of the same name shadows
		// it.
		onRefresh(refreshView);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	private void registerListener()
	{
		settingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				SettingActivity.start(ProfileTabFragment.this);
			}
		});
		if (mLLMypost != null)
		{
			mLLMypost.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					MyPostsActivity.startActivityFromFragment(ProfileTabFragment.this);
				}
			});
		}
		if (mLLSysMessage != null)
		{
			mLLSysMessage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					if (hasNewSystemMessage)
					{
						// Marking as read is fired without waiting for its result before the
						// message screen opens. hasNewSystemMessage stays true until a later
						// summary refresh.
						markAllPaymentAsRead();
					}
					SysMessageActivity.startActivityFromFragment(ProfileTabFragment.this);
				}
			});
		}

		walletLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				WalletActivity.start(ProfileTabFragment.this);
			}
		});
	}

	private void assignUserData(Proto.User user, DataStore dataStore)
	{
		// Set nickname
		nickTxt.setText(user.getNickname());

		// Set avatar image
		Proto.Photo avatar = dataStore.getPhotoByKey(user.getPhotoKey());
		application.displayImage(avatar, Proto.Photo.ImageType.AVATAR, avatarImg, R.drawable.default_avatar);
	}

	private void locateView()
	{
		refreshView = (PullToRefreshScrollView) getActivity().findViewById(R.id.profile_scrollview);
		nickTxt = (TextView) getActivity().findViewById(R.id.profile_nickname);
		avatarImg = (ImageView) getActivity().findViewById(R.id.profile_avatar);
		unreadMsgTxt = (TextView) getActivity().findViewById(R.id.profile_unread_message_count);
		unreadMsgPoint = (TextView) getActivity().findViewById(R.id.profile_unread_message_point);
		walletBalanceTxt = (TextView) getActivity().findViewById(R.id.profile_wallet_balance);
		postCountTxt = (TextView) getActivity().findViewById(R.id.profile_post_count);
		settingBtn = (ImageButton) getActivity().findViewById(R.id.profile_setting_btn);
		mLLMypost = (LinearLayout) getActivity().findViewById(R.id.ll_mypost_in_profile);
		walletLayout = (LinearLayout) getActivity().findViewById(R.id.profile_my_wallet);
		mLLSysMessage = (LinearLayout) getActivity().findViewById(R.id.ll_sysmessage_in_profile);
	}

	@Override
	public void onRefresh(final PullToRefreshBase<ScrollView> refreshView)
	{
		// When not logged on, no requests are sent and the animation is ended at once, so the
		// spinner never stays up.
		if (!application.getClient().loggedOn())
		{
			refreshView.onRefreshComplete();
			Clog.w("Invalid state, should check login when the tab is actived!");
			return;
		}

		// Must equal the number of doRefresh calls below, each of which counts the latch down once
		// from its onFinish. Adding or removing a request means changing this value.
		final int requestNum = 4;
		final CallbackLatch latch = CallbackLatch.create(requestNum, Constants.REFRESH_MIN_DURATION);

		// Refresh status
		doRefreshProfile(latch);

		// Refresh notification summary
		doRefreshNotificationSummary(latch);

		// Refresh payment summary
		doRefreshPaymentSummary(latch);

		// Refresh to update my posts count
		doRefreshMyPostsCount(latch);

		// The completion action is registered after the four requests have been issued.
		latch.onFinish(new Runnable() {
			@Override
			public void run()
			{
				refreshView.onRefreshComplete();
			}
		});
	}

	private void doRefreshProfile(final CallbackLatch latch)
	{
		application.getClient().getPersonalProfile(new ProtoResponseHandler.GetPersonalProfileHandler() {
			@Override
			protected void onFinish()
			{
				super.onFinish();
				// The latch is counted down from onFinish, which is kept apart from
				// processResponse and processError.
				latch.countDown();
			}

			@Override
			protected void processResponse()
			{
				Proto.GetProfileResponse profileResponse = getResponse();
				Proto.User user = profileResponse.getUser();
				// dataStore supplies the avatar photo record looked up by the user's photo key.
				assignUserData(user, dataStore);
			}

			@Override
			protected void processError(VolleyError e)
			{

			}

		});
	}

	private void doRefreshNotificationSummary(final CallbackLatch latch)
	{
		application.getClient().getNotificationSummary(new ProtoResponseHandler.GetNotificationSummaryHandler() {
			@Override
			protected void onFinish()
			{
				super.onFinish();
				// The latch is null when this is called from onActivityResult rather than from
				// onRefresh.
				if (latch != null)
				{
					latch.countDown();
				}
			}

			@Override
			protected void processResponse()
			{
				Proto.GetNotificationSummaryResponse summary = getResponse();
				if (summary.hasNumPayment())
				{
					// Counts above 99 show a "too many" label, 0 hides both badges and clears the
					// flag, and any other count is shown as a number. For example, 150 shows the
					// label, and 7 shows "7".
					if(summary.getNumPayment()>99){
						unreadMsgTxt.setVisibility(View.VISIBLE);
						unreadMsgTxt.setText(R.string.too_many_to_count);
						unreadMsgPoint.setVisibility(View.VISIBLE);
						hasNewSystemMessage = true;
					}else if(summary.getNumPayment()==0){
						unreadMsgTxt.setVisibility(View.GONE);
						unreadMsgPoint.setVisibility(View.GONE);
						hasNewSystemMessage = false;
					}else{
						unreadMsgTxt.setVisibility(View.VISIBLE);
						unreadMsgTxt.setText(String.valueOf(summary.getNumPayment()));
						unreadMsgPoint.setVisibility(View.VISIBLE);
						hasNewSystemMessage = true;
					}
				}
			}

			@Override
			protected void processError(VolleyError e)
			{
			}
		});
	}

	private void doRefreshPaymentSummary(final CallbackLatch latch)
	{
		application.getClient().getPaymentSummary(new ProtoResponseHandler.GetPaymentSummaryHandler() {
			@Override
			protected void onFinish()
			{
				super.onFinish();
				latch.countDown();
			}

			@Override
			protected void processResponse()
			{
				Proto.PaymentSummary summary = getResponse();
				// The balance is printed with String.valueOf, with no currency or decimal
				// formatting.
				walletBalanceTxt.setText(String.valueOf(summary.getBalance()));
			}

			@Override
			protected void processError(VolleyError e)
			{
			}
		});
	}

	private void doRefreshMyPostsCount(final CallbackLatch latch)
	{
		// Asks for the post count of the logged-on user.
		application.getClient().getPostCount(application.getClient().getLoggedOnUserId(),
				new ProtoResponseHandler.GetPostCountResponseHandler() {
					@Override
					protected void onFinish()
					{
						super.onFinish();
						latch.countDown();
					}

					@Override
					protected void processResponse()
					{
						Proto.GetPostCountResponse response = getResponse();
						if (response.hasNumPost())
						{
							// If the response has no count, the previous value stays on screen.
							postCountTxt.setText(String.valueOf(response.getNumPost()));
						}
					}

					@Override
					protected void processError(VolleyError e)
					{
					}
				});
	}

	private void markAllPaymentAsRead()
	{
		// The result is ignored, and hasNewSystemMessage is not cleared here; only a later summary
		// refresh updates it.
		application.getClient().markPaymentMessageAsRead(new ProtoResponseHandler.StatusResponseHandler() {
			@Override
			protected void processResponse()
			{
			}

			@Override
			protected void processError(VolleyError e)
			{
			}
		});
	}
}
