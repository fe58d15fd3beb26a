/*
 * Fetches the app's remote configuration by POSTing to the configured HTTP server and spreads the
 * JSON reply into public static fields that other classes read, such as prices, payment flags,
 * quick-connect ports and passwords, notices and the region list held in VpnConfig.regionItems.
 * Each successful reply is stored AES-encrypted in SharedPreferences, so getFromLocalAsset can
 * replay the last reply, or a bundled encrypted asset, through the same parseJson path before any
 * network call. Failed requests are retried up to a count kept in Config.urlTryCount; after that,
 * a background thread fetches an encrypted server address, decrypts it with Decrypt and posts
 * again with the same handler. Once parsing finishes, a local broadcast announces the server
 * change and WlwxMain is told that region data has loaded.
 */
package com.dratavik.http;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.dratavik.AESUtils;
import com.dratavik.CommonStaticVar;
import com.dratavik.Config;
import com.dratavik.Util;
import com.dratavik.VPNType;
import com.dratavik.WlwxMain;
import com.dratavik.data.UserInfo;
import com.dratavik.data.VpnConfig;
import com.dratavik.ui.NoticeView;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 描述:  访问后台拉app更新配置
 *
 */
public class WlwxAppConfig extends JsonHttpResponseHandler {
	
	private static final String TAG = "HttpHelper-WlwxAppConf";
	
	public static final String app = "android_huaren_base";
	
	/**
	 * One server line parsed from the "regions" array; the JSON "country" value goes into area,
	 * and type decides the sort priority.
	 */
	public static class RegionItem {
		public String region_name;
		public String region_name_en;
		public String area;//region in fact
		public int region_code;
		public String fastConnectIp;
		public String status;
		public String domain;
		public int status_code;
		public String type = "";
		
		public int pingValue=0;
		/**
		 * Picks the Chinese name for any default locale whose language starts with "zh", and the
		 * English name otherwise.
		 */
		public String getRegionNameByLoc(){
			String lang = Locale.getDefault().getLanguage();
			if(lang.startsWith("zh")){
				return this.region_name;
			}else{
				return this.region_name_en;
			}
		}
	

		//按线路类型取优先级，国内线路加1
		public int getPriority(){
			// The type prefixes are tested in order, so a type matching none of them, including
			// the default empty string, stays at 0 (the same value as priority_unknown). For
			// example, "vip" with area "CN" gives 3 + 1 = 4, and "no_limit" with area "CN" gives
			// -2 + 1 = -1.
			int priority=0;
			
			if (type.startsWith("no_limit")) {
				priority= priority_no_limit;
			}
			else if (type.startsWith("free")) {
				priority= priority_free;
			} else if(type.startsWith("vip")){
				priority= priority_vip;	
			}else if(type.startsWith("game")){
				priority= priority_game;	
			}
			
			if( area != null && area.startsWith("CN")){
				priority += 1;
			}
			
			return priority;
		}
		
		/**
		 * Video and game lines are split at priority_game, so "game" lines (5, or 6 in CN) count
		 * as game lines and every lower priority counts as video.
		 */
		public boolean isVideoLine() {
			
			return getPriority() < priority_game;
		}
		
		public boolean isGameLine() {
			return getPriority() >= priority_game;
		}
	}

	/**
	 * Line priorities used by getPriority; parseRegionItem sorts larger values first, so game
	 * lines come before VIP, VIP before free, and unlimited lines come last.
	 */
	public static int priority_unknown = 0;
		
	//免费
	public static int priority_free = 1;
		
	//不限流量
	public static int priority_no_limit = -2;
	
	//VIP
	public static int priority_vip = 3;
	
	//游戏线路
	public static int priority_game = 5;
	
	/**
	 * Extra regions that mergeUrgentListToGlobalRegionList appends to VpnConfig.regionItems; a
	 * null list makes that merge a no-op.
	 */
	public static ArrayList<RegionItem> sRegionUrgentList;
	/**
	 * Defaults come from AppConfigNative when the class loads, and parseJson overwrites each one
	 * only when the reply has the matching key.
	 */
	public static int freeServerQuickConnectPort = AppConfigNative.getDefaultFreeServerQuickConnectPort();
	public static int vipServerQuickConnectPort = AppConfigNative.getDefaultVipServerQuickConnectPort();
	public static String freeServerQuickConnectPass = AppConfigNative.getDefaultFreeServerQuickConnectPass();
	public static String vipServerQuickConnectPass = AppConfigNative.getDefaultVipServerQuickConnectPass();
	public static String quickConnectSSMethod = AppConfigNative.getDefaultQuickConnectSSMethod();
	public static float cfgVersion = 0.0f;
	public static int defaultOpenPort = AppConfigNative.getDefaultOpenPort();
	public static int getFreeServerQuickConnectPort(){
		return freeServerQuickConnectPort;
	}
	
