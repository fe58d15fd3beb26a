/*
 * Asks the server for a connection line for a region and mode, stores the returned connection
 * details in the static fields of VpnConfig, and reports success to the listener. doPrepare keeps
 * its arguments so that onFailure can rebuild the same request. Each JSON-object failure raises
 * Config.urlTryCount and reads the server address again, for up to five retries, and after that
 * the listener gets false.
 */
package com.dratavik.http;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dratavik.Config;
import com.dratavik.Util;
import com.dratavik.data.UserInfo;
import com.dratavik.data.VpnConfig;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class WlwxPrepare extends JsonHttpResponseHandler {
	
	private Context mContext;
	private WlwxHttpResult mListener;
	String mType;
	int mRegionCode;
	/**
	 * doPrepare does not reset this, so calls on a reused instance share one budget of five
	 * retries.
	 */
	int retryCount = 0;
	
	public WlwxPrepare()
	{
	}
	
	public void doPrepare(Context context,String type,int region_code,WlwxHttpResult listener)
	{
		mContext = context;
		mListener = listener;
		mType = type;
		mRegionCode = region_code;
		String url = Config.getHttpServer(context)+"server-line?os=android"+"&username="+Uri.encode(UserInfo.name)+"&password="+Uri.encode(UserInfo.psd);
		url += "&region_code="+region_code+"&mode="+Uri.encode(type) + Util.getAppInfo(mContext); 
		HttpHelper.doPostRequest(url, this);
	}
	
	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		
		try {
			boolean success = response.getBoolean("result");
			if(success)
			{
				// The seven fields are read in order, so if a later key is missing the earlier
				// fields are already overwritten and the catch reports false.
				VpnConfig.connectIp = response.getString("ip");
				VpnConfig.connectDomain = response.getString("domain");
				VpnConfig.connectPsd = response.getString("password");
				VpnConfig.connectPort = response.getInt("open_port");
				VpnConfig.serverName = response.getString("serverName");
				VpnConfig.ssPort = response.getInt("port");
				VpnConfig.ssMethod = response.getString("ss_method");
			}
			// On failure the server's message is shown; if that message is missing, the exception
			// path reports false instead.
			if (!success) {
				Toast.makeText(mContext, response.getString("message"), Toast.LENGTH_SHORT).show();
			}
			if(mListener!=null)
				mListener.onResult(success);
				
		} catch (Exception e) {
			e.printStackTrace();
			if(mListener!=null)
				mListener.onResult(false);
		}
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		// With values 0 to 4 this allows five retries, so the sixth consecutive failure reports
		// false.
		if(retryCount<5)
		{
			retryCount++;
			// The shared static counter is raised before getHttpServer is called again to rebuild
			// the URL.
			Config.urlTryCount++;
			String url = Config.getHttpServer(mContext)+"server-line?os=android"+"&username="+Uri.encode(UserInfo.name)+"&password="+Uri.encode(UserInfo.psd);
			url += "&region_code="+mRegionCode+"&mode="+Uri.encode(mType)+Util.getAppInfo(mContext);
			HttpHelper.doPostRequest(url, this);
		}
		else
		{
			if(mListener!=null)
				mListener.onResult(false);
		}
	}

}
