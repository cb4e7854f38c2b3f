/*
 * Shows one news story as a panel three quarters of the screen wide, drawn onto a Canvas the
 * caller supplies; the panel slides sideways and scrolls up and down. The constructor copies the
 * story's fields, builds the fixed-size toolbar and icon bitmaps, prepares the text layouts and
 * requests the story image. When the story has no JSON, it also requests a stream;
 * StreamToStringHandler turns that stream into a string and passes it to processStringResult,
 * which refills the same fields. mX and mY are the panel origin shared by doDraw, clicked and
 * isInArea, and the two animate methods keep it in range. prepareLayouts must run again whenever
 * the text, the width or the font size changes.
 */
package com.tordator.samsung.en.components;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import com.androidquery.AQuery;
import com.tordator.android.networking.HttpConnectionHelper;
import com.tordator.android.networking.HttpConnectionResultHelper;
import com.tordator.android.utils.Utils;
import com.tordator.samsung.en.ElNacionalApp;
import com.tordator.samsung.en.R;
import com.tordator.samsung.en.objects.News;
import com.tordator.samsung.en.utils.Constants;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Results of the network requests arrive through the two setResult overloads: one for the image
 * and one for the story stream.
 */
public class NewsDetail implements HttpConnectionResultHelper {

    public News news = null;
    /**
     * width and height are set in updateLayout; height is five screen heights, so the panel is
     * much taller than the screen and is scrolled through mY.
     */
    private int screenHeight, screenWidth, width, height;
    private String title = null;
    private Spanned content = null;
    private int textWidth;
    private String id = null;
    private Spanned autor = null, fecha = null;
    private String leyendaFoto = null;
    private String url = null;
    private Spanned wholeContent = null;
    private StaticLayout titleSl = null;
    private StaticLayout contentSl = null;
    private StaticLayout autorSl = null;
    private StaticLayout fechaSl = null;
    private StaticLayout leyendaFotoSl = null;
    /**
     * When wholeContent is non-null, doDraw draws only the title, the image and wholeContentSl.
     * The separate summary, author, date and caption layouts are used only in the other branch.
     */
    private StaticLayout wholeContentSl = null;

    /**
     * Stays true until processStringResult calls connect. While it is true and wholeContent is
     * null, doDraw shows the loading animation.
     */
    private boolean isLoading = true;

    /**
     * Zero until the first loading frame is drawn; it then holds the uptime the animation is timed
     * from.
     */
    private long moviestart;
    private ElNacionalApp app;
    private AQuery aq;
    private Bitmap bmNewsImg;
    /**
     * Holds every bitmap this constructor creates, so close can recycle them all. The story image
     * bmNewsImg is not added to it.
     */
    private ArrayList<Bitmap> bitmapsList;
    private Bitmap bmNewsHeaderToolBar, bmNewsHeaderBar, bmCloseDetailBtn, bmNewsBottomToolBar, bmShare, bmFav, bmFaved, bmEmail, bmCloseWhite;
    private int bottomBarHeight;
    private ShapeDrawable frame, bottomFrame, bottomFrameBg;
    /**
     * Panel origin on screen. mX stays within 0..screenWidth-width, and mY stays within
     * screenHeight-height..0.
     */
    private int mX;
    private int mY;
    /**
     * Reused by every paintText call instead of allocating a new Rect for each text block.
     */
    private Rect rectClip;

    /**
     * Base text size. Title and summary sizes add resource offsets to it, and the full text adds
     * 7.
     */
    private int fontSize;

    private boolean imgLoaded = false;
    private Bitmap bmDecrSizeImg;

