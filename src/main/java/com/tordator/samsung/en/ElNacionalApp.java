/*
 * Main screen that shows a dated header, loads saved favourites, builds the image cache and shared
 * fonts and animations, and then hosts a NewsBarView. startup, which creates the view and the
 * loading widgets, runs either at once or from the attention dialog's button. Many methods
 * therefore check nbView for null. Favourites use the same file and two-list scheme as the detail
 * screen, and onActivityResult reloads them after that screen returns. Changes to favourites are
 * pushed back into nbView so its favourites bar matches the list.
 */
package com.tordator.samsung.en;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Movie;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.view.menu.MenuWrapper;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.tordator.android.utils.File;
import com.tordator.android.utils.Utils;
import com.tordator.samsung.en.components.NewsBarView;
import com.tordator.samsung.en.objects.News;
import com.tordator.samsung.en.utils.Constants;

import java.util.ArrayList;
import java.util.Locale;

import org.holoeverywhere.app.Dialog;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.Toast;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import uk.co.senab.bitmapcache.BitmapLruCache;

@SuppressLint("DefaultLocale")
public class ElNacionalApp extends org.holoeverywhere.app.Activity {

	private ElNacionalApp _this;

	/**
	 * Created only in startup, so it is null while the attention dialog is still open.
	 */
	private NewsBarView nbView;

	/**
	 * Parallel lists of JSON strings and their News objects, stored in the same file the detail
	 * screen writes.
	 */
	private ArrayList<News> favsList;
	private ArrayList<String> favsStringList;
	
	private RelativeLayout newsLayout;

	public RelativeLayout loadingLayout;
	public RelativeLayout headerLayout;

	private ImageButton refreshBtn;
	private ProgressBar refreshPb;
	

	public int notifBarHeight;

	private Drawable loadingImgP;
	private Drawable loadingImgL;

	private boolean loadedBanner = false;

	/**
	 * Whether the attention dialog is shown, read from the "has_shown_dialog" file entry in init.
	 */
	private Boolean showAlert = true;

	/**
	 * Request code checked in onActivityResult to tell when the detail screen has returned.
	 */
	public int DETAIL_ACTIVITY_ID = 1;
	
	/**
	 * Image cache built in setupCache; public so other classes can reach it through this activity.
	 */
	public BitmapLruCache mCache;
	
	public int CONNECTION_OK = 200;
	public int CONNECTION_ERROR = 1;
	public int CONNECTION_ERROR_NOJSON = -101;
	public int CONNECTION_ERROR_NOCONNECT = -102;
	
