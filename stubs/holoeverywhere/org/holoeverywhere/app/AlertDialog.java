/*
 * Stand-in for HoloEverywhere's org.holoeverywhere.app.AlertDialog, which no registry serves: its
 * Builder is the platform builder.
 */
package org.holoeverywhere.app;

import android.content.Context;

/**
 * Here AlertDialog only holds the platform Builder and is no dialog itself, unlike HoloEverywhere,
 * where it is the dialog class.
 */
public class AlertDialog {

	public static class Builder extends android.app.AlertDialog.Builder {

		public Builder(Context context) {
			super(context);
		}
	}
}
