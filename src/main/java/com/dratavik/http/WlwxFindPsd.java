/*
 * Sends a password-recovery request for an account name and reports the server's boolean "result"
 * to a WlwxHttpResult listener. The base URL is fixed in the constructor from the configured
 * server. doFindPsd then appends the encoded account and app info and posts the request, with this
 * object handling the reply.
 */
package com.dratavik.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dratavik.Config;
import com.dratavik.Util;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class WlwxFindPsd extends JsonHttpResponseHandler {
	
	private Context mContext;
	private WlwxHttpResult mListener;
	public String findPsdUrl;
	
	public WlwxFindPsd(Context context)
	{
		mContext = context;
		findPsdUrl = Config.getHttpServer(context)+"sendmail?username=";
	}
	
	public void doFindPsd(String account,WlwxHttpResult listener)
	{
		mListener = listener;
		String url = findPsdUrl+Uri.encode(account)+Util.getAppInfo(mContext);
		HttpHelper.doPostRequest(url, this);
	}
	
	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		
		try {
			// The listener is told before the message is logged, so a reply without "message"
			// still reaches the caller, while one without "result" reaches nobody.
			boolean success = response.getBoolean("result");
			if(mListener!=null)
				mListener.onResult(success);
			Log.i("WlwxFindPsd",response.getString("message"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
