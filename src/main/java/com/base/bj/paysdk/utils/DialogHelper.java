package com.base.bj.paysdk.utils;

import android.app.Activity;
import android.view.View;

import com.base.bj.paysdk.R;

/**
 * 统一弹框
 */
public class DialogHelper
{
	/**
	 * 
	 * @param cancelText 取消文字
	 * @param confirmText 确定文字
	 * @param cancelableOnTouchOutside 外部点击取消
	 * @param cancelListener 取消监听
	 * @param confirmListener 确定监听
	 * @param activity 上下文
	 */
	public static void showAlertDialog(String title, String message, String cancelText,String confirmText,boolean cancelableOnTouchOutside,boolean keyCancelable,
			View.OnClickListener cancelListener,View.OnClickListener confirmListener,Activity activity)
	{
		// Null listeners are left unset, so that button falls back to dismissing the dialog. An
		// empty cancelText or confirmText hides its button.
		AlertDialog2 alertDialog = new AlertDialog2(activity, title, message, cancelText, confirmText,
				cancelableOnTouchOutside,keyCancelable, R.style.Theme_Light_Dialog);
		
		if(cancelListener != null )
		{
			alertDialog.setCancelListener(cancelListener);
		}
		
		if(confirmListener != null )
		{
			alertDialog.setConfirmListener(confirmListener);
		}
		
		alertDialog.show();
	}
}
