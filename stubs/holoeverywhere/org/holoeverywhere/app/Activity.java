/*
 * Stand-in for HoloEverywhere's org.holoeverywhere.app.Activity, which no registry serves: it only
 * hands on to ActionBarSherlock's SherlockActivity, whose action bar and menus the app uses.
 */
package org.holoeverywhere.app;

import com.actionbarsherlock.app.SherlockActivity;

public abstract class Activity extends SherlockActivity {
}
