/*
 * Builds a dialog from one layout: a title, a content view supplied by the caller, and positive
 * and negative buttons. The Builder stores string resource ids, the view and the listeners.
 * create() then inflates the layout, fills it and wires each button to call its listener with the
 * dialog and the matching DialogInterface button constant. Each create() call builds a new dialog
 * from the current builder values.
 */
package com.dalvera.yyyl.monovo.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalvera.yyyl.R;

/**
 * 带标题、内容视图和确定/取消按钮的对话框
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	public static class Builder {

		private final Context context;
		private int title;
		private View contentView;
		private int positiveButtonText;
		private int negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int title) {
			this.title = title;
			return this;
		}

		public Builder setView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(int positiveButtonText,
				DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int negativeButtonText,
				DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			// The window feature has to be requested before setContentView below, because the
			// platform rejects it once content is set.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View layout = LayoutInflater.from(context).inflate(
					R.layout.dialog_custom, null);
			((TextView) layout.findViewById(R.id.title)).setText(title);
			((FrameLayout) layout.findViewById(R.id.content))
					.addView(contentView);
			// Both buttons go through the same binding and differ only in text, listener and
			// button constant.
			bindButton((Button) layout.findViewById(R.id.positiveButton),
					positiveButtonText, positiveButtonClickListener, dialog,
					DialogInterface.BUTTON_POSITIVE);
			bindButton((Button) layout.findViewById(R.id.negativeButton),
					negativeButtonText, negativeButtonClickListener, dialog,
					DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		private void bindButton(Button button, int text,
				final DialogInterface.OnClickListener listener,
				final CustomDialog dialog, final int which) {
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click is forwarded with which set to BUTTON_POSITIVE or BUTTON_NEGATIVE.
					// Nothing here dismisses the dialog, so closing it is up to the listener.
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
