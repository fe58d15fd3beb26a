/*
 * Shows a dialog where the user enters an invite code and submits it to the server through
 * WlwxInviteCode. An empty entry only produces a toast. On a successful reply, a WlwxUser query
 * refreshes the stored user info and the dialog is dismissed. The confirm path calls
 * Util.keepDialog first, and Util.dismissDialog on that path is reached only after the invite call
 * reports success. The cancel button is added only while WlwxAppConfig.hasInvited is false.
 */
package com.dratavik.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dratavik.Util;
import com.dratavik.http.WlwxAppConfig;
import com.dratavik.http.WlwxHttpResult;
import com.dratavik.http.WlwxInviteCode;
import com.dratavik.http.WlwxUser;
import com.yylandroid.openvpn.R;

public class InviteUI {
	/**
	 * Reassigned on each call to inputInviteCode and read later by the click listener, so it
	 * refers to the most recently inflated input.
	 */
	EditText code;
	public void inputInviteCode(final Context context){
		View textEntryView = LayoutInflater.from(context).inflate(R.layout.wlwx_invite_input, null);
		code = textEntryView.findViewById(R.id.input_invite_code);
		
		DialogInterface.OnClickListener btnDialogListener=new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					       case DialogInterface.BUTTON_NEGATIVE:
					    	   Util.dismissDialog(dialog);
					    	   break;
					       case DialogInterface.BUTTON_POSITIVE:					    	   
					    	   Util.keepDialog(dialog);
					    	   // An empty field shows a toast and sends no request.
					    	   if(code.getText().length()<=0)					    		   
					    	   		Toast.makeText(context, R.string.toast_input_null, Toast.LENGTH_SHORT).show();    								
					    	   else {					
					    		   WlwxInviteCode wic = new WlwxInviteCode();
					    		   wic.doInviteCode(context, code.getText().toString(), new WlwxHttpResult() {
											
											@Override
											public void onResult(boolean result) {
												if(result){
													try {
														// The query's listeners do nothing; because a
														// listener is set, WlwxUser.onSuccess only updates
														// and saves UserInfo and skips the fragment refresh.
														WlwxUser wu = new WlwxUser(context);
														wu.queryUserInf(new WlwxHttpResult() { //更新用户信息
															
															@Override
															public void onResult(boolean result) {
															}
															
															@Override
															public void onReturnCode(int code) {
															}
														});
														// Dismissal follows sending the user query, without
														// waiting for its reply.
														Util.dismissDialog(dialog);
													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											}
											
											// Codes are ignored; a false result leaves the dialog
											// as it is.
											@Override			
											public void onReturnCode(int code) {
												
											}
										});
									}
					    	   break;
					} 
				}
		};
		
		AlertDialog.Builder builder=new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
	    builder.setTitle(R.string.account_invite_title);
	    builder.setView(textEntryView); 
	    if(!WlwxAppConfig.hasInvited)
	    	builder.setNegativeButton(R.string.cancel, btnDialogListener); 
	    builder.setPositiveButton(R.string.confirm, btnDialogListener);
	    AlertDialog alertDialog = builder.create();
	    // Touching outside does not close the dialog, so it closes only through the button paths
	    // above.
	    alertDialog.setCanceledOnTouchOutside(false);
	    alertDialog.show();
	}
}
