/*
 * Sends a purchase receipt string for server verification and passes the JSON verdict to a
 * listener. doVerify appends the receipt to the verify URL after UserInfo.name and makes this
 * object the reply handler. onSuccess then reports the numeric "code" through onReturnCode when
 * the reply has one, and the boolean "result" through onResult otherwise.
 */
package com.dratavik.http;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dratavik.Config;
import com.dratavik.data.UserInfo;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class WlwxVerify extends JsonHttpResponseHandler {

	private WlwxHttpResult  mListener;
	private Context mContext;
	public String verifyUrl;
	
	public WlwxVerify(Context context) {
		verifyUrl=Config.getHttpServer(context)+ "verify?username=";
	}
	
	public void doVerify(final String googlePlayReceipt, WlwxHttpResult listener){
		Log.i("google play ","paystring : "+googlePlayReceipt);
		mListener=listener;
		// The receipt is appended as-is after "&", so the caller must pass it already in
		// query-parameter form.
		HttpHelper.doPostRequest(verifyUrl+UserInfo.name+"&"+googlePlayReceipt, this);
	}
	
	
	 @Override  
     public void onSuccess(int statusCode, Header[] headers, JSONObject response){  
         try{  
             // "result" is read before "code" is checked, so a reply without "result" throws and
             // the listener hears nothing, even when a code is present.
             boolean result = response.getBoolean("result");  
             if(mListener!=null){
            	 if(response.has("code") )
            		 mListener.onReturnCode(response.getInt("code"));
            	 else
            		 mListener.onResult(result);
             }
         }catch(Exception e){  
             e.printStackTrace();  
         }  
     }  
}
