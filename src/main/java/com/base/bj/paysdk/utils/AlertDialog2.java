/*
 * A Dialog that shows an optional title, message, cancel text and confirm text from one inflated
 * layout, hiding each view whose text is empty. The eight-argument constructor stores the texts
 * and flags, the listener setters may be called before show, and onCreate inflates the layout,
 * binds its views, applies the texts and wires the buttons. A button with no listener just
 * dismisses the dialog; with a listener set, closing is left to that listener. The back key closes
 * it only when keyCancelable is true, and the search key is always consumed.
 */
package com.base.bj.paysdk.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.base.bj.paysdk.R;

public class AlertDialog2 extends Dialog 
{
	/*标题*/
	TextView titleView;
	/*内容*/
	TextView contentView;
	/*取消按钮*/
	TextView cancelButton;
	/*确定按钮*/
	TextView confirmButton;
	
	
	View  divider;
	
	
	/*弹框布局*/
	View contentLayout;
	
	/**
	 * Read when a button is clicked, not when it is wired, so a listener set at any time before
	 * the click takes effect.
	 */
	View.OnClickListener onConfirmListener;
	View.OnClickListener onCancelListener;
	
	/**
	 * Both are filled in onCreate from the display metrics; only dialogWidth is used for sizing.
	 */
	int dialogWidth;
	int dialogHeight;
	
	/*标题*/
	String title;
    /*主要内容*/
    String message;
    
    /*取消按钮*/
	String cancelText;
	/*确定按钮*/
	String confirmText;

	/*上下文*/
	Context context;

	/**
	 * Both default to false, so the two-argument constructor gives a dialog that ignores outside
	 * touches and the back key.
	 */
	boolean cancelableOnTouchOutside = false;
	boolean keyCancelable = false;
	
	public AlertDialog2(Context context, int theme)
	{
		super(context, theme);
		this.context = context;
	}
	
	public AlertDialog2(Context context, String title, String message, String cancelText,String confirmText,boolean cancelableOnTouchOutside,boolean keyCancelable,int theme) 
	{
		this(context,theme);
		this.title = title;
		this.message = message;
		this.cancelText = cancelText;
		this.confirmText = confirmText;
		this.cancelableOnTouchOutside = cancelableOnTouchOutside;
		this.context=context;
		this.keyCancelable = keyCancelable;
	}
	
	public void setCancelListener(View.OnClickListener onCancelListener)
	{
		this.onCancelListener = onCancelListener ;
	}
	
	public void setConfirmListener(View.OnClickListener onConfirmListener)
	{
		this.onConfirmListener = onConfirmListener ;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		dialogWidth = context.getResources().getDisplayMetrics().widthPixels;
		dialogHeight =context.getResources().getDisplayMetrics().widthPixels;
		
		setCanceledOnTouchOutside(cancelableOnTouchOutside);
		
		// contentLayout is not assigned anywhere else in this class, so the first branch runs; it
		// inflates with a null parent and therefore applies the width explicitly.
		if(contentLayout == null)
		{
			contentLayout=LayoutInflater.from(context).inflate(R.layout.base_alert_dialog, null);
			bindViews(contentLayout);
			
			// The content width is the screen width divided by 1.3, with the int cast dropping the
			// fraction: a 1080 px screen gives 830.77, so 830 px.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)(dialogWidth/1.3),LinearLayout.LayoutParams.MATCH_PARENT);
			setContentView(contentLayout, params);
		}
		else
		{
			setContentView(contentLayout);
		}
		
		// Returning true consumes the key so the dialog does not react to it.
		setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_SEARCH) 
		        {
		            return true;
		        }
		        else if (keyCode == KeyEvent.KEYCODE_BACK) 
		        {
		        	// Consumes back when keyCancelable is false, keeping the dialog open; when
		        	// true the default handling cancels it.
		        	return !keyCancelable;
		        }
		        else 
		        {
		            return false;
		        }
			}});
	}
	
	/**
	 * Every id must exist in base_alert_dialog, since refreshViews dereferences each view without
	 * null checks.
	 */
	private void bindViews(View contentLayoutT) 
	{
		titleView=(TextView)contentLayoutT.findViewById(R.id.tv_alertDialog_title);
		contentView=(TextView)contentLayoutT.findViewById(R.id.tv_alertDialog_content);
		cancelButton=(TextView)contentLayoutT.findViewById(R.id.alertDialog_btn_cancel);
		confirmButton=(TextView)contentLayoutT.findViewById(R.id.alertDialog_btn_confirm);
		divider = contentLayoutT.findViewById(R.id.line);
		
		refreshViews();
	}
	
	/**
	 * The texts are read only here, so changing them after onCreate does not change the shown
	 * dialog.
	 */
	private void refreshViews() 
	{
		if (StringUtils.isEmpty(title)) 
		{
			titleView.setVisibility(View.GONE);
		} 
		else 
		{
			titleView.setVisibility(View.VISIBLE);
			titleView.setText(title.toString().trim());
		}

		if (StringUtils.isEmpty(message)) 
		{
			contentView.setVisibility(View.GONE);
		} 
		else 
		{
			contentView.setVisibility(View.VISIBLE);
			contentView.setText(message.toString().trim());
		}

		if (StringUtils.isEmpty(cancelText)) 
		{
			cancelButton.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		} 
		else 
		{
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setText(cancelText.toString().trim());
			divider.setVisibility(View.VISIBLE);
		}

		// The divider shows only when both buttons show: the cancel branch may make it visible,
		// but an empty confirmText hides it again, so the order of these two blocks matters.
		if (StringUtils.isEmpty(confirmText))
		{
			confirmButton.setVisibility(View.GONE);
			divider.setVisibility(View.GONE);
		} 
		else 
		{
			confirmButton.setVisibility(View.VISIBLE);
			confirmButton.setText(confirmText.toString().trim());
		}
		
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// With a listener set the dialog is not dismissed here; the listener has to call
				// dismiss itself.
				if(onCancelListener != null)
				{
					onCancelListener.onClick(AlertDialog2.this.cancelButton);
				}
				else
				{
					dismiss();
				}
			}
		});
		
		confirmButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if(onConfirmListener != null)
				{
					onConfirmListener.onClick(AlertDialog2.this.confirmButton);
				}
				else
				{
					dismiss();
				}
			}
		});
	}
}