	public static int getVipServerQuickConnectPort(){
		return vipServerQuickConnectPort;
	}
	
	public static String getFreeServerQuickConnectPass(){
		return freeServerQuickConnectPass;
	}
	
	public static String getVipServerQuickConnectPass(){
		return vipServerQuickConnectPass;
	}
	
	
	public static float getCfgVersion(){
	    return cfgVersion;
    }
	
	public static int getDefaultOpenPort(){
	    return defaultOpenPort;
    }
	
	public String getQuickConnectSSMethod(){
		return quickConnectSSMethod;
	}
	
    /**
     * Relative path plus query string, appended to Config.getHttpServer for every POST this
     * handler sends.
     */
    private String configUrl ;
    public static float vip_1_m_price=5.99f;
    public static float vip_3_m_price=13.99f;
    public static float vip_12_m_price=48.99f;
    public static String priceUnit="USD";
    
    public static String mainurl="";
    public static String kefuUrl;
    public static String shareUrl="";
    /**
     * hasGetConfig turns true only in onSuccess; isGetingConfig is true while a getConfig request
     * is in flight. Together they make getConfig issue at most one request until the first
     * success.
     */
    public static boolean hasGetConfig =false;
    public static boolean isGetingConfig = false;
    public static boolean useWebPay = false;
    public static boolean useLocalPay = false;
    public static boolean useWechatPay = false;
    public static String payUrl = null;
	public static int inviteReward = 1;
	public static String invitationCode="";
	public static boolean hasInvited=false;
    public static int invitedCount=0;
    
    public static String getLoacl="CN";
	
	public static String notice="";
	public static String noticeUrl="";
    public static boolean justChina=true;
    public static int chinaRegionCode=14;
    public static int defaultType = VPNType.SS.value;
    public static String qqKey = null;
    private NoticeView mNoticeView ;
    private boolean useNetUrl;
    private boolean hasGetNetUrl = false;
    private Activity mContext;

    /**
     * Restores the last working server address saved by onSuccess under "last_url", so later calls
     * to Config.getHttpServer can use it. The config query is built once here from the current
     * UserInfo.name, so a later change of name is not reflected in it.
     */
    public WlwxAppConfig(Activity mContext){
    	this.mContext = mContext;

		SharedPreferences pref = mContext.getSharedPreferences("usrinfo", Context.MODE_PRIVATE);
		Config.urlFromNet = pref.getString("last_url",null);
		if(Config.urlFromNet != null) {
			useNetUrl = true;
		}else{
			useNetUrl = false;
		}
      	configUrl = "appConfig?username=" + UserInfo.name + Util.getAppInfo(mContext);
    }
    
    // 避免列表中有重复的地域线路
    public static boolean globalRegionItemsContain(RegionItem insertItem){
		// A null or empty global list contains nothing. RegionItem as shown does not override
		// equals, so contains only matches the same instance, and the loop then treats any item
		// with an equal region_code as a duplicate.
		if( VpnConfig.regionItems == null ){
			return false;
		}
		
		if( VpnConfig.regionItems.size() <= 0 ){
			return false;
		}
		
		Collection<RegionItem> list = VpnConfig.regionItems;
		if( list.contains(insertItem) ){
			return true;
		} else {
			// 按地区代码查找对应的地区
			for( RegionItem item : list ){
				if( item.region_code == insertItem.region_code ){
					return true;
				}
			}
		}
		
		return false;
		
	}
    
