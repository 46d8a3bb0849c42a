/*
 * Drives the reply composer end to end under Robolectric. Each test logs in, opens the first seed
 * post's detail through the detail tests' helpers, taps a reply control, and builds the composer
 * from the intent the detail started for a result. The send button in the title bar checks the
 * text, shows a toast, and on success finishes with RESULT_OK. The first test then hands that
 * result back to the detail and checks its reply count and list.
 */
package com.pritano.android.post;

import static com.pritano.android.post.ViewPostActivityTest.items;
import static com.pritano.android.post.ViewPostActivityTest.shown;
import static com.pritano.android.post.ViewPostActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.pritano.android.AppTestCase;
import com.pritano.android.R;
import com.pritano.android.base.Proto;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Replying to a post or to a reply. */
@Config(qualifiers = "w400dp-h1600dp")
public class ComposeReplyActivityTest extends AppTestCase {

	/** Opens screens the way the detail tests do. */
	final ViewPostActivityTest app = new ViewPostActivityTest();

	/** The detail of the first seed post, once its replies are shown. */
	ViewPostActivity openDetail() {
		// openFromFeed also stores main and the detail intent in app's fields, so one app instance
		// serves one detail per test.
		final ViewPostActivity detail = app.openFromFeed("新买的 Aster 跑鞋，很轻。");
		// Replies load after the detail starts, and the seed post has two, so the detail is ready
		// only once both are in the adapter.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return items(detail, Proto.Reply.class).size() == 2;
			}
		});
		return detail;
	}

	/**
	 * Checks that the started intent targets the composer, then builds the composer with that same
	 * intent so it receives whatever extras the detail put in it.
	 */
	static ComposeReplyActivity composerOf(ViewPostActivity detail, ShadowActivity.IntentForResult started) {
		assertEquals(ComposeReplyActivity.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(ComposeReplyActivity.class, started.intent).setup().get();
	}

	@Test
	public void aReplyToAReplyIsPrefilledSentAndShownInTheDetail() {
		logIn("carol", "carol123");
		final ViewPostActivity detail = openDetail();
		final View root = detail.getWindow().getDecorView();
		// the newest reply (carol's) comes first
		shown(root, R.id.post_reply_reply_btn).get(0).performClick();
		// The intent-for-result record keeps the intent, so the composer's result can later be
		// delivered back to the detail with receiveResult.
		ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
		final ComposeReplyActivity composer = composerOf(detail, started);
		EditText editor = (EditText) composer.findViewById(R.id.reply_content);
		// Replying to a reply prefills the addressee's name. The typed text is appended after this
		// prefix rather than replacing it.
		assertEquals("回复carol: ", editor.getText().toString());

		editor.append("一千出头");
		composer.findViewById(R.id.btn_right_in_title).performClick();
		// Sending completes asynchronously, so the test polls until the composer is finishing.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return composer.isFinishing();
			}
		});
		assertEquals(composer.getString(R.string.comment_sucess), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(composer).getResultCode());

		// Results are not passed between activities here unless done by hand, so the composer's
		// result intent is delivered to the detail, keyed by the intent that started the composer.
		shadowOf(detail).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(composer).getResultIntent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Two seed replies plus this one give 3. text() reads the first visible floor
				// label, so 3楼 means the new reply sits at the top.
				return "3".equals(text(root, R.id.tv_reply_count_in_barview))
						&& showsText(root, "回复carol: 一千出头") && "3楼".equals(text(root, R.id.post_reply_index));
			}
		});
	}

	@Test
	public void repliesUnder3OrOver3584CharactersAreRefused() {
		logIn("carol", "carol123");
		ViewPostActivity detail = openDetail();
		// The post-level add-reply button opens the composer with an empty editor, unlike the
		// per-reply button.
		detail.findViewById(R.id.view_post_add_reply).performClick();
		final ComposeReplyActivity composer = composerOf(detail, shadowOf(detail).getNextStartedActivityForResult());
		EditText editor = (EditText) composer.findViewById(R.id.reply_content);
		View send = composer.findViewById(R.id.btn_right_in_title);
		assertEquals("", editor.getText().toString());

		// Each refused send only shows a toast naming the broken rule and leaves the composer
		// open.
		send.performClick();
		assertEquals(composer.getString(R.string.comment_not_to_null), ShadowToast.getTextOfLatestToast());
		editor.setText("好的");
		send.performClick();
		assertEquals(composer.getString(R.string.comment_number_min_limit), ShadowToast.getTextOfLatestToast());
		// 3584 characters is the largest accepted length: 3585 is refused and exactly 3584 is
		// sent. The two-character text falls under the minimum of 3.
		StringBuilder longest = new StringBuilder();
		for (int i = 0; i < 3584; i++) {
			longest.append('好');
		}
		editor.setText(longest + "!");
		send.performClick();
		assertEquals(composer.getString(R.string.comment_number_max_limit), ShadowToast.getTextOfLatestToast());
		assertFalse(composer.isFinishing());

		editor.setText(longest);
		send.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return composer.isFinishing();
			}
		});
		assertTrue(shadowOf(composer).getResultIntent().hasExtra(ComposeReplyActivity.INTENT_KEY_REPLY_SUCCESS));
	}
}
