/*
 * Creates an account on the server, either from a name, password and email the user enters or,
 * through doRegisterDefault, from an identifier derived from the device. On success, onSuccess
 * copies the server's account fields into UserInfo, marks the user as registered and logged in,
 * saves UserInfo, and only then tells the listener. WlwxLogin depends on this path when it sets up
 * a first-time user. Failures show a toast and never call the listener.
 */
package com.dratavik.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dratavik.Config;
import com.dratavik.Util;
import com.dratavik.data.UserInfo;
import com.yylandroid.openvpn.R;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class WlwxRegister extends JsonHttpResponseHandler {
	
	private Context mContext;
	private WlwxHttpResult mListener;
	private String registerUrl;
	
	public WlwxRegister(Context context)
	{
		registerUrl = Config.getHttpServer(context)+"register?username=";
		mContext = context;
		// Loads the stored UserInfo before any request is made.
		UserInfo.init(context);
		
	}
	
	public void doRegister(String account,String psd,String email,WlwxHttpResult listener)
	{
		mListener = listener;
		String url = registerUrl+Uri.encode(account)+"&password="+Uri.encode(psd)+"&email="+Uri.encode(email)+Util.getAppInfo(mContext);
		HttpHelper.doPostRequest(url, this);
	}
	
	public void doRegisterDefault(WlwxHttpResult listener)
	{
		mListener = listener;
		// The account is Util.getMyUUID and the password is UserInfo.getMD5 of that account, so
		// the same device always produces the same credentials.
		String account = Util.getMyUUID(mContext);
		String password = UserInfo.getMD5(account);
		
		String url = registerUrl+Uri.encode(account)+"&password="+Uri.encode(password)+"&type=default"+Util.getAppInfo(mContext);
		HttpHelper.doPostRequest(url, this);
	}
	
	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		
		try {
			boolean success = response.getBoolean("result");
			// On success the server's values replace the local ones, password included, so the
			// stored password is whatever the server returns.
			if(success)
			{
				// Setting login here means WlwxLogin.startLogin sends no separate login request
				// after a default registration.
				WlwxLogin.login = true;
				UserInfo.hasRegister = true;
				UserInfo.psd = response.getString("password");
				UserInfo.email = response.getString("email");
				UserInfo.name = response.getString("username");
				// A missing field throws before UserInfo.save, which leaves hasRegister and the
				// fields set so far only in memory, and the listener is not called.
				UserInfo.expirationdate = response.getString("expirationdate");
				UserInfo.score = response.getInt("score");
				UserInfo.group = response.getString("groupname");
				Log.i("HttpHelper","WlwxRegister email : "+UserInfo.email+" name : "+UserInfo.name);
				UserInfo.save(mContext);
				Log.i("HttpHelper","WlwxRegister email : "+UserInfo.email+" name : "+UserInfo.name);
				if(mListener!=null)
					mListener.onResult(success);
			}
			else
				Toast.makeText(mContext, response.getString("message"), Toast.LENGTH_LONG).show();
			Log.i("HttpHelper","WlwxRegister : "+response.getString("message"));		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Neither failure callback notifies the listener, so a WlwxLogin waiting on registration hears
	 * nothing.
	 */
	@Override
	public void onFailure(int statusCode, Header[] headers,	String responseString, Throwable throwable) {
		Toast.makeText(mContext, R.string.toast_register_fail, Toast.LENGTH_LONG).show();
		Log.i("HttpHelper","WlwxRegister onFailure: "+responseString);
	}
	@Override
	public void onFailure(int statusCode, Header[] headers,	Throwable throwable, JSONObject errorResponse) {
		Toast.makeText(mContext, R.string.toast_register_fail, Toast.LENGTH_LONG).show();
		Log.i("HttpHelper","WlwxRegister onFailure statusCode: "+statusCode);
	}
	

}