    /**
     * Appends urgent regions whose region_code is not yet in the global list; existing entries are
     * not replaced and the sort order set by parseRegionItem is not reapplied.
     */
    public static void mergeUrgentListToGlobalRegionList() {
		if( VpnConfig.regionItems == null ){
			return;
		}
		
		if( sRegionUrgentList == null ){
			return;
		}
		// 把全局列表中还没有的地区加入到全局列表中
		int nRegionSize = sRegionUrgentList.size();
		for( int nPos = 0; nPos < nRegionSize; nPos++ ){
			RegionItem item = sRegionUrgentList.get(nPos);
			if( !globalRegionItemsContain(item) ){
				VpnConfig.regionItems.add(item);
			}
		}
		
		return;
	}
    
    /**
     * Removes cached server lists stored under the three older preference files and keys, writing
     * each one synchronously with commit.
     */
    void cleanOldPreferences(){
    	// 清除旧版本缓存的服务器列表
        SharedPreferences.Editor editor = mContext.getSharedPreferences("saved_servers_v2", Context.MODE_PRIVATE).edit();
        editor.remove("saved_servers_v2");
        editor.commit();
        SharedPreferences.Editor editor3 = mContext.getSharedPreferences("saved_servers_v3", Context.MODE_PRIVATE).edit();
        editor3.remove("saved_servers_v3");
        editor3.commit();

		SharedPreferences.Editor editor4 = mContext.getSharedPreferences("saved_servers_v4", Context.MODE_PRIVATE).edit();
		editor4.remove("saved_servers_v4");
		editor4.commit();

    }
    
