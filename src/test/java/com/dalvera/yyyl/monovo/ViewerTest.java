/*
 * Drives the image viewer against the local test server, which answers every image path with a
 * 40-pixel-wide PNG. open() starts the screen on a study whose series hold the given image counts,
 * then waits until the page on screen shows a bitmap. The tests press buttons, choose menu entries
 * by position, type into the go-to dialog or send touch events. They then check the pager, the
 * labels, the toasts and the recorded image requests, whose query parameters carry series, index,
 * layout and display settings. Requests are matched by substrings such as "&index=0&", so
 * parameter order and separators matter.
 */
package com.dalvera.yyyl.monovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalvera.yyyl.R;
import com.dalvera.yyyl.monovo.util.DBHelper;
import com.dalvera.yyyl.monovo.util.MD5;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

	private static final String IMAGES = "/Mobile/ImageViewer.ashx";
	private static final String NO_NETWORK = "无法访问网络，请检查网络设置";

	private TestSupport server;
	private ActivityController<Viewer> controller;
	private Viewer viewer;

	@Before
	public void setUp() throws Exception {
		server = new TestSupport();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** CT and MR take 2 images a page, CR 1. */
	private Viewer open(String modality, int... images) throws Exception {
		controller = Robolectric.buildActivity(Viewer.class, TestSupport.intent(Viewer.class, server.url(), modality, images));
		viewer = controller.setup().get();
		// open() returns only after the first image holds a bitmap, so every test starts with the
		// first image request already answered.
		TestSupport.idleUntil("the first image", () -> isLoaded(currentImage()));
		return viewer;
	}

	private ViewPager pager() {
		return (ViewPager) viewer.findViewById(R.id.viewpager);
	}

	private String text(int id) {
		return ((TextView) viewer.findViewById(id)).getText().toString();
	}

	private LinearLayout thumbs() {
		return (LinearLayout) viewer.findViewById(R.id.seriesListLayout);
	}

	/** The image of the page on screen. */
	private ImageView currentImage() {
		ViewPager pager = pager();
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The page on screen is the child whose left edge equals the pager's scroll offset.
			// While the pager rests between pages, no child matches and null is returned.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return (ImageView) pager.getChildAt(i).findViewById(R.id.viewerImage);
			}
		}
		return null;
	}

	private static boolean isLoaded(ImageView image) {
		Drawable d = image == null ? null : image.getDrawable();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
	}

	private PopupWindow showMenu() {
		viewer.findViewById(R.id.btnMenu).performClick();
		// Robolectric records the last popup window shown in the app, which after this click is
		// the menu.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private ListView menuList(PopupWindow popup) {
		return (ListView) popup.getContentView().findViewById(R.id.menuListView);
	}

	private void menu(int position) {
		// Each call opens the menu again and clicks the entry at that position: 0 is 1x1, 1 is
		// 2x1, 2 window width and level, 3 zoom, 4 play, 5 move, 6 rotate, 7 invert, 8 default, 9
		// page mode, 10 and 11 the report entries.
		menuList(showMenu()).performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	private void waitFor(int count, String... parts) throws Exception {
		// The helper waits until at least count matching requests exist and then asserts exactly
		// count, so an extra matching request already recorded fails the test.
		TestSupport.idleUntil(String.join(" ", parts), () -> server.requestsWith(parts).size() >= count);
		assertEquals(String.join(" ", parts), count, server.requestsWith(parts).size());
	}

	private void goTo(String number) {
		viewer.findViewById(R.id.btnChangeIndex).performClick();
		// The go-to dialog is the latest dialog shown after the index button is clicked.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edittext)).setText(number);
		dialog.findViewById(R.id.positiveButton).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static MotionEvent touch(int action, float... xy) {
		// Coordinates come as x,y pairs, one pair per pointer, with ids 0, 1 and so on.
		// touch(ACTION_MOVE, 100, 100, 150, 100) therefore makes a two-pointer move.
		int pointers = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event times are 0, meta and button state are 0, x and y precision are 1, and
		// device, edge, source and flags are all 0.
		return MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Touches the page on screen, waiting for the final image. */
	private void gesture(MotionEvent... events) throws Exception {
		ImageView image = currentImage();
		Drawable before = image.getDrawable();
		for (MotionEvent event : events) {
			image.dispatchTouchEvent(event);
		}
		// Completion is detected by the drawable being replaced, so a gesture that leaves the
		// image unchanged times out after 10 s.
		TestSupport.idleUntil("the final image", () -> image.getDrawable() != before);
	}

	/** A one-finger drag on the page on screen. */
	private void drag(float dx, float dy) throws Exception {
		// A drag of (40, 20) goes from (100, 100) to (140, 120) in a single move event before
		// lifting.
		gesture(touch(MotionEvent.ACTION_DOWN, 100, 100), touch(MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy),
				touch(MotionEvent.ACTION_UP, 100 + dx, 100 + dy));
	}

	private void tap() throws Exception {
		gesture(touch(MotionEvent.ACTION_DOWN, 100, 100), touch(MotionEvent.ACTION_UP, 100, 100));
	}

	/** Once playing stops, at most the frame already on its way is asked for. */
	private void assertPlayingStopped() throws Exception {
		// Playback frames are requested with ag=0. The count taken here is compared after 2 s of
		// idling, allowing one frame that was already in flight.
		int frames = server.requestsWith(IMAGES, "&ag=0&").size();
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue(server.requestsWith(IMAGES, "&ag=0&").size() <= frames + 1);
	}

	@Test
	public void opensTheSeriesWithItsPagesThumbnailsAndFirstImage() throws Exception {
		open("CT", 5, 3);

		assertEquals("ZHANG SAN", text(R.id.viewerTitle));
		assertEquals("1/5", text(R.id.btnChangeIndex));
		assertEquals("NO.0", text(R.id.btnSeries));
		// Five CT images at 2 per page make 3 pages, the last holding one image, while the strip
		// has one thumbnail per series.
		assertEquals(3, pager().getAdapter().getCount());
		assertEquals(2, thumbs().getChildCount());
		List<String> first = server.requestsWith(IMAGES, "seriesuid=1.2.3.1&", "&index=0&");
		// The first request for series 1 at index 0 asks for the CT layout 2x1.
		assertTrue(first.get(0), first.get(0).contains("&layout=2x1&"));
		assertEquals(TestSupport.IMAGE_WIDTH, ((BitmapDrawable) currentImage().getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void theSeriesStripCachesThumbnailsAndATapSwitchesSeries() throws Exception {
		open("CT", 5, 3);
		// The strip asks for the second series' thumbnail at 64 by 64 and stores it in the
		// external cache under the MD5 of the series UID.
		waitFor(1, "/mobile/Thumbs.ashx", "seriesuid=1.2.3.2&", "&width=64&height=64&");
		File cached = new File(viewer.getExternalCacheDir(), MD5.getMD5("1.2.3.2"));
		TestSupport.idleUntil("the cached thumbnail", () -> cached.length() > 0 && isLoaded((ImageView) thumbs().getChildAt(1)));
		// The pager is moved off page 0 first, so the switch can be seen resetting it to the first
		// page.
		pager().setCurrentItem(1);

		thumbs().getChildAt(1).performClick();

		// The tapped thumbnail takes the active border and the other takes the normal one. The
		// second series has 3 images, which makes 2 pages and an index of 1/3.
		assertEquals(R.drawable.bg_viewport_border_normal, shadowOf(thumbs().getChildAt(0).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.bg_viewport_border_active, shadowOf(thumbs().getChildAt(1).getBackground()).getCreatedFromResId());
		assertEquals("1/3", text(R.id.btnChangeIndex));
		assertEquals("NO.1", text(R.id.btnSeries));
		assertEquals(2, pager().getAdapter().getCount());
		assertEquals(0, pager().getCurrentItem());
		waitFor(1, IMAGES, "seriesuid=1.2.3.2&", "&index=0&");
	}

	@Test
	public void aThumbnailIsReadBackFromTheDiskCacheWhenStorageIsMounted() throws Exception {
		// With storage mounted, a 17-pixel image already in the cache under the series UID's MD5
		// is shown instead of one from the server.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = RuntimeEnvironment.getApplication().getExternalCacheDir();
		ImageIO.write(new BufferedImage(17, 17, BufferedImage.TYPE_INT_RGB), "png", new File(dir, MD5.getMD5("1.2.3.2")));

		open("CT", 5, 3);

		assertEquals(17, ((BitmapDrawable) ((ImageView) thumbs().getChildAt(1)).getDrawable()).getBitmap().getWidth());
		// No thumbnail request for the second series goes out at all.
		assertTrue(server.requestsWith("/mobile/Thumbs.ashx", "seriesuid=1.2.3.2&").isEmpty());
	}

	@Test
	public void nextPagesOnAndTheIndexAndTipFollow() throws Exception {
		open("CT", 5);

		viewer.findViewById(R.id.btnNext).performClick();

		// Next from page 0 goes to page 1, whose first image is the third of five. That number
		// appears in the index and in a floating tip that is being animated.
		assertEquals(1, pager().getCurrentItem());
		assertEquals("3/5", text(R.id.btnChangeIndex));
		assertEquals("3/5", text(R.id.floatTips));
		assertTrue(viewer.findViewById(R.id.floatTips).getAnimation() != null);
	}

	@Test
	public void prevAndNextWrapAround() throws Exception {
		open("CR", 3);

		// On a CR series of 3, with one image per page, prev from the first page wraps to the
		// last, and next from the last wraps back to the first.
		viewer.findViewById(R.id.btnPrev).performClick();
		assertEquals(2, pager().getCurrentItem());
		assertEquals("3/3", text(R.id.btnChangeIndex));

		viewer.findViewById(R.id.btnNext).performClick();
		assertEquals(0, pager().getCurrentItem());
		assertEquals("1/3", text(R.id.btnChangeIndex));
	}

	@Test
	public void goesToTheTypedImagesPageAndToastsAnEmptyOrOutOfRangeNumber() throws Exception {
		open("CT", 5);

		// In 2x1 the pages hold images 1-2, 3-4 and 5, so image 4 is on page 1 and the index shows
		// that page's first image, 3.
		goTo("4");
		assertEquals(1, pager().getCurrentItem());
		assertEquals("3/5", text(R.id.btnChangeIndex));

		// An empty entry and a number above the series size each only toast and leave the page
		// where it was.
		goTo("");
		assertEquals("请输入图像序号", ShadowToast.getTextOfLatestToast());
		goTo("6");
		assertEquals("图像序号应在 1 到 5 之间", ShadowToast.getTextOfLatestToast());
		assertEquals(1, pager().getCurrentItem());

		// A click on the title must also leave a dialog showing.
		viewer.findViewById(R.id.viewerTitle).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void in1x1EachImageIsAPage() throws Exception {
		// CR opens in 1x1, so each of the 3 images is its own page and image 3 is page 2.
		open("CR", 3);
		assertEquals(3, pager().getAdapter().getCount());

		goTo("3");

		assertEquals(2, pager().getCurrentItem());
		assertEquals("3/3", text(R.id.btnChangeIndex));
	}

	@Test
	public void theMenuButtonAndKeyShowTheEntriesAndTheReportEntriesHandTheStudyOn() throws Exception {
		open("CT", 5);

		PopupWindow popup = showMenu();
		assertTrue(popup.isShowing());
		ListView list = menuList(popup);
		// The menu holds 12 entries, and position 4 reads play until playback starts.
		assertEquals(12, list.getAdapter().getCount());
		assertEquals("2x1", list.getAdapter().getItem(1));
		assertEquals("播放", list.getAdapter().getItem(4));
		assertEquals("撰写报告", list.getAdapter().getItem(11));
		popup.dismiss();

		// The hardware menu key opens the same popup as the button.
		viewer.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		// Both report entries start an implicit intent, with no component, that carries the study.
		// Only the write entry, 11, adds the accession number.
		menu(10);
		Intent view = shadowOf(viewer).getNextStartedActivity();
		assertNull(view.getComponent());
		assertEquals("1.2.3", view.getStringExtra("studyuid"));
		assertEquals("ZHANG SAN", view.getStringExtra("patientname"));
		assertNull(view.getStringExtra("accessionNumber"));
		menu(11);
		assertEquals("A1", shadowOf(viewer).getNextStartedActivity().getStringExtra("accessionNumber"));
	}

	@Test
	public void aLayoutChangeKeepsThePageAndAPinchSwitchesLayouts() throws Exception {
		open("CR", 6);
		// Page 4 in 1x1 holds image 5. Switching to 2x1 gives pages 1-2, 3-4 and 5-6, so image 5
		// lands on page 2, and back in 1x1 it is page 4 again.
		pager().setCurrentItem(4);

		menu(1);
		assertEquals(3, pager().getAdapter().getCount());
		assertEquals(2, pager().getCurrentItem());
		assertEquals("5/6", text(R.id.btnChangeIndex));
		// The new layout then requests index 2 in layout 2x1.
		waitFor(1, IMAGES, "&index=2&", "&layout=2x1&");

		menu(0);
		assertEquals(6, pager().getAdapter().getCount());
		assertEquals(4, pager().getCurrentItem());

		// Entry 9 turns on page mode, where a pinch changes layout. Two fingers 200 px apart
		// closing to 50 px switch 1x1 to 2x1, which again keeps image 5 on page 2.
		menu(9);
		ShadowLooper.idleMainLooper();
		ImageView image = currentImage();
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// Shifting pointer index 1 into the action marks it as the second finger going down, and
		// later going up.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 300, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 150, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 150, 100));
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100, 100));
		assertEquals(3, pager().getAdapter().getCount());
		assertEquals(2, pager().getCurrentItem());
	}

	@Test
	public void playRunsOnlyIn1x1AndStopsOnItsSecondSelection() throws Exception {
		open("CT", 5);
		// CT opens in 2x1, where play is refused with a toast. After switching to 1x1 it requests
		// frames with ag=0 starting at index 1, and the entry then reads stop.
		menu(4);
		assertEquals("请先设置图像布局为 1x1", ShadowToast.getTextOfLatestToast());

		menu(0);
		menu(4);
		waitFor(1, IMAGES, "&index=1&", "&layout=1x1&", "&ag=0&");
		assertEquals("停止", menuList(showMenu()).getAdapter().getItem(4));

		// Choosing the entry a second time stops playback.
		menu(4);
		assertPlayingStopped();
	}

	@Test
	public void rotateRunsTo360Then90AndInvertTogglesAndResetClearsThem() throws Exception {
		open("CR", 3);
		// Each rotate adds 90 degrees up to 360, and the next one starts again at 90, so ag=90 is
		// requested a second time.
		String[] angles = { "90", "180", "270", "360" };
		for (String angle : angles) {
			menu(6);
			waitFor(1, IMAGES, "&ag=" + angle + "&");
		}
		menu(6);
		waitFor(2, IMAGES, "&ag=90&");

		// Invert toggles. The first press requests invert true, and the second goes back to invert
		// false, which is the third ag=90 request with invert false.
		menu(7);
		waitFor(1, IMAGES, "&invert=true&", "&ag=90&");
		menu(7);
		waitFor(3, IMAGES, "&invert=false&", "&ag=90&");

		// After one more invert, default requests index 0 with invert false and every other
		// setting at zero.
		menu(7);
		menu(8);
		waitFor(1, IMAGES, "&index=0&", "&invert=false&ww=0&wl=0&mx=0&my=0&scale=0&ag=0&");
	}

	@Test
	public void dragsSendPreviewsWithModeMoveAndTheFinalImageWithoutAndATapKeepsTheSetting() throws Exception {
		open("CR", 3);

		// Entry 2 maps a drag of (40, 20) to ww=40 and wl=20. It sends one preview with mode=move
		// and one final request without it, and a tap sends the same values once more.
		menu(2);
		drag(40, 20);
		assertEquals(1, server.requestsWith(IMAGES, "&ww=40&wl=20&", "&mode=move").size());
		assertEquals(2, server.requestsWith(IMAGES, "&ww=40&wl=20&").size());
		tap();
		assertEquals(3, server.requestsWith(IMAGES, "&ww=40&wl=20&").size());

		// Zoom maps an upward drag of 30 to scale=30 and keeps the earlier width and level.
		menu(3);
		drag(0, -30);
		assertEquals(1, server.requestsWith(IMAGES, "&scale=30&", "&mode=move").size());
		assertEquals(2, server.requestsWith(IMAGES, "&scale=30&").size());
		tap();
		assertEquals(3, server.requestsWith(IMAGES, "&scale=30&").size());

		// In move mode the offset is the negated travel of the first finger, so (15, 5) gives
		// mx=-15 and my=-5. Earlier width, level and scale stay in the request, and a second
		// finger added mid-drag does not change this.
		menu(5);
		gesture(touch(MotionEvent.ACTION_DOWN, 100, 100), touch(MotionEvent.ACTION_MOVE, 115, 105),
				touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 115, 105, 200, 100),
				touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 115, 105, 200, 100),
				touch(MotionEvent.ACTION_UP, 115, 105));
		assertEquals(1, server.requestsWith(IMAGES, "&mx=-15&my=-5&scale=30&", "&ww=40&wl=20&", "&mode=move").size());
		waitFor(3, IMAGES, "&mx=-15&my=-5&");
	}

	@Test
	public void theBackKeyStopsPlayingAndCloses() throws Exception {
		open("CR", 3);
		menu(4);
		waitFor(1, IMAGES, "&index=1&", "&ag=0&");

		// The back key finishes the screen and stops the playback started on the CR series.
		viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		assertTrue(viewer.isFinishing());
		assertPlayingStopped();
	}

	@Test
	public void theBackButtonCloses() throws Exception {
		open("CR", 3);

		viewer.findViewById(R.id.btnBack).performClick();

		assertTrue(viewer.isFinishing());
		// Destroying the screen empties the thumbnail strip.
		controller.pause().stop().destroy();
		assertEquals(0, thumbs().getChildCount());
	}

	@Test
	public void closingDropsTheImagesStillQueued() throws Exception {
		// Each answer is held 100 ms and only one request is served at a time, so 20 single-image
		// series would need about 2 s of thumbnail requests. Destroying the screen at once must
		// drop part of that queue.
		server.delay = 100;
		int[] series = new int[20];
		Arrays.fill(series, 1);
		controller = Robolectric.buildActivity(Viewer.class, TestSupport.intent(Viewer.class, server.url(), "CR", series));
		controller.setup().pause().stop().destroy();

		// The wait covers all 20 delays plus 1.5 s, so fewer than 20 recorded thumbnail requests
		// means the rest were never sent.
		Thread.sleep(20 * server.delay + 1500);
		assertTrue(server.requestsWith("/mobile/Thumbs.ashx").size() < 20);
	}

	@Test
	public void withoutANetworkEveryActionShowsTheToast() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, each action toasts. This covers opening, a thumbnail tap that
		// leaves series 1 shown, a menu entry, and a touch that the image does not consume. No
		// invert request is sent.
		shadowOf(cm).setActiveNetworkInfo(null);
		open("CT", 5, 3);
		assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast());

		thumbs().getChildAt(1).performClick();
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("1/5", text(R.id.btnChangeIndex));

		menu(7);
		assertEquals(3, ShadowToast.shownToastCount());
		assertFalse(currentImage().dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100)));
		assertEquals(4, ShadowToast.shownToastCount());
		assertEquals(NO_NETWORK, ShadowToast.getTextOfLatestToast());
		assertTrue(server.requestsWith(IMAGES, "&invert=true&").isEmpty());
	}

	@Test
	public void theLayoutTableIsSeededWithEachModalitysLayout() {
		// The layout table that DBHelper creates holds one row per modality, in insertion order,
		// giving the layout each modality opens with.
		Cursor c = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("SELECT modality, layout FROM layout ORDER BY _id", null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			rows.append(c.getString(0)).append('=').append(c.getString(1)).append(' ');
		}
		c.close();
		assertEquals("CT=2x1 MR=2x1 CR=1x1 DX=1x1 DR=1x1 MG=1x1 OT=1x1 US=1x1 ", rows.toString());
	}
}
