/*
 * Opens DetailAction with a story given as JSON, as NewsBarView starts it. It checks the text and
 * image shown, the image area hidden when there is no photo, and the screen opened from a URL
 * alone. It also drives the options menu: favourites stored in the favs file, sharing through a
 * chooser, text size kept between 12 and 24, and home. A fresh Feed rule runs for each test.
 */
package com.tordator.samsung.en;

import static com.tordator.samsung.en.AppTestSupport.idleUntil;
import static com.tordator.samsung.en.AppTestSupport.optionsMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordator.android.utils.File;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailActionTest {

	/**
	 * Item ids that clickMenuItem and findItem use for the detail screen's menu.
	 */
	private static final int ADD_FAV = 0, REMOVE_FAV = 1, SHARE = 2, LARGER = 3, SMALLER = 4, ORIGINAL = 5;

	@Rule
	public final AppTestSupport.Feed feed = new AppTestSupport.Feed();

	/** Starts the story screen as NewsBarView does, with the story's JSON under "jsonNews". */
	private static DetailAction open(JSONObject story) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailAction.class);
		intent.putExtra("jsonNews", story.toString());
		return Robolectric.buildActivity(DetailAction.class, intent).setup().get();
	}

	/**
	 * A story with every key the screen reads, including a link and a photo on the feed's host.
	 */
	private static JSONObject story() throws Exception {
		return new JSONObject().put("id", "1007").put("titulo", "La inflación mensual baja").put("categoria", "Economía")
				.put("fecha", "15/12/2026").put("texto", "<p>Texto completo.</p>").put("pieFoto", "Imagen de archivo")
				.put("enlace", "http://news-feed.example/noticias/1007").put("foto", "http://news-feed.example/img/1007.png");
	}

	private static String text(DetailAction detail, int id) {
		// trim removes whitespace left at the ends, such as what rendering the HTML body leaves.
		return ((TextView) detail.findViewById(id)).getText().toString().trim();
	}

	@Test
	public void showsTheStoryAndLoadsItsImage() throws Exception {
		DetailAction detail = open(story());
		assertEquals("Economía", text(detail, R.id.detail_section_tv));
		assertEquals("15/12/2026", text(detail, R.id.detail_date_tv));
		assertEquals("La inflación mensual baja", text(detail, R.id.detail_title_tv));
		assertEquals("Texto completo.", text(detail, R.id.detail_text_tv));
		assertEquals("Imagen de archivo", text(detail, R.id.detail_leyenda_tv));
		ImageView image = (ImageView) detail.findViewById(R.id.detail_iv);
		// The image loads in the background, so the test waits until the view has a drawable.
		idleUntil(() -> image.getDrawable() != null);
	}

	@Test
	public void storyWithoutImageHidesTheImageArea() throws Exception {
		JSONObject story = story();
		story.remove("foto");
		DetailAction detail = open(story);
		// Removing the photo key hides the whole image container.
		assertEquals(View.GONE, detail.findViewById(R.id.detail_img_container).getVisibility());
	}

	@Test
	public void aUrlAloneOpensTheScreenWithoutAStory() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailAction.class).putExtra("url", "http://news-feed.example/noticias/1007");
		DetailAction detail = Robolectric.buildActivity(DetailAction.class, intent).setup().get();
		// With only a URL and no story JSON, the title stays empty and the screen still opens.
		assertEquals("", text(detail, R.id.detail_title_tv));
	}

	@Test
	public void aSavedFavouriteWithoutIdLeavesTheMenuWorking() throws Exception {
		ArrayList<String> saved = new ArrayList<String>();
		// A saved favourite with no id. Adding the open story must still work and append it,
		// making two entries.
		saved.add(new JSONObject().put("titulo", "Sin id").toString());
		String file = RuntimeEnvironment.getApplication().getString(R.string.favs_file);
		File.writeListToFile(RuntimeEnvironment.getApplication(), file, saved);
		JSONObject story = story();
		story.remove("foto");
		DetailAction detail = open(story);
		assertTrue(shadowOf(detail).clickMenuItem(ADD_FAV));
		assertEquals(2, ((List<?>) File.readListFromFile(detail, file)).size());
	}

	@Test
	public void menuTogglesTheFavouriteSharesAndResizesWithinTheBounds() throws Exception {
		// Without a photo, so that no image download of AQuery's outlives the test.
		JSONObject story = story();
		// Removing the photo means no image download is started.
		story.remove("foto");
		DetailAction detail = open(story);
		String file = detail.getString(R.string.favs_file);
		// optionsMenu re-reads the menu each time, so after every click it shows which items are
		// currently offered; a story not yet saved offers no remove item.
		assertNull(optionsMenu(detail).findItem(REMOVE_FAV));

		assertTrue(shadowOf(detail).clickMenuItem(ADD_FAV));
		assertEquals(detail.getString(R.string.fav_added), ShadowToast.getTextOfLatestToast());
		// The favourite is stored as the exact JSON string the screen was opened with.
		assertEquals(story.toString(), ((List<?>) File.readListFromFile(detail, file)).get(0));
		assertNull(optionsMenu(detail).findItem(ADD_FAV));
		assertTrue(shadowOf(detail).clickMenuItem(REMOVE_FAV));
		assertEquals(detail.getString(R.string.fav_removed), ShadowToast.getTextOfLatestToast());
		assertTrue(((List<?>) File.readListFromFile(detail, file)).isEmpty());
		assertNotNull(optionsMenu(detail).findItem(ADD_FAV));

		shadowOf(detail).clickMenuItem(SHARE);
		// Sharing starts a chooser that wraps an ACTION_SEND carrying the story's link as its
		// text.
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("http://news-feed.example/noticias/1007", send.getStringExtra(Intent.EXTRA_TEXT));

		TextView body = (TextView) detail.findViewById(R.id.detail_text_tv);
		// The body starts at 16, where the reset item is not shown. Four clicks on LARGER reach
		// 24, where LARGER disappears; ORIGINAL returns to 16, and two clicks on SMALLER reach 12,
		// where SMALLER disappears.
		assertEquals(16f, body.getTextSize(), 0.01f);
		assertNull(optionsMenu(detail).findItem(ORIGINAL));
		for (int i = 0; i < 4; i++) {
			shadowOf(detail).clickMenuItem(LARGER);
		}
		assertEquals(24f, body.getTextSize(), 0.01f);
		assertNull(optionsMenu(detail).findItem(LARGER));
		shadowOf(detail).clickMenuItem(ORIGINAL);
		assertEquals(16f, body.getTextSize(), 0.01f);
		shadowOf(detail).clickMenuItem(SMALLER);
		shadowOf(detail).clickMenuItem(SMALLER);
		assertEquals(12f, body.getTextSize(), 0.01f);
		assertNull(optionsMenu(detail).findItem(SMALLER));
		assertNotNull(optionsMenu(detail).findItem(LARGER));

		// The home item finishes the activity.
		shadowOf(detail).clickMenuItem(android.R.id.home);
		assertTrue(detail.isFinishing());
	}
}
