/*
 * Stand-in for HoloEverywhere's org.holoeverywhere.widget.ProgressBar, which no registry serves:
 * the platform ProgressBar, inflated from the main layout.
 */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ProgressBar extends android.widget.ProgressBar {

	public ProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