    /**
     * The cached reply saved by onSuccess wins over the bundled asset; only an empty cache falls
     * back to the asset file. Both sources are encrypted text, so both go through AESUtils.decrypt
     * before parseJson. The whole asset is read in one read into a buffer sized by available().
     */
    public void getFromLocalAsset(){
    	
    	cleanOldPreferences();
    	
        AssetManager assetManager = mContext.getResources().getAssets();
        InputStream ins;
		try {
			SharedPreferences pref = mContext.getSharedPreferences(CommonStaticVar.KEY_SAVED_SERVERS, Context.MODE_PRIVATE);
			String ret = pref.getString(CommonStaticVar.KEY_SAVED_SERVERS, "");
			if(ret.isEmpty()) {
				ins = assetManager.open("1_server_encryptded.txt");

				int size = ins.available();
				byte[] buffer = new byte[size];
				ins.read(buffer);
				ins.close();
				ret = new String(buffer);
				Log.i(TAG, "ret : " + ret.length());
			}
			// A JSONException is only logged, so an unreadable cache leaves every static field at
			// its previous value.
			ret = AESUtils.decrypt(ret);
			try {
			   	JSONObject jsonObject = new JSONObject(ret);
				parseJson(jsonObject);
				} catch (JSONException e) {
				      Log.d("Error", e.toString());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Posts regardless of isGetingConfig and hasGetConfig, and does not set isGetingConfig, so it
     * can run alongside a getConfig request.
     */
    public void getConfigForce(NoticeView view){
    	
    	
		HttpHelper.doPostRequest(Config.getHttpServer(mContext) + configUrl, this);
    	
    }

    /**
     * The view is kept in mNoticeView before the guard, so a call that returns early still
     * replaces it.
     */
    public void getConfig(NoticeView view){
		mNoticeView = view;
    	
    	if(isGetingConfig || hasGetConfig){
    		Log.w(TAG, "getConfig return ,isGetingConfig : " + isGetingConfig + " hasGetConfig "+hasGetConfig);
    		return;
    	}
    	
    	if (!hasGetConfig) {
    		isGetingConfig = true;
    		HttpHelper.doPostRequest(Config.getHttpServer(mContext)+configUrl, this);
    	}
    }
    
    /**
     * Clears the in-flight flag before retry, so a later getConfig can start a new request if no
     * success has arrived.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
    	isGetingConfig = false;
        Log.w(TAG, " onFailure : Config.urlTryCount = "+Config.urlTryCount);
    	retry();
    }
    
    /**
     * Delegates to the String overload, so both failure callbacks go through retry exactly once.
     */
    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
    	isGetingConfig = false;
        onFailure(statusCode, headers, "", throwable);
        Log.w(TAG, " onFailure : "+(throwable!=null?throwable.getMessage():""));
    }
    
    /**
     * With urlTryCount at 0, three failures each add one and post again; the fourth failure finds
     * the count at 3 and switches to fetching a new server address on a separate thread. Because
     * the count is never reset here, every later failure also takes the fallback-address path.
     */
    void retry(){
    	if(Config.urlTryCount >= 3) {
			// 多次失败后，从备用地址获取服务器地址
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						getUrlFromNet();
					} catch (Exception ex) {
						Log.e(TAG,ex.getMessage());
						ex.printStackTrace();
					}

				}
			}).start();
    	}else{
    		Config.urlTryCount++;
    		Log.w(TAG, "onFailure, do again");
    		HttpHelper.doPostRequest(Config.getHttpServer(mContext)+configUrl, this);
    	}
    }
    
    /**
     * Nothing is applied unless "result" is true. "notice" is read with getString, so a reply
     * without it throws and skips every later field and the broadcast. Optional keys leave their
     * fields unchanged when absent.
     */
    void parseJson(JSONObject jsonObject){
		
		try {
			if(jsonObject.getBoolean("result")){
				
				notice =  jsonObject.getString("notice");
				
				if (jsonObject.has("traffic_over")) {
					Log.i(TAG, "traffic_over : "+jsonObject.getBoolean("traffic_over"));
				}
				if (jsonObject.has("useWebPay")) {
					useWebPay = jsonObject.getBoolean("useWebPay");
				}
				if (jsonObject.has("noticeUrl")) {
					noticeUrl =  jsonObject.getString("noticeUrl");
				}
				if (jsonObject.has("useLocalPay")) {
					useLocalPay = jsonObject.getBoolean("useLocalPay");
				}
				if (jsonObject.has("invitationCode")) {
					invitationCode = jsonObject.getString("invitationCode");
				}
				if (jsonObject.has("hasInvited")) {
	                hasInvited = jsonObject.getBoolean("hasInvited");
				}
				if (jsonObject.has("invitedCount")) {
	                invitedCount = jsonObject.getInt("invitedCount");
				}
				
				if (jsonObject.has("payUrl")) {
					payUrl =  jsonObject.getString("payUrl");
				}
				
				
				// Only the 1-month key is tested; if the 3- or 12-month key is missing, or any
				// value does not parse as a float, the JSONException or NumberFormatException ends
				// parsing at this point.
				if (jsonObject.has("vip_1_m_price_f")) {
					vip_1_m_price = Float.parseFloat(jsonObject.getString("vip_1_m_price_f"));
					vip_3_m_price = Float.parseFloat(jsonObject.getString("vip_3_m_price_f"));
					vip_12_m_price = Float.parseFloat(jsonObject.getString("vip_12_m_price_f"));
				}
				if(jsonObject.has("priceUnit")) {
					priceUnit = jsonObject.getString("priceUnit");
				}
				if( jsonObject.has("mainurl") ){
					mainurl = jsonObject.getString("mainurl");
				}
				
				if( jsonObject.has("kefuUrl") ){
					kefuUrl = jsonObject.getString("kefuUrl");
				}
				
				if( jsonObject.has("shareUrl")){
					shareUrl = jsonObject.getString("shareUrl");
				}

				// Region parsing catches its own exceptions, so a bad region list does not stop
				// the fields after it from being read.
				if( jsonObject.has("regions") ){//线路信息
					JSONArray regions = jsonObject.getJSONArray("regions");
					parseRegionItem(regions);
				}
				
				if(jsonObject.has("justChina")){
					justChina=jsonObject.getBoolean("justChina");
				}
				if(jsonObject.has("chinaRegionCode")){
					chinaRegionCode=jsonObject.getInt("chinaRegionCode");
				}
				if(jsonObject.has("defaultType")){
					defaultType = jsonObject.getInt("defaultType");	
				}
				if(jsonObject.has("qqKey")){
					qqKey = jsonObject.getString("qqKey");
				}
				if(jsonObject.has("latestVersion")){
					// "latestVersion" must hold an integer string; checkVersion compares it with
					// the installed versionCode and may show a blocking update dialog.
					String versionText = jsonObject.getString("latestVersion");
					checkVersion(mContext, versionText);
				}
                if(jsonObject.has("cfgVersion")){
                    cfgVersion = (float)jsonObject.getDouble("cfgVersion");
                }
				if(jsonObject.has("freeServerQuickConnectPort")){
					freeServerQuickConnectPort = jsonObject.getInt("freeServerQuickConnectPort");
				}
				if(jsonObject.has("vipServerQuickConnectPort")){
					vipServerQuickConnectPort = jsonObject.getInt("vipServerQuickConnectPort");
				}
				if(jsonObject.has("freeServerQuickConnectPass")){
					freeServerQuickConnectPass = jsonObject.getString("freeServerQuickConnectPass");
				}
				if(jsonObject.has("vipServerQuickConnectPass")){
					vipServerQuickConnectPass = jsonObject.getString("vipServerQuickConnectPass");
				}
				if(jsonObject.has("quickConnectSSMethod")){
					quickConnectSSMethod = jsonObject.getString("quickConnectSSMethod");
				}

				// Sent only when parsing reaches this point without an exception, so listeners see
				// ACTION_SERVERS_CHANGE only after a full parse.
				Intent i = new Intent();
				i.setAction(Config.ACTION_SERVERS_CHANGE);
				LocalBroadcastManager.getInstance(mContext.getApplicationContext()).sendBroadcast(i);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return;
    }


    /**
     * Runs in this order: mark the request done, cache the reply, save the address that worked,
     * parse, and then always notify WlwxMain in finally, even if parsing threw.
     */
    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
    	try {
    		// 操作逻辑
    		// 1. 更新一次配置信息
    		// 2. 更新一次可以访问到的地区和区域性
			isGetingConfig=false;
			hasGetConfig = true;
			
			// The raw reply is stored encrypted under KEY_SAVED_SERVERS, which is the value
			// getFromLocalAsset reads on the next start before any network call.
			String ret = AESUtils.encrypt(jsonObject.toString());
			SharedPreferences pref = mContext.getSharedPreferences(CommonStaticVar.KEY_SAVED_SERVERS, Context.MODE_PRIVATE);
			pref.edit().putString(CommonStaticVar.KEY_SAVED_SERVERS, ret).apply();
			
			// Saving urlFromNet as "last_url" lets the constructor start the next session with
			// this address.
			if( Config.urlFromNet != null ){
				pref = mContext.getSharedPreferences("usrinfo", Context.MODE_PRIVATE);
				pref.edit().putString("last_url",Config.urlFromNet).apply();
			}

			parseJson(jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try{
				if(mContext instanceof WlwxMain) {
					((WlwxMain)mContext).NotifyVpnRegionsJsonLoad();
				}
			}catch(Exception ex){
				Log.e(TAG, ex.getMessage());
				ex.printStackTrace();
			}
		}
    }
    
    // 在收到服务器的数据后，解析服务器列表
    private void parseRegionItem(JSONArray regionList){
    	// Builds the list locally and assigns it to VpnConfig.regionItems only after the loop, so
    	// a region missing a required key such as "region_code" throws out of the loop and leaves
    	// the previous global list in place.
    	try {
			ArrayList<RegionItem> tmpList = new ArrayList<RegionItem>();

			for (int i = 0; i < regionList.length(); i++) {
				JSONObject region = (JSONObject) regionList.opt(i);
				RegionItem item = new RegionItem();
				item.region_name = region.getString("region_name");
				item.region_name_en = region.getString("region_name_en");
				item.area = region.getString("country");

				item.region_code = region.getInt("region_code");

				// isNull is true for a missing key as well as a JSON null, so "test_ip" is used
				// only when "ip" is absent or null and "test_ip" exists.
				if (!region.isNull("ip"))
					item.fastConnectIp = region.getString("ip");
				else if (region.has("test_ip")) {
					item.fastConnectIp = region.getString("test_ip");
				}

				if (!region.isNull("status_code")) {
					item.status_code = region.getInt("status_code");
				}
				if (!region.isNull("type")) {
					item.type = region.getString("type");
				}

				// Only regions whose country equals "CN" (ignoring case) are kept, and only if the
				// Chinese name has no "游戏" and does not contain "game".
				if ( item.area.equalsIgnoreCase("CN") && !item.region_name.contains("游戏") && !item.region_name.contains("game")) {
					tmpList.add(item);
				}
			}
			VpnConfig.regionItems = tmpList;

			// 按线路优先级排序，优先级高的在前
			Comparator<RegionItem> servTypeComparator = new Comparator<RegionItem>() {
				final int MAX_VALUE = 100;

				@Override
				public int compare(RegionItem o1, RegionItem o2) {
					if (o1.getPriority() > o2.getPriority()) {
						return -1;
					}

					if (o1.getPriority() == o2.getPriority()) {
						return 0;
					}
					return MAX_VALUE;
				}
			};

			Collections.sort(VpnConfig.regionItems, servTypeComparator);
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
			ex.printStackTrace();
		}
    }
    
    /**
     * Tries the primary address first and the backup only when the primary returns null or empty
     * text; if both fail, it returns without a new request. On success the decrypted text becomes
     * Config.urlFromNet, and the config is requested again with this same handler.
     */
    private void getUrlFromNet(){
    	try {
			String url = "https://raw.githubusercontent.com/example/example/master/server_china.json"  ;
			String result = Util.getTextFromUrlAndSave2AppData(url);
			Log.i(TAG,"getUrlFromNet:"+result);

			if( result == null || result.length()<=0 ) {
				url = "https://backup.example/aboard_url";
				result = Util.getTextFromUrlAndSave2AppData(url);
			}

			if( result == null || result.length()<=0 ) {
				return;
			}


			String startPage = Decrypt(result, "REPLACE_ME_16CHR");
			Log.i(TAG,"getUrlFromNet"+startPage);
			Config.urlFromNet = startPage;
			hasGetNetUrl = true;
			HttpHelper.doPostRequest(Config.getHttpServer(mContext)+configUrl,this);
		}catch(Exception ex){
			Log.e(TAG,ex.getMessage());
			ex.printStackTrace();
		}
    }


    /**
     * Returns null for a null key, for a key that is not 16 characters long, and for any decoding
     * or decryption error, so callers must expect null. A 16-character ASCII key gives 16 UTF-8
     * bytes, which is an AES-128 key. The input is Base64-decoded and then decrypted with AES in
     * ECB mode with PKCS5 padding.
     */
    public static String Decrypt(String sSrc, String key) throws Exception {
        // 判断Key是否为空
        if (key == null) {
            return null;
        }
        // 判断Key是否为16位
        if (key.length() != 16) {
            return null;
        }
        try {
			byte[] raw = key.getBytes("utf-8");
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            byte[] encrypted1 = Base64.decode(sSrc,Base64.DEFAULT);//先用base64解密
            try {
                byte[] original = cipher.doFinal(encrypted1);
                return new String(original, "utf-8");
            } catch (Exception e) {
                Log.e(TAG,e.getMessage());
				e.printStackTrace();
                return null;
            }
        } catch (Exception ex) {
			Log.e(TAG,ex.getMessage());
			ex.printStackTrace();
		    return null;
        }
    }

    /**
     * Parses the server version as an int, so a non-numeric value throws NumberFormatException and
     * is only logged. The dialog is shown only when the installed versionCode is lower, for
     * example 41 installed against "42", and it is posted to the UI thread because parseJson can
     * run on a callback thread.
     */
    public static void checkVersion(final Activity activity,String ver){
		try {
			int version = Integer.parseInt(ver);
			int curVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;

			if (curVersion < version && activity != null) {

				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						AlertDialog.Builder updateDialog = new AlertDialog.Builder(activity);

						updateDialog.setTitle("版本更新");
						updateDialog.setMessage("旧版本已经停用，请更新到最新版本！");

						// The market: URI opens the store app; if no activity handles it,
						// ActivityNotFoundException falls back to the web page for the same
						// package.
						updateDialog.setPositiveButton("PlayStore更新",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										String appPackageName = activity.getPackageName();
										try {
											activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
										} catch (ActivityNotFoundException anfe) {
											activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
										}
									}
								});

						updateDialog.setNeutralButton("加群下载最新版", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Uses the qqKey from the latest parsed config, which stays null
								// if no reply has supplied it.
								WlwxMain.joinQQGroup(activity, WlwxAppConfig.qqKey);
							}

						});

						updateDialog.setNegativeButton("退出", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The dialog cannot be cancelled, so the user can only update,
								// join the group, or end the process here.
								System.exit(0);
							}
						});

						updateDialog.setCancelable(false);

						AlertDialog updateAlertDialog = updateDialog.create();
						updateAlertDialog.show();
					}
				});
			}
	    } catch (Exception ex) {
			Log.e(TAG, ex.getMessage());
			ex.printStackTrace();
		}
    }
}
