/*
 * Builds account request URLs against the configured server, sends them through HttpHelper with
 * this object as the JSON reply handler, and copies a successful reply into the static UserInfo
 * store before saving it. The request methods, apart from dailyLogin, store their listener in the
 * single userListener field, so a later call on the same instance replaces the listener for any
 * reply still pending. The account is named by getUserName, which uses the saved name when present
 * and the device UUID otherwise. dailyLogin sends form parameters instead and reads its reply in
 * its own handler, reporting only a numeric code.
 */
package com.dratavik.http;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dratavik.Config;
import com.dratavik.Util;
import com.dratavik.WlwxMain;
import com.dratavik.data.UserInfo;

import cz.msebera.android.httpclient.Header;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WlwxUser extends JsonHttpResponseHandler {
	private static final String TAG="HttpHelper-WlwxUser";
	private Context	mContext;
	private WlwxHttpResult userListener;
	String queryUrl;
	String updateUrl;
	String signInUrl;
	String rateUrl;
	
	public WlwxUser(Context context) {
		// The query, update and rate URLs end in "username=" so the name can be appended directly;
		// the sign-in URL ends in "?" because dailyLogin passes its parameters through
		// RequestParams.
		queryUrl=Config.getHttpServer(context)+ "userinfo?username=";
		updateUrl=Config.getHttpServer(context)+ "updateUserinfo?username=";
		signInUrl=Config.getHttpServer(context)+ "signin?";
		rateUrl=Config.getHttpServer(context)+ "rate-reward?username=";
		mContext=context;
		// Called here so the UserInfo fields that getUserName and the request methods read are set
		// up before any request is built.
		UserInfo.init(context);
	}
	//有用户名时使用用户名登录，否则使用UUID登录
	private String getUserName(){
		// An empty name counts as no name, so both null and "" fall back to the UUID.
		if(UserInfo.name!=null&&!UserInfo.name.isEmpty())
			return UserInfo.name;
		else 
			return Util.getMyUUID(mContext);
	}
	
	public void queryUserInf(WlwxHttpResult listener){
		  userListener=listener;
		  String name = getUserName();
		  String psd=UserInfo.psd;
		  // With no stored password, the value sent is UserInfo.getMD5 of the name chosen above,
		  // for example of the UUID on a device that has no account name.
		  if(psd==null||psd.isEmpty())
			  psd=UserInfo.getMD5(name);
		  String url=queryUrl+name+"&password="+psd;
		  HttpHelper.doPostRequest(url,this);	
	}

	public void rateUserInf(WlwxHttpResult listener){
		userListener=listener;
		String name = getUserName();
  	  	String url=rateUrl+name+Util.getAppInfo(mContext);
  	    HttpHelper.doPostRequest(url, this);
	}

	public void updateTime(String expiration, int day,WlwxHttpResult listener){
		 userListener=listener;
		 try{
		    String name = getUserName();
  	    	// The expiration is URL-encoded as UTF-8, and the type is built from the day count, so
  	    	// day 3 gives "vip_3_m".
  	    	String url=updateUrl+name+"&expiration_data="+URLEncoder.encode(expiration, "UTF-8")+"&type=vip_"+day+"_m"
  				       +Util.getAppInfo(mContext);
  	    	Log.i(TAG,"WlwxUser "+url);
  	    	HttpHelper.doPostRequest(url, this);
		 }catch (Exception e) {
			 	e.printStackTrace();
		 }
		 Util.statistics(mContext, "update_user", "expiration", expiration);
	}
	
	public void updateTime(int time, WlwxHttpResult listener){
		 userListener=listener;
		 String name = getUserName();
  	    	String url=updateUrl+name+"&duration="+time
  				    +Util.getAppInfo(mContext);
  	    HttpHelper.doPostRequest(url, this);
  	    
  	    // The event is logged right after the request is sent, not when the server answers.
  	    Util.statistics(mContext, "update_user", "duration", String.valueOf(time));
	}
	
	public void updatePsd(String psd, WlwxHttpResult listener){
		 userListener=listener;
		 String name = getUserName();
  	    	String url=updateUrl+name+"&password="+psd
  				    +Util.getAppInfo(mContext);
  	    HttpHelper.doPostRequest(url, this);
  	    // Only the event name is recorded; the password value itself is passed as an empty string.
  	    Util.statistics(mContext, "update_user", "psd", "");
	}
	public void updateEmail(String email, WlwxHttpResult listener){
		 userListener=listener;
		 String name = getUserName();
  	    // The email is encoded with Uri.encode, and unlike the other update calls no app info is
  	    // appended.
  	    String url=updateUrl+name+"&email="+Uri.encode(email);
  	    HttpHelper.doPostRequest(url, this);
  	  Util.statistics(mContext, "update_user", "email", email);
	}
	
	public void updatePurchaseRecord(String order, String productId,WlwxHttpResult listener){
		 userListener=listener;
  	    // The order string takes the place of the username in the URL; getUserName is not used
  	    // here.
  	    String url=updateUrl+order+"&purchase="+productId;
  	    HttpHelper.doPostRequest(url, this);
	}
	
	 @Override  
     public void onSuccess(int statusCode, Header[] headers, JSONObject response) {  
		
		  // result ends up true only if the reply's "result" is true and every field read below
		  // succeeds. A failure partway sets it back to false and skips UserInfo.save, so fields
		  // already assigned stay in memory but are not saved.
		  boolean result = false;
          try{
        	    result = response.getBoolean("result");
        	    if(result){
        	    	try{
        	    	UserInfo.group = response.getString("groupname");
        	    	if(UserInfo.group==null) UserInfo.group="";
        	    	 UserInfo.vipaccount=response.getString("vipaccount");
        	    	 // VIP case: a group name containing "vip" plus a non-empty vipaccount makes
        	    	 // the VIP account and its password the stored credentials. Otherwise the
        	    	 // plain username and password from the reply are used.
        	    	 if(UserInfo.group.contains("vip")&& UserInfo.vipaccount!=null&&!UserInfo.vipaccount.equals("")){ //is vip
        	    		 UserInfo.psd=response.getString("vip_password");
        	    		 UserInfo.name=UserInfo.vipaccount;
        	    		
        	    	 }else{
        	    		UserInfo.psd = response.getString("password");
        	    		UserInfo.name= response.getString("username");
        	    	 } 
        	    	 
        	    	UserInfo.email = response.getString("email"); 
        	    	// An email longer than one character or a VIP account marks the user as
        	    	// registered; this code only ever sets hasRegister to true and never clears
        	    	// it.
        	    	if((UserInfo.email != null && UserInfo.email.length() > 1)||
        	    		(UserInfo.vipaccount!=null&&!UserInfo.vipaccount.equals(""))){
        	    		UserInfo.hasRegister = true;
        	    	 }
        	    	UserInfo.expirationdate = response.getString("expirationdate");
        	    	UserInfo.score = response.getInt("score");
        	    	// "signed", "rate" and "rateEnable" are optional; when one is absent or JSON
        	    	// null, the earlier UserInfo value is kept.
        	    	if(!response.isNull("signed"))
        	    		UserInfo.signed = response.getBoolean("signed");

        	    	if(!response.isNull("rate"))
        	    		UserInfo.rate = response.getInt("rate");

        	    	if(!response.isNull("rateEnable"))
        	    		UserInfo.rateEnable = response.getInt("rateEnable");

        	    	UserInfo.save(mContext);
        	    	}catch(Exception e){e.printStackTrace(); result = false;}
        	    }
        	    Log.i(TAG,"WlwxUser onSuccess："+result);
        	    // With a listener set, it alone gets the result. Otherwise the VPN state fragment
        	    // is refreshed on the UI thread, which requires mContext to be an Activity for the
        	    // cast. A reply with no "result" key throws before this point, so nobody is
        	    // notified.
        	    if(userListener!=null)
        	    		userListener.onResult(result);
        	    else if(mContext != null && WlwxMain.vpnStateFragment != null){
        	    	((Activity)mContext).runOnUiThread(new Runnable() {
       			 @Override
       			 public void run() {
       				 WlwxMain.vpnStateFragment.updateView();
					}
				});
        	    }
      		
          }catch(Exception e){
          e.printStackTrace(); 
          }       
        
    }
	 
	/**
	 * Posts the user name as a form field to the sign-in URL and reports the server's code through
	 * onReturnCode.
	 */
	public void dailyLogin(WlwxHttpResult listener){
		RequestParams rp = new RequestParams();
 	   	rp.add("username", getUserName());
 	   	HttpHelper.doPostRequest(signInUrl, rp, new JsonHttpResponseHandler(){
 	    @Override
 	    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
 	    try{
 		boolean result = false;
 		// -1 is reported when "result" is false or when "code" cannot be read; if "result" itself
 		// is missing, the JSONException skips the listener call entirely.
 		int code=-1;
		result = response.getBoolean("result");
 		  if(result){
 			try{
 			    code=response.getInt("code");
 			}catch(Exception e){
 				e.printStackTrace();
 			}
 		  }
 		Log.i(TAG,"WlwxUser:"+response.toString());
 		if(listener!=null)
 			listener.onReturnCode(code);
 		
 		}catch (JSONException e) {
 		e.printStackTrace();
 		}
 		}});
 	   
	}
}
