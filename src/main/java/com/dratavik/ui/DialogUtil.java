/*
 * Shows a Holo light alert with the given title and message and a single neutral button that
 * dismisses it. The button label is fixed text rather than a string resource.
 */
package com.dratavik.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtil {
	public static void showNotice(Context context, String title, String notice){
		DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
	  	    };
			AlertDialog.Builder builder=new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
	        builder.setTitle(title);
	        builder.setMessage(notice);
	        builder.setNeutralButton("确定", listener); 
			builder.create().show();
	}
}
