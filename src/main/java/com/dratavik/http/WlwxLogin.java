/*
 * Logs the user in, first registering a default account when none is stored. The constructor loads
 * UserInfo and, if the user is unregistered, starts WlwxRegister with this object as its listener;
 * registration success arrives in onResult, which calls startLogin. Login state lives in the
 * static fields login and doingLogin, which every instance shares, so each new instance resets
 * doingLogin to false. Outcomes reach the listener passed to startLogin or StartLogin, through
 * onResult for a plain result and through onReturnCode when the server rejects the login with a
 * code.
 */
package com.dratavik.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dratavik.Config;
import com.dratavik.Util;
import com.dratavik.data.UserInfo;
import com.yylandroid.openvpn.R;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class WlwxLogin extends JsonHttpResponseHandler implements WlwxHttpResult{
	private static final String TAG = "HttpHelper-WlwxLogin";
	private WlwxHttpResult mLoginListener;
	private String loginUrl;
	/**
	 * Static, so it blocks overlapping requests from any instance; every response callback below
	 * clears it.
	 */
	private static boolean doingLogin;
	private Context mContext;
	public WlwxLogin(Context context)
	{
		loginUrl = Config.getHttpServer(context)+"login?username=";
		doingLogin = false;
		mContext = context;
		UserInfo.init(context);
		// Registration is asynchronous, so a startLogin made right after construction returns
		// early until hasRegister becomes true.
		if(!hasRegister())
		{	
			registerDef();
		}
	}
	
	public static boolean login = false;
	public boolean isLogining(){
		return doingLogin;
	}
	/**
	 * Does nothing while the user is unregistered. It sends a request only when none is in
	 * progress and the user is not already logged in, and it shows a toast when a request is in
	 * progress. When login is already true the listener gets no callback at all.
	 */
	public void startLogin(WlwxHttpResult listener)
	{
		mLoginListener = listener;
		if(!hasRegister())
			return;
		
		if(!doingLogin&&!login)
		{
			doingLogin = true;
			String url = loginUrl + Uri.encode(UserInfo.name)+Util.getAppInfo(mContext);
			HttpHelper.doPostRequest(url, new RequestParams("password", UserInfo.psd), this);
		}else if(doingLogin)
		{
			Toast.makeText(mContext, R.string.toast_logining, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Unlike startLogin, this skips the registration and in-progress checks and never sets
	 * doingLogin, so it can overlap another login request.
	 */
	public void StartLogin(WlwxHttpResult listener,String account,String psd)
	{
		mLoginListener = listener;
		String url = loginUrl + Uri.encode(account)+Util.getAppInfo(mContext);
		HttpHelper.doPostRequest(url, new RequestParams("password", psd), this);
	}
	public boolean hasLogin()
	{
		return login;
	}
	
	boolean hasRegister()
	{
		return UserInfo.hasRegister;
	}
	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		Log.i(TAG,"onSuccess "+statusCode);
		try {
			// login takes the server's result even when no listener is set.
			boolean success = response.getBoolean("result");
			login = success;
			if(mLoginListener!=null)
			{
				if(success)
				{
					mLoginListener.onResult(success);
				}
				else
				{
					// A refusal that carries "code" also logs the user out locally and shows the
					// server's message; a refusal without one just reports false.
					if(response.has("code"))
					{
						int code = response.getInt("code");
						mLoginListener.onReturnCode(code);
						UserInfo.logout(mContext);
						Toast.makeText(mContext, response.getString("message"), Toast.LENGTH_LONG).show();
					}
					else
					{
						mLoginListener.onResult(login);
					}

				}
			}
			Log.i(TAG,response.getString("message"));		
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			// Runs in finally, so even a malformed response releases the in-progress flag.
			doingLogin = false;
		}
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers,	String responseString, Throwable throwable) {		
		Log.i(TAG,"onFailure "+statusCode);
		Toast.makeText(mContext, R.string.toast_login_error, Toast.LENGTH_LONG).show();
		doingLogin = false;
	}
	@Override
	public void onFailure(int statusCode, Header[] headers,	Throwable throwable, JSONObject errorResponse) {
		Log.i(TAG,"onFailure2 "+statusCode);
		Toast.makeText(mContext, R.string.toast_login_error, Toast.LENGTH_LONG).show();
		doingLogin = false;
	}
	
	
	private void registerDef()
	{
		new WlwxRegister(mContext).doRegisterDefault(this);
	}

	/**
	 * Called by WlwxRegister after the default account is created. That class has already set
	 * login to true, so the listener hears true and the startLogin that follows sends no request.
	 */
	@Override
	public void onResult(boolean success) {
		Log.i(TAG,"onResult"+success);
		if(success)
		{
			if(mLoginListener!=null)
				mLoginListener.onResult(login);
			startLogin(mLoginListener);
		}
	}

	@Override
	public void onReturnCode(int code) {
		Log.i(TAG,"onReturnCode"+code);
	}
	

}
