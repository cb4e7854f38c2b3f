/*
 * Base for horizontal bars drawn on a Canvas, holding the position (mX, mY), the size, the element
 * sizes derived from the OFFSET_Y_IMAGE integer resource, and a ShapeDrawable background in
 * mainbackgroundcolor. Every constructor calls init, which stores the arguments, computes the
 * sizes and sets the start position. Subclasses move the bar through animateVert and animateHoriz,
 * and paint it with doDraw. checkFirst and checkLast clamp vertical drags. Subclasses supply
 * checkDisplayed and repositionBar.
 */
package com.tordator.samsung.en.components;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.os.HandlerThread;

import com.androidquery.AQuery;
import com.tordator.samsung.en.ElNacionalApp;
import com.tordator.samsung.en.R;

public abstract class InfoBar {
	protected int yPos;

	protected ShapeDrawable mDrawable;
	private int initialX;
	private int initialY;
	protected int mX;
	protected int mY;
	HandlerThread mHandlerThread;

	/**
	 * init never assigns width, so it stays 0 until a subclass sets it after the super constructor
	 * returns.
	 */
	protected int width;
	protected int height;

	protected AQuery aq;

	protected int wWidth;
	protected int wHeight;

	protected int elementWidth;
	protected int elementHeight;
	protected int elementLargeWidth;
	protected int elementLargeHeight;
	protected int elementImgHeight;

	public String sectionName;
	protected String url;
	protected ElNacionalApp app;
	protected boolean isHeader = false;
	protected NewsBarView nbview;

	public InfoBar(ElNacionalApp app, int yPos, String sectionName, int wWidth,
			int wHeight, NewsBarView nbview) {
		init(app, yPos, null, sectionName, false, wWidth, wHeight, false,
				nbview);
	}

	public InfoBar(ElNacionalApp app, int yPos, String url, String sectionName,
			int wWidth, int wHeight, NewsBarView nbview) {
		init(app, yPos, url, sectionName, false, wWidth, wHeight, false, nbview);
	}

	public InfoBar(ElNacionalApp app, int yPos, String url, String sectionName,
			int wWidth, int wHeight, boolean isMundoSamsung, NewsBarView nbview) {
		init(app, yPos, url, sectionName, false, wWidth, wHeight,
				isMundoSamsung, nbview);
	}

	public InfoBar(ElNacionalApp app, int yPos, String url, String sectionName,
			boolean isHeader, int wWidth, int wHeight, NewsBarView nbview) {
		init(app, yPos, url, sectionName, isHeader, wWidth, wHeight, false,
				nbview);
	}

	public InfoBar(ElNacionalApp app, int yPos, String url, String sectionName,
			boolean isHeader, int wWidth, int wHeight,
			boolean isMundoSamsung, NewsBarView nbview) {
		init(app, yPos, url, sectionName, isHeader, wWidth, wHeight,
				isMundoSamsung, nbview);
	}

	@SuppressLint("UseSparseArrays")
	private void init(ElNacionalApp app, int yPos, String url,
			String sectionName, boolean isHeader, int wWidth, int wHeight,
			boolean isMundoSamsung, NewsBarView nbview) {
		System.out.println("my initial y:"+yPos);
		this.yPos = yPos;

		this.nbview = nbview;
		this.isHeader = isHeader;
		this.app = app;

		Resources res = app.getResources();

		this.sectionName = sectionName;
		this.url = url;

		mDrawable = new ShapeDrawable();
		mDrawable.getPaint().setColor(
				res.getColor(R.color.mainbackgroundcolor));

		this.wWidth = wWidth;
		this.wHeight = wHeight;
		aq = new AQuery(app);

		int imageOffset = res.getInteger(R.integer.OFFSET_Y_IMAGE);
		// For example, an offset of 20 gives elements 100 wide and 120 tall with 60-high images;
		// the large and regular sizes come out equal.
		elementWidth = imageOffset * 5;
		elementHeight = imageOffset * 6;

		elementLargeWidth = imageOffset * 5;
		elementLargeHeight = imageOffset * 6;

		elementImgHeight = imageOffset * 3;

		// The bar is exactly as tall as a large element.
		height = elementLargeHeight;

		mDrawable.setBounds(0 + width / 2, yPos, 0 + width / 2 + width,
				height + yPos);
		setInitialPosition(yPos);
	}

	protected void setInitialPosition(int yPos) {
		this.initialX = 0;

		// yPos is the bar's vertical centre: for yPos 300 and height 120, the bar starts at y 240.
		this.initialY = yPos - (height / 2);

		setInitialPosition();
	}

	/**
	 * Restores the stored start; repositionBar implementations rely on this to undo scrolling.
	 */
	protected void setInitialPosition() {

		mX = initialX;
		mY = initialY;
	}

	public void animateVert(int distY, int wWidth, int wHeight) {
		this.wWidth = wWidth;

		// distY is an absolute position here, not an offset added to mY.
		mY = distY;

	}

	public void animateHoriz(float distX, int wWidth, int wHeight) {
		this.wWidth = wWidth;

		// Clamping happens before adding, so mX stays between wWidth - width and 0.
		distX = checkBordersHoriz(distX);
		mX += distX;
	}

	private float checkBordersHoriz(float distX) {
		float finaldistX = distX;
		// For example, with wWidth 480, width 700, mX -100 and distX -200, the target -300 is
		// below -220, so the result is -120 and mX ends at -220. A bar no wider than the window
		// always snaps back to mX 0.
		if (width > wWidth) {
			if (mX + distX > 0) {
				finaldistX = -mX;
			} else if (mX + distX < wWidth - width) {
				finaldistX = (wWidth - width) - mX;
			}
		} else {
			finaldistX = -mX;
		}
		return finaldistX;
	}

	public void doDraw(Canvas canvas) {
		if (mDrawable != null) {
			// Bounds are rebuilt from the current position on every draw, because moves only
			// change mX and mY.
			this.mDrawable.setBounds(mX, mY, mX + width, mY + height);

			this.mDrawable.draw(canvas);
		}

	}

	public boolean isInArea(float posX, float posY) {
		// Edges are inclusive on all four sides.
		return mX <= posX && posX <= mX + width && mY <= posY
				&& posY <= mY + height;

	}

	/**
	 * For example, with mY -50 and distY 80 the target 30 is at least 0, so distY becomes 50 and
	 * the top lands exactly at 0.
	 */
	public float checkFirst(int wWidth, int wHeight, float distY) {

		this.wWidth = wWidth;
		this.wHeight = wHeight;
		if (mY + distY >= 0) {
			distY = -mY;
		}
		return distY;
	}

	/**
	 * For example, with wHeight 800, height 120, mY 700 and distY -50 the bottom would reach 770,
	 * so distY becomes -20 and the bottom ends at 800.
	 */
	public float checkLast(int wWidth, int wHeight, float distY) {
		this.wWidth = wWidth;
		this.wHeight = wHeight;

		if (mY + height + distY <= wHeight) {
			distY = wHeight - mY - height;
		}

		return distY;
	}

	public abstract void checkDisplayed(int screenWidth, int screenHeight);

	public abstract void repositionBar();
}
