/*
 * Presents a tweet editor prefilled from the "TweetToSend" extra, with a live count of characters
 * left that turns red once it goes negative. The text watcher keeps counter current, and the send
 * button reads counter to decide whether to show the too-long message.
 */
package com.tordator.samsung.en;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class EditTweetActivity extends  Activity{
	Activity _this;
	
	Button btnClose;
	Button btnSend;
	
	/**
	 * Starts empty, so the length() call below never sees null when the extra is missing.
	 */
	private String messageToTweet = "";
	/**
	 * counter holds the characters left as last computed by updateCount. totalChars is the limit
	 * it is measured against.
	 */
	private int counter = 140;
	private int totalChars = 140;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edittweet);
        _this = this;
        
    	Bundle extras = getIntent().getExtras(); 
    	if (extras != null) {
	    	String tmp = extras.getString("TweetToSend");
	    	if (tmp != null) {
	    		messageToTweet = tmp;
	    	}
    	}
    	
    	final EditText tweet = (EditText)_this.findViewById(R.id.tweet_et);
    	
    	if (messageToTweet != null && !messageToTweet.equals("")) {
    		tweet.setText(messageToTweet);
    	}

        final TextView textCount = (TextView)_this.findViewById(R.id.textcount);
        
        // The limit grows with the prefilled text. A 40-character message gives 140 + 40 - 19 =
        // 161, and the first updateCount then shows 121.
        totalChars += messageToTweet.length() - 19;
       
        // initial update
        updateCount(messageToTweet.length(), textCount);
        
        TextWatcher mTextEditorWatcher = new TextWatcher() {
        	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        	// Recounts from the full text length on every edit, so counter always matches the
        	// field.
        	public void onTextChanged(CharSequence s, int start, int before, int count) {
        		updateCount(s.length(), textCount);
        	}
        	public void afterTextChanged(Editable arg0) {}
        };
        	 
        	
        tweet.addTextChangedListener(mTextEditorWatcher);
        	
        btnClose = (Button)findViewById(R.id.close_btn);
        btnClose.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		EditTweetActivity.this.finish();
        	}
        });
        
        btnSend = (Button)findViewById(R.id.send_tweet_btn);
        btnSend.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Only a negative counter has an effect here: the too-long message is written into
        		// tv_tweet_resp.
        		messageToTweet = tweet.getText().toString();
        		// if Tweet too long
        		if (counter < 0) {
        			( (TextView)_this.findViewById(R.id.tv_tweet_resp)).setText("Tweet demasiado largo, no puede ser enviado."); 
        		}
        		
        	}
        });
        
        
        }

	/**
	 * counter = totalChars - numOfChars. For example, 161 - 170 = -9, which paints the count red;
	 * 0 or above paints it black.
	 */
	private void updateCount(int numOfChars, TextView view) {
		counter = totalChars - numOfChars;
		if (counter < 0) {
			// set to Red
			view.setTextColor(Color.rgb(255, 0, 0));
		}else {
			// set to Black
			view.setTextColor(Color.rgb(0, 0, 0));
		}
		view.setText(counter + "");
	}
	    
	private void displayAlert(String msg) {
		Toast.makeText(_this, msg, Toast.LENGTH_LONG);
	}
}
