/*
 * Drives the chat screen against the local test server. Each test answers the history path with a
 * JSON array of messages and the insert path with a result code of 1. It then opens the screen on
 * a study with one series and waits until the list has an adapter. The tests read the requests and
 * posted JSON that the server recorded, and the rows the list shows. They advance the main looper
 * in 3-second steps so that the screen's repeated history request goes out.
 */
package com.dalvera.yyyl.monovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvera.yyyl.R;
import com.dalvera.yyyl.chat.ChatMsgEntity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ViewerChatTest {

	private static final String HISTORY = "/messageboard/getMessageBoardByView";
	private static final String INSERT = "/messageboard/insertMessageBoardByView";

	private TestSupport server;
	private ActivityController<ViewerChat> controller;
	private ViewerChat chat;

	@Before
	public void setUp() throws Exception {
		server = new TestSupport();
		// The screen reads the message board address from these preferences, so it has to point at
		// this server before any activity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("monovo_user", Context.MODE_PRIVATE).edit()
				.putString("messageBoardURL", server.url()).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void open(String history) throws Exception {
		// Both answers are set before the activity starts because its first history request goes
		// out during setup.
		server.answers.put(HISTORY, history);
		server.answers.put(INSERT, "{\"resultCode\":1}");
		controller = Robolectric.buildActivity(ViewerChat.class, TestSupport.intent(ViewerChat.class, server.url(), "CT", 5));
		chat = controller.setup().get();
		TestSupport.idleUntil("the history", () -> list().getAdapter() != null);
	}

	private ListView list() {
		return (ListView) chat.findViewById(R.id.listview);
	}

	private String line(int i) {
		ChatMsgEntity m = (ChatMsgEntity) list().getAdapter().getItem(i);
		return m.getName() + ": " + m.getMessage();
	}

	private JSONObject lastPost() throws Exception {
		// Only the latest POST body is parsed, so callers read it right after the request they
		// care about.
		return new JSONObject(server.posts.get(server.posts.size() - 1));
	}

	private void send(String text) {
		((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
		chat.findViewById(R.id.btn_send).performClick();
	}

	private void poll() {
		// Advancing the main looper's clock by 3 s runs any delayed work, such as the next poll,
		// that the screen scheduled within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
	}

	@Test
	public void showsTheStudysLastTwentyMessages() throws Exception {
		open("[{\"id\":1,\"sendName\":\"DR LI\",\"messageContent\":\"看第3张\",\"sendTime\":\"2026-12-01 10:00:00\"},"
				+ "{\"id\":2,\"sendName\":\"DR WANG\",\"messageContent\":\"同意\",\"sendTime\":\"2026-12-01 10:05:00\"}]");

		assertEquals(2, list().getAdapter().getCount());
		assertEquals("DR LI: 看第3张", line(0));
		assertEquals("DR WANG: 同意", line(1));
		// The first recorded post is the opening history request. It asks for 20 rows of the
		// study, with a blank begin time and a non-empty end time.
		JSONObject asked = new JSONObject(server.posts.get(0));
		assertEquals("1.2.3", asked.getString("studyuuid"));
		assertEquals("20", asked.getString("rows"));
		assertTrue(asked.getString("beginTime").trim().isEmpty());
		assertTrue(asked.getString("endTime").length() > 0);
	}

	@Test
	public void sendsTheBoxsMessageAndShowsItOnceButPostsNothingFromAnEmptyBox() throws Exception {
		open("[{\"id\":1,\"sendName\":\"DR LI\",\"messageContent\":\"看第3张\",\"sendTime\":\"2026-12-01 10:00:00\"}]");
		// Changing the answer after opening makes later polls return no messages, so any new row
		// must come from sending.
		server.answers.put(HISTORY, "[]");

		// An empty box must post nothing. Waiting for the second history request shows that a poll
		// ran after the click while still no insert had arrived.
		send("");
		poll();
		TestSupport.idleUntil("the poll", () -> server.requestsWith(HISTORY).size() == 2);
		assertTrue(server.requestsWith(INSERT).isEmpty());

		send("请复查");
		// The box is cleared as soon as send is clicked, before the insert request is answered.
		assertEquals("", ((EditText) chat.findViewById(R.id.et_sendmessage)).getText().toString());
		TestSupport.idleUntil("the message", () -> list().getAdapter().getCount() == 2);
		JSONObject posted = lastPost();
		assertEquals("1.2.3", posted.getString("studyuuid"));
		assertEquals("请复查", posted.getString("messageContent"));
		assertEquals("7", posted.getString("sender"));
		// The sent row shows the user name taken from the intent and the typed text.
		assertEquals("DR WANG: 请复查", line(1));

		poll();
		TestSupport.idleUntil("the next poll", () -> server.requestsWith(HISTORY).size() == 3);
		// The poll after sending is answered with an empty array, so the count stays at 2 and the
		// sent message appears only once.
		assertEquals(2, list().getAdapter().getCount());
	}

	@Test
	public void pollsFromTheLastMessagesTimeAndAddsWhatComesBack() throws Exception {
		open("[{\"id\":1,\"sendName\":\"DR LI\",\"messageContent\":\"看第3张\",\"sendTime\":\"2026-12-01 10:00:00\"}]");
		server.answers.put(HISTORY, "[{\"id\":2,\"sendName\":\"DR ZHAO\",\"messageContent\":\"收到\",\"sendTime\":\"2026-12-01 10:01:00\"}]");

		poll();
		TestSupport.idleUntil("the new message", () -> list().getAdapter().getCount() == 2);
		assertEquals("DR ZHAO: 收到", line(1));
		// The poll asks from the send time of the last message shown, with 0 rows.
		assertEquals("2026-12-01 10:00:00", lastPost().getString("beginTime"));
		assertEquals("0", lastPost().getString("rows"));
	}

	@Test
	public void showsTheFirstMessageOfAStudyWithoutHistory() throws Exception {
		open("[]");
		assertEquals(0, list().getAdapter().getCount());

		send("首条");
		// Even with no history, and so no last message time, both the sent message and a later
		// polled one appear.
		TestSupport.idleUntil("the sent message", () -> list().getAdapter().getCount() == 1);
		assertEquals("DR WANG: 首条", line(0));

		server.answers.put(HISTORY, "[{\"id\":2,\"sendName\":\"DR ZHAO\",\"messageContent\":\"收到\",\"sendTime\":\"2026-12-01 10:01:00\"}]");
		poll();
		TestSupport.idleUntil("the polled message", () -> list().getAdapter().getCount() == 2);
		assertEquals("DR ZHAO: 收到", line(1));
	}

	@Test
	public void closingTheScreenStopsThePoll() throws Exception {
		open("[]");

		// Pausing, stopping and destroying the screen must cancel the scheduled poll.
		controller.pause().stop().destroy();
		poll();
		Thread.sleep(500);

		// After the 3 s advance and a half-second wait, only the opening history request may have
		// been recorded.
		assertEquals(1, server.requestsWith(HISTORY).size());
	}
}
