/*
 * Gathers static helpers that share no state: reading the device's Android ID, running a one-row
 * equality query on SQLite, turning a layout string such as "2x1" into an image count, checking
 * the screen size class, reading the status bar height, and detaching drawable callbacks
 * throughout a view tree.
 */
package com.dalvera.yyyl.monovo.util;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

public class Common {

	/** 设备ID，作为 &deviceid= 发送 */
	public static String getDeviceID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/** 查询 column = value 的记录，游标已移到第一行 */
	public static Cursor getSingleCursor(SQLiteDatabase db, String table,
			String[] columns, String column, String value) {
		Cursor c = db.query(table, columns, column + " = ?",
				new String[] { value }, null, null, null);
		// The cursor comes back already positioned on the first match. When nothing matches,
		// moveToFirst returns false and the caller gets an empty cursor that it must still close.
		c.moveToFirst();
		return c;
	}

	/** 画面分割的图像数，"2x1" 为 2 */
	public static int getLayoutImageNum(String layout) {
		// For "3x2" the parts are 3 and 2, giving 6. A string without an x, such as "2", has no
		// parts[1] and throws ArrayIndexOutOfBoundsException. Non-numeric parts throw
		// NumberFormatException.
		String[] parts = layout.split("x");
		return Integer.parseInt(parts[0]) * Integer.parseInt(parts[1]);
	}

	public static boolean isTablet(Context context) {
		// The mask keeps only the size bits of screenLayout, so large and extra-large screens
		// count as tablets.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** 状态栏高度(px) */
	public static int getStatusHeight(Context context) {
		int id = context.getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		// An identifier of 0 means the platform dimension was not found, so the height falls back
		// to 0 px.
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	/** 释放视图及其子视图的图片回调 */
	public static void unbindDrawables(View view) {
		if (view == null) {
			return;
		}
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				unbindDrawables(group.getChildAt(i));
			}
			// Children are removed only after the recursion above has detached each child's
			// background callback.
			group.removeAllViews();
		}
	}
}
