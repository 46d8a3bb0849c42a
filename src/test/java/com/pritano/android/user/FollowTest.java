/*
 * Checks the follower and following lists and the follow button against the server. followersOf
 * asks the server directly through client() and waits for the answer, so the button's effect is
 * checked apart from what the screen shows. row and avatarLoaded reuse the profile test helpers.
 */
package com.pritano.android.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.pritano.android.AppTestCase;
import com.pritano.android.MainActivity;
import com.pritano.android.R;
import com.pritano.android.client.ProtoResponseHandler.GetFollowerHandler;
import com.pritano.android.profile.ProfileTabTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

public class FollowTest extends AppTestCase {

	/** The shown row of the list whose view of that id has that text; null when none. */
	static View row(View root, int id, String text) {
		return ProfileTabTest.rowWithText(root, id, text);
	}

	boolean avatarLoaded(String key) {
		// Avatars are served under /files/ on the test server, so the key alone gives the URL
		// whose decoded image the cache is checked for.
		return ProfileTabTest.imageLoaded(server.baseUrl() + "/files/" + key);
	}

	/** The nicknames of the users following uid, as the server lists them to the logged-on user. */
	static String followersOf(long uid) {
		final StringBuilder nicks = new StringBuilder();
		final boolean[] done = new boolean[1];
		client().getFollowers(uid, new GetFollowerHandler() {
			@Override
			protected void processResponse() {
				// Nicknames are joined by single spaces, then trimmed: no followers gives "", two
				// give "a b".
				for (int i = 0; i < userBox.size(); i++) {
					nicks.append(userBox.get(i).getNickname()).append(' ');
				}
				done[0] = true;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return done[0];
			}
		});
		return nicks.toString().trim();
	}

	@Test
	public void followersAndFollowingsListUsersWithAvatarsAndFollowButtonToggles() {
		logIn("alice", "alice123");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// start only asks main to launch; the started intent is read back and built, so the screen
		// gets the same extras.
		FollowerActivity.start(main, 1001);
		final View followers = Robolectric.buildActivity(FollowerActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get().getWindow().getDecorView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return row(followers, R.id.follower_nickname, "carol") != null && row(followers, R.id.follower_nickname, "bob") != null
						&& avatarLoaded("avatar-bob") && avatarLoaded("avatar-default");
			}
		});

		FollowingActivity.start(main, 1001);
		final FollowingActivity followings = Robolectric.buildActivity(FollowingActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		final View root = followings.getWindow().getDecorView();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return row(root, R.id.following_nickname, "bob") != null;
			}
		});
		final TextView button = (TextView) row(root, R.id.following_nickname, "bob").findViewById(R.id.following_to_follow);
		// While the user is followed, the button offers unfollow; each click flips the label
		// between the two strings.
		assertEquals(followings.getString(R.string.unfollow), button.getText().toString());
		button.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return button.getText().toString().equals(followings.getString(R.string.following));
			}
		});
		// The server's follower list for 1002 tracks the button: empty after the first click, the
		// logged-in user's nick again after the second.
		assertEquals("", followersOf(1002));
		button.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return button.getText().toString().equals(followings.getString(R.string.unfollow));
			}
		});
		assertEquals("alice", followersOf(1002));
	}
}