    /**
     * updateLayout must run before mX is set, because it computes width. Its prepareLayouts call
     * cannot build the title layout yet, since title is still null at that point.
     */
    public NewsDetail(ElNacionalApp app, News newsLine, int screenWidth, int screenHeight) {
        this.app = app;
        wholeContent = newsLine.spText;
        aq = new AQuery(app);
        news = newsLine;
        content = newsLine.summary;
        leyendaFoto = newsLine.leyendaFoto;
        autor = newsLine.author;
        fecha = newsLine.fecha;
        updateLayout(screenWidth, screenHeight);

        // Starts the panel at its right-most allowed position. For example, screenWidth 800 gives
        // width 600 and mX 200.
        mX = screenWidth - width;
        mY = 0;

        bmNewsImg = null;
        bitmapsList = new ArrayList<>();

        Resources res = app.getResources();
        // The bar holds the favourite icon plus the bar padding above and below it.
        bottomBarHeight = res.getInteger(R.integer.icon_fav_height) + res.getInteger(R.integer.detail_bottom_bar_padding) * 2;

        // This bitmap is three quarters of the panel wide, and doDraw places it at width/4, so it
        // ends at the panel's right edge.
        bmNewsBottomToolBar = Utils.makeBitmapCopy(res, R.drawable.fondo_azul, (this.width * 3) / 4, bottomBarHeight);
        bitmapsList.add(bmNewsBottomToolBar);

        bmNewsHeaderToolBar = Utils.makeBitmapCopy(res, R.drawable.fondo_gris, this.width, res.getInteger(R.integer.detail_top_toolbar_height) + res.getInteger(R.integer.detail_top_toolbar_padding) * 2);
        bitmapsList.add(bmNewsHeaderToolBar);

        bmNewsHeaderBar = Utils.makeBitmapCopy(res, R.drawable.barrita, this.width, res.getInteger(R.integer.DETAIL_TOP_BAR_HEIGHT));
        bitmapsList.add(bmNewsHeaderBar);

        bmCloseDetailBtn = Utils.makeBitmapCopy(res, R.drawable.collections_view_as_grid, res.getInteger(R.integer.DETAIL_TOP_TOOLBAR_CLOSE_BTN_WH), res.getInteger(R.integer.DETAIL_TOP_TOOLBAR_CLOSE_BTN_WH));
        bitmapsList.add(bmCloseDetailBtn);

        bmShare = Utils.makeBitmapCopy(res, R.drawable.social_share, res.getInteger(R.integer.icon_share_width), res.getInteger(R.integer.icon_share_height));
        bitmapsList.add(bmShare);

        bmFav = Utils.makeBitmapCopy(res, R.drawable.rating_not_important, res.getInteger(R.integer.icon_fav_width), res.getInteger(R.integer.icon_fav_height));
        bitmapsList.add(bmFav);

        bmFaved = Utils.makeBitmapCopy(res, R.drawable.rating_important, res.getInteger(R.integer.icon_fav_width), res.getInteger(R.integer.icon_fav_height));
        bitmapsList.add(bmFaved);

        bmEmail = Utils.makeBitmapCopy(res, R.drawable.content_email, res.getInteger(R.integer.icon_email_width), res.getInteger(R.integer.icon_email_height));
        bitmapsList.add(bmEmail);

        bmCloseWhite = Utils.makeBitmapCopy(res, R.drawable.collections_view_as_grid_white, res.getInteger(R.integer.icon_email_width), res.getInteger(R.integer.icon_email_height));
        bitmapsList.add(bmCloseWhite);

        fontSize = app.getResources().getInteger(R.integer.DETAIL_MAIN_FONT_SIZE);

        frame = new ShapeDrawable();
        frame.getPaint().setColor(Color.WHITE);
        bottomFrame = new ShapeDrawable();
        bottomFrame.getPaint().setColor(0xDD999999);
        bottomFrameBg = new ShapeDrawable();
        bottomFrameBg.getPaint().setColor(0xFF999999);

        rectClip = new Rect();

        // title is set here, after updateLayout, so this prepareLayouts call is the first one that
        // builds titleSl.
        title = newsLine.text;
        url = newsLine.url;
        prepareLayouts();
        // The bitmap arrives in setResult(Bitmap, String, Integer), which scales it into
        // bmNewsImg.
        HttpConnectionHelper.getBitmap(newsLine.imageURL, app, this, 0);
        // A News that holds only an id (opened from the widget) fetches its story first.
        if (newsLine.getJSONString() == null) {
            // The response reaches setResult(InputStream, Integer) and, through
            // StreamToStringHandler, processStringResult.
            HttpConnectionHelper.getStream("http://news-feed.example/rss/mobileall/latest/json/?contentType=NWS&limit=1&id=" + newsLine.id, app, this, 0);
        }
    }

