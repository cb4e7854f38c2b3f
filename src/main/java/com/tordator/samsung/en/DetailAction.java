/*
 * Shows one news story passed in as JSON and lets the user mark it as a favourite, share its link
 * and step the body text size. Favourites live in two parallel lists: the JSON strings that are
 * read from and written back to the favourites file, and the News objects built from them. Each
 * add or remove changes both lists and rewrites the file. After each change,
 * supportInvalidateOptionsMenu makes onCreateOptionsMenu run again, and it reads isFavorite and
 * the font bounds to decide which items to show.
 */
package com.tordator.samsung.en;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.tordator.android.utils.File;
import com.tordator.android.utils.Utils;
import com.tordator.samsung.en.objects.News;

import java.util.ArrayList;

import org.holoeverywhere.widget.TextView;
import org.holoeverywhere.widget.Toast;

public class DetailAction extends org.holoeverywhere.app.Activity {
	
	private DetailAction _this;
	private AQuery aq;
	private News mNews;
	
	/**
	 * The two lists are kept in step: each News in favsList was built from, or saved as, a string
	 * in favsStringList, and only the strings reach the file.
	 */
	private ArrayList<News> favsList;
	private ArrayList<String> favsStringList;
	
	/**
	 * Item ids that onOptionsItemSelected switches on. Add and remove share menu order 1 because
	 * only one of them is put in the menu at a time.
	 */
	private final int MENU_ADD_FAV = 0;
	private final int MENU_REMOVE_FAV = 1;
	private final int MENU_SHARE = 2;
	private final int MENU_INCREASE_FONT = 3;
	private final int MENU_DECREASE_FONT = 4;
	private final int MENU_RESTORE_FONT = 5;
	
