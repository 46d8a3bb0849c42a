/*
 * Calls the client's notification, profile and activity-stream requests against the test server
 * and checks what each handler receives. Each handler writes its result to the shared answer
 * field, and answer() polls until that field is set, returns it and clears it. Every call must
 * therefore be followed by answer() before the next call starts. The main test first acts as carol
 * to add a reply and a like, then logs in as alice to read them, mark them as read and read them
 * again.
 */
package com.pritano.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pritano.android.AppTestCase;
import com.pritano.android.base.Proto;
import com.pritano.android.client.ProtoResponseHandler.GetActivityStreamHandler;
import com.pritano.android.client.ProtoResponseHandler.GetFollowerHandler;
import com.pritano.android.client.ProtoResponseHandler.GetLikeNotificationHandler;
import com.pritano.android.client.ProtoResponseHandler.GetNotificationSummaryHandler;
import com.pritano.android.client.ProtoResponseHandler.GetReplyNotificationHandler;
import com.pritano.android.client.ProtoResponseHandler.LikePostHandler;
import com.pritano.android.client.ProtoResponseHandler.StatusResponseHandler;
import com.pritano.android.client.ProtoResponseHandler.SubmitReplyHandler;
import com.pritano.android.data.LikeBox;
import com.pritano.android.data.PostBox;
import com.pritano.android.data.ReplyBox;
import com.pritano.android.data.UserBox;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.Callable;

public class ClientCallsTest extends AppTestCase {

	/** What the handler of the last call got. */
	private Object answer;

	/** Waits for the answer the last call got and hands it back. */
	@SuppressWarnings("unchecked")
	private <T> T answer() {
		// Polls until a handler has stored something; a handler storing null would keep this
		// waiting.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return answer != null;
			}
		});
		Object result = answer;
		// The field is cleared so that the next call's wait cannot be ended by this stale value.
		answer = null;
		return (T) result;
	}

	private StatusResponseHandler status() {
		return new StatusResponseHandler() {
			@Override
			protected void processResponse() {
				// getSuccess is stored as a Boolean, so even a false result is non-null and ends
				// the wait.
				answer = getResponse().getSuccess();
			}
		};
	}

	private Proto.GetNotificationSummaryResponse summary() {
		client().getNotificationSummary(new GetNotificationSummaryHandler() {
			@Override
			protected void processResponse() {
				answer = getResponse();
			}
		});
		return answer();
	}

	private ReplyBox replies() {
		client().getReplyNotification(null, new GetReplyNotificationHandler() {
			@Override
			protected void processResponse() {
				answer = replyBox;
			}
		});
		return answer();
	}

	private LikeBox likes() {
		client().getLikeNotification(null, new GetLikeNotificationHandler() {
			@Override
			protected void processResponse() {
				answer = likeBox;
			}
		});
		return answer();
	}

	@Test
	public void notificationsProfileAndActivityStreamReachTheirPaths() {
		// carol replies to and likes alice's post 4
		logIn("carol", "carol123");
		client().submitReply(Proto.Reply.newBuilder().setPid(4).setPostUid(1001).setDesc("颜色真好看").build(),
				new SubmitReplyHandler() {
					@Override
					protected void processResponse() {
						answer = replyBox;
					}
				});
		// The answer is awaited and dropped only to keep the calls in order.
		answer();
		client().likePost(4, 1001, new LikePostHandler() {
			@Override
			protected void processResponse() {
				answer = userBox;
			}
		});
		answer();

		logIn("alice", "alice123");
		Proto.GetNotificationSummaryResponse counts = summary();
		// The counts include carol's reply and like on top of the server's existing ones.
		assertEquals(3, counts.getNumReply());
		assertEquals(4, counts.getNumLike());
		ReplyBox replies = replies();
		assertEquals("颜色真好看", replies.get(0).getDesc());
		assertTrue(replies.get(0).getUnread());
		// The reply's author is found by uid through the box's DataStore.
		assertEquals("carol", replies.getDataStore().getUserById(replies.get(0).getUid()).getNickname());
		LikeBox likes = likes();
		// 1003 is carol's uid.
		assertEquals(1003, likes.get(0).getUid());
		assertEquals(4, likes.get(0).getPid());
		assertTrue(likes.get(0).getUnread());

		// Marking both kinds as read brings both counts to zero and clears the unread flag of the
		// first reply and the first like.
		client().makeReplyNotificationAsRead(status());
		assertTrue(this.<Boolean>answer());
		client().makeLikeNotificationAsRead(status());
		assertTrue(this.<Boolean>answer());
		counts = summary();
		assertEquals(0, counts.getNumReply());
		assertEquals(0, counts.getNumLike());
		assertFalse(replies().get(0).getUnread());
		assertFalse(likes().get(0).getUnread());

		// links: nothing creates them, so the list is empty and the marks succeed
		client().getLinkResponseNotification(null, new CupResponseHandler() {
			@Override
			protected void processResponse() {
				// A plain CupResponseHandler gives the raw JSON, which is read for its activities
				// array.
				answer = getJsonResponse();
			}
		});
		assertEquals(0, this.<JSONObject>answer().optJSONArray("activities").length());
		client().makeLinkRequestNotificationAsRead(status());
		assertTrue(this.<Boolean>answer());
		client().makeLinkResponseNotificationAsRead(status());
		assertTrue(this.<Boolean>answer());

		client().getProfile(1002, new GetFollowerHandler() {
			@Override
			protected void processResponse() {
				answer = userBox;
			}
		});
		UserBox bob = answer();
		assertEquals("bob", bob.get(0).getNickname());
		// getFollowing reports that alice, who is logged in, follows bob.
		assertTrue(bob.get(0).getFollowing());

		// alice follows bob: his posts, newest first
		client().getActivityStream(null, new GetActivityStreamHandler() {
			@Override
			protected void processResponse() {
				answer = postBox;
			}
		});
		PostBox stream = answer();
		assertEquals(2, stream.size());
		// The first entry is the newest of bob's posts, and the second also has bob's uid 1002.
		assertEquals("Which Aster model should I pick next?", stream.get(0).getDesc());
		assertEquals(1002, stream.get(1).getUid());
	}
}
