/*
 * Shows a Holo light alert with a title, a question and a neutral confirm button that dismisses
 * it. The int overload resolves both string resources and delegates to the String version.
 */
package com.dratavik.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.yylandroid.openvpn.R;

public class QuestionUI {
	public void showQuestion(Context context,int title, int question){
		showQuestion(context, context.getString(title),context.getString(question));
	}
	public  void showQuestion(Context context,String title, String question){
	
		DialogInterface.OnClickListener listener=new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
	  	    };
	  	    
			AlertDialog.Builder builder=new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
	        builder.setTitle(title);
	        builder.setMessage(question);
	        builder.setNeutralButton(R.string.confirm, listener); 
			builder.create().show();
	}
}
