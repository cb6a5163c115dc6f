/*
 * Wraps a PopupWindow holding a ListView of twelve fixed menu labels. The caller installs a click
 * listener and acts on the clicked position, so the order of the items is what ties menu and
 * caller together. setPlayState swaps the label at position 4 in place between play and stop.
 */
package com.dalvera.yyyl.monovo.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.dalvera.yyyl.R;
import com.dalvera.yyyl.monovo.util.Density;

/**
 * 图像浏览的下拉菜单，各项的位置即浏览界面 switch 中的序号
 */
public class PopupMenu {

	private static final int PLAY_ITEM = 4;

	/**
	 * The ArrayAdapter below is built on this very array, so writing a new entry into it and
	 * notifying the adapter changes the label shown.
	 */
	private final String[] items = { "1x1", "2x1", "窗宽窗位", "缩放", "播放", "移动",
			"旋转90度", "反色", "默认", "翻页模式", "查看报告", "撰写报告" };
	private final ArrayAdapter<String> adapter;
	private final ListView listView;
	private final PopupWindow popupWindow;

	public PopupMenu(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.layout_menu,
				null);
		listView = (ListView) view.findViewById(R.id.menuListView);
		adapter = new ArrayAdapter<String>(context, R.layout.layout_menu_list,
				R.id.menu_text, items);
		listView.setAdapter(adapter);
		// The width is fixed at 160 dp converted to pixels, and the height wraps the list. Passing
		// true makes the window focusable.
		popupWindow = new PopupWindow(view, Density.dip2px(context, 160),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}

	/** 1 表示正在播放，播放项显示为“停止” */
	public void setPlayState(int state) {
		// Any state other than 1 restores the play label.
		items[PLAY_ITEM] = state == 1 ? "停止" : "播放";
		adapter.notifyDataSetChanged();
	}

	public void showAsDropDown(View anchor) {
		popupWindow.showAsDropDown(anchor);
	}

	public void dismiss() {
		popupWindow.dismiss();
	}
}
