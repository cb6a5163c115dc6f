/*
 * Shows one study's image series as server-rendered pages in a ViewPager, with a sliding strip of
 * series thumbnails, a popup menu of viewing tools and touch gestures for window, zoom, pan and
 * layout. onCreate reads study and patient data from the launching Intent, takes the stored layout
 * for the modality, and fills imagesURL with one request URL per page; the adapter loads each
 * page's URL through the shared AsyncImageLoader. Fields such as index, imageLayout, winWidth,
 * winCenter, moveX, moveY, scale, angle and invert feed the URLs that the menu, touch handlers,
 * ReloadImages and playback build, so changing one and requesting a new URL updates the screen.
 * Playback starts a background thread per frame, which posts the bitmap to a Handler that starts
 * the next frame while isPlay holds.
 */
package com.dalvera.yyyl.monovo;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvera.yyyl.R;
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
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

/**
 * 图像浏览
 * 
 */
public class Viewer extends Activity {

	/**
	 * Base address for the image, thumbnail and playback requests, taken from the "serverURL"
	 * extra in onCreate; because it is static, each new Viewer overwrites the value for all
	 * instances.
	 */
	private static String serverURL;
	/**
	 * Used only by the magnifier: the touch point is multiplied by it when translating the shader,
	 * so that point of the magnifier bitmap lands at the circle centre.
	 */
	private static final int FACTOR = 2;
	/**
	 * Magnifier circle radius in pixels; initImageWidthHeight lowers it to 120 on displays
	 * narrower than 720 px, and being static it stays lowered for later instances.
	 */
	private static int RADIUS = 200;

	/**
	 * Created with new in onCreate; it carries the cache directory handed to AsyncImageLoader and
	 * the mode flag that the drag handlers check before asking for a preview.
	 */
	private BaseApplication app;

	private TextView viewerTitle;

	/** 滑动栏 */
	private WrapSlidingDrawer slidingDrawer;
	/** 序列列表 */
	private LinearLayout seriesListLayout;
	/** 显示当前序列索引 */
	private Button btnSeries;

	/**
	 * Step one page back or forward, wrapping around at either end.
	 */
	private Button btnPrev;
	private Button btnNext;
	/** 页面适配器 */
	private ViewerAdapter viewerAdapter;
	// 菜单
	private PopupMenu popupMenu;

	/** 当前序列图像URL地址列表 */
	private List<String> imagesURL = new ArrayList<String>();

	/** 序列列表 */
	private ArrayList<Map<String, Object>> seriesList = new ArrayList<Map<String, Object>>();

	// 缩略图大小
	private int thumbsWidth = 0;
	/**
	 * Filled by initThumbsWidthHeight from a drawable's intrinsic size and sent as the width and
	 * height of every thumbnail request.
	 */
	private int thumbsHeight = 0;
	/** 当前序列索引 */
	private int currentSeriesIndex;
	/** 设备类型 */
	private String modality;
	/** 检查索引 */
	private String studyUID;
	/** 序列索引 */
	private String seriesUID;
	/** 要显示图像的序号 */
	private int index = 0;
	/** 要显示图像的总数 */
	private int records = 0;
	/** 页面视图总数 */
	private int pagerCounts = 0;
	/** 病人姓名 */
	private String patientName;
	/** 检查日期 */
	private String studyDateTime;
	/** 病人性别 */
	private String patientSex;
	/** 病人ID */
	private String patientID;
	/** 病人检查号 */
	private String accessionNumber;
	/** 画面分割，默认为 1x1 */
	private String imageLayout = "1x1";
	/** 上一画面分割的图像数 */
	private int lastLayoutImagesNum = 1;
	/** 当前画面分割的图像数 */
	private int layoutImagesNum = 1;
	/** 是否反胶片显示 */
	private String invert = "false";
	/** 图像宽和高 */
	private int width, height;
	/** 图像移动距离 */
	private int moveX, moveY;
	/** 窗宽 */
	private int winWidth;
	/** 窗位 */
	private int winCenter;
	/** 缩放系数 */
	private int scale;
	/** 手势起点 */
	private PointF start = new PointF();

	/** 登录用户的ID */
	private int userid;
	/** Cookie信息 */
	private String cookie;
	/** 设备ID */
	private String deviceID;

	/** 在图像之间滑动显示浮动层 */
	private TextView floatTips;
	/**
	 * A 2-second fade from opaque to clear; its listener shows floatTips when a run starts and
	 * hides it when the run ends, and it is restarted each time the shown image number changes.
	 */
	private AnimationSet animationSet;

	/**
	 * Selects which block of imageTouch handles touches: "default", "wlwc", "zoom", "move" or
	 * "magnifier"; "play" matches none of them, so touches are consumed without effect.
	 */
	private String touchType = "default";
	/** 旋转角度 */
	private int angle;
	private String urlParams;
	/**
	 * Appended to every request URL, as are userid, cookie and deviceID.
	 */
	private String hospitalId;
	/** 当前显示的视图 */
	private View currentView;
	/** 播放标志位 */
	private boolean isPlay = false;
	/** 当前播放图像索引号 */
	private int playIndex = 0;
	/** 视图控件 */
	private ViewPager viewPager;
	/**
	 * Shared progress bar for full reloads from the menu and from releases; drag previews hide it
	 * and pass no bar to the loader.
	 */
	private ProgressBar imageProgress;
	/**
	 * Preview values while a drag is in progress; the real fields take them over on release, so an
	 * abandoned preview never leaks into later URLs.
	 */
	int winWidth_tmp = 0;
	int winCenter_tmp = 0;
	int scale_tmp = 0;
	int moveX_tmp = 0;
	int moveY_tmp = 0;

	// 上一个页面按钮
	private View btnBack;
	// 菜单按钮
	private View btnMenu;
	// 查看按钮
	private View btnView;
	// 写按钮
	private View btnWrite;
	// 显示当前索引
	private Button btnIndex;
	/** 图像格式 */
	private String ImageType = "JPEG";

	// 放大镜
	private Bitmap background_bmp;
	/**
	 * Bitmap fetched by GetMagnifierBitmapFromUrl and used as the magnifier shader; recycleBitmap
	 * recycles it.
	 */
	private Bitmap magnifier_bmp;
	private MyWebView mWebView;
	/**
	 * Oval filled with the magnifier shader; border_drawable is the matching outline. Both are
	 * created in onPostExecute and moved by the magnifier touch handler.
	 */
	private ShapeDrawable drawable;

	/**
	 * Reused on every magnifier move to set the shader's local translation.
	 */
	Matrix matrix = new Matrix();

	private ProgressDialog pd;

	/**
	 * Decode options shared by playMovie and the magnifier task; each replaces it with a new
	 * instance before decoding, and RGB_565 uses two bytes per pixel instead of four.
	 */
	private BitmapFactory.Options opt;

	/**
	 * Finger count in default mode: 1 on the first down, plus one per extra pointer, minus one per
	 * pointer up, 0 on the last up; pinch distance is sampled only at 2 or more.
	 */
	private int touchMode = 0;

