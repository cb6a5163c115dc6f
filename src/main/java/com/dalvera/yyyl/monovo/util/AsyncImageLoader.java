/*
 * Loads images into ImageViews, first from a disk cache file and otherwise by downloading on a
 * three-thread pool, then hands the decoded bitmap back to the thread that queued the job through
 * a Handler. loadBitmap records which url each view was last asked to show; when a download
 * finishes, its result is applied only if that view is still mapped to the same url, so a recycled
 * view never shows a stale image. Cache files live in the application's cache directory and are
 * named by the MD5 of the view's tag, not of the url. setApp must be called before any cached load
 * or download, since both read the cache directory from it.
 */
package com.dalvera.yyyl.monovo.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum AsyncImageLoader {
	INSTANCE;
	
	private ExecutorService pool = Executors.newFixedThreadPool(3);
	/**
	 * Weak keys let views that nothing else references drop out of the map without an explicit
	 * remove.
	 */
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private Bitmap placeholder;  
	private BitmapFactory.Options opt;
	private BaseApplication app;
	
	private AsyncImageLoader() {
		// RGB_565 uses two bytes per pixel instead of four and drops alpha; inScaled false keeps
		// the decoded size equal to the source size.
		opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;  
		opt.inScaled = false;  
		opt.inPurgeable = true;  
		opt.inInputShareable = true;
	}	
	
	public void setPlaceholder(Bitmap bmp) {  
		placeholder = bmp;  
	}
	
	public void setApp(BaseApplication app) {
		this.app = app;
	}

	/**
	 * Drops the downloads still queued and interrupts the running ones; later loads go to a new
	 * pool, because the loader outlives the screen that stops it.
	 */
	public void stop() {
		if(!pool.isTerminated()) pool.shutdownNow();
		pool = Executors.newFixedThreadPool(3);
	}
	

	/**
	 * Returns null when cached is false, when external storage is not mounted, or when no file
	 * exists for the view's tag; a failed read or decode also yields null.
	 */
	public Bitmap getBitmapFromCache(ImageView imageView,boolean cached) {

		Bitmap bitmap = null;
		if (!cached)
			return bitmap;

		String tag = (String) imageView.getTag();
		if (Environment.getExternalStorageState().equals("mounted")) {
			File f = new File(app.getCacheDir()+"/"+MD5.getMD5(tag));

		Log.d("bulidUrl",app.getCacheDir()+"/"+ MD5.getMD5(tag));
		if (f.exists()) {
			try {
				FileInputStream fileIS = new FileInputStream(f);
				bitmap = BitmapFactory.decodeStream(fileIS, null, opt);
				fileIS.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		}
		return bitmap;
	}
	@SuppressLint("HandlerLeak")
	public void queueJob(final String url, final ImageView imageView,final boolean cached,final boolean showPlaceHolder,final ProgressBar progressBar,final boolean anim) {
		
		
		// The cache file is named from the tag as it is now, before the view can be rebound.
		final String tag = (String) imageView.getTag();
		// The Handler binds to the Looper of the calling thread, so queueJob must run on a thread
		// with a Looper, normally the UI thread, and results are applied there.
		final Handler handler = new Handler() {
			@Override  
			public void handleMessage(Message msg) {
				
				// ignore results for views that have since been bound to another url
				String tag = imageViews.get(imageView);
				if (tag != null && tag.equals(url)) {
					if (msg.obj != null) {
						imageView.setImageBitmap((Bitmap) msg.obj);
						if (anim){
						  	AnimationSet animationSet = new AnimationSet(true);
						  	AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1.0f);
						    alphaAnimation.setDuration(500);  
						    animationSet.addAnimation(alphaAnimation);
						    imageView.startAnimation(animationSet);

						}
						// Every bitmap applied here sets the application's mode back to 1.
						app.setMode(1);
						if(progressBar!=null)
							progressBar.setVisibility(View.GONE);
					} else {
						// A failed download shows the placeholder only when showPlaceHolder is
						// set; otherwise the view keeps what it already shows.
						if(showPlaceHolder)
							imageView.setImageBitmap(placeholder);
					}
				}
			}  
		};
		
		pool.submit(new Runnable() {
			
			@Override  
			public void run() {   
				// Runs on a pool thread; a null result from a bad url, an IO error or undecodable
				// data is still posted so the handler can fall back to the placeholder.
				final Bitmap bmp = downloadBitmap(url,tag,cached);
				Message message = Message.obtain();  
				message.obj = bmp;  
				Log.d("AsyncImageLoader",url);
				handler.sendMessage(message);  
			}  
		});
	}
	
	public void loadBitmap(final String url, final ImageView imageView, final boolean cached, final boolean showPlaceHolder, final ProgressBar progressBar, final boolean anim) {
		
		// Registering the url first is what makes an older job for this view, still running, be
		// ignored when it finishes.
		imageViews.put(imageView, url);
		
		Bitmap bitmap = getBitmapFromCache(imageView,cached);
		
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			if(showPlaceHolder)
				imageView.setImageBitmap(placeholder);
			queueJob(url, imageView, cached, showPlaceHolder, progressBar, anim);  
		}
	}
	
	private Bitmap downloadBitmap(String url,String tag,boolean cached) {
		try {
			URL uri = new URL(url);
			InputStream is = (InputStream) uri.getContent();
			Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
			is.close();
			
			Log.d("viewer_image","downloaded");
			
					Log.d("fileurl",app.getCacheDir()+"/");
					// Only a decoded bitmap is written, recompressed as JPEG at quality 80, so the
					// cached file differs from the downloaded bytes and carries no transparency.
					if(cached && bitmap != null) {
					FileOutputStream  fos;
					File fileDir = app.getCacheDir();
					if(!fileDir.exists()){
						fileDir.mkdirs();
					}

					File f = new File(app.getCacheDir()+"/"+MD5.getMD5(tag));

					if (!f.exists()) {
						try {
							f.createNewFile();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
		            try {
		            	fos = new FileOutputStream(f);
		            	bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);

		            	fos.close(); 
		            	} catch (Exception e) {
		            		e.printStackTrace();

		            	}
					}
					
					return bitmap;
	            }   
		    catch (MalformedURLException e) {
			e.printStackTrace();
		    } catch (IOException e) {
			e.printStackTrace();
		    }
	        
	        
			return null;
	}
}