	/**
	 * fontSize is the current body size passed to TextView.setTextSize. origFontSize keeps the
	 * resource default for restoreFont and canFontBeRestored.
	 */
	private int fontSize;
	private int origFontSize;
	private int maxFontSize;
	private int minFontSize;
	private int incrDecrRate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);
		
		_this = this;
		aq = new AQuery(_this);
		Utils.initCommonViewParams(_this);
		
		final ActionBar aBar = getSupportActionBar();
		if (aBar != null) {
			aBar.setDisplayHomeAsUpEnabled(true);
		}
		
		// A null result is replaced by an empty list, so the add and remove paths never need a
		// null check.
		favsStringList = (ArrayList<String>) File.readListFromFile(this, getResources().getString(R.string.favs_file));
		favsList = new ArrayList<News>();
		
		if (favsStringList == null) {
			favsStringList = new ArrayList<String>();
		}else {
			for(String fav : favsStringList) {
				favsList.add(new News(fav));
			}
		}
		
		// updateFontSize can run before the story is parsed because setContentView has already
		// created the text view. It also invalidates the menu, so the font items match these
		// bounds.
		maxFontSize = getResources().getInteger(R.integer.DETAIL_MAIN_FONT_SIZE_MAX);
		minFontSize = getResources().getInteger(R.integer.DETAIL_MAIN_FONT_SIZE_MIN);
		incrDecrRate = getResources().getInteger(R.integer.DETAIL_MAIN_FONT_SIZE_RATE);
		fontSize = getResources().getInteger(R.integer.DETAIL_MAIN_FONT_SIZE);
		origFontSize = getResources().getInteger(R.integer.DETAIL_MAIN_FONT_SIZE);
		updateFontSize();
		
		// Parse Bundle; without the JSON extra, mNews stays null for the url branch below.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.getString("jsonNews") != null) {
			String jsonNews = bundle.getString("jsonNews");
			mNews = new News(jsonNews);
		}
		
		String url = getIntent().getStringExtra("url");
		System.out.println("Detail url: " + url);

		// With only a url, this branch just logs it. mNews stays null and the views keep their
		// layout defaults.
		if (mNews == null && url != null) {
			System.out.println("we fetch the news");
		} else if (mNews != null) {
			setDetailData();
		}
	}
	
	
	/**
	 * The menu is invalidated first, so its star item is rebuilt against the story now held in
	 * mNews.
	 */
	private void setDetailData() {
		
		supportInvalidateOptionsMenu();
		
		((org.holoeverywhere.widget.TextView) findViewById(R.id.detail_section_tv)).setText(mNews.sectionName);
		((org.holoeverywhere.widget.TextView) findViewById(R.id.detail_date_tv)).setText(mNews.fecha);
		((org.holoeverywhere.widget.TextView) findViewById(R.id.detail_title_tv)).setText(mNews.text);
		
		((org.holoeverywhere.widget.TextView) findViewById(R.id.detail_text_tv)).setText(mNews.spText);
		
		// A null or empty imageURL hides the whole image container, caption included. Otherwise
		// AQuery loads the image into detail_iv and the caption is filled.
		if (mNews.imageURL != null && mNews.imageURL.length() > 0 ) {
			aq.id(R.id.detail_iv).image(mNews.imageURL);
			((org.holoeverywhere.widget.TextView) findViewById(R.id.detail_leyenda_tv)).setText(mNews.leyendaFoto);
		}else {
			((RelativeLayout) findViewById(R.id.detail_img_container)).setVisibility(RelativeLayout.GONE);
		}
		
		
	}
	
	public void makeToast(String text) {
		Toast.makeText(_this, text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Relies on mNews being set, since its JSON string is stored. The duplicate scan uses
	 * News.equals and is skipped when the list is empty. For a duplicate, nothing is stored and no
	 * toast is shown, but the menu is still invalidated.
	 */
	public void addFavorite() {
		System.out.println("adding fav...");
		if (!favsList.isEmpty()) {
			boolean found = false;
			for(News fav : favsList) {
				// Check it's not already added
				if (fav.equals(mNews)) {
					// It's already a fav
					found = true;
					break;
				}
				
			}
			// Is this fav new?
			if(!found) {
				favsList.add(mNews);
				favsStringList.add(mNews.getJSONString());
				writeFavsFile();
				System.out.println("fav added 2");
				makeToast(getString(R.string.fav_added));
			}
			
		}else {
			favsList.add(mNews);
			favsStringList.add(mNews.getJSONString());
			writeFavsFile();
			System.out.println("fav added");
			makeToast(getString(R.string.fav_added));
		}
		
		// Update MenuItem Icons
    	supportInvalidateOptionsMenu();
	}
	
	/**
	 * The loop breaks right after removing an entry, so iteration never continues over the changed
	 * list. The string is removed by the matched entry's JSON, so it leaves favsStringList only if
	 * it equals a stored string exactly. The file is rewritten even when nothing matched.
	 */
	public void removeFavorite() {
		System.out.println("removing fav...");
		for(News fav : favsList) {
			if (!fav.equals(mNews)) continue;
			// Remove the favorite
			favsList.remove(fav);
			favsStringList.remove(fav.getJSONString());
			System.out.println("fav removed");
			makeToast(getString(R.string.fav_removed));
			break;
		}
		
		// Update MenuItem Icons
    	supportInvalidateOptionsMenu();
		
		writeFavsFile();
	}
	
	/**
	 * Linear scan with News.equals; an empty list gives false.
	 */
	public boolean isFavorite() {
		boolean found = false;
		for (News fav : favsList) {
			if (fav.equals(mNews)) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Returns the same list this activity changes, not a copy.
	 */
	public ArrayList<String> getFavsList() {
		return favsStringList;
	}
	
	private void writeFavsFile() {
		File.writeListToFile(_this,
				getString(R.string.favs_file), favsStringList);
	}
	
	/**
	 * Sends the story url as plain text. The chooser lets the user pick the app, and the subject
	 * is a fixed string.
	 */
	private void shareNews() {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		
		
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Han compartido una noticia con usted");
		emailIntent.putExtra(Intent.EXTRA_TEXT, mNews.url);
		
		startActivity(Intent.createChooser(emailIntent, getString(R.string.share_msg_title)));
	}
	
	/**
	 * Each step moves the size by incrDecrRate. For example, with size 16 and rate 2, two
	 * increases give 20 and one restore returns to origFontSize.
	 */
	private void increaseFont() {
		fontSize += incrDecrRate;
		updateFontSize();
	}
	
	private void decreaseFont() {
		fontSize -= incrDecrRate;
		updateFontSize();
	}
	
	private void restoreFont() {
		fontSize = origFontSize;
		updateFontSize();
	}
	
	/**
	 * The bounds are strict. With a maximum of 22 and a size of 22, the increase item is left out
	 * of the next menu.
	 */
	private boolean canFontBeIncreased() {
		return fontSize < this.maxFontSize;
	}
	
	private boolean canFontBeDecreased() {
		return fontSize > this.minFontSize;
	}
	
	private boolean canFontBeRestored() {
		return fontSize != this.origFontSize;
	}
	
	private void updateFontSize() {
		( (TextView) findViewById(R.id.detail_text_tv)).setTextSize(fontSize);
		
		// Update MenuItem Icons
    	supportInvalidateOptionsMenu();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (isFavorite()) {
			MenuItem item = menu.add(Menu.NONE, MENU_REMOVE_FAV, 1, R.string.menu_remove_fav);
			item.setIcon(R.drawable.rating_important);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
        	MenuItem item = menu.add(Menu.NONE, MENU_ADD_FAV, 1, R.string.menu_add_fav);
			item.setIcon(R.drawable.rating_not_important);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
		
		MenuItem item = menu.add(Menu.NONE, MENU_SHARE, 2, R.string.menu_share);
		item.setIcon(R.drawable.social_share);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		// The font items are in group 1. Their only flag is SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW,
		// with no ALWAYS or IF_ROOM, so they stay out of the bar itself.
		if (canFontBeIncreased()) {
			MenuItem increaseFontItem = menu.add(1, MENU_INCREASE_FONT, 3, R.string.menu_incr_font_size);
			increaseFontItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
		if (canFontBeDecreased()) {
			MenuItem decreaseFontItem = menu.add(1, MENU_DECREASE_FONT, 3, R.string.menu_decr_font_size);
			decreaseFontItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
		if (canFontBeRestored()) {
			MenuItem restoreFontItem = menu.add(1, MENU_RESTORE_FONT, 3, R.string.menu_reset_font_size);
			restoreFontItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for this activity's own ids and for home. Any other id is left to the
		// superclass.
		boolean returnVal = true;
		switch( item.getItemId() ) {
			case MENU_ADD_FAV:
				addFavorite();
				break;
			case MENU_REMOVE_FAV:
				removeFavorite();
				break;
			case MENU_SHARE:
				shareNews();
				break;
			case MENU_INCREASE_FONT:
				increaseFont();
				break;
			case MENU_DECREASE_FONT:
				decreaseFont();
				break;
			case MENU_RESTORE_FONT:
				restoreFont();
				break;
			// The up arrow enabled in onCreate closes this screen.
			case android.R.id.home: // Turn back
				finish();
				break;
			default:
				returnVal =  super.onOptionsItemSelected(item);
				break;
		}
		
        return returnVal;
    }

}
