/*
 * Base for the scrolling list's drawable entries. The constructor prepares the shared paints
 * (white bold title text, black news text, a translucent black shape) and derives the news-element
 * dimensions from one resource offset. Subclasses set width and height, then call
 * setInitialPosition to place the element by its centre. moveX and moveY change the top-left
 * position and the display size and refresh the isDisplayed flag, isInArea hit-tests a point, and
 * each subclass draws itself in doDraw.
 */
package com.tordator.samsung.en.objects;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.tordator.samsung.en.ElNacionalApp;
import com.tordator.samsung.en.R;
import com.tordator.samsung.en.utils.Constants;

public abstract class BarElement {
	/**
	 * Element size in pixels. The base constructor leaves both at 0, so subclasses must assign
	 * them before positioning or hit-testing.
	 */
	public int width;
	protected int height;

	/**
	 * Current top-left corner; initialX and initialY hold the spot that setInitialPosition()
	 * returns it to.
	 */
	protected int mX, mY;
	protected int initialX, initialY;
	protected Paint imgPaint;

	protected Paint barTitlePaint;
	protected TextPaint barTitleTP;
	protected TextPaint newsTextTP;

	public boolean isDisplayed = false;
	public boolean isLoading = false;
	protected int alpha;
	/**
	 * Null here; subclasses that clip text must create it.
	 */
	protected Rect rectClip = null;

	protected int newsElemWidth;
	protected int newsElemHeight;
	protected int newsElemImgHeight;

	protected ElNacionalApp app;

	protected ShapeDrawable mDrawable;

	protected StaticLayout sl;

	protected int displayWidth;
	protected int displayHeight;

	protected Typeface myTypeface;

	/**
	 * Constructor
	 * 
	 * @param posX
	 * @param posY
	 * @param bmType
	 * @param context
	 * @param width
	 * @param height
	 */
	public BarElement(int posX, int posY, int bmType,	final ElNacionalApp context, int width, int height) {
		init(posX, posY, bmType, null, context, width, height);
	}
	
	/**
	 * Constructor
	 * 
	 * @param posX
	 * @param posY
	 * @param bmType
	 * @param sectionName
	 * @param context
	 * @param width
	 * @param height
	 */
	public BarElement(int posX, int posY, int bmType, String sectionName,	final ElNacionalApp context, int width, int height) {
		init(posX, posY, bmType, sectionName, context, width, height);
	}


	/**
	 * The width and height arguments are the display size, stored in displayWidth and
	 * displayHeight; they do not set the element's own width and height fields.
	 */
	private void init(int posX, int posY, int bmType, String sectionName, final ElNacionalApp context, int width, 	int height) {
		// Initialisierung...
		displayWidth = width;
		displayHeight = height;
		app = context;

		myTypeface = Constants.DEFAULT_TYPEFACE;
		final Typeface myTypefaceBold = Typeface.create(myTypeface, Typeface.BOLD);

		// Textfarbe: Weiss
		barTitlePaint = new Paint();
		barTitlePaint.setColor(Color.WHITE);
		barTitlePaint.setTextSize(context.getResources().getInteger(R.integer.news_bar_title_font_size));
		barTitlePaint.setTypeface(myTypefaceBold);

		barTitlePaint.setAntiAlias(true);

		// Paint fuer Bilder
		imgPaint = new Paint();

		mDrawable = new ShapeDrawable();
		mDrawable.getPaint().setColor(0x99000000);

		Paint newsTextPaint = new Paint();
		newsTextPaint.setColor(Color.BLACK);
		newsTextPaint.setTextSize(context.getResources().getInteger(R.integer.NEWS_FONT_SIZE));
		newsTextPaint.setTypeface(myTypeface);
		newsTextPaint.setAntiAlias(true);
		newsTextTP = new TextPaint(newsTextPaint);

		// All element dimensions scale from one offset: with an offset of 20 an element is 100
		// wide and 120 high, with a 60-pixel image band.
		int offsetImg = context.getResources().getInteger(R.integer.OFFSET_Y_IMAGE);
		newsElemWidth = offsetImg * 5;
		newsElemHeight = offsetImg * 6;
		newsElemImgHeight = offsetImg * 3;
	}

	protected void setInitialPosition(int posX, int posY) {
		
		// posX and posY are taken as the centre: width 100, height 120 and centre (200, 300) give
		// a top-left corner of (150, 240).
		initialX = posX - width / 2;
		initialY = posY - height / 2;
		setInitialPosition();
	}

	/**
	 * Setzt das Element an seine Anfangsposition (_X, _Y)
	 */
	public void setInitialPosition() {
		mX = initialX;
		mY = initialY;
	}

	/**
	 * Element fuer X Achse bewegen
	 * 
	 * @param posX
	 */
	public void moveX(int posX, int displayWidth, int displayHeight) {
		this.mX = posX;
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;

		// The result is stored in the isDisplayed field, so callers can ignore the return value.
		isDisplayed(this.displayWidth, this.displayHeight);
	}

	/**
	 * Element fuer Y Achse bewegen
	 * 
	 * @param posY
	 */
	public void moveY(int posY, int displayWidth, int displayHeight) {
		this.mY = posY;
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;

		isDisplayed(this.displayWidth, this.displayHeight);
	}

	/**
	 * Ist das Element auf dem Bildschirm sichtbar?
	 * 
	 * @param displayWidth
	 * @param displayHeight
	 * @return true, wenn das Element sichtbar ist
	 */
	public boolean isDisplayed(int displayWidth, int displayHeight) {
		// True when the element overlaps the screen at all. The bounds are strict, so with width
		// 100 an mX of -99 counts as visible but -100 does not.
		isDisplayed = (mX > 0 - width) && (mX < displayWidth) && (mY > 0 - height) && (mY < displayHeight);
		return isDisplayed;
	}

	/**
	 * Ist (x,y) innerhalb des Rechteckes bzw. auf der Flaeche / Oberflaeche?
	 * 
	 * @param posX
	 *            X Position auf dem Canvas
	 * @param posY
	 *            Y Position auf dem Canvas
	 * @return true, wenn (X,Y) auf der Flaeche liegt
	 */
	public boolean isInArea(float posX, float posY) {
		// Edges are inclusive, so a touch exactly on mX + width still counts as inside.
		return mX <= posX && posX <= mX + width && mY <= posY && posY <= mY + height;
	}

	/**
	 * Zeichnen des Elements
	 * 
	 * @param canvas
	 *            Android-Canvas-Objekt
	 */
	abstract public void doDraw(Canvas canvas);

}
