/*
 * Asks the HTTP server for the single parameter "latestVersion" and passes the returned string to
 * WlwxAppConfig.checkVersion. getVersionFromWWW builds a POST URL from the stored user name and
 * password plus app info, and this same object receives the asynchronous reply. Only a JSON object
 * whose "result" is true leads on to the version check, and the failure callbacks just log.
 */
package com.dratavik.http;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dratavik.Config;
import com.dratavik.Util;
import com.dratavik.data.UserInfo;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class WlwxCheckVersion extends JsonHttpResponseHandler {
	private static final String TAG = "HttpHelper-CheckVersion";

	@SuppressWarnings("unused")
	private WlwxHttpResult userListener;
	private Activity mContext;
	
	public WlwxCheckVersion(Activity context)
	{
		mContext = context;
	}
	/**
	 * UserInfo.name and UserInfo.psd are read when this runs, so they should already be set by
	 * registration or login. Both are URI-encoded so that characters such as & or spaces cannot
	 * break the query string.
	 */
	public void getVersionFromWWW()
	{
		Log.i(TAG,"WlwxCheckVersion getVersionFromWWW");
		String url = Config.getHttpServer(mContext)+"param-value?os=android"+"&username="+Uri.encode(UserInfo.name)+"&password="+Uri.encode(UserInfo.psd);
		url += Util.getAppInfo(mContext) + "&key=latestVersion";
		
		HttpHelper.doPostRequest(url, this);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		Log.d(TAG, "WlwxCheckVersion onFailure  ");
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
		super.onFailure(statusCode, headers, throwable, errorResponse);		
		Log.d(TAG, "WlwxCheckVersion onFailure2  ");
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		super.onFailure(statusCode, headers, responseString, throwable);		
		Log.d(TAG, "WlwxCheckVersion onFailure3  ");
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		
		// A missing "result" or "value" key throws and is caught below, so a malformed reply skips
		// the version check without any notice to the user.
		try {
			boolean success = response.getBoolean("result");
			if(success)
			{
				String version = response.getString("value");
				Log.d(TAG, "WlwxCheckVersion onSuccess version = "+version);
				WlwxAppConfig.checkVersion(mContext,version);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
