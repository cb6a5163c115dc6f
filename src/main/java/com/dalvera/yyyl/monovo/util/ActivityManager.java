package com.dalvera.yyyl.monovo.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the app's open screens, in the order they were opened.
 */
public class ActivityManager {

	/**
	 * Created when the class loads, so getInstance needs no lazy check.
	 */
	private static final ActivityManager instance = new ActivityManager();

	private final List<Activity> activities = new ArrayList<Activity>();

	private ActivityManager() {
	}

	public static ActivityManager getInstance() {
		return instance;
	}

	/**
	 * Appends without a duplicate check; a screen added twice is held twice.
	 */
	public void addActivity(Activity activity) {
		activities.add(activity);
	}
}
