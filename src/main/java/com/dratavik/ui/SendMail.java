/*
 * Shows a feedback dialog with title and body fields. On confirm it opens the user's mail app with
 * those values. Confirm checks that the title, then the body, is non-empty and shows a toast for
 * the first missing one. Otherwise it starts an ACTION_SENDTO intent to a fixed mailto address.
 * Cancel calls Util.dismissDialog, while confirm calls Util.keepDialog and makes no dismiss call
 * after sending.
 */
package com.dratavik.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dratavik.Util;
import com.yylandroid.openvpn.R;

public class SendMail {
	/**
	 * Set from the inflated view on each sendMail call and read later inside the click listener.
	 */
	EditText title, body;
	
	public void sendMail(final Context context){
		View textEntryView = LayoutInflater.from(context).inflate(R.layout.wlwx_send_mail, null);
		title = textEntryView.findViewById(R.id.send_mail_title);
		body = textEntryView.findViewById(R.id.send_mail_body);
		
		DialogInterface.OnClickListener btnDialogListener=new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int which) {		
					switch (which) {
					       case DialogInterface.BUTTON_NEGATIVE:
					    	   Util.dismissDialog(dialog);
					    	   break;
					       case DialogInterface.BUTTON_POSITIVE:
					    	   Util.keepDialog(dialog);
					    	   if(title.getText().length()<=0)
					    		   Toast.makeText(context, R.string.toast_title_null, Toast.LENGTH_SHORT).show();
					    	   else if(body.getText().length()<=0)
					    		   Toast.makeText(context, R.string.toast_body_null, Toast.LENGTH_SHORT).show();
					    	   else{
					    		   // SENDTO with mailto data limits the choice to email apps.
					    		   Intent data=new Intent(Intent.ACTION_SENDTO);//指定动作    
					    		   data.setData(Uri.parse("mailto:feedback@mail.example"));//设置邮件地址    
					    		   // The subject is the package name, two spaces, then the title,
					    		   // so package "a.b" with title "Hi" gives "a.b  Hi".
					    		   data.putExtra(Intent.EXTRA_SUBJECT, context.getPackageName()+"  "+title.getText().toString());//标题     
					    		   data.putExtra(Intent.EXTRA_TEXT, body.getText().toString());//正文     
					    		   context.startActivity(data);   					    		   
					    	   }
					    	   break;
					} 
				}
	  	    };
			AlertDialog.Builder builder=new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
	        builder.setTitle(R.string.account_other_feedback);
	        builder.setView(textEntryView);
	        builder.setNegativeButton(R.string.cancel, btnDialogListener); 
	        builder.setPositiveButton(R.string.confirm, btnDialogListener); 
	 	    AlertDialog dialog = builder.create();
	 	    // Outside touches do not close the dialog, so only the buttons act on it.
	 	    dialog.setCanceledOnTouchOutside(false);
	 	    dialog.show();
	}
}
