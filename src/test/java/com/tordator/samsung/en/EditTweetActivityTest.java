/*
 * Opens the tweet editor with a prefilled text and checks four behaviours. The counter shows the
 * characters left, it turns red below zero, the send button refuses only an over-long text, and
 * the close button finishes the activity.
 */
package com.tordator.samsung.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EditTweetActivityTest {

	@Test
	public void countsWhatIsLeftTurnsRedAndWarnsOnSendThenCloses() {
		String prefill = "Noticia del día http://t.co/abc";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditTweetActivity.class).putExtra("TweetToSend", prefill);
		EditTweetActivity editor = Robolectric.buildActivity(EditTweetActivity.class, intent).setup().get();
		EditText tweet = (EditText) editor.findViewById(R.id.tweet_et);
		TextView count = (TextView) editor.findViewById(R.id.textcount);
		TextView response = (TextView) editor.findViewById(R.id.tv_tweet_resp);
		assertEquals(prefill, tweet.getText().toString());
		// The budget is 140 plus the prefill's length less 19.
		int budget = 140 + prefill.length() - 19;
		// With the 31-character prefill the budget is 140 + 31 - 19 = 152, so the counter starts
		// at 152 - 31 = 121.
		assertEquals(String.valueOf(budget - prefill.length()), count.getText().toString());
		assertEquals(Color.BLACK, count.getCurrentTextColor());

		editor.findViewById(R.id.send_tweet_btn).performClick();
		// A text within the budget sends without any refusal, so the response line stays empty.
		assertEquals("", response.getText().toString());

		// Exactly budget characters leave 0 and still pass; one more gives -1 and the red colour.
		tweet.setText(new String(new char[budget]).replace('\0', 'a'));
		assertEquals("0", count.getText().toString());
		editor.findViewById(R.id.send_tweet_btn).performClick();
		assertEquals("", response.getText().toString());
		tweet.setText(new String(new char[budget + 1]).replace('\0', 'a'));
		assertEquals("-1", count.getText().toString());
		assertEquals(Color.RED, count.getCurrentTextColor());
		editor.findViewById(R.id.send_tweet_btn).performClick();
		// Only the text one character over the budget makes send show the refusal.
		assertEquals("Tweet demasiado largo, no puede ser enviado.", response.getText().toString());

		editor.findViewById(R.id.close_btn).performClick();
		assertTrue(editor.isFinishing());
	}
}
