/*
 * Stand-in for HoloEverywhere's org.holoeverywhere.widget.TextView, which no registry serves: the
 * platform TextView, inflated from the layouts.
 */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class TextView extends android.widget.TextView {

	public TextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
