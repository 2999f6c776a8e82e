/*
 * Stand-in for the Facebook SDK 3 WebDialog (app requests, not rebuilt): a plain Dialog showing the
 * request's title and message. Nothing is sent.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.Session;

public class WebDialog extends Dialog {

	WebDialog(Context context, Bundle parameters) {
		super(context);
		// Only the title and message parameters are read; all other request parameters go unused.
		setTitle(parameters.getString("title"));
		TextView message = new TextView(context);
		message.setText(parameters.getString("message"));
		setContentView(message);
	}

	public static class RequestsDialogBuilder {

		private final Context context;
		private final Bundle parameters;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.parameters = parameters;
		}

		public WebDialog build() {
			return new WebDialog(context, parameters);
		}
	}
}
