/*
 * About screen. onCreate inflates the layout, binds views through locateView, attaches click
 * handlers in registerListener, then initData fills the title and the version line. The mail and
 * web lines build intents from string resources and go through startOrToast. That turns a missing
 * handler app into a toast instead of an uncaught exception.
 */
package com.pritano.android.profile;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pritano.android.R;
import com.pritano.android.base.CupActivity;

/**
 * About screen: logo, app version, company and contact. Tapping the mail line opens a mail app
 * on the address it shows, tapping the web line a browser on its address; a toast says so when
 * there is no such app.
 */
public class AboutActivity extends CupActivity {

	private Button backBtn;
	private TextView titleTV;
	private TextView versionTV;
	private TextView mailTV;
	private TextView webTV;

	public static void start(Context context) {
		Intent intent = new Intent(context, AboutActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_pritano);
		locateView();
		registerListener();
		// This runs after locateView because it writes into titleTV and versionTV.
		initData();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void locateView() {
		backBtn = (Button) findViewById(R.id.btn_back);
		titleTV = (TextView) findViewById(R.id.tv_title);
		versionTV = (TextView) findViewById(R.id.tv_version_in_about);
		mailTV = (TextView) findViewById(R.id.about_pritano_mail_tv);
		webTV = (TextView) findViewById(R.id.about_cunpaiweb_tv);
	}

	@Override
	protected void registerListener() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mailTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The mailto: scheme with ACTION_SENDTO limits the match to apps that handle mail
				// addresses, using the app_mail string.
				Uri uri = Uri.parse("mailto:" + getString(R.string.app_mail));
				startOrToast(new Intent(Intent.ACTION_SENDTO, uri), R.string.no_email_prompt);
			}
		});

		webTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(getString(R.string.app_website));
				startOrToast(new Intent(Intent.ACTION_VIEW, uri), R.string.no_browser_prompt);
			}
		});
	}

	private void initData() {
		titleTV.setText(R.string.setting_about_pritano);
		// Starting empty means a failed lookup still yields the label followed by one space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Our own package is always installed; the version line just stays short.
		}
		// The label and the versionName are joined with a single space.
		versionTV.setText(getString(R.string.app_version) + " " + version);
	}

	private void startOrToast(Intent intent, int noAppMessageId) {
		try {
			// startActivity throws ActivityNotFoundException when no installed app handles the
			// intent; the catch turns that into the given toast.
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			showToast(noAppMessageId);
		}
	}
}