    /**
     * For example, screenWidth 800 with a horizontal offset of 20 gives width 600 and textWidth
     * 560. The layouts are rebuilt because textWidth may have changed; mX is not adjusted here.
     */
    public void updateLayout(int screenWidth, int screenHeight) {
        width = (screenWidth * 3) / 4;
        height = screenHeight * 5;

        textWidth = width - app.getResources().getInteger(R.integer.DETAIL_OFFSET_X_IMGTEXT) * 2;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        prepareLayouts();
    }

    public void animateHoriz(float dx) {
        dx = checkBordersHoriz(dx);
        mX += dx;
    }

    /**
     * Shrinks dx so that mX + dx stays within 0..screenWidth-width. For example, mX 50 and dx -80
     * returns -50, so mX ends at 0.
     */
    private float checkBordersHoriz(float dx) {
        if (mX + dx < 0) {
            dx = -mX;
        } else if (mX + dx > screenWidth - width)
            dx = screenWidth - width - mX;
        return dx;
    }

    /**
     * Clamps the scroll so the panel top never goes below the screen top and its bottom never
     * rises above the screen bottom. For example, screenHeight 1000 and height 5000 give a lower
     * limit of -4000, so mY -3900 with dy -200 ends at -4000.
     */
    public void animateVert(int dy) {

        mY += dy;
        if (mY > 0) {
            mY = 0;
        } else if (mY < screenHeight - height) {
            mY = screenHeight - height;
        }
    }