	private boolean refreshFavs = false;


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        init();
    }

	/**
	 * Runs once from onCreate. Everything before the dialog logic is set up regardless of whether
	 * startup runs now or later.
	 */
	private void init() {
		
		
		_this = ElNacionalApp.this;
		
		final ActionBar aBar = getSupportActionBar();
		if (aBar != null) {
			aBar.hide();
		}
		
		Utils.initCommonViewParams(_this);
		
		Locale spanishLC = new Locale("es", "ES");
		
		// The header clock uses a fixed Caracas time zone and Spanish locale, not the device
		// settings.
		DateTimeZone zone = DateTimeZone.forID("America/Caracas");
		DateTime dt = new DateTime(zone);
		DateTimeFormatter dayFormatter = DateTimeFormat.forPattern(" dd 'de' MMMM 'de' yyyy ").withLocale(spanishLC);
		DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("hh:mm a ").withLocale(spanishLC);
		
		
		((org.holoeverywhere.widget.TextView) findViewById(R.id.header_date_tv)).setText(timeFormatter.print(dt));
		((org.holoeverywhere.widget.TextView) findViewById(R.id.header_info_tv)).setText(dayFormatter.print(dt).toUpperCase(spanishLC));
		
		setupCache();
		
		loadFavorites();
		
		
		
		// Initialize Statics
		Constants.DEFAULT_TYPEFACE = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		Constants.DEFAULT_TYPEFACE_BOLD = Typeface.create(Constants.DEFAULT_TYPEFACE, Typeface.BOLD_ITALIC);
		
		Constants.LOADING_ANIMATION = Movie.decodeStream(getResources().openRawResource(R.drawable.ajax_loader));
		Constants.LOADING_ANIMATION_WHITE = Movie.decodeStream(getResources().openRawResource(R.drawable.ajax_loader_white));
	

		// Loading BG images
		Resources res = getResources();
		// Both orientation backgrounds are loaded once so onConfigurationChanged can switch
		// between them without another resource lookup.
		loadingImgP = res.getDrawable(R.drawable.fondo_cargador);
		loadingImgL = res.getDrawable(R.drawable.fondo_cargador_lan);

		notifBarHeight = 0;

		headerLayout = (RelativeLayout) findViewById(R.id.header_container);

		// A missing entry reads as null and is treated as true, so the dialog is shown until the
		// user ticks the box.
		Boolean alertAllowed = File.readBoolFromFile(_this,
				"has_shown_dialog");
		if (alertAllowed == null) {
			alertAllowed = true;
		}
		showAlert = alertAllowed;
			
		// Once the user has ticked the box, startup() runs at once. Otherwise it runs only from
		// this dialog's button, and until the user presses it, nbView, loadingLayout and the
		// refresh widgets stay unset. The dialog cannot be cancelled, so the button is the only
		// way out.
		final Dialog attentionAlert = new Dialog(_this);
		attentionAlert.setContentView(R.layout.connect);
		attentionAlert.setCancelable(false);
		attentionAlert.setCanceledOnTouchOutside(false);
		attentionAlert.setTitle(getString(R.string.attention));
		Button salir = (Button) attentionAlert.findViewById(R.id.btn_salir);
		salir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CheckBox notshow = (CheckBox) attentionAlert
						.findViewById(R.id.not_show_cb);
				if (notshow.isChecked()) {
					File.writeBoolToFile(false, _this, "has_shown_dialog");
				}

				startup();

				attentionAlert.cancel();
			}
		});
		if (showAlert) {
			try {
				attentionAlert.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			startup();
		}
	}
	
	/**
	 * Uses the external cache dir when storage is mounted or not removable, and the internal cache
	 * dir otherwise. The memory cache is sized from the heap, and the disk cache is placed in the
	 * chosen directory.
	 */
	@SuppressLint("NewApi")
	private void setupCache() {
		// Find the dir to save cached images
		String cachePath;
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
	            || !Environment.isExternalStorageRemovable()) {
			cachePath = getExternalCacheDir().getPath();
		}else {
			cachePath = getCacheDir().getPath();
		}
		
		java.io.File diskCacheLocation = new java.io.File(cachePath);
		BitmapLruCache.Builder builder = new BitmapLruCache.Builder(_this);
		
		builder.setMemoryCacheEnabled(true).setMemoryCacheMaxSizeUsingHeapSize();
		builder.setDiskCacheEnabled(true).setDiskCacheLocation(diskCacheLocation);
		
		
		mCache = builder.build();
	}
	
	/**
	 * Replaces both lists with new objects each time it is called. A null read gives empty lists.
	 */
	private void loadFavorites() {
		// from File
		favsStringList = (ArrayList<String>) File.readListFromFile(this, getResources().getString(R.string.favs_file));
		favsList = new ArrayList<News>();
		
		if (favsStringList == null) {
			favsStringList = new ArrayList<String>();
		}else {
			for(String fav : favsStringList) {
				favsList.add(new News(fav));
			}
		}	
	}

	/**
	 * setupLayout must run before showLoading, because showLoading uses loadingLayout, refreshPb
	 * and refreshBtn, which setupLayout assigns.
	 */
	private void startup() {
	
		// The widget sends the story to open under "tordator.en_newsid".
		nbView = new NewsBarView(_this, getIntent().getStringExtra("tordator.en_newsid"));

		// Set layout with NewsBarView
		setupLayout();
		showLoading();

	}
	
	/**
	 * loadingLayout is looked up here when it is still null because startup may not have run yet.
	 * Portrait uses loadingImgP and any other orientation uses loadingImgL.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Checks the orientation of the screen
		if (loadingLayout == null) {
			loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
		}

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			loadingLayout.setBackgroundDrawable(loadingImgP);
		} else {
			loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
			loadingLayout.setBackgroundDrawable(loadingImgL);
		}
		
		if (nbView != null) {
			nbView.displayOnSurfaceChange();	
		}
		

	}

	/**
	 * Needs setupLayout to have run, since refreshPb and refreshBtn are used without null checks.
	 */
	public void showLoading() {
		loadingLayout.setVisibility(View.VISIBLE);
		if (nbView != null) {
			nbView.setVisibility(View.GONE);	
		}
		
		refreshPb.setVisibility(ProgressBar.VISIBLE);
		refreshBtn.setVisibility(ImageButton.GONE);
	}

	/**
	 * Needs startup to have run: nbView and the refresh widgets are used directly.
	 */
	public void hideLoading() {

		nbView.setVisibility(NewsBarView.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		
		refreshBtn.setVisibility(ImageButton.VISIBLE);
		refreshPb.setVisibility(ProgressBar.GONE);
	}
	
	public void closeDetail() {
		if (nbView != null) {
			nbView.closeDetail();
		}
	}

	/**
	 * Adds nbView to the news container and wires the refresh button to nbView.refresh.
	 */
	private void setupLayout() {
		newsLayout = (RelativeLayout) findViewById(R.id.newscontainer);
		newsLayout.addView(nbView);
		// Loading Image Layout
		loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
		
		// Header widgets
		refreshPb = (ProgressBar) findViewById(R.id.pb_refresh);
		refreshBtn = (ImageButton) findViewById(R.id.btn_refresh);
		
		refreshBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nbView.refresh();
			}
		});
	}

	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// ActionBarSherlock's own inflater needs its resources, so the platform one fills the menu.
		getMenuInflater().inflate(R.menu.main, ((MenuWrapper) menu).unwrap());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
		case R.id.about:
			showMenuAlert();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * The message is the app name, then the version label, then versionName (or "latest release"
	 * if the package lookup fails), then the about text.
	 */
	private void showMenuAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String msg = getString(R.string.app_name);
		msg += getString(R.string.menu_about_version);
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			msg += info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			msg += "latest release";
		}

		msg += getString(R.string.menu_about_title);
		builder.setMessage(msg)
				.setCancelable(true)
				.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void makeToast(String text) {
		Toast.makeText(_this, text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Parses the JSON once for the duplicate test. A duplicate changes nothing. Adding to an empty
	 * list first calls addFavoritesBar, then saves and refreshes, so the bar exists before it is
	 * filled.
	 */
	public void addFavorite(String favNews) {
		synchronized (favsList) {
			if (!favsList.isEmpty()) {
				News favToAdd = new News(favNews);
				boolean found = false;
				for(News fav : favsList) {
					// Check it's not already added
					if (fav.equals(favToAdd)) {
						// It's already added
						found = true;
						break;
					}
				}
				if (!found) {
					favsList.add(favToAdd);
					favsStringList.add(favNews);
					writeFavsFile();
					nbView.refreshFavs();
					
				}
			}else {
				
				favsList.add(new News(favNews));
				favsStringList.add(favNews);
				nbView.addFavoritesBar();
				writeFavsFile();
				nbView.refreshFavs();
			}
			
		}
	}
	
	/**
	 * Matches with News.equals, removes the string by the matched entry's JSON, then saves. An
	 * emptied list removes the favourites bar; otherwise the bar is refreshed.
	 */
	public void removeFavorite(String favNews) {
		synchronized (favsList) {
			News favToRemove = new News(favNews);
			
			for(News fav : favsList) {
				// Find the favorite to remove
				if (fav.equals(favToRemove)) {
					favsList.remove(fav);
					favsStringList.remove(fav.getJSONString());
					break;
				}
			}	
			
		}
		writeFavsFile();
		// update favs bar if visible
		System.out.println("favsList size: " + favsList.size());
		if (favsList.isEmpty()) {
			nbView.removeFavoritesBar();
		}else {
			nbView.refreshFavs();
		}
	}
	
	/**
	 * Parses the given JSON and scans favsList; an empty list gives false.
	 */
	public boolean isFavorite(String favNews) {
		News favToAdd = new News(favNews);
		boolean found = false;
		for (News fav : favsList) {
			if (fav.equals(favToAdd)) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Returns the live string list that the add and remove methods change, not a copy.
	 */
	public ArrayList<String> getFavsList() {
		return favsStringList;
	}
	
	private void writeFavsFile() {
		File.writeListToFile(_this,
				getString(R.string.favs_file), favsStringList);
	}
	
	/**
	 * Below ECLAIR the platform does not call onBackPressed, so the first back key press is routed
	 * to it here. Repeats from a held key go to the superclass.
	 */
	@SuppressLint("NewApi")
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // equivalent to overriding onBackPressed    	
        
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR
        		&& keyCode == KeyEvent.KEYCODE_BACK
        				&& event.getRepeatCount() == 0)
        {
            onBackPressed();
            return true;
        }
        else        	
            return super.onKeyDown(keyCode, event);
    }

	/**
	 * An open detail view is closed first. Only from the list does back ask whether to quit, and
	 * that dialog cannot be dismissed without choosing.
	 */
	@Override
	public void onBackPressed() {
		
		//Check if details are open
		if (nbView != null && nbView.isDetailOpen()) {
			nbView.closeDetail();
		}else {
			// General Case
			  AlertDialog.Builder builder = new AlertDialog.Builder(_this);
		        
		        builder.setMessage(getString(R.string.closing_msg))
		        	   .setCancelable(false)
		        	   .setPositiveButton("SÍ", new DialogInterface.OnClickListener() {
		        		   	public void onClick(DialogInterface dialog, int id) {
		        		   		dialog.cancel();
		        		   		ElNacionalApp.this.finish();
		        		   	}
		        	   })
		        	   .setNegativeButton("No", new DialogInterface.OnClickListener() {
		        		   public void onClick(DialogInterface dialog, int id) {
		        		   		dialog.cancel();
		        		   	}
		        	   });
		        
		        AlertDialog alert = builder.create();
		        alert.show();
		}
		
	}
	
	


	/**
	 * The detail screen writes the favourites file itself, so the lists are reloaded from the file
	 * before the bar is refreshed.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
 final Intent data) {
		
		System.out.println("on activity result");
		
		if (requestCode == DETAIL_ACTIVITY_ID) {
			loadFavorites();
			if (nbView != null) {
				System.out.println("refreshing favs");
				nbView.refreshFavs();
			}else {
				System.out.println("favs could not be refreshed");
			}
		}
	}
	
	
	
}
