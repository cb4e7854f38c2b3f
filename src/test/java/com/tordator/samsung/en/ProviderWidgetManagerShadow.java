/*
 * Registered through @Config in the widget tests, it routes an update addressed to a provider name
 * into the per-id overload.
 */
package com.tordator.samsung.en;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Robolectric's AppWidgetManager applies the views of updateAppWidget(int, ...) only; the widget
 * updates through its provider's name, so this applies those views to each of its widgets.
 */
@Implements(AppWidgetManager.class)
public class ProviderWidgetManagerShadow extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		// Looks up every id created for this provider; with none the array is empty and no widget
		// view changes.
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
