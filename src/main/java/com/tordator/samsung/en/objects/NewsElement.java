/*
 * Draws one news tile in the list: a coloured frame bitmap, the story image fading in, the title
 * text clipped below the image, the section name above it, and a loading animation while the image
 * is fetched. The caller assigns news, calls prepareLayouts to build the title layout, sets
 * isLoading, and later hands over the bitmap through setBmNewsImg; clearImg releases it again. The
 * imgLoaded flag decides whether this element may recycle the bitmap it was given.
 */
package com.tordator.samsung.en.objects;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;

import com.tordator.samsung.en.ElNacionalApp;
import com.tordator.samsung.en.R;
import com.tordator.samsung.en.utils.Constants;

import java.util.Locale;

public class NewsElement extends BarElement {

	public boolean imgLoaded = false;
	private Bitmap bmFrame;
	private Bitmap bmNewsImg; 
	
	public News news;
	private boolean isLarge;

	public NewsElement(int posX, int posY, int bmType, final ElNacionalApp context, int width, int height) {
		super(posX, posY, bmType, null, context, width, height);
		init(posX,posY, bmType);
	}

	private void init(int posX, int posY, int bmType) {
		isLarge = false;

		Resources res = app.getResources();

		// bmType picks the frame: 1 grey and 3 orange are small, 2 blue and 4 orange are large.
		// Any other value leaves bmFrame null and width and height at 0, so no frame is drawn.
		if( bmType == 1 ){
			bmFrame = Constants.BITMAP_NEWS_ELEMENT_GREY_SMALL;
			width = newsElemWidth; height = newsElemHeight;
		} else if( bmType == 3 ){
			bmFrame = Constants.BITMAP_NEWS_ELEMENT_ORANGE_SMALL;
			width = newsElemWidth; height = newsElemHeight;
		} else if( bmType == 2 ){
			isLarge = true;
			bmFrame = Constants.BITMAP_NEWS_ELEMENT_BLUE_LARGE;
			width = newsElemWidth; height = newsElemHeight;
		} else if( bmType == 4 ){
			isLarge = true;
			bmFrame = Constants.BITMAP_NEWS_ELEMENT_ORANGE_LARGE;
			width = newsElemWidth; height = newsElemHeight;
		}

		// Anfangsposition des Listenelements setzen
		setInitialPosition(posX, posY);
		// Computes the visibility flag once from the display size given to the constructor, so
		// setBmNewsImg has a current flag to check before any move call.
		isDisplayed(displayWidth, displayHeight); // Displayed initialisieren

		if( isLarge ){
			// The clip is the area left under the image band. With an offset of 20 its height is
			// 120 - 60 - 20 - OFFSET_Y_IMGTEXT, that is 40 minus the text offset, which limits how
			// many title lines show.
			rectClip = new Rect(0, 0, width, height - newsElemImgHeight - res.getInteger(R.integer.OFFSET_Y_IMAGE) -  res.getInteger(R.integer.OFFSET_Y_IMGTEXT));
		} else {
			rectClip = new Rect(0, 0, width, height - newsElemImgHeight - res.getInteger(R.integer.OFFSET_Y_IMAGE) -  res.getInteger(R.integer.OFFSET_Y_IMGTEXT));
		}
	}

	/**
	 * Uptime at which the loading animation first drew; 0 means it has not started.
	 */
	private long moviestart;
	
