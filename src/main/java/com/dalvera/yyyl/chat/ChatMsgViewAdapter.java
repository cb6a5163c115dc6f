/*
 * Feeds a list of ChatMsgEntity objects to a list view. Each row is inflated from one layout and
 * filled with only the message's name and text; send time and id are not shown. The adapter keeps
 * a reference to the caller's list rather than a copy, so count and items always reflect that list
 * as it stands.
 */
package com.dalvera.yyyl.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvera.yyyl.R;

import java.util.List;

/**
 * 讨论区消息列表的适配器
 */
public class ChatMsgViewAdapter extends BaseAdapter {

	private final List<ChatMsgEntity> coll;
	private final LayoutInflater mInflater;

	public ChatMsgViewAdapter(Context context, List<ChatMsgEntity> coll) {
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return coll.size();
	}

	@Override
	public Object getItem(int position) {
		return coll.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable once rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused and only its two text views are rewritten. A new row is
		// inflated with attachToRoot false because the list view attaches it itself.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.chatting_item_msg_text,
					parent, false);
		}
		ChatMsgEntity entity = coll.get(position);
		((TextView) convertView.findViewById(R.id.tv_username)).setText(entity
				.getName());
		((TextView) convertView.findViewById(R.id.tv_chatcontent))
				.setText(entity.getMessage());
		return convertView;
	}
}
