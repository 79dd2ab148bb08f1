/*
 * Shows and hides a loading dialog holding a PageLoadingView and an optional caption. show builds
 * a fresh dialog on each call and keeps it and its loading view in fields, so dismiss acts only on
 * the most recent one, stopping the animation and closing the dialog if it is showing.
 */
package com.base.bj.paysdk.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.base.bj.paysdk.R;
import com.base.bj.paysdk.view.PageLoadingView;

public class LoadingDialogHelper
{
	private Dialog dialog;
	private PageLoadingView loadingView ; 

	public LoadingDialogHelper show(Context context, String... items)
	{
		dialog = createDialog(context, items);
		dialog.show() ;
		return this;
	}

	public void dismiss()
	{
		if (loadingView != null)
		{
			loadingView.stopLoading();
		}

		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}

	public Dialog createDialog(Context context, String... items)
	{
		Dialog dialog = new Dialog(context, R.style.Theme_Light_Dialog);
		View v = LayoutInflater.from(context).inflate(R.layout.progress_bar, null);
		TextView progressText = (TextView) v.findViewById(R.id.tv_pro_text);

		PageLoadingView loadingBar = (PageLoadingView) v.findViewById(R.id.loading_bar);
		loadingView = loadingBar ;
		
		loadingBar.setVisibility(View.VISIBLE);

		// Only the first string is used, with three dots appended, so "Loading" appears as
		// "Loading..."; with no strings the layout's own caption stays.
		if (items != null && items.length > 0)
		{
			progressText.setText(items[0] + "...");
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setContentView(v, params);
		return dialog;
	}
}
