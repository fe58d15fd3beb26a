/*
 * Sends a sign-in request with server_reward=1 for a username and reports an integer code to the
 * listener through onReturnCode. The listener and context are stored on each call.
 */
package com.dratavik.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dratavik.Config;
import com.dratavik.Util;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class WlwxSign extends JsonHttpResponseHandler {

	WlwxHttpResult signListener;
	Context mContext;
	private static final String TAG = "HttpHelper-WlwxSign";
	public void doSign(Context context, String username, WlwxHttpResult listener) {
		signListener = listener;
		mContext = context;
		HttpHelper.doPostRequest(Config.getHttpServer(context)+"signin?username="+Uri.encode(username)+"&server_reward=1"+Util.getAppInfo(context), this);

	}
	
	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		try {
			// The listener receives -1 when "result" is false or when "code" cannot be read. The
			// inner catch ensures a missing code does not skip the callback.
			int code = -1;
			if (response.getBoolean("result"))
			{
				try
				{
					code = response.getInt("code");
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			
			Log.i(TAG, response.toString());
			if (signListener != null)
			{
				signListener.onReturnCode(code);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
