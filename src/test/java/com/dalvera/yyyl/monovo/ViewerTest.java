package com.dalvera.yyyl.monovo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvera.yyyl.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

	private TestSupport server;
	private Viewer viewer;

	@Before
	public void setUp() throws Exception {
		server = new TestSupport();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Viewer open(String modality, int... images) {
		viewer = Robolectric.buildActivity(Viewer.class, TestSupport.intent(Viewer.class, server.url(), modality, images)).setup().get();
		return viewer;
	}

	private ViewPager pager() {
		return (ViewPager) viewer.findViewById(R.id.viewpager);
	}

	private ImageView currentImage() {
		ViewPager pager = pager();
		for (int i = 0; i < pager.getChildCount(); i++) {
			ImageView image = (ImageView) pager.getChildAt(i).findViewById(R.id.viewerImage);
			if (image.getDrawable() instanceof BitmapDrawable) {
				return image;
			}
		}
		return null;
	}

	@Test
	public void opensTheSeriesWithItsPagesThumbnailsAndFirstImage() throws Exception {
		open("CT", 5, 3);

		assertEquals("ZHANG SAN", ((TextView) viewer.findViewById(R.id.viewerTitle)).getText().toString());
		assertEquals("1/5", ((Button) viewer.findViewById(R.id.btnChangeIndex)).getText().toString());
		assertEquals(3, pager().getAdapter().getCount());
		assertEquals(2, ((LinearLayout) viewer.findViewById(R.id.seriesListLayout)).getChildCount());

		TestSupport.idleUntil("the first image", () -> currentImage() != null);
		List<String> first = server.requestsWith("/Mobile/ImageViewer.ashx", "seriesuid=1.2.3.1&");
		assertTrue(first.get(0), first.get(0).contains("&index=0&") && first.get(0).contains("&layout=2x1&"));
		assertEquals(TestSupport.IMAGE_WIDTH, ((BitmapDrawable) currentImage().getDrawable()).getBitmap().getWidth());
	}
}
