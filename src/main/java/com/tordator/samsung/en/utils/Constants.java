/*
 * Drawing resources shared across the whole process, kept as public static, non-final fields that
 * any class may replace at any time. Every object field starts null until something assigns it, so
 * code that reads them before setup gets null; only the image width has a starting value.
 */
package com.tordator.samsung.en.utils;

import android.graphics.Bitmap;
import android.graphics.Movie;
import android.graphics.Typeface;

/**
 * Shared typefaces, loading animations and element bitmaps, set by ElNacionalApp and NewsBarView
 * and read by the bars, their elements and the story panel.
 */
public class Constants {
	public static Typeface DEFAULT_TYPEFACE;
	public static Typeface DEFAULT_TYPEFACE_BOLD;

	public static Movie LOADING_ANIMATION;
	public static Movie LOADING_ANIMATION_WHITE;

	public static Bitmap BITMAP_IMAGE_NOTAVAIL;
	public static Bitmap BITMAP_NEWS_ELEMENT_GREY_SMALL;
	public static Bitmap BITMAP_NEWS_ELEMENT_ORANGE_SMALL;
	public static Bitmap BITMAP_NEWS_ELEMENT_BLUE_LARGE;
	public static Bitmap BITMAP_NEWS_ELEMENT_ORANGE_LARGE;

	/**
	 * The widget reads it in a process where the app may not have set it, so it starts at the
	 * medium width that NewsBarView sets on phones.
	 */
	public static int NEWS_ELEMENT_IMG_WIDTH = 120;
}
