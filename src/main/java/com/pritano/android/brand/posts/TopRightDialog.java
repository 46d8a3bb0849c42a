/*
 * An activity shown as a dialog that lets the user pick how a brand's posts are sorted, by reply
 * time or publish time, or start a new post for that brand. Brand id, brand name and sort come
 * from the launching intent, or from saved state after recreation, and restoreState reads both
 * through the same keys. A sort choice updates the radio icons and is pushed straight to
 * BrandPostsActivity.thisActivity. A new post needs a logged-on client, so a login is run first
 * and onActivityResult retries the post once the login succeeds.
 */
package com.pritano.android.brand.posts;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pritano.android.LoginActivity;
import com.pritano.android.R;
import com.pritano.android.base.Constants.RequestCode;
import com.pritano.android.base.CupActivity;
import com.pritano.android.post.ComposeActivity;

public class TopRightDialog extends CupActivity implements View.OnClickListener{
    /** The key of brand id in the request */
    static final String INTENT_KEY_BRAND_ID = "brand-id";
    /** The key of brand name in the request */
    static final String INTENT_KEY_BRAND_NAME = "brand-name";
    /**
     * Key for the sort value; a null sort means publish-time order, and any non-null value means
     * reply order.
     */
    static final String INTENT_KEY_SORT = "sort";

    /**
     * -1 marks a missing brand id; start leaves the extra out for -1, and restoreState falls back
     * to -1.
     */
    private long brandId = -1;
    private String brandName;
    private String sortStr = null;
    private LinearLayout replyTimeLL;
    private LinearLayout publishTimeLL;
    private LinearLayout newPostLL;
    private ImageView replyTimeIV;
    private ImageView publishTimeIV;
    private LinearLayout dialogLL;
    /**
     * Sort value passed to BrandPostsActivity for reply-time ordering; null selects publish time.
     */
    private final static String REPLY = "reply";

