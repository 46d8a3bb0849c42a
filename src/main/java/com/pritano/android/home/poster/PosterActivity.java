/*
 * Shows a titled web page whose title and address come from the intent extras that start() writes.
 * onCreate finds the views, wires the back button, and then runs initData, which reads the extras
 * back, sets the title and loads the address in a WebView with JavaScript turned on. A progress
 * HUD covers the load. Whichever comes first of the page finishing, a load error or onDestroy
 * dismisses it. Leaving through finish plays a slide-to-the-right animation.
 */
package com.pritano.android.home.poster;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.pritano.android.R;
import com.pritano.android.base.CupActivity;
import com.pritano.android.view.ProgressHUD;

public class PosterActivity extends CupActivity implements View.OnClickListener {

    private static final String TAG = PosterActivity.class.getSimpleName();
    private String mStrTitle;
    private String mStrPosterUri;
    private Button mBtnBack;
    private WebView mWVPoster;
    private TextView mTVTitle;
    private ProgressHUD mWaitingDialog;

    /**
     * These keys are shared by start and initData. Renaming one side alone makes initData read
     * null for that value.
     */
    private static final String TITLE_KEY = "poster_title";
    private static final String URI_KEY = "poster_uri";

    /**
     * Either value may be null. A null title leaves the title view blank, and a null address
     * loads nothing; any other address goes straight to loadUrl.
     */
    public static void start(Context context, String title, String uri) {
        Intent intent = new Intent(context, PosterActivity.class);
        intent.putExtra(TITLE_KEY, title);
        intent.putExtra(URI_KEY, uri);
        context.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        // The exit transition is set after super.finish, so it replaces the default close
        // animation with the right-push pair.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.poster_activity);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

        locateView();
        registerListener();
        initData();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

    }

    @Override
    protected void locateView() {
        mBtnBack = (Button) findViewById(R.id.btn_back);
        mTVTitle = (TextView) findViewById(R.id.tv_title);
        mWVPoster = (WebView) findViewById(R.id.webview_in_poster);
    }

    @Override
    protected void registerListener() {
        // Every view lookup is null-checked before use, so a layout without that view leaves the
        // step out instead of throwing.
        if (mBtnBack != null) {
            mBtnBack.setOnClickListener(this);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initData() {
        Intent intent = this.getIntent();
        mStrTitle = intent.getStringExtra(TITLE_KEY);
        mStrPosterUri = intent.getStringExtra(URI_KEY);
        if (mTVTitle != null) {
            mTVTitle.setText(mStrTitle);
        }

        // With a null address, the WebView keeps its default settings and no HUD is created, so
        // mWaitingDialog stays null; onDestroy checks for that.
        if (mWVPoster != null && mStrPosterUri != null) {
            mWVPoster.getSettings().setJavaScriptEnabled(true);
            mWVPoster.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            mWVPoster.loadUrl(mStrPosterUri);
            // Shown right after loading starts. The client callbacks below close it, once the page
            // finishes or fails, or onDestroy when the screen goes first.
            mWaitingDialog = ProgressHUD.show(this,
                    this.getString(R.string.waiting));
            // Each callback closes the HUD, so a failed load does not leave the spinner covering
            // the screen.
            mWVPoster.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    mWaitingDialog.dismiss();
                }

                @Override
                public void onReceivedError(WebView view, int errorCode,
                        String description, String failingUrl) {
                    mWaitingDialog.dismiss();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // The HUD is dismissed here, before super.onDestroy, so it does not outlive the activity
        // when the user leaves mid-load. It is null when nothing was loaded.
        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            this.finish();
            break;
        default:
            break;
        }
    }

}
