/*
 * setRobotoFont loads the typeface once per call and hands that one instance down a recursive walk
 * of the view tree. Buttons and edit fields are TextView subclasses, so they change too, and views
 * that are neither kind are skipped.
 */
package com.tordator.android.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Puts the Roboto typeface, read from the asset fonts/Roboto-Regular.ttf, on every TextView under
 * a view group, at any depth.
 */
public class RobotoFontUtils {

	public static void setRobotoFont(Context context, ViewGroup group) {
		setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"), group);
	}

	private static void setTypeface(Typeface typeface, ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView) {
				((TextView) child).setTypeface(typeface);
			} else if (child instanceof ViewGroup) {
				// Nested groups are walked depth-first, so the recursion is as deep as the layout
				// nesting.
				setTypeface(typeface, (ViewGroup) child);
			}
		}
	}
}