    /**
     * Starts the activity of showing the top right dialog view
     *
     * @param activity    The parent activity to started by
     * @param brandId     The brand id of the posts
     * @param brandName   The brand name of the posts
     */
    public static void start(CupActivity activity, long brandId, String brandName, String sort) {
        final Intent intent = new Intent(activity, TopRightDialog.class);
        // Extras are only added when they carry a value, so restoreState's containsKey checks
        // leave the fields at their defaults otherwise.
        if(brandId != -1) {
            intent.putExtra(INTENT_KEY_BRAND_ID, brandId);
        }
        if(brandName != null && !brandName.isEmpty()) {
            intent.putExtra(INTENT_KEY_BRAND_NAME, brandName);
        }
        if(sort != null && !sort.isEmpty()) {
            intent.putExtra(INTENT_KEY_SORT, sort);
        }
        activity.startActivity(intent);
    }
    @Override
	protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.top_right_dialog);
		initViews();

        // Saved state wins over the intent, so a recreated dialog keeps its own values.
        if (savedInstanceState != null) {
        	restoreState(savedInstanceState);

        } else {
            final Bundle b = getIntent().getExtras();
            if (b != null) {
                // load the values passed in the intent
            	restoreState(b);
            }
        }
        // Runs after the state is restored so that initData sees the restored sortStr; initViews
        // must already have run, or the listeners would be set on null views.
        initListener();
        initData();
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The same keys as the intent, so restoreState reads a recreated dialog's values back
        outState.putLong(INTENT_KEY_BRAND_ID, brandId);
        outState.putString(INTENT_KEY_BRAND_NAME, brandName);
        outState.putString(INTENT_KEY_SORT, sortStr);
    }

    /**
     * Restore the activity state using the given Bundle information.
     *
     * @param bundle     A bundle to load the recovery information.
     */
    private void restoreState(final Bundle bundle) {
        // we need the brand id of the posts
        brandId = bundle.getLong(INTENT_KEY_BRAND_ID, -1);
        // we might also have the brand name
        if (bundle.containsKey(INTENT_KEY_BRAND_NAME)) {
            brandName = bundle.getString(INTENT_KEY_BRAND_NAME);
        }
        
        if(bundle.containsKey(INTENT_KEY_SORT)) {
        	sortStr = bundle.getString(INTENT_KEY_SORT);
        }
    }

	private void initViews() {
		dialogLL = (LinearLayout) findViewById(R.id.main_dialog_layout);
		replyTimeLL = (LinearLayout) findViewById(R.id.ll_reply_time_in_right_dialog);
		publishTimeLL = (LinearLayout) findViewById(R.id.ll_publish_time_in_right_dialog);
		newPostLL = (LinearLayout) findViewById(R.id.ll_new_post_in_right_dialog);
		replyTimeIV = (ImageView) findViewById(R.id.iv_reply_time_in_right_dialog);
		publishTimeIV = (ImageView) findViewById(R.id.iv_publish_time_in_right_dialog);
	}

	private void initListener() {
		// The dialog body is clickable but falls into onClick's default branch, so touches on it
		// are consumed and do not reach onTouchEvent.
		dialogLL.setOnClickListener(this);
		replyTimeLL.setOnClickListener(this);
		publishTimeLL.setOnClickListener(this);
		newPostLL.setOnClickListener(this);
	}

	private void initData() {
		// For example, sort "reply" from the caller marks reply time selected, while no sort marks
		// publish time selected.
		if(sortStr == null) {
			setPublishTimeImage(true);
		} else {
			setPublishTimeImage(false);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that no clickable child consumes, such as one outside the dialog body, closes
		// the dialog.
		finish();
		return true;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ll_reply_time_in_right_dialog:
			replyTimeClickHandler();
			break;
		case R.id.ll_publish_time_in_right_dialog:
			publishTimeClickHandler();
			break;
		case R.id.ll_new_post_in_right_dialog:
			newPostClickHandler();
			break;
		default:
			break;
		}
	}
	
	private void replyTimeClickHandler() {
		setPublishTimeImage(false);
		// The dialog stays open; only the icons and the posts activity's sort change.
		BrandPostsActivity.thisActivity.setSortAndSource(REPLY);
	}
	
	private void publishTimeClickHandler() {
		setPublishTimeImage(true);
		BrandPostsActivity.thisActivity.setSortAndSource(null);
	}
	private static final int REQUEST_CODE_DO_LOGIN = RequestCode.LOGIN_FROM_BRAND_POSTS_NEW_POST;    
	private void newPostClickHandler() {
		// Without a logged-on client, login is started instead, and onActivityResult calls this
		// method again after a successful login.
		if (!application.getClient().loggedOn()) {
            //when not logged in, do the login first
            LoginActivity.startForResult(this, REQUEST_CODE_DO_LOGIN);
            return;
        }
		ComposeActivity.startForResult(this, RequestCode.COMPOSE_FROM_BRAND_POST, brandId, brandName);
		// The dialog closes as soon as the compose screen is launched.
		finish();
	}
	/**
	 * Passing true marks publish time as selected and false marks reply time, so exactly one icon
	 * ever shows as selected.
	 */
	private void setPublishTimeImage(Boolean isPublishTimeSelected) {
		if(isPublishTimeSelected) {
			replyTimeIV.setImageResource(R.drawable.radio_unselected);
			publishTimeIV.setImageResource(R.drawable.radio_selected);
		} else {
			replyTimeIV.setImageResource(R.drawable.radio_selected);
			publishTimeIV.setImageResource(R.drawable.radio_unselected);
		}
	}

	/**
	 * Left empty because views and listeners are set up by initViews and initListener from
	 * onCreate.
	 */
	@Override
	protected void locateView() {}

	@Override
	protected void registerListener() {}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE_DO_LOGIN:
			// Only a successful login retries the new post; a cancelled login leaves the dialog
			// open.
			if (resultCode == RESULT_OK) {
				newPostClickHandler();
			}
			break;
		}
    }
}
