/*
 * Shows one series of a study as server-rendered image pages in a ViewPager, next to a discussion
 * list for the same study that is polled from a message board. onCreate reads the study and series
 * from the launching Intent and builds one ImageViewer.ashx URL per page into imagesURL.
 * ViewerAdapter loads each page's bitmap through AsyncImageLoader. Most display changes (layout,
 * window width/center, zoom, pan, rotation, invert) are written into a new URL and fetched again,
 * and touches branch on the touchType string that the popup menu sets. A Runnable on the shared
 * handler asks for new messages every three seconds, and the HTTP callbacks append them to
 * mDataArrays for the chat ListView.
 */
package com.dalvera.yyyl.monovo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvera.yyyl.R;
import com.dalvera.yyyl.chat.ChatMsgEntity;
import com.dalvera.yyyl.chat.ChatMsgViewAdapter;
import com.dalvera.yyyl.chat.SendMessage;
import com.dalvera.yyyl.monovo.util.ActivityManager;
import com.dalvera.yyyl.monovo.util.AsyncImageLoader;
import com.dalvera.yyyl.monovo.util.BaseApplication;
import com.dalvera.yyyl.monovo.util.Common;
import com.dalvera.yyyl.monovo.util.DBHelper;
import com.dalvera.yyyl.monovo.util.Density;
import com.dalvera.yyyl.monovo.util.Network;
import com.dalvera.yyyl.monovo.view.PopupMenu;
import com.dalvera.yyyl.monovo.widget.CustomDialog;
import com.dalvera.yyyl.monovo.widget.WrapSlidingDrawer;
import com.dalvera.yyyl.utils.HttpRequestThread;
import com.dalvera.yyyl.widget.MyWebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 影像浏览
 *
 */
public class ViewerChat extends Activity {
	/**
	 * Radius in pixels of the magnifier circle. It is not final because initImageWidthHeight
	 * lowers it to 120 on displays narrower than 720 pixels, and because it is static the lowered
	 * value stays for later instances in the same process.
	 */
	private static int RADIUS = 200;
	/**
	 * Multiplier used to place the magnifier shader: the translate is RADIUS - coordinate *
	 * FACTOR, so with RADIUS 200 a touch at x = 100 gives 200 - 200 = 0.
	 */
	private static final int FACTOR = 2;
	/**
	 * Sent to the server as the width and height parameters of every image URL, so they must be
	 * set before any URL is built.
	 */
	private int width;/* 屏幕的宽度 */
	private int height;/* 屏幕的高度 */
	/**
	 * Taken from the intrinsic size of the placeholder drawable in layout_study_child and used as
	 * the requested thumbnail size.
	 */
	private int thumbsWidth = 0;/* 序列小图的宽度 */
	private int thumbsHeight = 0;/* 序列小图的高度 */
	private ViewPager viewPager;
	private TextView viewerTitle,floatTips;
	private View btnBack, btnWrite, btnView;
	private Button btnIndex, btnSeries, btnPrev, btnNext,btn_askquestion;
	private View btnMenu;
	private WrapSlidingDrawer slidingDrawer;
	/**
	 * The accessionNumber is only forwarded in the Intent built for menu position 11.
	 */
	private String studyUID, modality, accessionNumber;// 检查号
	/**
	 * Series whose pages are shown; it changes when another thumbnail is tapped, and every image
	 * URL embeds it.
	 */
	private String seriesUID; // 当前序列号
	/**
	 * Static, but set from the Intent in every onCreate; it is the base of all image and thumbnail
	 * URLs.
	 */
	private static String serverURL;// 服务器地址，端口
	/**
	 * URL-encoded once in onCreate so it can be appended directly to query strings.
	 */
	private String cookie;// cookie
	private String messageBoardURL;// 讨论区服务器地址
	private String deviceID;
	private String hospitalId,patientID;
	private int userid;
	private ViewerAdapter viewerAdapter;
	private LinearLayout seriesListLayout;
	/**
	 * One URL per pager page; ViewerAdapter.getCount returns its size, so it must be rebuilt
	 * before the adapter is set again. onCreate, the thumbnail click handler and ReloadImages each
	 * clear and refill it.
	 */
	private List<String> imagesURL = new ArrayList<String>();
	/**
	 * Series descriptions from the Intent; each map is read for the keys "seriesUID" and
	 * "NumberOfImages", and its order matches the thumbnail children of seriesListLayout.
	 */
	private ArrayList<Map<String, Object>> seriesList = new ArrayList<Map<String, Object>>();
	private String patientName, patientSex ,studyDateTime;
	/**
	 * Zero-based position in seriesList, although the Intent's "index" extra is one-based.
	 */
	private int currentSeriesIndex;
	private BitmapFactory.Options opt;
	private AnimationSet animationSet;
	/**
	 * pagerCounts is ceil(records / layoutImagesNum), and records is the number of images in the
	 * current series.
	 */
	private int pagerCounts = 0, records = 0;
	/**
	 * Finger-down point from which drag deltas are measured in the wlwc, zoom and move modes.
	 */
	private PointF start = new PointF();
	/**
	 * Layout string sent to the server; the code switches between "1x1" and "2x1", but a saved
	 * value from the layout table can replace it in onCreate.
	 */
	private String imageLayout = "1x1";
	/**
	 * Images per page before a layout change; ReloadImages uses it to keep roughly the same image
	 * on screen.
	 */
	private int lastLayoutImagesNum = 1;
	private int layoutImagesNum = 1;
	/**
	 * Held as text because it is concatenated into URLs as "true" or "false".
	 */
	private String invert = "false";
	/**
	 * Current page position, set by onPageSelected and used as the index parameter when only the
	 * visible page is fetched again.
	 */
	private int index = 0;
	private String ImageType = "JPEG";
	private View currentView;
	private String urlParams;
	private ProgressBar imageProgress;
	private BaseApplication app;
	private DBHelper dBHelper;
	/**
	 * Chooses the branch in imageTouch; onTouch handles "default", "wlwc", "magnifier", "zoom" and
	 * "move", and any other value falls through to returning true.
	 */
	private String touchType = "default";
	/**
	 * While true, mHandler chains another playMovie call after each frame arrives.
	 */
	private boolean isPlay = false;
	/**
	 * Page index of the next cine frame to download; it wraps to 0 after the last page.
	 */
	private int playIndex = 0;
	private PopupMenu popupMenu;
	private Button btnSend;
	private EditText mEditTextContent;
	private ListView mListView;
	private MyWebView mWebView;
	private ChatMsgViewAdapter mAdapter;
	/**
	 * Chat messages in display order, shared with the ChatMsgViewAdapter that loadData creates;
	 * the send time of the last entry is the begin time of the next poll.
	 */
	private List<ChatMsgEntity> mDataArrays = new ArrayList<ChatMsgEntity>();
	private SendMessage sendMessage = null;
	/**
	 * Text of the last sent message, kept so httpCallBackGetResult can add it to the list once the
	 * server confirms it.
	 */
	private String contString;
	private String userName = "匿名";
	public Object[]msgArrays=null;
	private final Timer timer = new Timer();
	private int isFirstSign=0;
	/**
	 * The poll runnable sets this to 1 before each request, so only the first history response,
	 * sent from onCreate, builds the adapter.
	 */
	private int fillDataWay = 0;//0为初始状态生成，1为实时更新
	/* 图像调整参数 */
	private int winWidth = 0, winCenter = 0, scale = 0, moveX = 0, moveY = 0,
			angle = 0;
	/**
	 * Working values during a drag: they go into preview URLs while the finger moves and are
	 * copied into the committed fields on ACTION_UP.
	 */
	int winWidth_tmp = 0, winCenter_tmp = 0, scale_tmp = 0, moveX_tmp = 0,
			moveY_tmp = 0;
	
	
	/* 放大镜参数 */
	private ShapeDrawable drawable;
	/**
	 * Oval outline drawn around the magnifier. It and the shader-filled drawable are created in
	 * GetMagnifierBitmapFromUrl.onPostExecute.
	 */
	private ShapeDrawable border_drawable;
	Matrix matrix = new Matrix();
	/**
	 * magnifier_bmp feeds the magnifier shader, and background_bmp is a snapshot of the image view
	 * that every magnifier frame is painted over; recycleBitmap recycles both.
	 */
	private Bitmap magnifier_bmp, background_bmp;
	private TimerTask task;
	private ProgressDialog pd;
	/* 双指缩放参数 */
	private float oldDist;
	/**
	 * oldDist is the finger spacing when the second pointer goes down and newDist the latest
	 * spacing during a move; ACTION_UP compares them to switch layout.
	 */
	private float newDist;
	/**
	 * Counts pointers: 1 on ACTION_DOWN, plus one per extra pointer down, minus one per pointer
	 * up, 0 on the last up; pinch spacing is tracked only while it is at least 2.
	 */
	private int touchMode = 0;

