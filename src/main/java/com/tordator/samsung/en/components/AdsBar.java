/*
 * A bar holding one AdsElement placed at x 0 and the bar's yPos, with the bar as wide as the
 * window. Vertical moves and repositioning update the InfoBar position first and then pass it to
 * the element. Horizontal moves are ignored, so the bar never scrolls sideways. Drawing paints the
 * InfoBar background, then the element; hit tests return the element or null.
 */
package com.tordator.samsung.en.components;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.androidquery.callback.AjaxStatus;
import com.tordator.android.networking.HttpConnectionResultHelper;
import com.tordator.samsung.en.ElNacionalApp;
import com.tordator.samsung.en.objects.AdsElement;
import com.tordator.samsung.en.objects.BarElement;

import java.io.InputStream;

import org.json.JSONArray;

public class AdsBar extends InfoBar implements HttpConnectionResultHelper {

	private AdsElement mAdsElement;
	private AdsBar self;

	public AdsBar(ElNacionalApp app, int y, String url, String sectionName,
			int wWidth, int wHeight, NewsBarView nbview) {
		super(app, y, url, sectionName, wWidth, wHeight, nbview);
		init();
	}

	public AdsBar(ElNacionalApp app, int y, String url, String sectionName,
			boolean isHeader, int wWidth, int wHeight, NewsBarView nbview) {
		super(app, y, url, sectionName, isHeader, wWidth, wHeight, nbview);
		init();
	}

	public AdsBar(ElNacionalApp app, int y, String url, String sectionName,
			int wWidth, int wHeight, boolean isMundoSamsung, NewsBarView nbview) {
		super(app, y, url, sectionName, wWidth, wHeight, isMundoSamsung,
				nbview);
		init();
	}

	public AdsBar(ElNacionalApp app, int y, String url, String sectionName,
			boolean isHeader, int wWidth, int wHeight,
			boolean isMundoSamsung, NewsBarView nbview) {
		super(app, y, url, sectionName, isHeader, wWidth, wHeight,
				isMundoSamsung, nbview);
		init();
	}

	/**
	 * Runs after the super constructor, because InfoBar.init is what sets yPos, app, wWidth and
	 * wHeight used here.
	 */
	private void init() {
		self = this;

		mAdsElement = new AdsElement(0, yPos, 0, app, wWidth, wHeight);

		// With width equal to the window width, InfoBar.doDraw paints the background across the
		// whole window.
		width = wWidth;

	}

	/**
	 * super sets mY to distY first, so the element follows the bar's new vertical position.
	 */
	@Override
	public void animateVert(int distY, int wWidth, int wHeight) {
		super.animateVert(distY, wWidth, wHeight);
		mAdsElement.moveY(mY, wWidth, wHeight);
	}

	/**
	 * Resets the bar to its stored start before the element, keeping both aligned.
	 */
	@Override
	public void repositionBar() {
		super.setInitialPosition();
		mAdsElement.setInitialPosition();
	}

	/**
	 * Left empty so neither the bar nor the ad moves horizontally.
	 */
	@Override
	public void animateHoriz(float distX, int wWidth, int wHeight) {
	}

	@Override
	public void doDraw(Canvas canvas) {
		super.doDraw(canvas);

		mAdsElement.doDraw(canvas);
	}

	/**
	 * Only the ad element can be hit; any point outside it gives null.
	 */
	public BarElement isChildInArea(float posX, float posY) {
		if (mAdsElement.isInArea(posX, posY))
			return mAdsElement;

		return null;
	}

	@Override
	public void setResult(final Bitmap image, String url, Integer id) {
		Runnable processImageThread = new Runnable() {
			public void run() {

			}
		};

		processImageThread.run();

	}

	@Override
	@SuppressLint("UseSparseArrays")
	public void setResult(InputStream inputStream, Integer id) {

	}

	public void newsCb(String url, JSONArray jsonNewsArray, AjaxStatus status) {

		Runnable parseNewsThread = new Runnable() {
			public void run() {

			}
		};

		parseNewsThread.run();
	}

	/**
	 * Passes the screen size so the element can work out whether it is on screen.
	 */
	@Override
	public void checkDisplayed(int screenWidth, int screenHeight) {
		mAdsElement.isDisplayed(screenWidth, screenHeight);

	}

}
