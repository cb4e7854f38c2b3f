/*
 * Stand-in for HoloEverywhere's org.holoeverywhere.app.Dialog, which no registry serves: the
 * platform dialog.
 */
package org.holoeverywhere.app;

import android.content.Context;

public class Dialog extends android.app.Dialog {

	public Dialog(Context context) {
		super(context);
	}
}
