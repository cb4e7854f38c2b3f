/*
 * Draws a solid-colour bar as a list entry. It takes the news-element height and the full display
 * width, is centred on the given position through BarElement, and fills its rectangle on every
 * draw.
 */
package com.tordator.samsung.en.objects;

import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;

import com.tordator.samsung.en.ElNacionalApp;

public class AdsElement extends BarElement {

	public boolean imgLoaded = false;

	private ShapeDrawable frame;

	public News news;
	
	public AdsElement(int posX, int posY, int bmType, final ElNacionalApp context, int width, int height) {
		super(posX, posY, bmType, context, width, height);
		init(posX,posY, bmType);
	}

	/**
	 * Width and height must be set before setInitialPosition, because that call centres the
	 * element by subtracting half of each.
	 */
	private void init(int posX, int posY, int bmType) {
		
		// Dimension des Listenelements
		height = newsElemHeight; width = displayWidth; 

		// Anfangsposition des Listenelements setzen
		setInitialPosition(posX, posY);

		// Hintergrund
		frame = new ShapeDrawable();
		frame.getPaint().setColor(0xFF0065A8);
    }


	@Override
	public void doDraw(Canvas canvas) {
		int startPosYFrame = mY;

		canvas.save();
		
		// The right edge is displayWidth rather than mX + width, so the frame reaches the screen's
		// right side wherever mX is.
		frame.setBounds(mX, startPosYFrame, displayWidth, startPosYFrame + height);
		frame.draw(canvas);
		
		canvas.restore();
		
	}


}