	/**
	 * The order matters: views are found before any listener or text is set, and both size methods
	 * run before URLs are built because width, height and the thumbnail size are embedded in them.
	 * The Intent extras are read before the first message request and the layout query use them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer_chat);
		ActivityManager.getInstance().addActivity(this);
		initFindViewById();
		initThumbsWidthHeight();
		initImageWidthHeight();
		deviceID=Common.getDeviceID(this);
		SharedPreferences sp = getSharedPreferences("monovo_user",
				Activity.MODE_PRIVATE);
		cookie = URLEncoder.encode(sp.getString("cookie", ""));
		messageBoardURL = sp.getString("messageBoardURL", "http://203.0.113.10:28080");
		// A new BaseApplication is created here and given to the AsyncImageLoader singleton, so
		// the loader and imageTouch's app.getMode checks share this one instance and its external
		// cache directory.
		app=new BaseApplication();
		app.setCacheDir(getExternalCacheDir());
		Log.d("fileAddress", getExternalCacheDir().toString());
		AsyncImageLoader.INSTANCE.setApp(app);
		Log.d("address", app.getCacheDir() + "/");
		ImageType = "JPEG";

		/* 获得传递的数据信息 */
		Intent intent = getIntent();
		studyUID = intent.getStringExtra("studyuid");
		seriesList = (ArrayList<Map<String, Object>>) intent
				.getSerializableExtra("serieslist");
		patientName = intent.getStringExtra("patientname");
		studyDateTime=intent.getStringExtra("studydate");
		patientSex = intent.getStringExtra("patientsex");
		patientID=intent.getStringExtra("patientid");
		seriesUID = intent.getStringExtra("seriesuid");
		// The "index" extra is a one-based number string, so "3" becomes 2; a missing or
		// non-numeric value makes parseInt throw and onCreate fails.
		currentSeriesIndex = Integer.parseInt(intent.getStringExtra("index")
				.trim()) - 1;
		modality = intent.getStringExtra("modality");
		accessionNumber = intent.getStringExtra("accessionNumber");
		// The "userid" extra must also be a numeric string; it is sent as uid with every image
		// request and as sender with every message.
		userid = Integer.parseInt(intent.getStringExtra("userid"));
		urlParams = intent.getStringExtra("urlParams");
		hospitalId = intent.getStringExtra("hospitalId");
		userName=intent.getStringExtra("userName");
		serverURL=intent.getStringExtra("serverURL");

		dBHelper = new DBHelper(this);
		// First history request: 20 rows and a begin time of a single space, which makes
		// getMessageList send the current time as endTime. fillDataWay is still 0, so the response
		// goes to loadData and builds the adapter.
		getMessageList(studyUID, 20, " ");
		// Starts polling after three seconds; the runnable posts itself again each time and is
		// removed on back and in onDestroy.
		handler.postDelayed(runnable, 3000);
		
		// A layout saved for this modality replaces the default "1x1", and layoutImagesNum is
		// updated with it because the page count below is derived from it.
		SQLiteDatabase db = dBHelper.getReadableDatabase();
		Cursor c = Common.getSingleCursor(db, "layout",
				new String[] { "layout" }, "modality", modality);
		if (c.getCount() != 0) {
			imageLayout = c.getString(c.getColumnIndex("layout"));
			layoutImagesNum = Common.getLayoutImageNum(imageLayout);
		}
		c.close();
		db.close();

		// records is read as the trimmed text of the series map's "NumberOfImages" entry.
		records = Integer.valueOf((seriesList.get(currentSeriesIndex).get(
				"NumberOfImages").toString().trim()));

		viewerTitle.setText(patientName);
		viewerTitle.setOnClickListener(new btnChangeIndexListener());
		popupMenu = new PopupMenu(this);
		btnBack.setOnClickListener(new btnBackListener());
		btnMenu.setOnClickListener(new btnMenuListener());
		btnIndex.setOnClickListener(new btnChangeIndexListener());
		btnIndex.setText("1/" + records);
		// The series label shows the zero-based currentSeriesIndex.
		btnSeries.setText("NO." + currentSeriesIndex);
		btnPrev.setOnClickListener(new btnPrevListener());
		btnNext.setOnClickListener(new btnNextListener());
		btnSend.setOnClickListener(new btnSend()); // 发送按钮监听器

		this.initThumbs();

		// 动画初始化
		animationSet = new AnimationSet(true);
		// Fades from opaque to transparent over two seconds; the listener below shows the tip at
		// the start and hides it at the end, so each startAnimation briefly flashes the current
		// position.
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(2000);
		animationSet.addAnimation(alphaAnimation);
		floatTips.startAnimation(animationSet);
		floatTips.setText("1/" + records);
		
		animationSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				floatTips.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				floatTips.setVisibility(View.GONE);
			}
		});

		// For example, 25 images with layoutImagesNum 2 give ceil(12.5) = 13 pages, and the last
		// page holds one image.
		pagerCounts = (int) Math.ceil((double) records / layoutImagesNum);
		for (int i = 0; i < pagerCounts; i++) {
			// The index parameter is the page number, not the image number. These first URLs carry
			// no ww, wl, mx, my, scale or ag parameters, unlike those built by ReloadImages.
			String url = serverURL
					+ "/Mobile/ImageViewer.ashx?ImageType=" + ImageType + "&studyuid="
					+ studyUID + "&seriesuid=" + seriesUID + "&index=" + i
					+ "&width=" + width + "&height=" + height + "&layout="
					+ imageLayout + "&invert=" + invert + "&uid=" + userid
					+ "&cookie=" + cookie + "&deviceid=" + deviceID + "&hospitalId=" + hospitalId;
			imagesURL.add(url);
		}

		viewerAdapter = new ViewerAdapter(this);
		viewPager.setAdapter(viewerAdapter);

		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// The label shows the first image number on the page: page 3 with two images per
				// page gives 3 * 2 + 1 = 7.
				index = position;
				btnIndex.setText(String.valueOf((position) * layoutImagesNum
						+ 1)
						+ "/" + records);
				floatTips.startAnimation(animationSet);
				floatTips.setText(String
						.valueOf((position) * layoutImagesNum + 1) + "/"
						+ records);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// Any swipe closes the series drawer if it is open.
				if (slidingDrawer.isOpened()) {
					slidingDrawer.animateClose();
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		if (!checkNetwork()) {
		}

	}

	/**
	 * Adds one clickable thumbnail per series to seriesListLayout, tagged with its series UID.
	 * Child order matches seriesList, which the click handler relies on when it visits
	 * getChildAt(j) for every j below seriesList.size().
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void initThumbs() {
		for (int i = 0; i < seriesList.size(); i++) {

			ImageView seriesIcon = new ImageView(this);
			seriesIcon.setImageResource(R.drawable.series_default_thumbs);
			// Only the thumbnail of the series being shown gets the active border.
			if (i != currentSeriesIndex) {
				seriesIcon
						.setBackgroundResource(R.drawable.bg_viewport_border_normal);
			} else {
				seriesIcon
						.setBackgroundResource(R.drawable.bg_viewport_border_active);
			}
			seriesIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
			seriesIcon.setClickable(true);
			seriesIcon.setPadding(1, 1, 1, 1);
			
			// Equal weight 1.0 lets the thumbnails share the row width; every thumbnail but the
			// last gets a 10-pixel right margin.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			if (i != seriesList.size() - 1) {
				layoutParams.setMargins(0, 0, 10, 0);
			}
			seriesIcon.setLayoutParams(layoutParams);

			String url = serverURL
					+ "/mobile/Thumbs.ashx?studyuid=" + studyUID + "&seriesuid="
					+ seriesList.get(i).get("seriesUID") + "&width="
					+ thumbsWidth + "&height=" + thumbsHeight + "&uid="
					+ userid + "&cookie=" + cookie + "&deviceid=" + deviceID+ "&hospitalId=" + hospitalId;
			seriesIcon.setImageResource(R.drawable.series_default_thumbs);
			// The tag is the series UID, read back on click to find the series and to decide which
			// border each thumbnail gets.
			seriesIcon.setTag(seriesList.get(i).get("seriesUID"));
			seriesListLayout.addView(seriesIcon);
			AsyncImageLoader.INSTANCE.loadBitmap(url, seriesIcon, true,
					true, null, true);

			seriesIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!checkNetwork()) {
						return;
					}
					// Rebuilds every border so that only the tapped thumbnail is active; padding
					// is set again after each background change.
					String tag = (String) v.getTag();
					for (int j = 0; j < seriesList.size(); j++) {
						if (!seriesListLayout.getChildAt(j).getTag()
								.equals(tag)) {
							seriesListLayout.getChildAt(j)
									.setBackgroundResource(
											R.drawable.bg_viewport_border_normal);
							seriesListLayout.getChildAt(j).setPadding(1, 1, 1, 1);
						} else {
							seriesListLayout.getChildAt(j)
									.setBackgroundResource(
											R.drawable.bg_viewport_border_active);
							seriesListLayout.getChildAt(j).setPadding(1, 1, 1, 1);
						}
					}
					// Tapping the series already shown only redraws the borders. A new series
					// resets touchType, every adjustment, invert and the page index, then rebuilds
					// the URLs from that series' image count.
					if (!tag.equals(seriesUID)) {
						// 选中新的序列
						touchType = "default";
						angle = winWidth = winCenter = moveX = moveY = scale = 0;
						invert = "false";
						index = 0;

						seriesUID = tag;
						currentSeriesIndex = getSeriesIndexFromSeriesUID(
								seriesList, seriesUID);
						imagesURL.clear();
						records = Integer.valueOf(((String) seriesList
								.get(currentSeriesIndex).get("NumberOfImages"))
								.trim());
						pagerCounts = (int) Math.ceil((double) records
								/ layoutImagesNum);
						for (int i = 0; i < pagerCounts; i++) {
							String url = serverURL
									+ "/Mobile/ImageViewer.ashx?ImageType="
									+ ImageType + "&studyuid=" + studyUID
									+ "&seriesuid=" + seriesUID + "&index=" + i
									+ "&width=" + width + "&height=" + height
									+ "&layout=" + imageLayout + "&invert="
									+ invert + "&uid=" + userid + "&cookie="
									+ cookie + "&deviceid=" + deviceID+ "&hospitalId=" + hospitalId;
							imagesURL.add(url);
						}
						// Setting the same adapter again makes the ViewPager drop its pages and
						// create them from the new imagesURL, starting at page 0.
						viewPager.setAdapter(viewerAdapter);
						btnIndex.setText("1/" + records);
						btnSeries.setText("NO." + currentSeriesIndex);
						floatTips.startAnimation(animationSet);
						floatTips.setText("1/" + records);
					}
					
				}
			});
		}
	}

	/**
	 * Scans in order and returns the position of the first map whose "seriesUID" equals the
	 * argument; with UIDs a, b, c the value b gives 1, and a UID that matches none gives
	 * seriesList.size(), here 3.
	 */
	private int getSeriesIndexFromSeriesUID(
			ArrayList<Map<String, Object>> seriesList, String seriesUID) {
		int i = 0;
		for (Iterator<Map<String, Object>> iterator = seriesList
				.iterator(); iterator.hasNext();) {
			Map<String, Object> map = iterator.next();
			if (map.get("seriesUID").equals(seriesUID)) {
				break;
			}
			i++;
		}
		return i;
	}

	/**
	 * Binds the layout's views to fields and must run before onCreate sets any text or listener on
	 * them.
	 */
	private void initFindViewById() {
		viewerTitle = (TextView) findViewById(R.id.viewerTitle);
		slidingDrawer = (WrapSlidingDrawer) this
				.findViewById(R.id.slidingDrawer);
		btnBack = this.findViewById(R.id.btnBack);
		btnMenu = this.findViewById(R.id.btnMenu);
		btnIndex = (Button) this.findViewById(R.id.btnChangeIndex);
		viewPager = (ViewPager) this.findViewById(R.id.viewpager);
		seriesListLayout = (LinearLayout) this
				.findViewById(R.id.seriesListLayout);
		btnSeries = (Button) this.findViewById(R.id.btnSeries);
		imageProgress = (ProgressBar) findViewById(R.id.imageProgress);
		floatTips=(TextView)findViewById(R.id.floatTips);
		btnPrev = (Button) findViewById(R.id.btnPrev);
		btnNext = (Button) findViewById(R.id.btnNext);
		mListView = (ListView) findViewById(R.id.listview);// 消息显示列表
		btnSend = (Button) findViewById(R.id.btn_send);// 发送按钮
		mEditTextContent = (EditText) findViewById(R.id.et_sendmessage);// 显示文本框
	}

	/**
	 * h is the height of the bottom bar, 50 dp on phones and a fixed 30 pixels on tablets. For a
	 * 1920-pixel-high display where h is 150 and the status bar is 75, height is 1920 - 150 - 75 =
	 * 1695.
	 */
	private void initImageWidthHeight() {
		int h = Density.dip2px(this, 50);
		if (Common.isTablet(this)) {
			h = 30;
		}

		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();

		width = display.getWidth();
		height = display.getHeight() - h - Common.getStatusHeight(this);
		if (width < 720) {
			RADIUS = 120;
		}
	}

	/**
	 * Inflates layout_study_child only to read the intrinsic size of its thumbs drawable, so that
	 * layout must give the view a drawable or getDrawable returns null.
	 */
	private void initThumbsWidthHeight() {
		ImageView imageView = (ImageView) LayoutInflater.from(
				getApplicationContext()).inflate(R.layout.layout_study_child,
				null).findViewById(R.id.thumbs);
		thumbsWidth = imageView.getDrawable().getIntrinsicWidth();
		thumbsHeight = imageView.getDrawable().getIntrinsicHeight();
	}

	/** 计算两指间的距离 */
	private float spacing(MotionEvent event) {
		// Euclidean distance between the first two pointers, for example (0, 0) and (30, 40) give
		// 50; if getX or getY throws IllegalArgumentException, the caught exception leaves the
		// result at 0.
		float distance = 0f;
		try {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			distance = FloatMath.sqrt(x * x + y * y);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return distance;
	}

	/**
	 * Acts on the tapped menu position. Positions 0 to 5 and 9 to 11 return early; 6, 7 and 8
	 * change adjustments and fall through to fetch the visible page again. lastLayoutImagesNum is
	 * captured before any layout change so ReloadImages can map the page position.
	 */
	AdapterView.OnItemClickListener popupMenuItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			popupMenu.dismiss();
			lastLayoutImagesNum = Common.getLayoutImageNum(imageLayout);
			Intent intent = new Intent();
			// With no network the menu closes and nothing else changes.
			if (!checkNetwork()) {
				return;
			}
			switch (position) {
			case 0:
				// The pages are rebuilt only when the chosen layout differs from the current one.
				if (!imageLayout.equals("1x1")) {
					imageLayout = "1x1";
					touchType = "default";
					ReloadImages();
				}
				return;
			case 1:
				if (!imageLayout.equals("2x1")) {
					imageLayout = "2x1";
					touchType = "default";
					ReloadImages();
				}
				return;
			case 2:
				// Positions 2, 3 and 5 only change how the next touches act; the image stays as it
				// is until a drag.
				touchType = "wlwc";
				return;
			case 3:
				touchType = "zoom";
				return;
			case 4:
				// Playback needs the 1x1 layout, because each frame is fetched by page index. When
				// the layout is wrong a toast appears, touchType stays "play" and playback does
				// not start. A second tap while playing stops it.
				touchType = "play";
				if (!isPlay) {
					if (!imageLayout.equals("1x1")) {
						Toast.makeText(ViewerChat.this, "请先设置图像布局为 1x1",
								Toast.LENGTH_SHORT).show();
						return;
					}
					isPlay = true;
					playMovie();
				} else {
					stopMovie();
				}
				return;
			case 5:
				touchType = "move";
				return;
			case 6:
				// The angle goes 90, 180, 270, 360, then 450 exceeds 360 and wraps to 90, so 0
				// comes back only through the reset at position 8.
				angle += 90;
				if (angle > 360) {
					angle = 90;
				}
				break;
			case 7:
				// Toggles invert between the two strings that are sent in the URL.
				if (invert == "false") {
					invert = "true";
				} else {
					invert = "false";
				}
				break;
			case 8:
				// Reset returns to the default touch mode and clears angle, window, pan, zoom and
				// invert before the visible page is fetched again.
				touchType = "default";
				angle = winWidth = winCenter = moveX = moveY = scale = 0;
				invert = "false";
				break;
			case 9:
				touchType = "default";
				return;
			case 10:
				// Positions 10 and 11 pass the study details to the next screen, and 11 also
				// passes the accession number. btnViewListener and btnWriteListener call these
				// positions with a null parent and view.
				intent.putExtra("studyuid", studyUID);
				intent.putExtra("patientname", patientName);
				intent.putExtra("studydate", studyDateTime);
				intent.putExtra("patientsex", patientSex);
				intent.putExtra("patientid", patientID);
				startActivity(intent);
                overridePendingTransition(R.anim.slide_left_out, R.anim.slide_right_in);
				return;
			case 11:
				intent.putExtra("studyuid", studyUID);
				intent.putExtra("patientname", patientName);
				intent.putExtra("studydate", studyDateTime);
				intent.putExtra("patientsex", patientSex);
				intent.putExtra("patientid", patientID);
				intent.putExtra("accessionNumber", accessionNumber);
				startActivity(intent);
                overridePendingTransition(R.anim.slide_left_out, R.anim.slide_right_in);
				return;
			}
			// Only the primary page, recorded by setPrimaryItem, is fetched again with all
			// adjustments; other pages keep their URLs in imagesURL until the next reload.
			ImageView currentImage = (ImageView) currentView
					.findViewById(R.id.viewerImage);
			String url = serverURL
					+ "/Mobile/ImageViewer.ashx?ImageType=" + ImageType + "&studyuid="
					+ studyUID + "&seriesuid=" + seriesUID + "&index=" + index
					+ "&width=" + width + "&height=" + height + "&layout="
					+ imageLayout + "&invert=" + invert + "&ww=" + winWidth
					+ "&wl=" + winCenter + "&mx=" + moveX + "&my=" + moveY
					+ "&scale=" + scale + "&ag=" + angle + "&uid=" + userid
					+ "&cookie=" + cookie + "&deviceid=" + deviceID
					+ "&hospitalId=" + hospitalId;
			
			imageProgress.setVisibility(View.VISIBLE);
			AsyncImageLoader.INSTANCE.loadBitmap(url, currentImage, false,
					false, imageProgress, false);
		}
	};

	/**
	 * Rebuilds every page URL for the current layout with all adjustments, sets the adapter again,
	 * and maps the page position. From 1x1 page 5 to 2x1 the index becomes 5 * 1 / 2 = 2, the page
	 * with images 5 and 6; back from 2x1 page 2 to 1x1 gives 2 * 2 / 1 = 4, image 5. Callers must
	 * set lastLayoutImagesNum before changing imageLayout.
	 */
	private void ReloadImages() {
		layoutImagesNum = Common.getLayoutImageNum(imageLayout);
		pagerCounts = (int) Math.ceil((double) records
				/ layoutImagesNum);
		imagesURL.clear();
		for (int i = 0; i < pagerCounts; i++) {
			String url = serverURL
					+ "/Mobile/ImageViewer.ashx?ImageType=" + ImageType + "&studyuid="
					+ studyUID + "&seriesuid=" + seriesUID + "&index=" + i
					+ "&width=" + width + "&height=" + height + "&layout="
					+ imageLayout + "&invert=" + invert + "&ww=" + winWidth
					+ "&wl=" + winCenter + "&mx=" + moveX + "&my=" + moveY
					+ "&scale=" + scale + "&ag=" + angle + "&uid=" + userid
					+ "&cookie=" + cookie + "&deviceid=" + deviceID
					+ "&hospitalId=" + hospitalId;
			imagesURL.add(url);
		}
		viewPager.setAdapter(viewerAdapter);
		viewerAdapter.notifyDataSetChanged();// 这里在重新加载数据
		index *= lastLayoutImagesNum;
		if (lastLayoutImagesNum != layoutImagesNum) {
			index /= layoutImagesNum;
		} else {
			index /= lastLayoutImagesNum;
		}
		viewPager.setCurrentItem(index);
		// After the adapter is reset the pager is already at page 0, so the tip is flashed here
		// directly for that case.
		if (index == 0) {
			floatTips.startAnimation(animationSet);
			floatTips.setText("1/" + records);
		}
		
	}

	/**
	 * Fetches one frame per call. A background thread downloads page playIndex with the current
	 * adjustments, decodes it as RGB_565, increments playIndex, waits 800 ms and posts the bitmap
	 * to the handler. mHandler then calls playMovie again, so playback is a chain of threads, one
	 * at a time, and each frame takes 800 ms plus the download.
	 */
	private void playMovie() {
		touchType = "default";
		// opt is a shared field, and GetMagnifierBitmapFromUrl also replaces it.
		opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inScaled = false;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		new Thread() {

			Bitmap bmp = null;

			@Override
			public void run() {
				Log.d("movie", "movie");
				String url = serverURL
						+ "/Mobile/ImageViewer.ashx?ImageType=" + ImageType
						+ "&studyuid=" + studyUID + "&seriesuid=" + seriesUID
						+ "&index=" + playIndex + "&width=" + width + "&height="
						+ height + "&layout=" + imageLayout + "&invert="
						+ invert + "&ww=" + winWidth + "&wl=" + winCenter
						+ "&mx=" + moveX + "&my=" + moveY + "&scale=" + scale
						+ "&ag=" + angle + "&uid=" + userid + "&cookie="
						+ cookie + "&deviceid=" + deviceID + "&hospitalId="
						+ hospitalId;
				try {
					URL myUrl = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) myUrl
							.openConnection();
					conn.setDoInput(true);
					conn.connect();
					InputStream is = conn.getInputStream();
					Log.d("movie", "downloaded");
					bmp = BitmapFactory.decodeStream(is, null, opt);
					is.close();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// playIndex advances even when the download failed; the null bitmap then sent
				// makes mHandler skip its work, which ends the chain.
				playIndex++;
				Message message = Message.obtain();
				message.obj = bmp;
				Log.d("movie", "sended");
				try {
					// This sleep sets the playback pace before the frame is handed to the UI
					// thread.
					Thread.sleep(800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendMessage(message);

			}

		}.start();
	}

	/**
	 * Clearing isPlay stops mHandler from chaining another frame, and index takes the page
	 * playback had reached.
	 */
	private void stopMovie() {
		isPlay = false;
		index = playIndex;
	}

	/**
	 * Static, and holds the activity through a weak reference so queued messages do not keep it in
	 * memory. handleMessage serves only cine frames; runnables posted to this handler, such as the
	 * chat poll, run directly and never reach it.
	 */
	static class mHandler extends Handler {
		WeakReference<ViewerChat> mActivity;

		mHandler(ViewerChat activity) {
			mActivity = new WeakReference<ViewerChat>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ViewerChat viewerActivity = mActivity.get();

			// Each frame is drawn into the primary page's image view, not into page playIndex.
			// Because playIndex was already incremented, the tip after the first frame reads
			// 1/records.
			ImageView mImageView = (ImageView) viewerActivity.currentView
					.findViewById(R.id.viewerImage);
			if (msg.obj != null) {
				mImageView.setImageBitmap((Bitmap) msg.obj);
				viewerActivity.floatTips.setVisibility(View.VISIBLE);
				viewerActivity.floatTips.setText(String
						.valueOf(viewerActivity.playIndex) + "/"
						+ viewerActivity.records);
				// Playback continues while playIndex is below the page count, which equals records
				// in the 1x1 layout; at the end, if still playing, it restarts from page 0.
				if (viewerActivity.playIndex < viewerActivity.imagesURL.size()
						&& viewerActivity.isPlay) {
					Log.d("movie", "played");
					viewerActivity.playMovie();
				} else {
					if (viewerActivity.isPlay) {
						viewerActivity.playIndex = 0;
						Log.d("movie", "played");
						viewerActivity.playMovie();
					}

				}
				// Once playback is stopped, the last frame's tip fades out.
				if(!viewerActivity.isPlay){
					viewerActivity.floatTips.startAnimation(viewerActivity.animationSet);
				}
				
			}

		}
	}

	public class ViewerAdapter extends PagerAdapter {

		private Context mContext;
		private ProgressBar mProgressBar;
		private ImageView mImageView;
		public ViewerAdapter(Context context) {
			// Pages are inflated with the application context.
			mContext = context.getApplicationContext();
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			// Records the primary page view, which the menu refetch and mHandler draw into.
			currentView = (View) object;
		}

		@Override
		public int getCount() {
			return imagesURL.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object arg1) {
			return view == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.layout_viewer_item, container, false);
		    mImageView = (ImageView) view.findViewById(R.id.viewerImage);

			mProgressBar = (ProgressBar) view
					.findViewById(R.id.viewerProgressBar);
			// Each page image gets its own imageTouch listener, which reads the shared touchType
			// state.
			mImageView.setOnTouchListener(new imageTouch());
			String url = imagesURL.get(position);
			// The tag combines seriesUID with the activity's current index, not with this page's
			// position.
			String tag = seriesUID +"_"+ index;
			mImageView.setTag(tag);
			AsyncImageLoader.INSTANCE.loadBitmap(url, mImageView, false,
					false, mProgressBar, false);
			// The view is inflated unattached and then added at child index 0; destroyItem removes
			// the same object that is returned here.
			container.addView(view, 0);
			return view;
		}

		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/* ##############Touch events############## */
	class imageTouch implements View.OnTouchListener {
		/**
		 * Returns false without network. Otherwise it dispatches on touchType: default mode leaves
		 * swiping to the ViewPager and switches layout on a pinch, and the other modes claim the
		 * gesture to adjust the image. Every handled path returns true.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			if (!checkNetwork()) {
				return false;
			}
			final ImageView view = (ImageView) v;
			if (touchType == "default") {
				// Default mode lets the ViewPager intercept, so horizontal swipes still change
				// pages.
				viewPager.requestDisallowInterceptTouchEvent(false);
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					touchMode = 1;
					break;
				case MotionEvent.ACTION_UP:
					touchMode = 0;
					// lastLayoutImagesNum is set before imageLayout changes so that ReloadImages
					// can map the page position.
					lastLayoutImagesNum = layoutImagesNum;
					// Fingers that end more than 1 pixel closer switch 1x1 to 2x1, for example
					// oldDist 300 and newDist 180; moving apart switches back. Setting oldDist to
					// newDist keeps a later tap without a pinch from triggering the switch again.
					if (newDist < oldDist - 1f
							&& imageLayout.equals("1x1")) {
						imageLayout = "2x1";
						ReloadImages();
						oldDist = newDist;
					} else if (newDist > oldDist + 1f
							&& imageLayout.equals("2x1")) {
						imageLayout = "1x1";
						ReloadImages();
						oldDist = newDist;
					}
					break;
				case MotionEvent.ACTION_POINTER_UP:
					touchMode -= 1;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// The reference spacing is taken when the second finger touches.
					oldDist = spacing(event);
					touchMode += 1;
					break;
				case MotionEvent.ACTION_MOVE:
					if (touchMode >= 2) {
						newDist = spacing(event);
					}
					break;
				}
				return true;
			}

			if (touchType == "wlwc") {
				// The other modes stop the ViewPager from intercepting, so drags adjust the image
				// instead of changing pages.
				viewPager.requestDisallowInterceptTouchEvent(true);
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					// Horizontal drag changes window width and vertical drag changes window
					// center, one unit per pixel: dragging 40 right and 10 down from 0, 0 gives ww
					// 40 and wl 10.
					start.set(event.getX(), event.getY());
					winWidth_tmp = winWidth;
					winCenter_tmp = winCenter;
					break;
				case MotionEvent.ACTION_MOVE:
					// A preview request is sent only when app.getMode() is 1, and the mode is set
					// to -1 first, so a drag sends at most one preview until something sets the
					// mode back to 1.
					if (app.getMode() == 1) {
						// 生成新的Url
						app.setMode(-1);
						Log.d("move", "wlwc");
						winWidth_tmp = winWidth
								+ (int) (event.getX() - start.x);
						winCenter_tmp = winCenter
								+ (int) (event.getY() - start.y);
						// Preview URLs carry the working values and mode=move and show no progress
						// bar; the final request on ACTION_UP omits mode=move.
						String url = serverURL
								+ "/Mobile/ImageViewer.ashx?ImageType="
								+ ImageType + "&studyuid=" + studyUID
								+ "&seriesuid=" + seriesUID + "&index="
								+ index + "&width=" + width + "&height="
								+ height + "&layout=" + imageLayout
								+ "&invert=" + invert + "&ww="
								+ winWidth_tmp + "&wl=" + winCenter_tmp
								+ "&mx=" + moveX + "&my=" + moveY
								+ "&scale=" + scale + "&ag=" + angle
								+ "&uid=" + userid + "&cookie=" + cookie
								+ "&deviceid=" + deviceID + "&mode=move"
								+ "&hospitalId=" + hospitalId;
						imageProgress.setVisibility(View.GONE);
						AsyncImageLoader.INSTANCE.loadBitmap(url, view,
								false, false, null, false);
					}
					break;
				case MotionEvent.ACTION_UP:
					// Commits the working values. When no preview passed the mode gate, the
					// working values still hold those copied on ACTION_DOWN, so the committed
					// window is unchanged.
					winWidth = winWidth_tmp;
					winCenter = winCenter_tmp;
					winWidth_tmp = winCenter_tmp = 0;
					Log.d("move", "wlwc");
					String url = serverURL
							+ "/Mobile/ImageViewer.ashx?ImageType="
							+ ImageType + "&studyuid=" + studyUID
							+ "&seriesuid=" + seriesUID + "&index=" + index
							+ "&width=" + width + "&height=" + height
							+ "&layout=" + imageLayout + "&invert="
							+ invert + "&ww=" + winWidth + "&wl="
							+ winCenter + "&mx=" + moveX + "&my="
							+ moveY + "&scale=" + scale + "&ag=" + angle
							+ "&uid=" + userid + "&cookie=" + cookie
							+ "&deviceid=" + deviceID+ "&hospitalId=" + hospitalId;
					imageProgress.setVisibility(View.VISIBLE);
					AsyncImageLoader.INSTANCE.loadBitmap(url, view, false,
							false, imageProgress, false);

					break;
				}
			}

			// Draws the magnifier circle RADIUS pixels above the finger. With RADIUS 200 a touch
			// at (300, 500) moves y to 300, the shader translate becomes (200 - 600, 200 - 600) =
			// (-400, -400), and the bounds are (100, 100) to (500, 500). It needs drawable,
			// border_drawable and background_bmp from GetMagnifierBitmapFromUrl.onPostExecute.
			if (touchType == "magnifier") {
				viewPager.requestDisallowInterceptTouchEvent(true);
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_MOVE:
					int dy = 0 - RADIUS;

					int x = (int) event.getX();
					int y = (int) event.getY();
					y = y + dy;
					int tranx = RADIUS - x * FACTOR;
					int trany = RADIUS - y * FACTOR;
					matrix.setTranslate(tranx, trany);
					drawable.getPaint().getShader().setLocalMatrix(matrix);
					drawable.setBounds(x - RADIUS, y - RADIUS, x + RADIUS, y
							+ RADIUS);
					border_drawable.setBounds(x - RADIUS, y - RADIUS, x
							+ RADIUS, y + RADIUS);
					// Every move allocates a new RGB_565 copy of the background and paints the
					// circle and outline onto it.
					Bitmap tmpBitmap = Bitmap.createBitmap(
							background_bmp.getWidth(),
							background_bmp.getHeight(), Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(tmpBitmap);
					canvas.drawBitmap(background_bmp, 0, 0, null);
					drawable.draw(canvas);
					border_drawable.draw(canvas);
					view.setImageBitmap(tmpBitmap);
					break;
				}
			}

			// Only vertical drag zooms: scale grows by start.y - y, so dragging up 50 pixels adds
			// 50.
			if (touchType == "zoom") {
				viewPager.requestDisallowInterceptTouchEvent(true);
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					start.set(event.getX(), event.getY());
					scale_tmp = scale;
					break;
				case MotionEvent.ACTION_MOVE:
					if (app.getMode() == 1) {
						// 生成新的Url
						app.setMode(-1);
						scale_tmp = scale + (int) (start.y - event.getY());
						Log.d("move", "zoom");

						String url = serverURL
								+ "/Mobile/ImageViewer.ashx?ImageType="
								+ ImageType + "&studyuid=" + studyUID
								+ "&seriesuid=" + seriesUID + "&index="
								+ index + "&width=" + width + "&height="
								+ height + "&layout=" + imageLayout
								+ "&invert=" + invert + "&ww=" + winWidth
								+ "&wl=" + winCenter + "&mx=" + moveX
								+ "&my=" + moveY + "&scale=" + scale_tmp
								+ "&ag=" + angle + "&uid=" + userid
								+ "&cookie=" + cookie + "&deviceid="
								+ deviceID + "&mode=move"
								+ "&hospitalId=" + hospitalId;

						imageProgress.setVisibility(View.GONE);
						AsyncImageLoader.INSTANCE.loadBitmap(url, view,
								false, false, null, false);
					}
					break;
				case MotionEvent.ACTION_UP:
					scale = scale_tmp;
					scale_tmp = 0;
					Log.d("move", "zoom");
					String url = serverURL
							+ "/Mobile/ImageViewer.ashx?ImageType="
							+ ImageType + "&studyuid=" + studyUID
							+ "&seriesuid=" + seriesUID + "&index=" + index
							+ "&width=" + width + "&height=" + height
							+ "&layout=" + imageLayout + "&invert="
							+ invert + "&ww=" + winWidth + "&wl="
							+ winCenter + "&mx=" + moveX + "&my="
							+ moveY + "&scale=" + scale + "&ag=" + angle
							+ "&uid=" + userid + "&cookie=" + cookie
							+ "&deviceid=" + deviceID
							+ "&hospitalId=" + hospitalId;
					imageProgress.setVisibility(View.VISIBLE);
					AsyncImageLoader.INSTANCE.loadBitmap(url, view, false,
							false, imageProgress, false);

					break;
				}
			}

			// Pans against the drag direction: moveX becomes moveX + start.x - x, so dragging 30
			// right subtracts 30. Unlike the other modes, this one also commits on
			// ACTION_POINTER_UP.
			if (touchType == "move") {
				view.setScaleType(ImageView.ScaleType.MATRIX);
				viewPager.requestDisallowInterceptTouchEvent(true);
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					start.set(event.getX(), event.getY());
					moveX_tmp = moveX;
					moveY_tmp = moveY;
					break;
				case MotionEvent.ACTION_MOVE:
					if (app.getMode() == 1) {
						// 生成新的Url
						app.setMode(-1);
						moveX_tmp = moveX
								+ (int) (start.x - event.getX());
						moveY_tmp = moveY
								+ (int) (start.y - event.getY());
						Log.d("move", "move");

						String url = serverURL
								+ "/Mobile/ImageViewer.ashx?ImageType="
								+ ImageType + "&studyuid=" + studyUID
								+ "&seriesuid=" + seriesUID + "&index="
								+ index + "&width=" + width + "&height="
								+ height + "&layout=" + imageLayout
								+ "&invert=" + invert + "&ww=" + winWidth
								+ "&wl=" + winCenter + "&mx=" + moveX_tmp
								+ "&my=" + moveY_tmp + "&scale=" + scale
								+ "&ag=" + angle + "&uid=" + userid
								+ "&cookie=" + cookie + "&deviceid="
								+ deviceID + "&mode=move"
								+ "&hospitalId=" + hospitalId;
						imageProgress.setVisibility(View.GONE);
						AsyncImageLoader.INSTANCE.loadBitmap(url, view,
								false, false, null, false);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					moveX = moveX_tmp;
					moveY = moveY_tmp;
					Log.d("move", "move");

					String url = serverURL
							+ "/Mobile/ImageViewer.ashx?ImageType="
							+ ImageType + "&studyuid=" + studyUID
							+ "&seriesuid=" + seriesUID + "&index=" + index
							+ "&width=" + width + "&height=" + height
							+ "&layout=" + imageLayout + "&invert="
							+ invert + "&ww=" + winWidth + "&wl="
							+ winCenter + "&mx=" + moveX + "&my="
							+ moveY + "&scale=" + scale + "&ag=" + angle
							+ "&uid=" + userid + "&cookie=" + cookie
							+ "&deviceid=" + deviceID
							+ "&hospitalId=" + hospitalId;
					imageProgress.setVisibility(View.VISIBLE);
					AsyncImageLoader.INSTANCE.loadBitmap(url, view, false,
							false, imageProgress, false);

					break;
				}
			}

			return true;
		}

	}

	/**
	 * Downloads url in the background into magnifier_bmp, using the error drawable on connection
	 * failures or a non-200 status. onPostExecute turns the bitmap into an oval shader, paints the
	 * first circle at the top-left over a snapshot of the image view, and dismisses the dialog.
	 */
	private class GetMagnifierBitmapFromUrl extends
			AsyncTask<String, Integer, Bitmap> {
		private String url;
		private ImageView mImageView;
		private ProgressDialog mProgressDialog;

		public GetMagnifierBitmapFromUrl(String url, ImageView imageView,
				ProgressDialog pd) {
			this.url = url;
			this.mImageView = imageView;
			this.mProgressDialog = pd;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
			// Socket read timeout is 30 seconds and connect timeout 60 seconds, and TCP_NODELAY is
			// on.
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
			client.getParams().setParameter(CoreConnectionPNames.TCP_NODELAY, true);
			HttpGet httpGet = new HttpGet(url);
			try {
				HttpResponse httpResponse = null;
				try {
					httpResponse = client.execute(httpGet);
				} catch (ConnectTimeoutException e) {
					magnifier_bmp = BitmapFactory.decodeResource(
							mImageView.getResources(),
							R.drawable.image_loading_error);
				} catch (HttpHostConnectException e) {
					magnifier_bmp = BitmapFactory.decodeResource(
							mImageView.getResources(),
							R.drawable.image_loading_error);
				} catch (MalformedURLException e) {
					magnifier_bmp = BitmapFactory.decodeResource(
							mImageView.getResources(),
							R.drawable.image_loading_error);
				} catch (SocketTimeoutException e) {
					magnifier_bmp = BitmapFactory.decodeResource(
							mImageView.getResources(),
							R.drawable.image_loading_error);
				} catch (IllegalArgumentException e) {
					magnifier_bmp = BitmapFactory.decodeResource(
							mImageView.getResources(),
							R.drawable.image_loading_error);
				}
				// Only a 200 response is decoded; other statuses show the error drawable.
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					try {
						opt = new BitmapFactory.Options();
						opt.inPreferredConfig = Bitmap.Config.RGB_565;
						opt.inScaled = false;
						opt.inPurgeable = true;
						opt.inInputShareable = true;
						magnifier_bmp = BitmapFactory.decodeStream(
								httpResponse.getEntity().getContent(), null,
								opt);
					} catch (OutOfMemoryError e) {
						System.gc();
						Runtime.getRuntime().gc();
						e.printStackTrace();
					}
				} else {
					magnifier_bmp = BitmapFactory.decodeResource(
							mImageView.getResources(),
							R.drawable.image_loading_error);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The client is closed on every path, including exceptions caught by the outer
				// catch.
				if (client != null)
					client.close();
			}
			return magnifier_bmp;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The shader reads the magnifier_bmp field, which is the same bitmap doInBackground
			// returned.
			BitmapShader shader = new BitmapShader(magnifier_bmp,
					Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			drawable = new ShapeDrawable(new OvalShape());
			border_drawable = new ShapeDrawable(new OvalShape());
			// The outline is a 3-pixel anti-aliased stroke in an opaque light blue.
			border_drawable.getPaint().setColor(0xFF33B5E5);
			border_drawable.getPaint().setAntiAlias(true);
			border_drawable.getPaint().setStyle(Paint.Style.STROKE);
			border_drawable.getPaint().setStrokeWidth(3);
			drawable.getPaint().setShader(shader);
			drawable.setBounds(0, 0, 2 * RADIUS, 2 * RADIUS);
			border_drawable.setBounds(0, 0, 2 * RADIUS, 2 * RADIUS);
			// The drawing-cache snapshot becomes background_bmp, which every later magnifier frame
			// in imageTouch is painted over.
			mImageView.buildDrawingCache();
			background_bmp = mImageView.getDrawingCache();
			Bitmap tmpBitmap = Bitmap.createBitmap(background_bmp.getWidth(),
					background_bmp.getHeight(), Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(tmpBitmap);
			canvas.drawBitmap(background_bmp, 0, 0, null);
			drawable.draw(canvas);
			border_drawable.draw(canvas);
			mImageView.setImageBitmap(tmpBitmap);
			mProgressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onCancelled() {

		}

	}

	/* ##############Click Events############## */

	class btnBackListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			// Stops the poll, then the net effect of setting isPlay and calling stopMovie is that
			// playback is stopped; the UI thread then blocks for one second before finish.
			handler.removeCallbacks(runnable);
			isPlay = true;
			stopMovie();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			finish();
		}
	}

	class btnMenuListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			// The menu is told the play state, 1 while playing and 0 otherwise, each time it
			// opens.
			popupMenu.setOnItemClickListener(popupMenuItemClickListener);
			if (isPlay) {
				popupMenu.setPlayState(1);
			} else {
				popupMenu.setPlayState(0);
			}
			popupMenu.showAsDropDown(arg0);
		}
	}

	class btnChangeIndexListener implements View.OnClickListener {

		/**
		 * Opens a dialog that jumps to an image number. The number is turned into a page with
		 * ceil(n / layoutImagesNum) - 1, so image 7 with two per page goes to ceil(3.5) - 1 = 3. A
		 * non-numeric entry counts as 0, and any value outside 1 to records shows the error toast.
		 */
		@Override
		public void onClick(View arg0) {
			CustomDialog.Builder build = new CustomDialog.Builder(
					ViewerChat.this);
			LayoutInflater inflater = LayoutInflater.from(ViewerChat.this);
			View view = inflater.inflate(R.layout.dialog_single_edittext, null);
			final EditText edit = (EditText) view.findViewById(R.id.edittext);
			build.setTitle(R.string.plz_input_image_number);
			edit.setHint("1 - "+records);
			edit.setInputType(InputType.TYPE_CLASS_NUMBER);
			build.setView(view);

			build.setPositiveButton(R.string.ok,
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (!"".equals(edit.getText().toString())) {
								int idx;
								try {
									idx = Integer.parseInt(edit.getText()
											.toString());
								} catch (NumberFormatException e) {
									idx = 0;
								}
								if (idx > 0 && idx <= records) {
									idx = (int) Math.ceil((double) idx
											/ layoutImagesNum);
									viewPager.setCurrentItem(idx - 1);
								} else {
									String error = String.format(
											getResources()
													.getString(
															R.string.input_image_number_error),
											records);
									Toast.makeText(ViewerChat.this, error,
											Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(ViewerChat.this,
										R.string.plz_input_image_number,
										Toast.LENGTH_LONG).show();
							}
							dialog.dismiss();
						}
					});

			build.setNegativeButton(R.string.cancel,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			build.create().show();
		}
	};

	class btnPrevListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			// From the first page it targets pagerCounts, one past the last page, which ViewPager
			// clamps to the last page.
			if (index > 0) {
				viewPager.setCurrentItem(index - 1);
			} else {
				index = pagerCounts;
				viewPager.setCurrentItem(index);
			}

		}
	}

	class btnNextListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			// After the last page it wraps to page 0.
			if (viewPager.getCurrentItem() + 1 < pagerCounts) {
				viewPager.setCurrentItem(index + 1);
			} else {
				index = 0;
				viewPager.setCurrentItem(index);
			}
		}

	}

	class btnViewListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			// Reuses menu position 10 with a null parent and view.
			popupMenuItemClickListener.onItemClick(null, null, 10, 0);
		}
	}

	class btnWriteListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			// Reuses menu position 11 with a null parent and view.
			popupMenuItemClickListener.onItemClick(null, null, 11, 0);

		}
	}

	class btnSend implements View.OnClickListener { // 发送按钮

		@Override
		public void onClick(View arg0) {
			// Sending goes through send, which posts the text to the server.
			send();
		}
	}
	
	class btnAskquestion implements View.OnClickListener { // 问题提交按钮

		@Override
		public void onClick(View arg0) {
			askQuestions();// 问题提交对话框
		}
	}

	/**
	 * Created when the field is initialised, before onCreate runs; cine frames and the chat poll
	 * both go through this handler.
	 */
	@SuppressLint("HandlerLeak") 
	private Handler handler = new mHandler(this);
	
	/**
	 * The response's "content" is a JSON string holding "resultCode". Only "1" adds the sent text
	 * locally, with the current user name and local time, and scrolls to the end; other codes are
	 * ignored. mAdapter must already exist, which happens once the first history response has gone
	 * to loadData.
	 */
	protected HttpRequestThread.HttpRequestCallback httpCallBackGetResult = new HttpRequestThread.HttpRequestCallback(){
		
		public void callbackSucceed(JSONObject jsonData) {
			try{		
				String sContent = jsonData.getString("content");
				JSONObject resultJsonObject=new JSONObject(sContent);
				Object code = resultJsonObject.get("resultCode");      
				if("1".equals(code.toString())){
					ChatMsgEntity entity = new ChatMsgEntity();
					entity.setName(userName);
					entity.setMessage(contString);
					entity.setSendTime(getDate());
					mDataArrays.add(entity);
					mAdapter.notifyDataSetChanged();
					mListView.setSelection(mListView.getCount() - 1);
				}
			}catch(JSONException ex){
				Toast.makeText(ViewerChat.this, ex.getMessage(), Toast.LENGTH_LONG).show();
			}
			
		}
		/**
		 * 请求失败
		 */
		public void callbackFailed()
		{
			
		}
	};
	
	/**
	 * "content" is a JSON array of messages. With fillDataWay 0 it goes to loadData, which binds
	 * the adapter even for an empty array; with 1 it goes to updateMessage only when the array is
	 * not empty. Parse errors are ignored.
	 */
	protected HttpRequestThread.HttpRequestCallback httpCallBackDiscussHistory = new HttpRequestThread.HttpRequestCallback(){
		
		public void callbackSucceed(JSONObject jsonData) {
			try{		
				String sContent = jsonData.getString("content");
				JSONArray jsonarray=new JSONArray(sContent);
				if(fillDataWay==0){
					loadData(jsonarray);
				}else if(fillDataWay==1){
					if(jsonarray.length()>0){
						updateMessage(jsonarray);
					}
					
				}
			}catch(JSONException ex){
				ex.getMessage();
			}
			
		}
		/**
		 * 请求失败
		 */
		public void callbackFailed()
		{
			
		}
	};
	
	/**
	 * Each poll asks for messages from the last known message's send time, or from now when the
	 * list is empty, with rows 0, and sets fillDataWay to 1 so responses append. It posts itself
	 * again every three seconds.
	 */
	Runnable runnable = new Runnable() {
	    @Override
	    public void run() {
	    	String messageTime="";
	    	fillDataWay=1;
	    	if(mDataArrays.size()>0){
	    		messageTime=mDataArrays.get(mDataArrays.size()-1).getSendTime();
	    	}else{
	    		messageTime=getDate();
	    	}
	    	getMessageList(studyUID,0,messageTime);
	        handler.postDelayed(this, 3000);
	    }
	};
	
	/**
	 * Adds one entity per element from the keys sendName, messageContent, sendTime and id, where
	 * id must be a numeric string. It then creates the adapter over mDataArrays and binds it, and
	 * later updates only notify this adapter.
	 */
	public void loadData(JSONArray objs) throws JSONException{
		if(objs.length()>0){
			for(int i=0;i<objs.length();i++){
				JSONObject jsonObject = objs.getJSONObject(i);
				ChatMsgEntity entity = new ChatMsgEntity();
				entity.setName(jsonObject.getString("sendName"));
				entity.setMessage(jsonObject.getString("messageContent"));
				entity.setSendTime(jsonObject.getString("sendTime"));
				entity.setId(Integer.parseInt(jsonObject.getString("id")));
				mDataArrays.add(entity);
			}
		}
		mAdapter = new ChatMsgViewAdapter(this, mDataArrays);// 赋值
		mListView.setAdapter(mAdapter);	
		
		
	}
	/**
	 * Empty text is ignored. The box is cleared at once, but the message appears in the list only
	 * after httpCallBackGetResult gets resultCode 1.
	 */
	private void send() {
		contString = mEditTextContent.getText().toString();
		if (contString.length() > 0) {
			mEditTextContent.setText("");
			saveMessage(studyUID, contString, userid);
			
		}

	}
	/**
	 * Each element has its own try, so one bad element is skipped and the rest are still appended
	 * before the list is refreshed and scrolled to its last row.
	 */
	private void updateMessage(JSONArray objs){
		for(int i=0;i<objs.length();i++){
			JSONObject jsonObject;
			try {
				jsonObject = objs.getJSONObject(i);
				
				ChatMsgEntity entity = new ChatMsgEntity();
				entity.setName(jsonObject.getString("sendName"));
				entity.setMessage(jsonObject.getString("messageContent"));
				entity.setSendTime(jsonObject.getString("sendTime"));
				entity.setId(Integer.parseInt(jsonObject.getString("id")));
				mDataArrays.add(entity);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
		mAdapter.notifyDataSetChanged();
		mListView.setSelection(mListView.getCount() - 1);
		
	}
	private void askQuestions() { // 提问对话框
		new AlertDialog.Builder(ViewerChat.this).setTitle("请输入提问内容")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setView(new EditText(ViewerChat.this))
				.setPositiveButton("确定", null)
				.setNegativeButton("取消", null).show();
	}

	/**
	 * For every pager page and thumbnail, detaches the drawable's callback, recycles its bitmap if
	 * not yet recycled and clears the view. It then removes the thumbnails, empties imagesURL and
	 * seriesList, and recycles the magnifier bitmaps, setting each to null.
	 */
	private void recycleBitmap() {

		if (viewPager != null) {
			int count = viewPager.getChildCount();
			for (int i = 0; i < count; i++) {
				ImageView img = (ImageView) viewPager.getChildAt(i)
						.findViewById(R.id.viewerImage);
				if (img != null) {
					Drawable d = img.getDrawable();
					if (d != null && d instanceof BitmapDrawable) {
						BitmapDrawable bd = (BitmapDrawable) d;
						Bitmap bm = bd.getBitmap();
						// The drawable is detached from its view before its bitmap is recycled.
						d.setCallback(null);
						if (bm != null && !bm.isRecycled()) {
							
								try {
									bm.recycle();
								} catch (RuntimeException e) {
									e.printStackTrace();
								}
							
						}
					}
					img.setImageDrawable(null);
				}
			}
		}

		if (seriesListLayout != null) {
			int count = seriesListLayout.getChildCount();
			for (int i = 0; i < count; i++) {
				ImageView img = (ImageView) seriesListLayout.getChildAt(i);
				if (img != null) {
					Drawable d = img.getDrawable();
					if (d != null && d instanceof BitmapDrawable) {
						BitmapDrawable bd = (BitmapDrawable) d;
						Bitmap bm = bd.getBitmap();
						d.setCallback(null);
						if (bm != null && !bm.isRecycled()){
							
								try {
									bm.recycle();
					
								} catch (RuntimeException e) {
									e.printStackTrace();
								}
							
						}
					}
					img.setImageDrawable(null);

				}
			}
			seriesListLayout.removeAllViews();
		}
		imagesURL.clear();
		seriesList.clear();
		if (background_bmp != null && !background_bmp.isRecycled()) {
			try {
				
					background_bmp.recycle();
				
				background_bmp = null;
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
		if (magnifier_bmp != null && !magnifier_bmp.isRecycled()) {
			try {
				
					magnifier_bmp.recycle();
					
				
				magnifier_bmp = null;
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key opens the popup anchored to the menu button, and the back key repeats
		// btnBackListener's stop, wait and finish. Both keys return true, so the system's default
		// handling never runs for them.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			popupMenu.setOnItemClickListener(popupMenuItemClickListener);
			popupMenu.showAsDropDown(btnMenu);

		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handler.removeCallbacks(runnable);
			isPlay = true;
			stopMovie();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			finish();
		}
		return keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/** 判断网络是否连接 */
	private boolean checkNetwork() {
		// Shows a toast and returns false when offline; callers then return without doing anything
		// else.
		boolean flag = true;
		if (!Network.isConnectInternet(this)) {
			Toast.makeText(this, R.string.toast_can_not_access_network,
					Toast.LENGTH_LONG).show();
			flag = false;
		}
		return flag;
	}

	@Override
	public void onDestroy() {
		// The poll is removed and the image loader stopped before the bitmaps are recycled and the
		// pager's drawables unbound.
		handler.removeCallbacks(runnable);
		timer.cancel();
		AsyncImageLoader.INSTANCE.stop();
		recycleBitmap();
		Common.unbindDrawables(viewPager);
		System.gc();
		Runtime.getRuntime().gc();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/*
	 * 获取系统时间
	 */
	public String getDate() {
		// Calendar.MONTH is zero-based, hence the + 1. No field is zero-padded, so five past nine
		// with four seconds gives 9:5:4, and this text is both the poll's begin time and the
		// endTime of the first request.
		Calendar c = Calendar.getInstance();
		String year = String.valueOf(c.get(Calendar.YEAR));
		String month = String.valueOf(c.get(Calendar.MONTH) + 1);
		String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		String hour = String.valueOf(c.get(Calendar.HOUR_OF_DAY));
		String mins = String.valueOf(c.get(Calendar.MINUTE));
		String seconds = String.valueOf(c.get(Calendar.SECOND));
		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append(year + "-" + month + "-" + day + " " + hour + ":"
				+ mins + ":" + seconds);
		return sbBuffer.toString();
	}
	
	/**
	 * Posts studyuuid, messageContent and sender, all as strings, on a new HttpRequestThread; the
	 * result goes to httpCallBackGetResult.
	 */
	public void saveMessage(String studyuuid, String message,int sender){
		JSONObject jsonData = null;
		
		try{
			JSONObject postData = new JSONObject();
			postData.put("studyuuid", String.valueOf(studyuuid));
			postData.put("messageContent", String.valueOf(message));
			postData.put("sender", String.valueOf(sender));
			jsonData = postData;
		}catch(JSONException ex){
			
		}
		HttpRequestThread httpRequestThread = new HttpRequestThread(messageBoardURL + "/messageboard/insertMessageBoardByView", this.httpCallBackGetResult, 
				jsonData, getApplicationContext());
		httpRequestThread.start();
	}
	/**
	 * The first call from onCreate passes the literal single space as beginTime and takes the else
	 * branch, which also sends the current time as endTime. Polls pass a time produced by getDate,
	 * take the first branch and send an empty endTime. Results go to httpCallBackDiscussHistory.
	 */
	public void getMessageList(String studyuuid,int rows,String beginTime){
		JSONObject jsonData = null;
		String endTime=getDate();
		String sPostData="";
		if(beginTime!=" "){
			sPostData="{\"studyuuid\" : \"" + studyuuid + "\" ,\"rows\" : \""+ rows + "\" , \"endTime\" : \"\", \"beginTime\" : \""+beginTime+"\"}";
		}else{
			sPostData="{\"studyuuid\" : \"" + studyuuid + "\" ,\"rows\" : \""+ rows + "\" , \"endTime\" : \""+endTime+"\", \"beginTime\" : \""+beginTime+"\"}";
		}
		
		try{
			jsonData = new JSONObject(sPostData);
		}catch(JSONException ex){
			
		}
		HttpRequestThread httpRequestThread = new HttpRequestThread(messageBoardURL + "/messageboard/getMessageBoardByView", this.httpCallBackDiscussHistory, 
				jsonData, getApplicationContext());
		httpRequestThread.start();
	}
	protected HttpRequestThread.HttpRequestCallback httpCallBackGetsaveQuestionResult = new HttpRequestThread.HttpRequestCallback(){
		
		public void callbackSucceed(JSONObject jsonData) {
			try{		
				String sContent = jsonData.getString("content");
				JSONObject resultJsonObject=new JSONObject(sContent);
				
			}catch(JSONException ex){
				ex.getMessage();
			}
			
		}
		/**
		 * 请求失败
		 */
		public void callbackFailed()
		{
			
		}
	};
	/**
	 * Builds the same three-field body as saveMessage but posts it to insertQuestion, with
	 * httpCallBackGetsaveQuestionResult as the callback.
	 */
	public void saveQuestion(String studyuuid, String message,int sender){
		JSONObject jsonData = null;
		
		try{
			JSONObject postData = new JSONObject();
			postData.put("studyuuid", String.valueOf(studyuuid));
			postData.put("messageContent", String.valueOf(message));
			postData.put("sender", String.valueOf(sender));
			jsonData = postData;
		}catch(JSONException ex){
			
		}
		HttpRequestThread httpRequestThread = new HttpRequestThread(messageBoardURL + "/messageboard/insertQuestion", this.httpCallBackGetsaveQuestionResult, 
				jsonData, getApplicationContext());
		httpRequestThread.start();
	}
}
