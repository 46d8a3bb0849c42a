/*
 * Agreement screen: start opens it from any context, onCreate inflates the layout and then calls
 * CupActivity's locateView and registerListener hooks in that order, sets the title and plays the
 * push-left transition. Overriding finish gives every way out the push-right transition.
 */
package com.pritano.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pritano.android.base.CupActivity;

/**
 * Shows the user agreement (the layout holds its text); back closes it.
 */
public class AgreementActivity extends CupActivity {

	private Button backBtn;
	private TextView titleTV;

	public static void start(Context context) {
		Intent intent = new Intent(context, AgreementActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.agreement);
		// This must follow setContentView, because findViewById only searches the inflated layout;
		// registerListener and the title line below both use the fields set here.
		locateView();
		registerListener();
		titleTV.setText(R.string.signup_agreement2);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	public void finish() {
		super.finish();
		// The transition is set after super.finish, so it applies to every exit path.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void locateView() {
		backBtn = (Button) findViewById(R.id.btn_back);
		titleTV = (TextView) findViewById(R.id.tv_title);
	}

	@Override
	protected void registerListener() {
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
