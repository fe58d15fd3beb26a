/*
 * Fetches the two server parameters latestVersion and cfgVersion in one request and routes them.
 * cfgVersion goes as a float to WlwxMain.NotifyCfgVersion, but only when the context is that
 * activity, and latestVersion goes to WlwxAppConfig.checkVersion. The reply can be a JSON array of
 * key/value objects or a single object with the keys as fields, and each form has its own
 * onSuccess. A JSON-object failure repeats the same request, counted in the count field.
 */
package com.dratavik.http;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dratavik.Config;
import com.dratavik.Util;
import com.dratavik.WlwxMain;
import com.dratavik.data.UserInfo;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class WlwxOnlineValues extends JsonHttpResponseHandler {
	private static final String TAG = "HttpHelper-CheckVersion";

	@SuppressWarnings("unused")
	private WlwxHttpResult userListener;
	private Activity mContext;
	/**
	 * Never reset, so an instance retries at most twice over its whole life: the first failure
	 * sets it to 1 and retries, the second sets it to 2 and retries, and the third sets it to 3
	 * and stops.
	 */
	int count = 0;
	public WlwxOnlineValues(Activity context)
	{
		mContext = context;
	}
	public void getValuesFromWWW()
	{
		Log.i(TAG,"WlwxOnlineValues getVersionFromWWW");
		String url = Config.getHttpServer(mContext)+"param-values?os=android"+"&username="+Uri.encode(UserInfo.name)+"&password="+Uri.encode(UserInfo.psd);
		url += Util.getAppInfo(mContext) + "&keys=latestVersion,cfgVersion";
		HttpHelper.doPostRequest(url, this);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		Log.d(TAG, "WlwxOnlineValues onFailure  ");
		count++;
		if(count<3)
			this.getValuesFromWWW();
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
		super.onFailure(statusCode, headers, throwable, errorResponse);		
		Log.d(TAG, "WlwxOnlineValues onFailure2  ");
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		super.onFailure(statusCode, headers, responseString, throwable);		
		Log.d(TAG, "WlwxOnlineValues onFailure3  ");
	}

	
	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		super.onSuccess(statusCode, headers, responseString);
	}
	
	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
		super.onSuccess(statusCode, headers, response);
		Log.d(TAG, "WlwxOnlineValues onSuccess1  ");
		// Each element is expected to look like {"key":"cfgVersion","value":1.5}. Elements without
		// "key", or with any other key, are skipped.
		int size = response.length();
		for(int i=0;i<size;i++)
		{
			try {
				JSONObject obj = response.getJSONObject(i);
				if(obj.has("key"))
				{
					String key = obj.getString("key");
					if(key.equals("cfgVersion"))
					{	
						// The double from the reply is narrowed to float before it is passed on.
						float version = (float) obj.getDouble("value");
						// Any other activity gets only the app version check, not the config
						// notice.
						if (mContext instanceof WlwxMain) {
							((WlwxMain) mContext).NotifyCfgVersion(version);
						}
					}
					else if(key.equals("latestVersion"))
					{
						String version = obj.getString("value");
						WlwxAppConfig.checkVersion(mContext,version);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The first malformed element ends the loop, so later entries are dropped while
				// earlier ones have already taken effect.
				break;
			}
		}		
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		Log.d(TAG, "WlwxOnlineValues onSuccess2 ");
		try {
			boolean success = response.getBoolean("result");
			if(success)
			{
				// Each key is handled on its own and either may be missing. An exception while
				// reading cfgVersion skips latestVersion as well.
				if(response.has("cfgVersion"))
				{
					float version = (float) response.getDouble("cfgVersion");
					if (mContext instanceof WlwxMain) {
						((WlwxMain) mContext).NotifyCfgVersion(version);
					}
				}
				if(response.has("latestVersion"))
				{
					String version = response.getString("latestVersion");
					Log.d(TAG, "WlwxOnlineValues onSuccess version = "+version);
					WlwxAppConfig.checkVersion(mContext,version);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	
	
}