	/**
	 * Distance when the second finger lands; newDist is the latest distance during the move.
	 * ACTION_UP compares them to switch between 1x1 and 2x1.
	 */
	private float oldDist;
	private float newDist;
	private ShapeDrawable border_drawable;
	/**
	 * Opened in onCreate only to read the stored layout for this modality.
	 */
	private DBHelper dBHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewer);

		// 加入Activity管理堆栈中
		ActivityManager.getInstance().addActivity(this);

		// Views are looked up first because every step below sets text or listeners on them.
		initFindViewById();

		// 初始化缩略图大小
		initThumbsWidthHeight();
		// 初始化图像大小
		initImageWidthHeight();

		// 获取设备ID
		deviceID = Common.getDeviceID(this);

		// 登录信息
		SharedPreferences prfs = getSharedPreferences("monovo_user",
				Context.MODE_PRIVATE);
		// The stored cookie is URL-encoded once here so it can be appended to each query string;
		// an absent value gives an empty parameter.
		cookie = URLEncoder.encode(prfs.getString("cookie", ""));

		app = new BaseApplication();
		// The loader singleton gets this app object, so loaded images are cached under the
		// external cache directory.
		app.setCacheDir(getExternalCacheDir());
		Log.d("fileAddress", getExternalCacheDir().toString());
		AsyncImageLoader.INSTANCE.setApp(app);
		Log.d("address", app.getCacheDir() + "/");

		ImageType = "JPEG";

		Intent i = getIntent();
		// 获取序列列表
		studyUID = i.getStringExtra("studyuid");
		// Each map in the list is read below by the keys "seriesUID" and "NumberOfImages".
		seriesList = (ArrayList<Map<String, Object>>) i
				.getSerializableExtra("serieslist");
		patientName = i.getStringExtra("patientname");
		studyDateTime = i.getStringExtra("studydate");
		patientSex = i.getStringExtra("patientsex");
		patientID = i.getStringExtra("patientid");
		seriesUID = i.getStringExtra("seriesuid");
		// The "index" extra is 1-based, so it is trimmed, parsed and shifted to a list position;
		// "3" gives 2. A missing or non-numeric extra throws here.
		currentSeriesIndex = Integer.parseInt(i.getStringExtra("index")
				.trim()) - 1;

		// 获取设备类型
		modality = i.getStringExtra("modality");

		// 获取检查号
		accessionNumber = i.getStringExtra("accessionNumber");

		// userid must be a numeric string; it is sent as the uid parameter.
		userid = Integer.parseInt(i.getStringExtra("userid"));

		// 获取URL参数
		urlParams = i.getStringExtra("urlParams");

		hospitalId = i.getStringExtra("hospitalId");

		serverURL = i.getStringExtra("serverURL");

		dBHelper = new DBHelper(this);

		// 从数据库读取该设备类型的画面分割
		{
			// A row for this modality overrides the 1x1 default and its image count per page;
			// without one both defaults stay. The cursor and database are closed right after the
			// read.
			SQLiteDatabase db = dBHelper.getReadableDatabase();
			Cursor c = Common.getSingleCursor(db, "layout",
					new String[] { "layout" }, "modality", modality);
			if (c.getCount() != 0) {
				imageLayout = c.getString(c.getColumnIndex("layout"));
				layoutImagesNum = Common.getLayoutImageNum(imageLayout);
			}
			c.close();
			db.close();
		}

		// 特定病人的序列索引映射
		if (patientName.equals("CHEN YI AN")) {
			switch (currentSeriesIndex) {
			case 4000:
				currentSeriesIndex = 0;
				break;
			case 5000:
				currentSeriesIndex = 1;
				break;
			case 6999:
				currentSeriesIndex = 2;
				break;
			case 8000:
				currentSeriesIndex = 3;
				break;
			case 9000:
				currentSeriesIndex = 4;
				break;
			}
		} else if (patientName.equals("ZHAO LI PING")) {
			switch (currentSeriesIndex) {
			case 5000:
				currentSeriesIndex = 0;
				break;
			case 5999:
				currentSeriesIndex = 1;
				break;
			case 7000:
				currentSeriesIndex = 2;
				break;
			case 8000:
				currentSeriesIndex = 3;
				break;
			}
		}

		// 获取当前序列的图像数量
		records = Integer.valueOf(seriesList.get(currentSeriesIndex)
				.get("NumberOfImages").toString().trim());

		// 初始化标题
		viewerTitle.setText(patientName);
		// Tapping the title opens the same go-to-image dialog as the index button.
		viewerTitle.setOnClickListener(new btnChangeIndexListener());
		// 初始化弹出菜单
		popupMenu = new PopupMenu(this);

		// “返回” 菜单项
		btnBack.setOnClickListener(new btnBackListener());

		// “菜单” 菜单项
		btnMenu.setOnClickListener(new btnMenuListener());

		// “显示当前图像索引按钮”
		btnIndex.setOnClickListener(new btnChangeIndexListener());
		// The viewer opens on the first page, so the counter starts at 1.
		btnIndex.setText("1/" + records);

		// The zero-based list position is shown, so the first series reads "NO.0".
		btnSeries.setText("NO." + currentSeriesIndex);

		btnPrev.setOnClickListener(new btnPrevListener());
		btnNext.setOnClickListener(new btnNextListener());

		// 添加序列缩略图
		initThumbs();

		// 索引信息放入浮动层
		animationSet = new AnimationSet(true);
		AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
		alphaAnimation.setDuration(2000);
		animationSet.addAnimation(alphaAnimation);

		// The first fade starts before its text is set; both take effect on the same frame.
		floatTips.startAnimation(animationSet);

		// 初始化浮动层
		floatTips.setText(1 + "/" + records);

		// Hiding with GONE on the end keeps the faded tip out of layout until the next run shows
		// it again.
		animationSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				floatTips.setVisibility(ViewGroup.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				floatTips.setVisibility(ViewGroup.GONE);
			}
		});

		// One page per layoutImagesNum images, rounded up: 7 images at 2 per page give ceil(3.5) =
		// 4 pages, the last holding one image.
		pagerCounts = (int) Math.ceil((double) records / layoutImagesNum);

		// 生成各页图像URL
		for (int m = 0; m < pagerCounts; m++) {
			// The request index is the page number m, paired with the layout string; these first
			// URLs carry no window, move, scale or angle values.
			String index = String.valueOf(m);
			// 加载初始图像
			imagesURL.add(serverURL + "/Mobile/ImageViewer.ashx?ImageType="
					+ ImageType + "&studyuid=" + studyUID + "&seriesuid="
					+ seriesUID + "&index=" + index + "&width=" + width
					+ "&height=" + height + "&layout=" + imageLayout
					+ "&invert=" + invert + "&uid=" + userid + "&cookie="
					+ cookie + "&deviceid=" + deviceID + "&hospitalId="
					+ hospitalId);
		}

		// The adapter's page count is imagesURL.size(), so the list must be filled before
		// setAdapter.
		viewerAdapter = new ViewerAdapter(this);
		viewPager.setAdapter(viewerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {

				// index always holds the page last selected; menu, touch and button handlers build
				// their URLs and steps from it.
				index = arg0;

				// The first image number on a page is layoutImagesNum * page + 1; page 2 at 2
				// images per page reads "5/records".
				btnIndex.setText((layoutImagesNum * arg0 + 1) + "/" + records);

				// 在图像切换时显示当前图像索引
				floatTips.startAnimation(animationSet);
				floatTips.setText((layoutImagesNum * arg0 + 1) + "/" + records);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

				// Any swipe between pages closes an open thumbnail drawer.
				if (slidingDrawer.isOpened()) {
					slidingDrawer.animateClose();
				}

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		// Without a connection this only shows a toast; the viewer is already fully set up either
		// way.
		if (!checkNetwork()) {
			return;
		}

	}

	/**
	 * 创建序列缩略图
	 */
	private void initThumbs() {

		// One ImageView per series, added in list order so child j of seriesListLayout matches
		// seriesList entry j, which the click handler relies on.
		for (int i = 0; i < seriesList.size(); i++) {

			ImageView seriesIcon = new ImageView(this);
			// 初始化为默认缩略图
			seriesIcon.setImageResource(R.drawable.series_default_thumbs);

			// Only the current series gets the active border.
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

			// Weight 1 lets the thumbnails share spare width; every thumbnail but the last gets a
			// 10 px right margin.
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			if (i != seriesList.size() - 1) {
				param.setMargins(0, 0, 10, 0);
			}
			seriesIcon.setLayoutParams(param);

			// Thumbnails are requested per series UID at the size taken from
			// initThumbsWidthHeight.
			String thumbURL = serverURL + "/mobile/Thumbs.ashx?studyuid="
					+ studyUID + "&seriesuid="
					+ seriesList.get(i).get("seriesUID") + "&width="
					+ thumbsWidth + "&height=" + thumbsHeight + "&uid="
					+ userid + "&cookie=" + cookie + "&deviceid=" + deviceID
					+ "&hospitalId=" + hospitalId;

			// 初始化为默认缩略图
			seriesIcon.setImageResource(R.drawable.series_default_thumbs);

			// The series UID tag is what the click handler compares to find the pressed thumbnail
			// and to detect a tap on the series already shown.
			seriesIcon.setTag(seriesList.get(i).get("seriesUID"));
			seriesListLayout.addView(seriesIcon);
			// Loaded asynchronously; the null argument is in the progress-bar position used by the
			// other calls, so no bar is shown.
			AsyncImageLoader.INSTANCE.loadBitmap(thumbURL, seriesIcon, true,
					true, null, true);

			// 监听滑动栏图片
			seriesIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Offline, a tap only shows the toast and leaves the highlight unchanged.
					if (!checkNetwork()) {
						return;
					}

					// 滑动栏按钮状态
					String tag = (String) v.getTag();
					// Walks seriesList.size() children, so the strip must hold exactly one child
					// per series. Padding is reset after each setBackgroundResource because a
					// background with padding replaces the view's padding.
					for (int j = 0; j < seriesList.size(); j++) {
						if (!seriesListLayout.getChildAt(j).getTag()
								.equals(tag)) {
							seriesListLayout.getChildAt(j)
									.setBackgroundResource(
											R.drawable.bg_viewport_border_normal);
							seriesListLayout.getChildAt(j).setPadding(1, 1, 1,
									1);
						} else {
							seriesListLayout.getChildAt(j)
									.setBackgroundResource(
											R.drawable.bg_viewport_border_active);
							seriesListLayout.getChildAt(j).setPadding(1, 1, 1,
									1);
						}
					}

					// Tapping the series already shown only updates the highlight.
					if (tag.equals(seriesUID)) {
						return;
					} else {

						// A new series starts with default display values, as the menu's reset
						// does; imageLayout and layoutImagesNum are kept.
						touchType = "default";
						angle = 0;
						winWidth = 0;
						winCenter = 0;
						moveX = 0;
						moveY = 0;
						scale = 0;
						invert = "false";

						index = 0;
						seriesUID = tag;
						// Looked up by UID rather than by child position, so the index and
						// seriesUID agree even if the strip order changed.
						currentSeriesIndex = getSeriesIndexFromSeriesUID(
								seriesList, seriesUID);

						imagesURL.clear();
						// Here NumberOfImages is cast to String, so a value of another type throws
						// ClassCastException, unlike the toString used in onCreate.
						records = Integer
								.valueOf(((String) seriesList
										.get(currentSeriesIndex)
										.get("NumberOfImages")).trim());
						pagerCounts = (int) Math.ceil((double) records
								/ layoutImagesNum);
						for (int m = 0; m < pagerCounts; m++) {
							String index = String.valueOf(m);
							// 加载初始图像
							imagesURL.add(serverURL
									+ "/Mobile/ImageViewer.ashx?ImageType="
									+ ImageType + "&studyuid=" + studyUID
									+ "&seriesuid=" + seriesUID + "&index="
									+ index + "&width=" + width + "&height="
									+ height + "&layout=" + imageLayout
									+ "&invert=" + invert + "&uid=" + userid
									+ "&cookie=" + cookie + "&deviceid="
									+ deviceID + "&hospitalId=" + hospitalId);
						}

						// Setting the same adapter again makes the ViewPager drop its pages and
						// build them from the new imagesURL, starting at page 0.
						viewPager.setAdapter(viewerAdapter);
						btnIndex.setText(1 + "/" + records);
						btnSeries.setText("NO." + currentSeriesIndex);
						// 索引信息放入浮动层
						floatTips.startAnimation(animationSet);
						// 初始化浮动层
						floatTips.setText(1 + "/" + records);
					}
				}
			});
		}
	}

	/**
	 * 从序列ID得到相应序列在序列列表中的索引号
	 * 
	 * @param seriesMaps
	 *            序列列表
	 * @param seriesUID
	 *            序列ID
	 * @return 索引号，未找到时为列表长度
	 */
	private int getSeriesIndexFromSeriesUID(
			ArrayList<Map<String, Object>> seriesMaps, String seriesUID) {
		// Linear scan returning the first matching position; a list of three whose second map
		// matches gives 1. With no match the result equals the list size, and a map without
		// "seriesUID" throws on equals.
		int i = 0;
		for (Map<String, Object> map : seriesMaps) {
			if (map.get("seriesUID").equals(seriesUID))
				break;
			i++;
		}
		return i;
	}

	/**
	 * 初始化所有控件
	 */
	private void initFindViewById() {

		// 标题
		viewerTitle = (TextView) findViewById(R.id.viewerTitle);
		// 滑动栏
		slidingDrawer = (WrapSlidingDrawer) findViewById(R.id.slidingDrawer);

		btnBack = findViewById(R.id.btnBack);
		btnMenu = findViewById(R.id.btnMenu);
		// 中间按钮，显示当前图像索引位置
		btnIndex = (Button) findViewById(R.id.btnChangeIndex);
		// 页面视图
		viewPager = (ViewPager) findViewById(R.id.viewpager);

		// Holds one thumbnail per series, filled by initThumbs and emptied by recycleBitmap.
		seriesListLayout = (LinearLayout) findViewById(R.id.seriesListLayout);
		btnSeries = (Button) findViewById(R.id.btnSeries);

		imageProgress = (ProgressBar) findViewById(R.id.imageProgress);
		floatTips = (TextView) findViewById(R.id.floatTips);

		btnPrev = (Button) findViewById(R.id.btnPrev);
		btnNext = (Button) findViewById(R.id.btnNext);

	}

	/**
	 * 初始化图像宽高
	 */
	private void initImageWidthHeight() {

		// Height left for the image: display height minus a tab bar of 50 dp (a fixed 30 px on
		// tablets) minus the status bar. A 1280 px display at density 2 with a 50 px status bar
		// gives 1280 - 100 - 50 = 1130.
		int tabHeight = Density.dip2px(this, 50);
		if (Common.isTablet(this)) {
			tabHeight = 30;
		}

		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight() - tabHeight - Common.getStatusHeight(this);

		// Narrow displays get a smaller magnifier so the circle fits on screen.
		if (width < 720) {
			RADIUS = 120;
		}
	}

	/**
	 * 初始化缩略图大小
	 */
	private void initThumbsWidthHeight() {
		// Inflates another layout only to read the intrinsic size of its thumbs image, so
		// thumbnails are requested at that size; the ImageView there must have a drawable or
		// getDrawable returns null.
		View view = LayoutInflater.from(getApplicationContext()).inflate(
				R.layout.layout_study_child, null);
		ImageView thumbsImage = (ImageView) view.findViewById(R.id.thumbs);
		thumbsWidth = thumbsImage.getDrawable().getIntrinsicWidth();
		thumbsHeight = thumbsImage.getDrawable().getIntrinsicHeight();
	}

	/**
	 * 计算两手指之间的距离
	 */
	private float spacing(MotionEvent event) {
		// Distance between the first two pointers; points (0,0) and (30,40) give 50. With only one
		// pointer getX(1) throws IllegalArgumentException, and the result is 0.
		float distance;
		try {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			distance = FloatMath.sqrt(x * x + y * y);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			distance = 0;
		}
		return distance;
	}

	/**
	 * 改变布局图像需要重新加载图像
	 */
	private void ReloadImages() {
		// Rebuilds every page URL with all current display values, unlike onCreate's URLs, so each
		// page reflects window, move, scale, angle and invert.
		layoutImagesNum = Common.getLayoutImageNum(imageLayout);
		pagerCounts = (int) Math.ceil((double) records / layoutImagesNum);

		imagesURL.clear();
		for (int i = 0; i < pagerCounts; i++) {
			String index = String.valueOf(i);
			imagesURL.add(serverURL + "/Mobile/ImageViewer.ashx?ImageType="
					+ ImageType + "&studyuid=" + studyUID + "&seriesuid="
					+ seriesUID + "&index=" + index + "&width=" + width
					+ "&height=" + height + "&layout=" + imageLayout
					+ "&invert=" + invert + "&ww=" + winWidth + "&wl="
					+ winCenter + "&mx=" + moveX + "&my=" + moveY + "&scale="
					+ scale + "&ag=" + angle + "&uid=" + userid + "&cookie="
					+ cookie + "&deviceid=" + deviceID + "&hospitalId="
					+ hospitalId);
		}
		// Resetting the adapter and notifying makes the ViewPager recreate its pages from the new
		// URLs.
		viewPager.setAdapter(viewerAdapter);
		viewerAdapter.notifyDataSetChanged();

		// Maps the page under the old layout to the page under the new one: multiply by the old
		// images per page, divide by the new. Page 3 at 2 per page is image offset 6, page 6 at 1
		// per page; page 5 at 1 per page becomes 5 / 2 = 2. Callers must set lastLayoutImagesNum
		// before changing imageLayout.
		index = index * lastLayoutImagesNum;

		if (lastLayoutImagesNum != layoutImagesNum) {
			index = index / layoutImagesNum;
		} else {
			index = index / lastLayoutImagesNum;
		}
		viewPager.setCurrentItem(index);

		// Page 0 gets the floating counter here; other pages update it through onPageSelected when
		// setCurrentItem changes the page.
		if (index == 0) {

			// 初始化索引信息放入浮动层
			floatTips.startAnimation(animationSet);
			// 初始化浮动层
			floatTips.setText(1 + "/" + records);
		}

	}

	/**
	 * "播放线程"
	 */
	private void playMovie() {
		// 触屏状态设为默认
		touchType = "default";

		// Fresh decode options for the frame; RGB_565 with purgeable input keeps each frame small.
		opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inScaled = false;
		opt.inPurgeable = true;
		opt.inInputShareable = true;

		new Thread() {
			// Each frame runs on its own thread: download, decode, wait, then hand the bitmap to
			// the Handler, which decides whether to start the next thread.
			public void run() {
				Log.d("movie", "movie");
				Bitmap bmp = null;
				// playIndex goes in as the page index, which equals the image number because
				// playback only starts in 1x1.
				String strUrl = serverURL
						+ "/Mobile/ImageViewer.ashx?ImageType=" + ImageType
						+ "&studyuid=" + studyUID + "&seriesuid=" + seriesUID
						+ "&index=" + playIndex + "&width=" + width
						+ "&height=" + height + "&layout=" + imageLayout
						+ "&invert=" + invert + "&ww=" + winWidth + "&wl="
						+ winCenter + "&mx=" + moveX + "&my=" + moveY
						+ "&scale=" + scale + "&ag=" + angle + "&uid=" + userid
						+ "&cookie=" + cookie + "&deviceid=" + deviceID
						+ "&hospitalId=" + hospitalId;
				try {
					URL url = new URL(strUrl);
					HttpURLConnection conn = (HttpURLConnection) url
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
				// playIndex advances even when the download failed, but a null bitmap ends the
				// chain in the Handler.
				playIndex++;
				Message m = Message.obtain();
				m.obj = bmp;
				Log.d("movie", "sended");
				try {
					// The frame interval is this 800 ms pause plus the download and decode time.
					Thread.sleep(800);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The handler belongs to the main thread, so the ImageView is only touched there.
				handler.sendMessage(m);
			}
		}.start();
	}

	/**
	 * "停止播放"
	 */
	private void stopMovie() {
		// Only clears the flag: a frame already in flight is still shown, after which the Handler
		// starts no new one. index takes playIndex but the ViewPager is not moved.
		isPlay = false;
		index = playIndex;
	}

	private mHandler handler = new mHandler(this);

	/**
	 * Static with a WeakReference so pending frame messages don't keep a strong reference to the
	 * Activity.
	 */
	static class mHandler extends Handler {

		WeakReference<Viewer> mActivity;

		mHandler(Viewer activity) {
			mActivity = new WeakReference<Viewer>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			Viewer viewerActivity = mActivity.get();

			// Frames are drawn into the page the adapter last marked as primary.
			ImageView mImageView = (ImageView) viewerActivity.currentView
					.findViewById(R.id.viewerImage);
			if (msg.obj != null) {
				mImageView.setImageBitmap((Bitmap) msg.obj);

				viewerActivity.floatTips.setVisibility(View.VISIBLE);
				// playIndex has already been advanced, so after image 0 the counter reads
				// "1/records".
				viewerActivity.floatTips.setText(viewerActivity.playIndex + "/"
						+ viewerActivity.records);

				// Playback continues while playIndex is below the page count and otherwise wraps
				// to 0; with 5 pages, the frame after index 4 starts again at 0.
				if (viewerActivity.playIndex < viewerActivity.imagesURL.size()
						&& viewerActivity.isPlay) {
					Log.d("movie", "played");
					viewerActivity.playMovie();
				} else if (viewerActivity.isPlay) {
					viewerActivity.playIndex = 0;
					Log.d("movie", "played");
					viewerActivity.playMovie();
				}
				// Once stopped, the counter fades out instead of staying on screen.
				if (!viewerActivity.isPlay) {
					viewerActivity.floatTips
							.startAnimation(viewerActivity.animationSet);
				}
			}

		}
	};

	/**
	 * 菜单项点击监听
	 */
	AdapterView.OnItemClickListener popupMenuItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {

			// The popup closes before any action, even when the network check then aborts.
			popupMenu.dismiss();

			// Taken before any case changes imageLayout, so ReloadImages can map the current page
			// to the new layout.
			lastLayoutImagesNum = Common.getLayoutImageNum(imageLayout);

			Intent intent;

			if (!checkNetwork()) {
				return;
			}

			// Cases 0 to 5 and 9 to 11 return here; only rotate, invert and reset fall through to
			// reload the current page with the new values.
			switch (position) {

			// 1x1
			case 0:
				if (!imageLayout.equals("1x1")) {
					imageLayout = "1x1";
					touchType = "default";
					ReloadImages();
				}
				return;

			// 2x1
			case 1:
				if (!imageLayout.equals("2x1")) {
					imageLayout = "2x1";
					touchType = "default";
					ReloadImages();
				}
				return;

			// "宽窗宽窗位"
			case 2:
				// Window, zoom and move only switch the touch mode; imageTouch applies them on
				// drag.
				touchType = "wlwc";
				return;

			// 缩放
			case 3:
				touchType = "zoom";
				return;

			// 播放影像
			case 4:
				touchType = "play";
				// Starting requires 1x1 and resumes from playIndex, which is not reset when
				// playback stops; choosing the item again while playing stops it.
				if (!isPlay) {
					if (!imageLayout.equals("1x1")) {
						Toast.makeText(Viewer.this, "请先设置图像布局为 1x1",
								Toast.LENGTH_SHORT).show();
						return;
					} else {
						isPlay = true;
						playMovie();
					}
				} else {
					stopMovie();
				}
				return;

			// "移动"
			case 5:
				touchType = "move";
				return;

			// 旋转90度
			case 6:
				// Angle steps 90, 180, 270, 360 and then back to 90; only the reset item brings it
				// to 0.
				angle = angle + 90;

				if (angle > 360) {
					angle = 90;
				}
				break;

			// 反色
			case 7:
				// Toggles between the two literal strings sent as the invert parameter.
				if (invert == "false") {
					invert = "true";
				} else {
					invert = "false";
				}
				break;

			// 默认
			case 8:
				// Clears every display value back to the server defaults, sent as zeros.
				touchType = "default";
				angle = 0;
				winWidth = 0;
				winCenter = 0;
				moveX = 0;
				moveY = 0;
				scale = 0;
				invert = "false";
				break;

			// Returns to paging and pinch gestures without clearing any display value.
			case 9:
				touchType = "default";
				return;

			// 查看报告
			case 10:
				// The report intents carry the study and patient extras; the writing one adds
				// accessionNumber.
				intent = new Intent();
				intent.putExtra("studyuid", studyUID);
				intent.putExtra("patientname", patientName);
				intent.putExtra("studydate", studyDateTime);
				intent.putExtra("patientsex", patientSex);
				intent.putExtra("patientid", patientID);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_out,
						R.anim.slide_right_in);
				return;

			// 撰写报告
			case 11:
				intent = new Intent();
				intent.putExtra("studyuid", studyUID);
				intent.putExtra("patientname", patientName);
				intent.putExtra("studydate", studyDateTime);
				intent.putExtra("patientsex", patientSex);
				intent.putExtra("patientid", patientID);
				intent.putExtra("accessionNumber", accessionNumber);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_out,
						R.anim.slide_right_in);
				return;
			}

			// 加入各个条件调节后生成的图像URL地址
			ImageView mImageView = (ImageView) currentView
					.findViewById(R.id.viewerImage);

			String strURL = serverURL + "/Mobile/ImageViewer.ashx?ImageType="
					+ ImageType + "&studyuid=" + studyUID + "&seriesuid="
					+ seriesUID + "&index=" + index + "&width=" + width
					+ "&height=" + height + "&layout=" + imageLayout
					+ "&invert=" + invert + "&ww=" + winWidth + "&wl="
					+ winCenter + "&mx=" + moveX + "&my=" + moveY + "&scale="
					+ scale + "&ag=" + angle + "&uid=" + userid + "&cookie="
					+ cookie + "&deviceid=" + deviceID + "&hospitalId="
					+ hospitalId;

			// The progress bar is shown and handed to the loader with the request.
			imageProgress.setVisibility(View.VISIBLE);
			AsyncImageLoader.INSTANCE.loadBitmap(strURL, mImageView,
					false, false, imageProgress, false);
		}
	};

	/**
	 * 异步获取放大背景图片
	 */
	private class GetMagnifierBitmapFromUrl extends
			AsyncTask<String, Integer, Bitmap> {

		// 成员变量
		private String url;
		private ImageView mImageView;
		private ProgressDialog mProgressDialog;

		// 初始化变量值
		public GetMagnifierBitmapFromUrl(String url, ImageView imageView,
				ProgressDialog progressDialog) {
			this.url = url;
			this.mImageView = imageView;
			this.mProgressDialog = progressDialog;
		}

		@Override
		protected Bitmap doInBackground(String... strings) {

			// 在后台线程中加载远程图片
			HttpResponse httpResponse = null;
			
            HttpGet httpGet = null;
			// Socket timeout 30 s, connect timeout 60 s, and TCP_NODELAY on the client used for
			// this single request.
			AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
			HttpParams httpParameters = client.getParams();
			httpParameters.setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
			httpParameters.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 60 * 1000);
			httpParameters.setParameter(CoreConnectionPNames.TCP_NODELAY, true);

			httpGet = new HttpGet(url);

			try {
				try {

					try {
						// Each listed failure substitutes the error drawable; httpResponse then
						// stays null, so the status check below throws and the outer catch logs
						// it, leaving the error image as the result.
						httpResponse = client.execute(httpGet);
					} catch (ConnectTimeoutException e) {
						magnifier_bmp = BitmapFactory.decodeResource(
								mImageView.getResources(),
								R.drawable.image_loading_error);
					} catch (HttpHostConnectException e) {
						magnifier_bmp = BitmapFactory.decodeResource(
								mImageView.getResources(),
								R.drawable.image_loading_error);
					} catch (IllegalArgumentException e) {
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
					}

					// Only status 200 decodes the body; any other status yields the error
					// drawable.
					if (httpResponse.getStatusLine().getStatusCode() == 200) {

						try {
							opt = new BitmapFactory.Options();
							opt.inPreferredConfig = Bitmap.Config.RGB_565;
							opt.inScaled = false;
							opt.inPurgeable = true;
							opt.inInputShareable = true;

							magnifier_bmp = BitmapFactory.decodeStream(
									httpResponse.getEntity().getContent(),
									null, opt);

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
				}

			} finally {
				// The body is read before this close runs, so closing the client here is safe for
				// the decoded bitmap.
				if (client != null) {
					client.close();
				}
			}
			return magnifier_bmp;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(Integer... progresses) {
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {

			// 创建pic位图图像的BitmapShader
			BitmapShader bitmapShader = new BitmapShader(magnifier_bmp,
					Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

			drawable = new ShapeDrawable(new OvalShape());
			border_drawable = new ShapeDrawable(new OvalShape());

			border_drawable.getPaint().setColor(0xff33b5e5);
			border_drawable.getPaint().setAntiAlias(true);
			border_drawable.getPaint().setStyle(Paint.Style.STROKE);
			border_drawable.getPaint().setStrokeWidth(3);

			drawable.getPaint().setShader(bitmapShader);

			// 放大镜圆形区域大小
			drawable.setBounds(0, 0, RADIUS * 2, RADIUS * 2);
			border_drawable.setBounds(0, 0, RADIUS * 2, RADIUS * 2);

			mImageView.buildDrawingCache();

			// The drawing cache holds the current page image; the composite is drawn onto an
			// RGB_565 copy so the cache bitmap itself is not painted on.
			background_bmp = mImageView.getDrawingCache();

			Bitmap tmpBitmap = Bitmap.createBitmap(
					background_bmp.getWidth(), background_bmp.getHeight(),
					Bitmap.Config.RGB_565);

			Canvas canvas = new Canvas(tmpBitmap);
			canvas.drawBitmap(background_bmp, 0, 0, null);
			drawable.draw(canvas);

			border_drawable.draw(canvas);

			// 将新生成的位图显示到ImageView控件中
			mImageView.setImageBitmap(tmpBitmap);

			// The dialog passed in must be non-null; it is closed once the magnifier is drawn.
			mProgressDialog.dismiss();

		}

		@Override
		protected void onCancelled() {

		}

	}

	/**
	 * 页面视图适配器
	 */
	public class ViewerAdapter extends PagerAdapter {

		/**
		 * Reassigned on each instantiateItem, so these hold only the last page created.
		 */
		private ImageView mImageView;
		private ProgressBar mProgressBar;

		private Context mContext;

		public ViewerAdapter(Context context) {
			// Keeps the application context, so pages don't hold the Activity through the adapter.
			this.mContext = context.getApplicationContext();
		}

		/**
		 * 获取当前顶层视图
		 * 
		 * @param container
		 *            当前ViewPager
		 * @param position
		 *            索引为position的子视图位于顶层
		 * @param object
		 *            代表顶层子视图的对象
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			// currentView is the page shown, used by the menu reload and the playback Handler; it
			// stays null until the ViewPager first calls this.
			currentView = (View) object;
		}

		@Override
		public int getCount() {
			return imagesURL.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// Each page's key object is its view, as returned by instantiateItem.
			return view == obj;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View view = LayoutInflater.from(mContext).inflate(
					R.layout.layout_viewer_item, container, false);

			mImageView = (ImageView) view.findViewById(R.id.viewerImage);
			mProgressBar = (ProgressBar) view
					.findViewById(R.id.viewerProgressBar);

			// Every page image gets its own imageTouch, which reads the shared touchType.
			mImageView.setOnTouchListener(new imageTouch());

			String url = imagesURL.get(position);

			// The tag pairs seriesUID with the activity's index at creation time, not with
			// position.
			String tag = seriesUID + "_" + index;

			mImageView.setTag(tag);

			AsyncImageLoader.INSTANCE.loadBitmap(url, mImageView, false,
					false, mProgressBar, false);

			// 先把新实例化的子View加入ViewPager
			container.addView(view, 0);

			// 再返回新实例化的子View
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removing the view is all the cleanup a page needs; its bitmap is released in
			// recycleBitmap.
			container.removeView((View) object);
		}

	}

	class btnBackListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Setting isPlay and then calling stopMovie leaves playback stopped, followed by a
			// one-second block of the main thread before finishing.
			isPlay = true;
			stopMovie();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Viewer.this.finish();
		}
	}

	class btnMenuListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The play state is passed on each open, 1 while playing and 0 otherwise.
			popupMenu.setOnItemClickListener(popupMenuItemClickListener);
			if (isPlay) {
				popupMenu.setPlayState(1);
			} else {
				popupMenu.setPlayState(0);
			}
			popupMenu.showAsDropDown(v);
		}
	}

	class btnViewListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Reuses the menu handler at position 10 with null arguments; that case reads neither
			// parent nor view.
			popupMenuItemClickListener.onItemClick(null, null, 10, 0);
		}
	}

	class btnWriteListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			popupMenuItemClickListener.onItemClick(null, null, 11, 0);
		}
	}

	class btnPrevListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// At the first page it asks for page pagerCounts; ViewPager clamps to the last page,
			// so 4 pages go from page 0 to page 3, and onPageSelected then corrects index.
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
		public void onClick(View v) {
			// The check uses getCurrentItem but the step uses index; both agree once
			// onPageSelected has run. From the last page it wraps to page 0.
			if (viewPager.getCurrentItem() + 1 < pagerCounts) {
				viewPager.setCurrentItem(index + 1);
			} else {
				index = 0;
				viewPager.setCurrentItem(index);
			}
		}
	}

	/**
	 * 弹出输入图像序号的对话框
	 * 
	 */
	class btnChangeIndexListener implements View.OnClickListener {

		@SuppressLint("ShowToast")
		@Override
		public void onClick(View v) {

			CustomDialog.Builder build = new CustomDialog.Builder(Viewer.this);

			final View view = LayoutInflater.from(Viewer.this).inflate(
					R.layout.dialog_single_edittext, null);

			final EditText edit = (EditText) view.findViewById(R.id.edittext);

			build.setTitle(R.string.plz_input_image_number);

			// The hint shows the valid 1-based range of image numbers.
			edit.setHint("1 - " + records);
			edit.setInputType(InputType.TYPE_CLASS_NUMBER);

			build.setView(view);

			// 监听确定按钮
			build.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// Empty input only shows a toast; the dialog is dismissed in every
							// case.
							if ("".equals(edit.getText().toString())) {

								Toast.makeText(Viewer.this,
										R.string.plz_input_image_number,
										Toast.LENGTH_LONG).show();

							} else {

								// TYPE_CLASS_NUMBER keeps out signs and letters; a value too
								// large for int is out of range.
								int index;
								try {
									index = Integer.parseInt(edit.getText()
											.toString());
								} catch (NumberFormatException e) {
									index = 0;
								}

								// Converts an image number to its page: ceil(n / images per page)
								// - 1, so image 5 at 2 per page gives ceil(2.5) = 3, page 2
								// (images 5 and 6).
								if (index > 0 && index <= records) {
									index = (int) Math.ceil((double) index
											/ layoutImagesNum);
									// -1表示第一张
									viewPager.setCurrentItem(index - 1);
								} else {
									// Out-of-range and unparsable input both show the error text
									// formatted with records.
									String errorNum = String.format(
											getResources()
													.getString(
															R.string.input_image_number_error),
											records);

									Toast.makeText(Viewer.this, errorNum,
											Toast.LENGTH_LONG).show();
								}

							}

							dialog.dismiss();
						}
					});
			// 监听取消按钮
			build.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			// 创建并显示对话框
			build.create().show();
		}
	}

	// 图像触摸监听
	class imageTouch implements View.OnTouchListener {

		@SuppressLint("ShowToast")
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Offline, every touch event shows the toast and returns false, so the event is not
			// consumed here.
			if (!checkNetwork()) {
				return false;
			} else {

				final ImageView mImageView = (ImageView) v;

				// The blocks are separate ifs, but touchType holds one value, so at most one runs
				// per event.
				if (touchType == "default") {
					// In default mode the ViewPager may intercept, so horizontal drags change
					// page.
					viewPager.requestDisallowInterceptTouchEvent(false);
					// 多点触屏
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						touchMode = 1;
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						oldDist = spacing(event);
						touchMode += 1;
						break;
					case MotionEvent.ACTION_UP:
						touchMode = 0;
						// Set before ReloadImages so the page mapping uses the layout in effect
						// during the pinch.
						lastLayoutImagesNum = layoutImagesNum;

						// A pinch that ended more than 1 px narrower switches 1x1 to 2x1, and one
						// more than 1 px wider switches back; oldDist 300 and newDist 200 in 1x1
						// give 2x1. Setting oldDist to newDist afterwards stops a later single tap
						// from triggering again.
						if (newDist < oldDist - 1
								&& imageLayout.equals("1x1")) {
							imageLayout = "2x1";
							ReloadImages();
							oldDist = newDist;
						} else if (newDist > oldDist + 1
								&& imageLayout.equals("2x1")) {
							imageLayout = "1x1";
							ReloadImages();
							oldDist = newDist;
						}

						break;
					case MotionEvent.ACTION_POINTER_UP:
						touchMode -= 1;
						break;
					case MotionEvent.ACTION_MOVE:
						// Distance is sampled only with at least two fingers down.
						if (touchMode >= 2) {
							newDist = spacing(event);

						}
						break;
					}
				}

				// 窗宽窗位
				if (touchType == "wlwc") {
					// Here and in the other tool modes the ViewPager may not intercept, so drags
					// adjust the image instead of paging.
					viewPager.requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						start.set(event.getX(), event.getY());
						winWidth_tmp = winWidth;
						winCenter_tmp = winCenter;
						break;
					case MotionEvent.ACTION_MOVE:

						// A preview is requested only while app's mode is 1, and it is set to -1
						// first, so moves arriving before the mode is set back to 1 outside this
						// method are skipped, keeping previews to one at a time.
						if (app.getMode() == 1) {
							app.setMode(-1);

							Log.d("move", "wlwc");
							// Horizontal drag changes window width and vertical drag changes
							// window level, both relative to the down point: from (100,100) to
							// (160,80) with both at 0 gives ww 60 and wl -20. Preview URLs carry
							// mode=move.
							winWidth_tmp = winWidth
									+ (int) (event.getX() - start.x);
							winCenter_tmp = winCenter
									+ (int) (event.getY() - start.y);

							String wlwcURL = serverURL
									+ "/Mobile/ImageViewer.ashx?ImageType="
									+ ImageType + "&studyuid=" + studyUID
									+ "&seriesuid=" + seriesUID + "&index="
									+ index + "&width=" + width + "&height="
									+ height + "&layout=" + imageLayout
									+ "&invert=" + invert + "&ww=" + winWidth_tmp
									+ "&wl=" + winCenter_tmp + "&mx=" + moveX
									+ "&my=" + moveY + "&scale=" + scale + "&ag="
									+ angle + "&uid=" + userid + "&cookie="
									+ cookie + "&deviceid=" + deviceID
									+ "&mode=move" + "&hospitalId=" + hospitalId;

							// 由于loadbitmap会连续加载所以此处不添加等待进度条
							imageProgress.setVisibility(View.GONE);
							AsyncImageLoader.INSTANCE.loadBitmap(wlwcURL, mImageView,
									false, false, null, false);
						}
						break;
					case MotionEvent.ACTION_UP:
						Log.d("move", "wlwc");
						// The preview values are committed on release. A tap with no qualifying
						// move commits the values it started from.
						winWidth = winWidth_tmp;
						winCenter = winCenter_tmp;
						winWidth_tmp = 0;
						winCenter_tmp = 0;

						// The final request drops mode=move and shows the progress bar.
						String wlwcURL2 = serverURL
								+ "/Mobile/ImageViewer.ashx?ImageType="
								+ ImageType + "&studyuid=" + studyUID
								+ "&seriesuid=" + seriesUID + "&index="
								+ index + "&width=" + width + "&height="
								+ height + "&layout=" + imageLayout
								+ "&invert=" + invert + "&ww=" + winWidth
								+ "&wl=" + winCenter + "&mx=" + moveX
								+ "&my=" + moveY + "&scale=" + scale + "&ag="
								+ angle + "&uid=" + userid + "&cookie="
								+ cookie + "&deviceid=" + deviceID
								+ "&hospitalId=" + hospitalId;

						// 松开后显示进度条加载最终图像
						imageProgress.setVisibility(View.VISIBLE);
						AsyncImageLoader.INSTANCE.loadBitmap(wlwcURL2, mImageView,
								false, false, imageProgress, false);
						break;
					}
				}

				// 放大镜
				if (touchType == "magnifier") {
					viewPager.requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_MOVE:
						// 放大镜圆圈位于手指上方
						int moveY = 0 - RADIUS;

						// 当前滑动的位置
						int x = (int) event.getX();
						int y = (int) event.getY();

						y += moveY;

						// 原图放大FACTOR倍后平移，使手指位置对准圆圈中心
						matrix.setTranslate(RADIUS - x * FACTOR, RADIUS - y
								* FACTOR);
						drawable.getPaint().getShader().setLocalMatrix(matrix);

						// 移动圆圈
						drawable.setBounds(x - RADIUS, y - RADIUS, x + RADIUS, y
								+ RADIUS);

						border_drawable.setBounds(x - RADIUS, y - RADIUS, x
								+ RADIUS, y + RADIUS);

						// Each move composes a fresh copy of background_bmp with the circle and
						// border; it needs drawable, border_drawable and background_bmp from the
						// magnifier task's onPostExecute.
						Bitmap tmpBitmap = Bitmap.createBitmap(
								background_bmp.getWidth(),
								background_bmp.getHeight(),
								Bitmap.Config.RGB_565);

						Canvas canvas = new Canvas(tmpBitmap);
						canvas.drawBitmap(background_bmp, 0, 0, null);
						drawable.draw(canvas);
						border_drawable.draw(canvas);

						// 将新生成的位图显示到ImageView控件中
						mImageView.setImageBitmap(tmpBitmap);
						break;
					}
				}

				// 缩放
				if (touchType == "zoom") {
					viewPager.requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						start.set(event.getX(), event.getY());
						scale_tmp = scale;
						break;
					case MotionEvent.ACTION_MOVE:

						if (app.getMode() == 1) {
							app.setMode(-1);

							// Dragging up raises scale by the pixel distance: from y 500 to 420
							// adds 80; dragging down lowers it.
							scale_tmp = scale + (int) (start.y - event.getY());

							Log.d("move", "zoom");

							String zoomURL = serverURL
									+ "/Mobile/ImageViewer.ashx?ImageType="
									+ ImageType + "&studyuid=" + studyUID
									+ "&seriesuid=" + seriesUID + "&index="
									+ index + "&width=" + width + "&height="
									+ height + "&layout=" + imageLayout
									+ "&invert=" + invert + "&ww=" + winWidth
									+ "&wl=" + winCenter + "&mx=" + moveX
									+ "&my=" + moveY + "&scale=" + scale_tmp
									+ "&ag=" + angle + "&uid=" + userid
									+ "&cookie=" + cookie + "&deviceid=" + deviceID
									+ "&mode=move" + "&hospitalId=" + hospitalId;

							// 由于loadbitmap会连续加载所以此处不添加等待进度条
							imageProgress.setVisibility(View.GONE);
							AsyncImageLoader.INSTANCE.loadBitmap(zoomURL, mImageView,
									false, false, null, false);
						}
						break;
					case MotionEvent.ACTION_UP:
						// As with window adjustment, a release without a qualifying move commits
						// the scale it started from.
						scale = scale_tmp;
						scale_tmp = 0;
						Log.d("move", "zoom");
						String zoomURL2 = serverURL
								+ "/Mobile/ImageViewer.ashx?ImageType="
								+ ImageType + "&studyuid=" + studyUID
								+ "&seriesuid=" + seriesUID + "&index="
								+ index + "&width=" + width + "&height="
								+ height + "&layout=" + imageLayout
								+ "&invert=" + invert + "&ww=" + winWidth
								+ "&wl=" + winCenter + "&mx=" + moveX
								+ "&my=" + moveY + "&scale=" + scale
								+ "&ag=" + angle + "&uid=" + userid
								+ "&cookie=" + cookie + "&deviceid=" + deviceID
								+ "&hospitalId=" + hospitalId;

						imageProgress.setVisibility(View.VISIBLE);
						AsyncImageLoader.INSTANCE.loadBitmap(zoomURL2,
								mImageView, false, false, imageProgress, false);
						break;
					}
				}

				// 移动
				if (touchType == "move") {
					// Move mode switches the image to MATRIX scaling on each event it handles.
					mImageView.setScaleType(ImageView.ScaleType.MATRIX);
					viewPager.requestDisallowInterceptTouchEvent(true);
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						start.set(event.getX(), event.getY());
						moveX_tmp = moveX;
						moveY_tmp = moveY;
						break;
					case MotionEvent.ACTION_MOVE:

						if (app.getMode() == 1) {
							app.setMode(-1);

							// Offsets grow opposite to the finger: dragging left by 30 px adds 30
							// to moveX.
							moveX_tmp = moveX + (int) (start.x - event.getX());
							moveY_tmp = moveY + (int) (start.y - event.getY());
							Log.d("move", "move");
							String zoomURL2 = serverURL
									+ "/Mobile/ImageViewer.ashx?ImageType="
									+ ImageType + "&studyuid=" + studyUID
									+ "&seriesuid=" + seriesUID + "&index="
									+ index + "&width=" + width + "&height="
									+ height + "&layout=" + imageLayout
									+ "&invert=" + invert + "&ww=" + winWidth
									+ "&wl=" + winCenter + "&mx=" + moveX_tmp
									+ "&my=" + moveY_tmp + "&scale=" + scale
									+ "&ag=" + angle + "&uid=" + userid
									+ "&cookie=" + cookie + "&deviceid=" + deviceID
									+ "&mode=move" + "&hospitalId=" + hospitalId;

							// 由于loadbitmap会连续加载所以此处不添加等待进度条
							imageProgress.setVisibility(View.GONE);
							AsyncImageLoader.INSTANCE.loadBitmap(zoomURL2, mImageView,
									false, false, null, false);
						}
						break;
					// Lifting any finger commits the offsets and requests the final image, as a
					// full release does.
					case MotionEvent.ACTION_POINTER_UP:
					case MotionEvent.ACTION_UP:
						moveX = moveX_tmp;
						moveY = moveY_tmp;
						Log.d("move", "move");
						String zoomURL = serverURL
								+ "/Mobile/ImageViewer.ashx?ImageType="
								+ ImageType + "&studyuid=" + studyUID
								+ "&seriesuid=" + seriesUID + "&index="
								+ index + "&width=" + width + "&height="
								+ height + "&layout=" + imageLayout
								+ "&invert=" + invert + "&ww=" + winWidth
								+ "&wl=" + winCenter + "&mx=" + moveX
								+ "&my=" + moveY + "&scale=" + scale + "&ag="
								+ angle + "&uid=" + userid + "&cookie="
								+ cookie + "&deviceid=" + deviceID
								+ "&hospitalId=" + hospitalId;

						imageProgress.setVisibility(View.VISIBLE);
						AsyncImageLoader.INSTANCE.loadBitmap(zoomURL,
								mImageView, false, false, imageProgress, false);
						break;
					}
				}
				// While online, every event is consumed, including those in "play" mode, which no
				// block handles.
				return true;
			}
		}

	}

	/**
	 * 检测网络并提示(返回值：false-无网络)
	 * 
	 * @return
	 */
	private boolean checkNetwork() {
		// Used before each user action that will issue a request.
		if (Network.isConnectInternet(this) == false) {
			Toast.makeText(this, R.string.toast_can_not_access_network,
					Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	/**
	 * 释放图像位图资源
	 */
	private void recycleBitmap() {

		if (viewPager != null) {
			// Each page's bitmap is recycled after its drawable's callback is cleared, and the
			// ImageView is emptied so nothing draws a recycled bitmap.
			int count = viewPager.getChildCount();
			for (int i = 0; i < count; i++) {
				View v = viewPager.getChildAt(i);
				ImageView iv = (ImageView) v.findViewById(R.id.viewerImage);
				if (iv != null) {
					Drawable d = iv.getDrawable();

					if (d != null && d instanceof BitmapDrawable) {

						BitmapDrawable bd = (BitmapDrawable) d;
						Bitmap bm = bd.getBitmap();
						d.setCallback(null);
						if (bm != null && !bm.isRecycled()) {

							try {
								bm.recycle();
							} catch (RuntimeException e) {
								e.printStackTrace();
							}
						}

					}

					iv.setImageDrawable(null);
				}
			}
		}

		// Thumbnails get the same treatment, then the strip is emptied.
		if (seriesListLayout != null) {

			int count2 = seriesListLayout.getChildCount();
			for (int j = 0; j < count2; j++) {

				ImageView iv = (ImageView) seriesListLayout.getChildAt(j);
				if (iv != null) {
					Drawable d = iv.getDrawable();

					if (d != null && d instanceof BitmapDrawable) {

						BitmapDrawable bd = (BitmapDrawable) d;
						Bitmap bm = bd.getBitmap();
						d.setCallback(null);
						if (bm != null && !bm.isRecycled()) {
							try {
								bm.recycle();
							} catch (RuntimeException e) {
								e.printStackTrace();
							}

						}

					}

					iv.setImageDrawable(null);
				}

			}

			seriesListLayout.removeAllViews();

		}

		// Both lists are cleared, so the adapter reports no pages after this.
		imagesURL.clear();
		seriesList.clear();

		// The field is set to null only when recycle succeeds.
		if (background_bmp != null) {

			if (!background_bmp.isRecycled()) {

				try {
					background_bmp.recycle();
					background_bmp = null;
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}

		}

		if (magnifier_bmp != null) {

			if (!magnifier_bmp.isRecycled()) {

				try {
					magnifier_bmp.recycle();
					magnifier_bmp = null;
				} catch (RuntimeException e) {
					e.printStackTrace();
				}

			}

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ev) {

		// The menu key opens the popup at the menu button without updating its play state, unlike
		// btnMenuListener.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			popupMenu.setOnItemClickListener(popupMenuItemClickListener);
			popupMenu.showAsDropDown(btnMenu);
		}

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back mirrors btnBackListener: stop playback, block for one second, then finish.
			isPlay = true;
			stopMovie();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			finish();
		}

		// Menu and back are consumed; other keys, such as volume, keep their system handling.
		return keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, ev);
	}

	@Override
	public void onDestroy() {
		// The shared loader is stopped before page and thumbnail bitmaps are recycled and the
		// pager's drawables unbound.
		AsyncImageLoader.INSTANCE.stop();
		recycleBitmap();
		Common.unbindDrawables(viewPager);

		// Asks for collection after the bitmaps are released.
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

}
