/*
 * Lets the user pick a widget refresh value of "0", "60", "300" or "600" and stores it as a string
 * under "widget_en_refresh_rate" through File. On creation it reads the stored value, writing "0"
 * when none exists, and checks the matching radio button. Save writes the checked value, then
 * broadcasts "ActionWidgetReceiver" to ElNacionalWidget and finishes. Close sends the same
 * broadcast without writing.
 */
package com.tordator.samsung.en;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.tordator.android.utils.File;

public class WidgetConfigurationActivity extends Activity {
	/**
	 * Holds the activity so the anonymous listeners can pass it as a Context, since inside them
	 * this is the listener.
	 */
	Activity self;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_configure);

		self = this;

		// A null result means nothing is stored yet, so "0" is written back for later reads.
		String refreshRate = File.readFile(this, "widget_en_refresh_rate");
		if (refreshRate == null) {
			refreshRate = "0";
			File.writeFile("0", this, "widget_en_refresh_rate");
		}

		// A stored value other than these four leaves every radio button unchecked.
		if (refreshRate.equalsIgnoreCase("0")) {
			((RadioButton) findViewById(R.id.radio_0)).setChecked(true);
		} else if (refreshRate.equalsIgnoreCase("60")) {
			((RadioButton) findViewById(R.id.radio_1)).setChecked(true);
		} else if (refreshRate.equalsIgnoreCase("300")) {
			((RadioButton) findViewById(R.id.radio_5)).setChecked(true);
		} else if (refreshRate.equalsIgnoreCase("600")) {
			((RadioButton) findViewById(R.id.radio_10)).setChecked(true);
		}

		Button btnSave = (Button) findViewById(R.id.save_btn);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays "0" when no button is checked.
				String refreshRate = "0";

				if (((RadioButton) findViewById(R.id.radio_0)).isChecked()) {
					refreshRate = "0";
				} else if (((RadioButton) findViewById(R.id.radio_1))
						.isChecked()) {
					refreshRate = "60";
				} else if (((RadioButton) findViewById(R.id.radio_5))
						.isChecked()) {
					refreshRate = "300";
				} else if (((RadioButton) findViewById(R.id.radio_10))
						.isChecked()) {
					refreshRate = "600";
				}

				File.writeFile(refreshRate, self, "widget_en_refresh_rate");

				try {
					Intent widgetUpdate = new Intent(self,
							ElNacionalWidget.class);
					widgetUpdate.setAction("ActionWidgetReceiver");
					// Request code 0 and flags 0; sent at once, and any failure is only printed so
					// the activity still finishes.
					PendingIntent newPending = PendingIntent.getBroadcast(self,
							0, widgetUpdate, 0);
					newPending.send();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				finish();

			}
		});

		Button btnClose = (Button) findViewById(R.id.close_btn);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Close still refreshes the widget, which then uses whatever value is already
					// stored.
					Intent widgetUpdate = new Intent(self,
							ElNacionalWidget.class);
					widgetUpdate.setAction("ActionWidgetReceiver");
					PendingIntent newPending = PendingIntent.getBroadcast(self,
							0, widgetUpdate, 0);
					newPending.send();
				} catch (Throwable e) {
					e.printStackTrace();
				}
				finish();

			}
		});

	}
}
