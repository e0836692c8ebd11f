// Stand-in for the Facebook SDK 3 WebDialog: an OK/Cancel dialog showing the dialog's url instead of loading it; OK completes with the dialog's values, Cancel or dismiss completes cancelled.
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

import java.util.UUID;

public class WebDialog extends AlertDialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	/** Builds the dialog that sends an app request to the given recipients ("id,id,..."). */
	public static class RequestsDialogBuilder {
		private final Context context;
		private final Uri.Builder url = Uri.parse("https://www.facebook.com/dialog/apprequests").buildUpon();
		private String to;

		/**
		 * The session is ignored in this stub, whereas the SDK's builder takes the dialog's
		 * application id and access token from it.
		 */
		public RequestsDialogBuilder(Context context, Session session) {
			this.context = context;
		}

		public RequestsDialogBuilder setMessage(String message) {
			url.appendQueryParameter("message", message);
			return this;
		}

		public RequestsDialogBuilder setTo(String to) {
			this.to = to;
			return this;
		}

		public RequestsDialogBuilder setTitle(String title) {
			url.appendQueryParameter("title", title);
			return this;
		}

		public WebDialog build() {
			if (to != null)
				url.appendQueryParameter("to", to);
			WebDialog dialog = new WebDialog(context, url.toString());
			// Sending gives the request a new id and names its recipients as to[0], to[1], ...
			dialog.values.putString("request", UUID.randomUUID().toString());
			if (to != null) {
				String[] recipients = to.split(",");
				for (int i = 0; i < recipients.length; i++)
					dialog.values.putString("to[" + i + "]", recipients[i]);
			}
			return dialog;
		}
	}

	private final Bundle values = new Bundle();
	private OnCompleteListener onCompleteListener;

	public WebDialog(Context context, String url) {
		super(context);
		setMessage(url);
		// OK reports the values prepared in build straight away, with nothing sent; in the SDK the
		// completion values come back from the Facebook server.
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				complete(values, null);
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				complete(null, new FacebookOperationCanceledException("User canceled the dialog"));
			}
		});
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		onCompleteListener = listener;
	}

	private void complete(Bundle values, FacebookException error) {
		// Only the first outcome is told: OK is followed by the dialog's dismiss.
		OnCompleteListener listener = onCompleteListener;
		onCompleteListener = null;
		if (listener != null)
			listener.onComplete(values, error);
	}
}
