/*
 * Stand-in for HoloEverywhere's org.holoeverywhere.widget.Toast, which no registry serves:
 * makeText makes a platform toast.
 */
package org.holoeverywhere.widget;

import android.content.Context;

public class Toast {

	public static final int LENGTH_SHORT = android.widget.Toast.LENGTH_SHORT;

	public static android.widget.Toast makeText(Context context, CharSequence text, int duration) {
		return android.widget.Toast.makeText(context, text, duration);
	}
}