	@Override
	public void doDraw(Canvas canvas) {
		final int mIW = Constants.NEWS_ELEMENT_IMG_WIDTH;

		Resources res = app.getResources();
		
		if( bmFrame != null && !bmFrame.isRecycled() )
			canvas.drawBitmap(bmFrame, mX, mY, null);

		int iPosLoadingX = 0, iPosLoadingY = 0;
		if( isLarge ){
			iPosLoadingX = mX + mIW / 2;
			iPosLoadingY = mY + res.getInteger(R.integer.OFFSET_Y_IMAGE) + newsElemImgHeight / 2;

			if( bmNewsImg != null ){
			
				// Each frame raises alpha by 15 from the 0 that setBmNewsImg sets, so the image is
				// fully opaque after 17 frames and then stays at 255.
				if( alpha >= 255 )
					alpha = 255;
				else 
					alpha += 15;
			
				imgPaint.setAlpha(alpha);
				if( bmNewsImg != null && !bmNewsImg.isRecycled() )
					canvas.drawBitmap(bmNewsImg, mX, mY + res.getInteger(R.integer.OFFSET_Y_IMAGE), imgPaint);
			}
	
			if( sl != null ){
				canvas.save();
				// The text origin sits below the image band, and rectClip is applied in these
				// translated coordinates.
				canvas.translate(mX + res.getInteger(R.integer.OFFSET_X_IMGTEXT), mY + newsElemImgHeight + res.getInteger(R.integer.OFFSET_Y_IMAGE) + res.getInteger(R.integer.OFFSET_Y_IMGTEXT));
				canvas.clipRect(rectClip);
				sl.draw(canvas);
				canvas.restore();
			}
		} else {
			
			iPosLoadingX = mX + mIW / 2;
			iPosLoadingY = mY + res.getInteger(R.integer.OFFSET_Y_IMAGE) + newsElemImgHeight/2;
			

			if( bmNewsImg != null && !bmNewsImg.isRecycled() ){
			
				if( alpha >= 255 )
					alpha = 255;
				else 
					alpha += 15;
				
				imgPaint.setAlpha(alpha);
				
				canvas.drawBitmap(bmNewsImg, mX, mY + res.getInteger(R.integer.OFFSET_Y_IMAGE), imgPaint);
			}

			if( sl != null ){
				canvas.save();
				canvas.translate(mX + res.getInteger(R.integer.OFFSET_X_IMGTEXT), mY + newsElemImgHeight + res.getInteger(R.integer.OFFSET_Y_IMAGE) + res.getInteger(R.integer.OFFSET_Y_IMGTEXT));
				canvas.clipRect(rectClip);
				sl.draw(canvas);
				canvas.restore();
			}

		}
		
		if( news != null && news.sectionName != null )
			canvas.drawText(news.sectionName.toUpperCase(Locale.getDefault()), mX + res.getInteger(R.integer.OFFSET_X_NAME), mY + res.getInteger(R.integer.OFFSET_Y_IMAGE) * 2 / 3, barTitlePaint);
		
		
		if( isLoading ) {
            final long now = SystemClock.uptimeMillis();
            if (moviestart == 0) { // first time
                    moviestart = now;
            }
								// get current animation time
            int relTime = (int) ((now - moviestart) % Constants.LOADING_ANIMATION.duration());
            Constants.LOADING_ANIMATION.setTime(relTime);
            Constants.LOADING_ANIMATION.draw(canvas, iPosLoadingX-Constants.LOADING_ANIMATION.width()/2, iPosLoadingY-Constants.LOADING_ANIMATION.height()/2);
		}
		
	}

	public void setBmNewsImg(Bitmap bmNewsImg) {
		// Only a visible element keeps the bitmap. An invisible one recycles it when imgLoaded is
		// set and otherwise just drops it. Either way the fade restarts from 0 and loading ends.
		if( isDisplayed )
			this.bmNewsImg = bmNewsImg;
		else if( imgLoaded )
			bmNewsImg.recycle();
		
		alpha = 0;
		isLoading = false;
	}

	public Bitmap getBmNewsImg(){
		return bmNewsImg;
	}
	
	public void clearImg(){
		if( bmNewsImg != null && imgLoaded ){
			Bitmap bm = bmNewsImg;
			// The field is cleared before recycling so that later draws find no bitmap instead of
			// a recycled one.
			bmNewsImg = null;
			bm.recycle();
		}
	}

	/**
	 * Needs news to be set. Builds the title layout at the tile width minus the text offset on
	 * both sides, and leaves sl unchanged when the story has no title.
	 */
	public void prepareLayouts(){
		if( news.text != null ) {
			if( isLarge )
				sl = new StaticLayout(news.text, newsTextTP, width - app.getResources().getInteger(R.integer.OFFSET_X_IMGTEXT) * 2, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
			else
				sl = new StaticLayout(news.text, newsTextTP, width - app.getResources().getInteger(R.integer.OFFSET_X_IMGTEXT) * 2, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false); 
		}
	}
}
