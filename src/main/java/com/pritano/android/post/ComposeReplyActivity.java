/*
 * Lets the user write a reply to one post and sends it through the application client. The post
 * arrives as serialized bytes in the launching intent. Draft text can be prefilled from the intent
 * and is kept across recreation under the same "content" key, which setReplyState reads from
 * either bundle. Cancel and back both go through cancelSubmit, which asks before discarding
 * non-empty text. Submit checks the network and then the length, and only a successful server
 * response sets RESULT_OK and closes the screen.
 */
package com.pritano.android.post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pritano.android.R;
import com.pritano.android.base.CupActivity;
import com.pritano.android.base.CupFragment;
import com.pritano.android.base.NetworkObserver;
import com.pritano.android.base.Proto;
import com.pritano.android.client.ProtoResponseHandler;
import com.pritano.android.util.ProtoUtil;
import com.pritano.android.util.Util;
import com.pritano.android.view.PromptDialog;

/**
 * Screen for writing a reply to a post. On success it finishes with RESULT_OK and
 * INTENT_KEY_REPLY_SUCCESS set to "yes". A confirmed discard finishes with RESULT_CANCELED.
 */
public class ComposeReplyActivity extends CupActivity implements
		View.OnClickListener {
	private static final String INTENT_KEY_POST = "post";
	public static final String INTENT_KEY_REPLY_SUCCESS = "reply_sucess";
	public static final String STATE_KEY_CONTENT = "content";
	private Button cancelBtn, submitBtn;
	private TextView titleTV;
	private EditText contentEditor;
	private Proto.Post post = null;

	/**
	 * Throws through checkNotNull before any intent is built if post is null. Content is attached
	 * only when non-empty, and under the state key, so initData reads it back from the extras on
	 * first launch.
	 */
	public static void startForResult(CupActivity context, Proto.Post post,
			String content, int requestCode) {
		Util.checkNotNull(post);
		Intent intent = new Intent(context, ComposeReplyActivity.class);
		intent.putExtra(INTENT_KEY_POST, post.toByteArray());
		if (content != null && !content.isEmpty()) {
			intent.putExtra(STATE_KEY_CONTENT, content);
		}
		context.startActivityForResult(intent, requestCode);
	}

	/**
	 * The result goes to the fragment's own onActivityResult; this variant passes no draft text.
	 */
	public static void startForResult(CupFragment fragment,
			Proto.Post p, int requestCode) {
		Intent intent = new Intent(fragment.getActivity(),
				ComposeReplyActivity.class);
		intent.putExtra(INTENT_KEY_POST, p.toByteArray());
		fragment.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		setReplyState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved draft is trimmed, so leading or trailing spaces are not restored.
		String strContent = contentEditor.getText().toString().trim();
		outState.putString(STATE_KEY_CONTENT, strContent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.reply);
		Intent i = getIntent();
		// The whole post travels as protobuf bytes and is decoded against the default instance.
		post = ProtoUtil.decode(
				i.getExtras().getByteArray(INTENT_KEY_POST),
				Proto.Post.getDefaultInstance());

		// Views must be located before initData, because setReplyState does nothing while
		// contentEditor is null.
		locateView();
		setNetworkObserver(new NetworkObserver(findViewById(R.id.rl_network_error)));
		registerListener();
		initData(savedInstanceState);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
	protected void registerListener() {
		cancelBtn.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
	}

	@Override
	protected void locateView() {
		cancelBtn = (Button) this.findViewById(R.id.btn_back);
		submitBtn = (Button) this.findViewById(R.id.btn_right_in_title);
		contentEditor = (EditText) this.findViewById(R.id.reply_content);
		titleTV = (TextView) this.findViewById(R.id.tv_title);
		// Focus is taken and the keyboard requested at once; onResume asks again later.
		contentEditor.setFocusable(true);
		contentEditor.setFocusableInTouchMode(true);
		contentEditor.requestFocus();
		InputMethodManager inputManager = (InputMethodManager) contentEditor
				.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(contentEditor, 0);
	}

	private void initData(Bundle savedInstanceState) {
		titleTV.setText(getString(R.string.comment_paipai));
		submitBtn.setText(getString(R.string.send));
		// Saved state wins over the intent, so a recreated screen shows the edited draft rather
		// than the original prefill.
		if (null != savedInstanceState) {
			setReplyState(savedInstanceState);
		} else {
			Bundle b = getIntent().getExtras();
			if (b != null) {
				setReplyState(b);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The keyboard is requested again 200 ms after every resume, including returns from other
		// screens.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) contentEditor
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(contentEditor, 0);

			}
		}, 200);
	}

	@Override
	public void finish() {
		// Every exit, including the one after a successful send, plays the slide-right transition
		// that reverses the one started in onCreate.
		super.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			cancelSubmit();
			break;
		case R.id.btn_right_in_title:
			submitReply();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs the same discard check as the cancel button; the method returns false for
		// every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			cancelSubmit();
		}
		return false;
	}

	private void cancelSubmit() {
		final String strComment = contentEditor.getText().toString();
		// Empty text finishes at once without setting a result. Otherwise the dialog's
		// dismiss-only choice keeps the draft, and the other choice sets RESULT_CANCELED and
		// finishes. This text is not trimmed, so a draft of only spaces still prompts.
		if ((null == strComment) || (strComment.length() <= 0)) {
			finish();
		} else {
			final PromptDialog dialog = new PromptDialog(this,
					R.style.ProgressHUD);
			dialog.showDouble(R.string.cancel_comment,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}

					}, R.string.no, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							setResult(Activity.RESULT_CANCELED);
							finish();
						}

					}, R.string.yes);
		}
	}

	private void submitReply() {
		// The reply carries the post id, the post owner's uid and the logged-on user's uid; the
		// text is added only after it passes the checks below.
		Proto.Reply.Builder reply = Proto.Reply.newBuilder();
		reply.setPid(post.getId());
		reply.setPostUid(post.getUid());
		reply.setUid(application.getClient().getLoggedOnUserId().intValue());

		String strComment = contentEditor.getText().toString();
		// Network is checked first, so with no connection the interruption dialog appears even for
		// an empty reply.
		if (Proto.NetworkType.NO_NETWORK == Util.getNetworkType(this)) {
			new PromptDialog(this, R.style.ProgressHUD)
					.showSingle(R.string.network_interrupt_content);
		} else {

			if (null == strComment
					|| (null != strComment && strComment.isEmpty())) {
				showToast(R.string.comment_not_to_null);
			} else {

				// Length counts Java chars and accepts 3 to 3584 inclusive. "ok" (2) shows the
				// minimum toast, 3584 chars are sent, and 3585 show the maximum toast.
				int length = strComment.length();
				if (length < 3) {
					showToast(R.string.comment_number_min_limit);
				} else if (length > 3584) {
					showToast(R.string.comment_number_max_limit);
				} else {
					reply.setDesc(strComment);
					application.getClient().submitReply(
							reply.build(),
							new ProtoResponseHandler.SubmitReplyHandler() {

								@Override
								protected void processError(VolleyError error) {
									new PromptDialog(ComposeReplyActivity.this,
											R.style.ProgressHUD)
											.showSingle(R.string.comment_failure);
								}

								@Override
								protected void processResponse() {
									// The result is set before finish, so the caller receives
									// RESULT_OK with the "yes" marker.
									Intent it = new Intent();
									it.putExtra(INTENT_KEY_REPLY_SUCCESS, "yes");
									setResult(Activity.RESULT_OK, it);
									finish();
									showToast(R.string.comment_sucess);
								}

							});
				}
			}

		}
	}

	private void setReplyState(Bundle b) {
		// Also called from onRestoreInstanceState after initData has applied the same bundle, so
		// the same text is written twice.
		if (b == null || contentEditor == null) {
			return;
		}
		// A missing key gives null, which the EditText shows as empty text; the cursor then moves
		// to the end of whatever was set.
		contentEditor.setText(b.getString(STATE_KEY_CONTENT));
		contentEditor.setSelection(contentEditor.getText().length());
	}
}
