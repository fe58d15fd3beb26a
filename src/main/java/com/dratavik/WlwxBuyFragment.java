/*
 * Sells two subscriptions through the Play Billing library and reports completed purchases to the
 * app's server. onCreate builds the BillingClient and connects; once setup succeeds it loads
 * product details into mSkuDetailsMap, fills in the price texts on the UI thread, and replays
 * existing subscriptions. Purchases from the billing flow and from that replay both go through
 * handlePurchase, which acknowledges them and posts each SKU to verify-google-iap; a positive
 * reply overwrites UserInfo account fields and saves them. The buy buttons wired in onCreateView
 * only show a toast until product details have arrived.
 */
package com.dratavik;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.dratavik.data.UserInfo;
import com.dratavik.http.HttpHelper;
import com.yylandroid.openvpn.R;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WlwxBuyFragment extends MyFragment{
	private View mView;
	private BillingClient billingClient;
	private TextView monthPriceText, yearPriceText, yearPricePermonth;
	private TextView purchaseInitText;
	private boolean activityExited = false;
	String TAG = "WlwxBuyFragment";
    /**
     * Index 0 is the monthly product and index 1 the yearly one; the click handlers and the price
     * display depend on this order.
     */
    String products[] = {"huaren_vpn_1_month_game_cn", "huaren_vpn_12_month_cn"};
		private PurchasesUpdatedListener purchasesUpdatedListener =
			new PurchasesUpdatedListener() {
			@Override
			public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
				// Only an OK result with a list is processed; cancellation and other codes are
				// just logged.
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
						&& purchases != null) {
					Log.d(TAG, "onPurchasesUpdated BillingResponseCode.OK "+billingResult.getDebugMessage());
					for (Purchase purchase : purchases) {
						handlePurchase(purchase);
					}
				} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
					Log.d(TAG, "onPurchasesUpdated USER_CANCELED :"+billingResult.getDebugMessage());
				} else {
					// Handle any other error codes.
					Log.d(TAG, "onPurchasesUpdated :"+billingResult.getDebugMessage());
				}
			}
		};
	/**
	 * Only purchases in the PURCHASED state go further; pending ones are logged and left alone
	 * here.
	 */
	private void handlePurchase(Purchase purchase) {
		Log.d(TAG, "handlePurchase : "+purchase.getPurchaseState());
		Log.d(TAG, "getSignature : "+purchase.getSignature());
		Log.d(TAG, "getPackageName : "+purchase.getPackageName());
		Log.d(TAG, "getPurchaseToken : "+purchase.getPurchaseToken());
		for (String sku : purchase.getSkus()) {
			Log.d(TAG, "listSkus : "+0+" :"+sku);
		}
		Log.d(TAG, "getSkus : "+purchase.getSkus());
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
			if (!purchase.isAcknowledged()) {
				AcknowledgePurchaseParams acknowledgePurchaseParams =
					AcknowledgePurchaseParams.newBuilder()
					.setPurchaseToken(purchase.getPurchaseToken())
					.build();
				// Acknowledgement is asynchronous and its result is only logged; server
				// verification is sent right away without waiting for it.
				billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener(){
						public void onAcknowledgePurchaseResponse(BillingResult billingResult){
							Log.d(TAG, "onAcknowledgePurchaseResponse : "+billingResult.getDebugMessage());
						}
					});
			}
			// grant entitlement to the user.
			verifyPurchaseOnServer(purchase);
		}
	}

	/**
	 * Sends one POST per SKU in the purchase, with account name, password, purchase token and
	 * order id as query parameters.
	 */
	private void verifyPurchaseOnServer(Purchase purchase) {
		List<String> listSkus = purchase.getSkus();
		for (String sku : listSkus) {
			Context ctx = getActivity();
		HttpHelper.doPostRequest(Config.getHttpServer(ctx)+"verify-google-iap?os="+"android"+"&username="+UserInfo.name
				+"&password="+UserInfo.psd+"&packagename="+ ctx.getPackageName()
				+"&productId="+sku
				+"&cfgfile="+"1"
				+"&token="+purchase.getPurchaseToken()
				+"&orderid="+purchase.getOrderId(), new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
								try {					
									// The success branch replaces the account fields from the
									// reply; a missing key makes getString throw into the inner
									// catch, which can leave UserInfo partly updated and unsaved.
									if(response.getBoolean("result")){
										try{
											UserInfo.group = response.getString("groupname");
											if (UserInfo.group == null) {
												UserInfo.group = "";
											}
											UserInfo.vipaccount = response.getString("vipaccount");

											// A vip group with a non-empty vipaccount switches the
											// stored login to the vip account and vip password;
											// any other reply uses its plain username and
											// password.
											if(UserInfo.group.contains("vip") && UserInfo.vipaccount != null && !UserInfo.vipaccount.equals("")){
												UserInfo.psd = response.getString("vip_password");	
												UserInfo.name = UserInfo.vipaccount;
											}else{
												UserInfo.psd = response.getString("password");	
												UserInfo.name = response.getString("username");								
											}

											UserInfo.email = response.getString("email");	
											
											// hasRegister is only ever set true here; e.g. email
											// "a" (length 1) with an empty vipaccount leaves it
											// unchanged.
											if((UserInfo.email != null && UserInfo.email.length() > 1) || (UserInfo.vipaccount != null&&!UserInfo.vipaccount.equals(""))){
												UserInfo.hasRegister = true;
											}
											UserInfo.expirationdate=response.getString("expirationdate");
											UserInfo.score = response.getInt("score");
											
											// These three fields change only when the key is
											// present and non-null, so older values are kept
											// otherwise.
											if (!response.isNull("signed")) {
												UserInfo.signed = response.getBoolean("signed");
											}
											
											if (!response.isNull("rate")) {
												UserInfo.rate = response.getInt("rate");
											}
											
											if (!response.isNull("rateEnable")) {
												UserInfo.rateEnable = response.getInt("rateEnable");
											}
											UserInfo.save(getActivity());
											Toast toast = Toast.makeText(getContext(),"购买验证成功！Enjoy！",Toast.LENGTH_LONG);
											toast.setGravity(Gravity.CENTER, 0, 0);
											toast.show();
										}catch(Exception e){
											e.printStackTrace();
										}				
									}else{
										Toast toast = Toast.makeText(getContext(),"购买验证失败",Toast.LENGTH_LONG);
										toast.setGravity(Gravity.CENTER, 0, 0);
										toast.show();
									}		
									// The response carries account passwords, so only the result flag is logged.
									Log.i(TAG,"verify-google-iap result: "+response.optBoolean("result"));
								} catch (Exception e) {
									// Reached, for example, when "result" is missing; whatever
									// UserInfo holds at that point is saved and the message shown.
									e.printStackTrace();
									UserInfo.save(getActivity());
									Toast toast = Toast.makeText(getContext(),"购买验证异常："+e.getMessage(),Toast.LENGTH_LONG);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
								}
							}
							
							@Override
							public void onFailure(int statusCode, Header[] headers,
									Throwable throwable, JSONObject errorResponse) {
								// errorResponse may be null, in which case concatenation shows the
								// text "null".
								Toast toast = Toast.makeText(getContext(),"购买失败："+errorResponse,Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
						});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityExited = false;
		// The library requires pending purchases to be enabled when the client is built; its
		// listener receives results of launchBillingFlow.
		billingClient = BillingClient.newBuilder(getContext())
			.setListener(purchasesUpdatedListener)
			.enablePendingPurchases()
			.build();
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// Both queries need a connected client, so they start only after setup reports OK.
				if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
					Log.d(TAG, "the BillingClient is ready");
					queryProducts();
					queryPurchasesAsync();
				} else {
					Log.e(TAG, billingResult.getDebugMessage());
				}
			}
			@Override
			public void onBillingServiceDisconnected() {
				// A disconnect is only logged.
				Log.d(TAG, "onBillingServiceDisconnected");;
			}
		});
	}

	/**
	 * Each subscription returned goes through handlePurchase, so its verification is sent again
	 * every time the fragment is created.
	 */
	void queryPurchasesAsync() {
		billingClient.queryPurchasesAsync(
				BillingClient.SkuType.SUBS,
				new PurchasesResponseListener() {
					@Override
					public void onQueryPurchasesResponse(BillingResult result, List<Purchase> list) {
						Log.d(TAG, "onQueryPurchasesResponse:"+result.getDebugMessage());
						Log.d(TAG, "onQueryPurchasesResponse list size:"+list.size());
						for (Purchase purchase : list) {
							handlePurchase(purchase);
						}
					}
				}
		);
	}

	/**
	 * Keyed by SKU id; stays empty until the details query returns, which doPurchase uses as its
	 * readiness test.
	 */
	private Map<String, SkuDetails> mSkuDetailsMap = new HashMap<>();

	void queryProducts() {
		List<String> skuList = new ArrayList<>();
		for (String product : products) {
			skuList.add(product);
		}
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
		billingClient.querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult,
													 List<SkuDetails> skuDetailsList) {
						Log.d(TAG, "onSkuDetailsResponse List size:"+(skuDetailsList == null ? 0 : skuDetailsList.size()));
						if (skuDetailsList != null) {
							for (SkuDetails details : skuDetailsList) {
								Log.d(TAG, "SkuDetails:"+details.getDescription()+" "+details.getFreeTrialPeriod());
								// Process the result.
								mSkuDetailsMap.put(details.getSku(), details);
							}
						}
						// The runnable writes to views created in onCreateView, so it needs that
						// view to exist by the time details arrive.
						if (mSkuDetailsMap.size() > 0) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									purchaseInitText.setVisibility(View.GONE);
									SkuDetails monSkuDetails = mSkuDetailsMap.get(products[0]);
									Log.d(TAG, "getPrice:"+monSkuDetails.getPrice()+" Currency: "+monSkuDetails.getPriceCurrencyCode()+
										"SubscriptionPeriod:"+monSkuDetails.getSubscriptionPeriod());
									SkuDetails mSkuDetails = mSkuDetailsMap.get(products[1]);
									monthPriceText.setText(monSkuDetails.getPrice());
									yearPriceText.setText(mSkuDetails.getPrice());
									// Yearly price spread over twelve months: 119,880,000 micros /
									// (1,000,000 × 12) = 9.99, shown with the currency code, e.g.
									// "9.99USD/月".
									String monthPrice = String.format("%.2f%s", mSkuDetails.getOriginalPriceAmountMicros() / (1000000f * 12),
										mSkuDetails.getPriceCurrencyCode());
									yearPricePermonth.setText(monthPrice+"/月");
									String freeTrailPeriod = mSkuDetails.getIntroductoryPricePeriod();
									Log.d(TAG, "getIntroductoryPricePeriod:"+freeTrailPeriod+"getFreeTrialPeriod:"+mSkuDetails.getFreeTrialPeriod()+"getSubscriptionPeriod"+mSkuDetails.getSubscriptionPeriod());
								}
							});
						}
					}
				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built once and cached, so returning to the tab reuses the same views and
		// click listeners.
		if (mView != null) {
			return mView;
		}
    	mView =  inflater.inflate(R.layout.wlwx_tab_buy, null);
		RelativeLayout monthLayout = (RelativeLayout) mView.findViewById(R.id.buy_month);
		monthLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doPurchase(products[0]);
			}
		});
		RelativeLayout yearLayout = (RelativeLayout) mView.findViewById(R.id.buy_year);
		yearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doPurchase(products[1]);
			}
		});
		monthPriceText = (TextView) mView.findViewById(R.id.month_price);
		yearPriceText = (TextView) mView.findViewById(R.id.year_price);
		yearPricePermonth = (TextView) mView.findViewById(R.id.year_price_permonth);
		purchaseInitText = (TextView) mView.findViewById(R.id.purchase_init_text);
    	return mView;
	}

	/**
	 * If details have not loaded, the toast is shown and no flow starts; otherwise the SKU's
	 * details start the flow.
	 */
	void doPurchase(String productName) {
		if (mSkuDetailsMap.size() == 0) {
			Toast toast = Toast.makeText(getActivity(),"内购初始化失败，",Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		SkuDetails mSkuDetails = mSkuDetailsMap.get(productName);
		BillingFlowParams flowParams = BillingFlowParams.newBuilder()
				.setSkuDetails(mSkuDetails)
				.build();
		// The returned code is discarded; the outcome arrives in purchasesUpdatedListener.
		billingClient.launchBillingFlow(getActivity(), flowParams)
				.getResponseCode();
	}

	@Override
	public String fragmentName() {
		return "WlwxMoreFragment";
	}

}
