/*
 * Turns a preference entry into a dialog that shows the credits HTML string from the resources in
 * a WebView over a transparent background, with the negative button removed.
 */
package com.jalteren.liquidlight.core.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.jalteren.liquidlight.R;

public class CreditsPreference extends DialogPreference {

	public CreditsPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Both constructors set the same dialog layout, which must contain the view with id
		// webView.
		setDialogLayoutResource(R.layout.credits_layout);
	}

	public CreditsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.credits_layout);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		WebView wv = view.findViewById(R.id.webView);
		wv.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
		// The credits are taken from a string resource and read as HTML in UTF-8; nothing is
		// loaded from the network here.
		wv.loadData(getContext().getString(R.string.credits), "text/html", "utf-8");

		// render the web view in a software layer
		wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		// A null label removes the negative button from the dialog.
		builder.setNegativeButton(null, null);
	}

}
