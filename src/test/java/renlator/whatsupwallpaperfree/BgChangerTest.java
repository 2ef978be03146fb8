package renlator.whatsupwallpaperfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static renlator.whatsupwallpaperfree.WhatsUpWallpaperFREEActivityTest.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpContext;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ImageSearch;
import standin.Phone;
import standin.SmsInbox;

@RunWith(RobolectricTestRunner.class)
public class BgChangerTest {
	SmsInbox m_Inbox;

	@Before
	public void startStandIns() throws Exception {
		ImageSearch.start();
		m_Inbox = Robolectric.setupContentProvider(SmsInbox.class, "sms");
	}

	void inbox(String... messages) {
		m_Inbox.messages = Arrays.asList(messages);
	}

	@Test
	public void scheduledChangeSetsTheArtFeedPicture() throws Exception {
		Phone.launch();
		inbox("2\tSunset beach!");
		long nextChange = config().getLong("nextChange", 0);
		Phone.run(intentOf(Phone.alarms().get(0)));

		assertEquals(800, Phone.wallpaper().getWidth());
		assertEquals(480, Phone.wallpaper().getHeight());
		assertEquals("sunset beach", config().getString("recentPhrases", null));
		assertEquals(ImageSearch.pictureUrl("sunset"), config().getString("lastPic", null));
		assertEquals(nextChange + DAY, config().getLong("nextChange", 0));
	}

	@Test
	public void imageSearchPictureWhenTheArtFeedHasNone() throws Exception {
		Phone.launch();
		inbox("1\tpizza tonight");
		Phone.run(intentOf(Phone.alarms().get(0)));

		assertEquals(600, Phone.wallpaper().getWidth());
		assertEquals(ImageSearch.pictureUrl("pizza"), config().getString("lastPic", null));
	}

	@Test
	public void updateNowShowsTheNewPictureAndKeepsTheSchedule() throws Exception {
		Activity a = Phone.launch();
		inbox("1\tharbour");
		long nextChange = config().getLong("nextChange", 0);
		a.findViewById(R.id.buttonUpdateNow).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		Intent immediate = intentOf(Phone.alarms().get(0)); // due now, before the repeating alarm
		assertEquals(Globals.m_IntentCodeImmediate, immediate.getIntExtra("type", -1));
		Phone.run(immediate);

		assertEquals(640, Phone.wallpaper().getWidth());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ImageView image = (ImageView) ShadowToast.getLatestToast().getView().findViewById(R.id.newWpImage);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		int screenW = a.getWindowManager().getDefaultDisplay().getWidth();
		assertEquals((int) (0.7 * screenW), shown.getWidth());
		assertEquals((int) (400 * (0.7 * screenW) / 640), shown.getHeight());
		assertEquals(nextChange, config().getLong("nextChange", 0));
	}

	@Test
	public void aResultPageEndingInAMarkerWithoutAmpersandIsScannedOnce() throws Exception {
		Phone.launch();
		inbox("1\tpizza");
		byte[] page = ("<a href=\"/imgres?imgurl=" + ImageSearch.pictureUrl("pizza") + "&amp;w=600\">pizza</a> imgurl="
			+ ImageSearch.pictureUrl("cinema")).getBytes(StandardCharsets.UTF_8);
		HttpContext search = ImageSearch.m_Server.createContext("/search", exchange -> {
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		try {
			Phone.run(intentOf(Phone.alarms().get(0)));
		} finally {
			ImageSearch.m_Server.removeContext(search);
		}
		assertEquals(ImageSearch.pictureUrl("pizza"), config().getString("lastPic", null));
	}

	@Test
	public void adultBannedAndRecentPicturesAreNotTaken() throws Exception {
		Phone.launch();
		// The art feed's only "party" pictures are adult or in a banned category; the image search
		// has none. The others were set lately.
		config().edit().putString("lastPic", ImageSearch.pictureUrl("forest") + "," + ImageSearch.pictureUrl("pizza")).commit();
		inbox("1\tparty", "2\tforest", "3\tpizza");
		Phone.run(intentOf(Phone.alarms().get(0)));

		assertNull(Phone.wallpaper());
		assertEquals(ImageSearch.pictureUrl("forest") + "," + ImageSearch.pictureUrl("pizza"), config().getString("lastPic", null));
	}

	@Test
	public void recentPhrasesAndLastPicDropTheirOldestAtTheCap() throws Exception {
		Phone.launch();
		inbox();
		String recent = "evening" + String.join("", Collections.nCopies(19, ",sunset"));
		StringBuilder lastPic = new StringBuilder("http://old/0.png");
		for (int i = 1; i < 100; i++)
			lastPic.append(",http://old/").append(i).append(".png");
		config().edit().putString("recentPhrases", recent).putString("lastPic", lastPic.toString()).commit();
		Phone.run(intentOf(Phone.alarms().get(0)));

		String[] phrases = config().getString("recentPhrases", "").split(",");
		assertEquals(20, phrases.length);
		assertEquals("sunset", phrases[0]);
		String[] pics = config().getString("lastPic", "").split(",");
		assertEquals(100, pics.length);
		assertEquals("http://old/1.png", pics[0]);
		assertEquals(ImageSearch.pictureUrl("sunset"), pics[99]);
	}

	@Test
	public void aStartWithoutTypeOnlyStops() throws Exception {
		Phone.launch();
		long nextChange = config().getLong("nextChange", 0);
		Phone.run(new Intent(RuntimeEnvironment.getApplication(), BgChanger.class));
		assertNull(Phone.wallpaper());
		assertEquals(nextChange, config().getLong("nextChange", 0));
		assertNull(config().getString("recentPhrases", null));
	}
}