    /**
     * Draws the scrolling content first, then the header and the bottom toolbar at fixed screen y,
     * so the bars cover any text scrolled beneath them. Any exception is printed and drops the
     * rest of that frame.
     */
    public void doDraw(Canvas canvas) {
        try {
            Resources res = app.getResources();
            int minX, blockHeight, imgOffsetX, imgOffsetY, offsetY;

            minX = res.getInteger(R.integer.DETAIL_OFFSET_X_IMGTEXT);
            imgOffsetY = res.getInteger(R.integer.DETAIL_OFFSET_Y_IMAGE);

            // x positions include mX here, while y positions passed to paintText are relative to
            // the panel, because paintText adds mY itself.
            minX += mX;

            // Height of the top bar plus the padded toolbar; content starts below it.
            offsetY = res.getInteger(R.integer.DETAIL_TOP_BAR_HEIGHT) + res.getInteger(R.integer.detail_top_toolbar_padding) * 2 + res.getInteger(R.integer.detail_top_toolbar_height);

            frame.setBounds(mX, mY, mX + width, mY + height);
            frame.draw(canvas);

            // Moves down by the image height only once bmNewsImg exists, so the full text shifts
            // down when the image arrives.
            int currentFinalY = imgOffsetY * 2;
            if (wholeContent != null) {
                if (title != null) paintText(canvas, minX, offsetY + res.getInteger(R.integer.DETAIL_OFFSET_Y_IMGTITLE), textWidth, res.getInteger(R.integer.DETAIL_IMGTITLE_HEIGHT), titleSl);

                imgOffsetX = (width - res.getInteger(R.integer.DETAIL_IMG_WIDTH)) / 2 + mX;
                if (bmNewsImg != null) {
                    currentFinalY += res.getInteger(R.integer.DETAIL_IMG_HEIGHT);
                    canvas.drawBitmap(bmNewsImg, imgOffsetX, mY + offsetY + res.getInteger(R.integer.DETAIL_OFFSET_Y_IMAGE), null);
                }
                paintText(canvas, minX, offsetY + currentFinalY, textWidth, height - (mY + res.getInteger(R.integer.DETAIL_OFFSET_Y_IMGTITLE)) - 5, wholeContentSl);
            } else if (isLoading) {
                long now = SystemClock.uptimeMillis();
                // relTime loops the animation. For example, duration 1000 and 2350 ms elapsed
                // gives 350.
                if (moviestart == 0) moviestart = now;
                int relTime = (int) ((now - moviestart) % Constants.LOADING_ANIMATION_WHITE.duration());
                Constants.LOADING_ANIMATION_WHITE.setTime(relTime);
                Constants.LOADING_ANIMATION_WHITE.draw(canvas, mX + width / 2 - Constants.LOADING_ANIMATION_WHITE.width() / 2, mY + height / 10 - Constants.LOADING_ANIMATION_WHITE.height() / 2);
            } else {
                imgOffsetX = (width - res.getInteger(R.integer.DETAIL_IMG_WIDTH)) / 2 + mX;
                if (bmNewsImg != null) canvas.drawBitmap(bmNewsImg, imgOffsetX, mY + offsetY + res.getInteger(R.integer.DETAIL_OFFSET_Y_IMAGE), null);

                if (title != null) {
                    paintText(canvas, minX, offsetY + res.getInteger(R.integer.DETAIL_OFFSET_Y_IMGTITLE), textWidth, res.getInteger(R.integer.DETAIL_IMGTITLE_HEIGHT), titleSl);

                    // From here offsetY moves down past each block in turn (caption if present,
                    // then author, then date), so the summary starts below them.
                    offsetY += res.getInteger(R.integer.DETAIL_OFFSET_Y_IMGTEXT);

                    if (leyendaFoto != null) {
                        paintText(canvas, imgOffsetX, offsetY, res.getInteger(R.integer.DETAIL_IMG_WIDTH), res.getInteger(R.integer.DETAIL_IMGTITLE_HEIGHT), leyendaFotoSl);
                        offsetY += res.getInteger(R.integer.DETAIL_LEYENDAIMG_HEIGHT);
                    }

                    paintText(canvas, minX, offsetY, textWidth, res.getInteger(R.integer.DETAIL_AUTORTEXT_HEIGHT), autorSl);
                    offsetY += res.getInteger(R.integer.DETAIL_AUTORTEXT_HEIGHT);

                    paintText(canvas, minX, offsetY, textWidth, res.getInteger(R.integer.DETAIL_AUTORTEXT_HEIGHT), fechaSl);
                    offsetY += res.getInteger(R.integer.DETAIL_AUTORTEXT_HEIGHT);

                    // The summary's clip reaches down to the bottom of the panel.
                    paintText(canvas, minX, offsetY, textWidth, height - (mY + offsetY) - 5, contentSl);
                }
            }

            int offsetIcons = res.getInteger(R.integer.DETAIL_BOTTOM_TOOLBAR_MARGIN_BOTTOM);

            int bmShareWidth = res.getInteger(R.integer.icon_share_width);
            int bmFavWidth = res.getInteger(R.integer.icon_fav_width);
            int bmEmailWidth = res.getInteger(R.integer.icon_email_width);
            int interspace = res.getInteger(R.integer.detail_bottom_bar_icon_interspace);
            int offsetBottomBarX = (width / 4);
            int offsetTopBarY = res.getInteger(R.integer.DETAIL_TOP_BAR_HEIGHT) + res.getInteger(R.integer.detail_top_toolbar_padding);

            // Drawn at y 0 with no mY offset, so the header stays fixed while the content scrolls.
            if (Utils.isBitmapAvailable(bmNewsHeaderBar)) canvas.drawBitmap(bmNewsHeaderBar, mX, 0, null);
            if (Utils.isBitmapAvailable(bmNewsHeaderToolBar)) canvas.drawBitmap(bmNewsHeaderToolBar, mX, 0 + res.getInteger(R.integer.DETAIL_TOP_BAR_HEIGHT), null);

            if (Utils.isBitmapAvailable(bmCloseDetailBtn)) canvas.drawBitmap(bmCloseDetailBtn, mX + res.getInteger(R.integer.detail_bottom_bar_icon_interspace), offsetTopBarY, null);

            // A white strip across the full panel width behind the bottom bar, from blockHeight to
            // the screen bottom.
            ShapeDrawable sd = new ShapeDrawable();
            sd.getPaint().setColor(Color.WHITE);
            blockHeight = (screenHeight - (bottomBarHeight + offsetIcons * 2));
            sd.setBounds(mX, blockHeight, mX + width, screenHeight);
            sd.draw(canvas);

            if (Utils.isBitmapAvailable(bmNewsBottomToolBar)) {
                canvas.drawBitmap(bmNewsBottomToolBar, mX + offsetBottomBarX, (screenHeight - (bottomBarHeight + offsetIcons)), null);
            }

            // Icon top is the bar's top plus the bar padding.
            offsetY = screenHeight + res.getInteger(R.integer.detail_bottom_bar_padding) - (bottomBarHeight + offsetIcons);

            if (Utils.isBitmapAvailable(bmShare)) canvas.drawBitmap(bmShare, mX + offsetBottomBarX + interspace, offsetY, null);

            // Favourite state is read from the app on every frame, so a toggle in clickedFav shows
            // on the next draw.
            if (app.isFavorite(news.getJSONString())) {
                if (Utils.isBitmapAvailable(bmFaved)) canvas.drawBitmap(bmFaved, mX + offsetBottomBarX + bmShareWidth + interspace * 2, offsetY, null);
            } else {
                if (Utils.isBitmapAvailable(bmFav)) canvas.drawBitmap(bmFav, mX + offsetBottomBarX + bmShareWidth + interspace * 2, offsetY, null);
            }

            if (Utils.isBitmapAvailable(bmEmail))
                canvas.drawBitmap(bmEmail, mX + offsetBottomBarX + bmShareWidth + bmFavWidth + interspace * 3, offsetY, null);

            if (Utils.isBitmapAvailable(bmCloseWhite))
                canvas.drawBitmap(bmCloseWhite, mX + offsetBottomBarX + bmShareWidth + bmFavWidth + bmEmailWidth + interspace * 4, offsetY, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the canvas origin to (x, mY + y) and clips to a w×h box before drawing. save and
     * restore keep that translation and clip from affecting later drawing. A null layout draws
     * nothing.
     */
    private void paintText(Canvas canvas, int x, int y, int w, int h, StaticLayout sl) {
        rectClip.set(0, 0, w, h);
        canvas.save();
        canvas.translate(x, mY + y);
        canvas.clipRect(rectClip);
        if (sl != null)
            sl.draw(canvas);
        canvas.restore();
    }

    private void connect() {
        isLoading = false;
    }

    /**
     * Icons are tested in the same left-to-right order doDraw uses (share, favourite, email,
     * close), and the first hit wins. Both close buttons call closeDetail.
     */
    public void clicked(float x, float y) {
        Resources res = app.getResources();
        int interspace = res.getInteger(R.integer.detail_bottom_bar_icon_interspace);
        int offsetBottomBarX = (width / 4);
        int minX = mX + offsetBottomBarX + interspace;
        // Bottom edge of the icons. For an icon as tall as the favourite icon, minY minus its
        // height equals the icon y used in doDraw.
        int minY = screenHeight - (res.getInteger(R.integer.detail_bottom_bar_padding) + res.getInteger(R.integer.DETAIL_BOTTOM_TOOLBAR_MARGIN_BOTTOM));

        if (isBitmapClicked(minX, minY - bmShare.getHeight(), x, y, bmShare)) {
            shareLink();
        } else if (isBitmapClicked(minX + bmShare.getWidth() + interspace, minY - bmFav.getHeight(), x, y, bmFav)) {
            clickedFav();
        } else if (isBitmapClicked(minX + bmShare.getWidth() + bmFav.getWidth() + interspace * 2, minY - bmEmail.getHeight(), x, y, bmEmail)) {
            sendEmail();
        } else if (isBitmapClicked(minX + bmShare.getWidth() + bmFav.getWidth() + bmEmail.getWidth() + interspace * 3, minY - bmCloseWhite.getHeight(), x, y, bmCloseWhite)) {
            app.closeDetail();
        } else if (isBitmapClicked(mX + interspace, res.getInteger(R.integer.DETAIL_TOP_BAR_HEIGHT) + res.getInteger(R.integer.detail_top_toolbar_padding), x, y, bmCloseDetailBtn)) {
            app.closeDetail();
        }
    }

    /**
     * The hit box is the bitmap's bounds widened by the padding on every side, with strict
     * comparisons. For example, minX 100, width 40 and padding 10 accept x from just above 90 to
     * just below 150.
     */
    private boolean isBitmapClicked(int minX, int minY, float x, float y, Bitmap bm) {
        int padding = app.getResources().getInteger(R.integer.detail_bottom_bar_click_padding);
        return (minX - padding < x && x < minX + bm.getWidth() + padding && minY - padding < y && y < minY + bm.getHeight() + padding);
    }

    /**
     * The message/rfc822 type limits the chooser to mail apps; the body is the story's url.
     */
    private void sendEmail() {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Han compartido una noticia con usted");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
        app.startActivity(Intent.createChooser(emailIntent, app.getString(R.string.share_msg_title)));
    }

    /**
     * Favourites are keyed by the story's JSON string, and the same key is read in doDraw to pick
     * the icon.
     */
    private void clickedFav() {
        if (app.isFavorite(news.getJSONString())) {
            app.removeFavorite(news.getJSONString());
            app.makeToast(app.getString(R.string.fav_removed));
        } else {
            app.addFavorite(news.getJSONString());
            app.makeToast(app.getString(R.string.fav_added));
        }
    }

    private void shareLink() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Han compartido una noticia con usted");
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        app.startActivity(Intent.createChooser(shareIntent, app.getString(R.string.share_msg_title)));
    }

    /**
     * Each step is capped by the resource maximum and rebuilds all layouts at the new size.
     */
    private void increaseFont() {
        if (fontSize < app.getResources().getInteger(R.integer.DETAIL_MAIN_FONT_SIZE_MAX)) {
            fontSize++;
            prepareLayouts();
        }
    }

    /**
     * The mirror of increaseFont, bounded below by the resource minimum.
     */
    private void decreaseFont() {
        if (fontSize > app.getResources().getInteger(R.integer.DETAIL_MAIN_FONT_SIZE_MIN)) {
            fontSize--;
            prepareLayouts();
        }
    }

    /**
     * Holds the panel only weakly, so a string that arrives after the panel has been collected is
     * dropped.
     */
    static class StreamToStringHandler extends Handler {
        private final WeakReference<NewsDetail> mDetail;

        StreamToStringHandler(NewsDetail detail) {
            mDetail = new WeakReference<NewsDetail>(detail);
        }

        @Override
        public void handleMessage(Message msg) {
            NewsDetail detail = mDetail.get();
            if (detail != null) {
                detail.processStringResult((String) msg.obj);
            }
        }
    }

    /**
     * Takes the story from the fetched JSON array, fills the panel as the constructor does, ends
     * the loading and fetches the story's image.
     */
    private void processStringResult(String result) {
        // If parsing fails, news keeps its previous value, and the fields below are refilled from
        // that story.
        try {
            news = new News(new JSONArray(result).getJSONObject(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        wholeContent = news.spText;
        content = news.summary;
        leyendaFoto = news.leyendaFoto;
        autor = news.author;
        fecha = news.fecha;
        title = news.text;
        url = news.url;
        // Clearing isLoading stops the loading animation on the next doDraw.
        connect();
        prepareLayouts();
        // A second image request, now using the image URL of the fetched story.
        HttpConnectionHelper.getBitmap(news.imageURL, app, this, 0);
    }

    @Override
    public void setResult(Bitmap image, String filename, Integer id) {
        Log.d("AAABBB", "getting image detail");
        // The image is scaled to the fixed slot size, and the source bitmap is released right
        // away unless it already had that size. A null image leaves the slot empty.
        if (image != null) {
            bmNewsImg = Bitmap.createScaledBitmap(image, app.getResources().getInteger(R.integer.DETAIL_IMG_WIDTH), app.getResources().getInteger(R.integer.DETAIL_IMG_HEIGHT), true);
            if (bmNewsImg != image) image.recycle();
            imgLoaded = true;
        }
    }

    @Override
    public void setResult(InputStream in, Integer id) {
        // A null stream is ignored. The handler is created here with no Looper argument, so it is
        // bound to the calling thread's Looper.
        if (in != null) {
            Utils.getStringFromStream(new StreamToStringHandler(this), in);
        }
    }

    /**
     * Builds a layout only for each non-null field; a null field keeps its previous layout. The
     * title wraps 15 pixels narrower than textWidth, and the full text uses fontSize + 7 (for
     * example, 20 becomes 27).
     */
    private void prepareLayouts() {
        Paint myPaint = new Paint();
        myPaint.setTypeface(Constants.DEFAULT_TYPEFACE);
        myPaint.setAntiAlias(true);

        if (title != null) {
            myPaint.setColor(0xFF0069AD);
            myPaint.setTextSize(fontSize + app.getResources().getInteger(R.integer.detail_font_size_title_diff));
            TextPaint myTextPaint = new TextPaint(myPaint);
            titleSl = new StaticLayout(title, myTextPaint, textWidth - 15, Layout.Alignment.ALIGN_NORMAL, 1.f, 0.0f, false);
        }
        if (content != null) {
            myPaint.setColor(Color.BLACK);
            myPaint.setTextSize(fontSize + app.getResources().getInteger(R.integer.detail_font_size_content_diff));
            TextPaint myTextPaint = new TextPaint(myPaint);
            contentSl = new StaticLayout(content, myTextPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.f, 0.0f, false);
        }
        if (autor != null) {
            myPaint.setColor(Color.BLACK);
            myPaint.setTextSize(fontSize);
            TextPaint myTextPaint = new TextPaint(myPaint);
            autorSl = new StaticLayout(autor, myTextPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.f, 0.0f, false);
        }
        if (fecha != null) {
            myPaint.setColor(Color.BLACK);
            myPaint.setTextSize(fontSize);
            TextPaint myTextPaint = new TextPaint(myPaint);
            fechaSl = new StaticLayout(fecha, myTextPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.f, 0.0f, false);
        }
        if (leyendaFoto != null) {
            myPaint.setColor(Color.BLACK);
            myPaint.setTextSize(fontSize);
            TextPaint myTextPaint = new TextPaint(myPaint);
            leyendaFotoSl = new StaticLayout(leyendaFoto, myTextPaint, app.getResources().getInteger(R.integer.DETAIL_IMG_WIDTH), Layout.Alignment.ALIGN_NORMAL, 1.f, 0.0f, false);
        }
        if (wholeContent != null) {
            myPaint.setColor(Color.BLACK);
            myPaint.setTextSize(fontSize + 7);
            TextPaint myTextPaint = new TextPaint(myPaint);
            wholeContentSl = new StaticLayout(wholeContent, myTextPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.f, 0.0f, false);
        }
    }

    /**
     * Tests the whole panel with inclusive bounds, including the part scrolled off screen, since
     * height spans five screens.
     */
    public boolean isInArea(float x, float y) {
        return (mX <= x && x <= mX + width && mY <= y && y <= mY + height);
    }

    public void close() {
        recycleImgs();
    }

    private void recycle(Bitmap bm) {
        if (bm != null && !bm.isRecycled()) bm.recycle();
    }

    /**
     * Bitmaps already recycled are skipped, and the list is cleared, so a second close does
     * nothing.
     */
    private void recycleImgs() {
        for (Bitmap bm : bitmapsList) {
            if (!bm.isRecycled()) bm.recycle();
        }
        bitmapsList.clear();
    }
}
