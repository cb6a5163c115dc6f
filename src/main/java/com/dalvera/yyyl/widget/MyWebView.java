/*
 * Subclasses WebView with only the single-Context constructor and adds no behavior of its own.
 */
package com.dalvera.yyyl.widget;

import android.content.Context;
import android.webkit.WebView;

public class MyWebView extends WebView {

	public MyWebView(Context context) {
		super(context);
	}
}
