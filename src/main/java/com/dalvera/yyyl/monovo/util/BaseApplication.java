/*
 * Holds application-wide session values (device id, user id, server url, cookie, image cache
 * directory and a mode flag) as plain fields with getters and setters.
 */
package com.dalvera.yyyl.monovo.util;

import android.app.Application;

import java.io.File;

public class BaseApplication extends Application {

	private String deviceID;
	private int userID;
	private String serverURL;
	private String cookie;
	private File cacheDir; 
	private int mode = 1;

	public String getServerURL() {
		return serverURL;
	}

	public void setServerURL(String serverURL) {
		this.serverURL = serverURL;
	}
	
	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Replaces the platform cache directory: it returns only what setCacheDir stored, null until
	 * then, and the image loader names its cache files under it.
	 */
	@Override
	public File getCacheDir() {
		return cacheDir;
	}

	public void setCacheDir(File cacheDir) {
		this.cacheDir = cacheDir;
	}
	
}
