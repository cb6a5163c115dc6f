/*
 * Opens one screen under Robolectric against a server that is already running, as the study list
 * would, then prints what the screen shows and saves a screenshot. System properties choose the
 * screen, server and modality. Shared preferences get a cookie and the message board address
 * before the activity is built, since the screen reads them while starting. After about four
 * seconds of idling, it prints the title, index and series labels, how many thumbnails and pager
 * images hold bitmaps, and any chat messages. It then opens the series drawer and draws the window
 * into target/<screen>.png.
 */
package com.dalvera.yyyl.monovo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.dalvera.yyyl.R;
import com.dalvera.yyyl.chat.ChatMsgEntity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: does the study list's part and opens a screen under Robolectric, against a running server.
 * mvn -q test -Dtest=Start -Dscreen=Viewer -Dserver=http://127.0.0.1:8080 [-Dmodality=MR]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Viewer");
		String server = System.getProperty("server", "http://127.0.0.1:8080");
		// commit() writes synchronously, so the values are stored before buildActivity runs.
		RuntimeEnvironment.getApplication().getSharedPreferences("monovo_user", Context.MODE_PRIVATE).edit()
				.putString("cookie", "start").putString("messageBoardURL", server).commit();
		// Any screen name other than ViewerChat opens the Viewer.
		Class<? extends Activity> type = screen.equals("ViewerChat") ? ViewerChat.class : Viewer.class;
		// The intent describes a study with three series of 24, 12 and 1 images. setup() takes the
		// activity through create, start and resume.
		Activity activity = Robolectric.buildActivity(type,
				TestSupport.intent(type, server, System.getProperty("modality", "CT"), 24, 12, 1)).setup().get();
		// Answers arrive on other threads, so the loop alternates running queued main-thread work
		// with 20 ms sleeps, 200 times or about 4 s in all, rather than waiting on a condition.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}

		System.out.println("title:      " + text(activity, R.id.viewerTitle));
		System.out.println("index:      " + text(activity, R.id.btnChangeIndex));
		System.out.println("series:     " + text(activity, R.id.btnSeries));
		LinearLayout thumbs = (LinearLayout) activity.findViewById(R.id.seriesListLayout);
		int loaded = 0;
		for (int i = 0; i < thumbs.getChildCount(); i++) {
			// Every child of the strip is cast to ImageView; loaded counts those whose drawable
			// already carries a bitmap.
			loaded += isLoaded(((ImageView) thumbs.getChildAt(i)).getDrawable()) ? 1 : 0;
		}
		System.out.println("thumbnails: " + loaded + " of " + thumbs.getChildCount() + " loaded");
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		int shown = 0;
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Only pages the pager has created are its children, so shown can be lower than the
			// page count.
			shown += isLoaded(((ImageView) pager.getChildAt(i).findViewById(R.id.viewerImage)).getDrawable()) ? 1 : 0;
		}
		System.out.println("pages:      " + pager.getAdapter().getCount() + " (" + shown + " images loaded)");
		ListView list = (ListView) activity.findViewById(R.id.listview);
		// The message list exists only on the chat screen; without it the loop prints nothing.
		ListAdapter messages = list == null ? null : list.getAdapter();
		for (int i = 0; messages != null && i < messages.getCount(); i++) {
			ChatMsgEntity m = (ChatMsgEntity) messages.getItem(i);
			System.out.println("message:    " + m.getSendTime() + " " + m.getName() + ": " + m.getMessage());
		}

		// the series strip, as a tap on the series button opens it
		((SlidingDrawer) activity.findViewById(R.id.slidingDrawer)).open();
		// Idling lets the drawer's open take effect before the window is drawn.
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size and is filled by drawing the view into
		// it; NATIVE graphics mode makes the drawing produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/" + screen + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// The quality argument does not matter for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * A drawable counts as loaded only when it is a BitmapDrawable that holds a bitmap;
	 * placeholders of other types count as not loaded.
	 */
	private static boolean isLoaded(Drawable d) {
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
	}
}
