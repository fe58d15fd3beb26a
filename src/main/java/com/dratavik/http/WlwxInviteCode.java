/*
 * Submits an invite code for the current user, shows the server's message as a toast, then passes
 * the boolean result to the callback. The context and callback are stored on each call, so one
 * instance only tracks the request it started last.
 */
package com.dratavik.http;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dratavik.Config;
import com.dratavik.Util;
import com.dratavik.data.UserInfo;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class WlwxInviteCode extends JsonHttpResponseHandler {

	WlwxHttpResult callback;
	Context mContext;
	public void doInviteCode(Context context, String inviteCode, WlwxHttpResult cb) {
		callback = cb;
		mContext = context;
		HttpHelper.doPostRequest(Config.getHttpServer(context)+"checkInviteCode?username="+Uri.encode(UserInfo.name)+"&inviteCode="+Uri.encode(inviteCode)+Util.getAppInfo(mContext), this);

	}
	
	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		try {
			boolean success = response.getBoolean("result");
			// The toast comes before the callback, so if "message" is absent a JSONException is
			// thrown and the callback is never called.
			Toast.makeText(mContext, response.getString("message"), Toast.LENGTH_SHORT).show();
			if (callback != null)
			{
				callback.onResult(success);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
