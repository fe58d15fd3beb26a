/*
 * Runs the app's main screen, which sets up the support and share buttons, hides the action bar
 * and starts loading config from the bundled asset and then online. Each onStart calls InitView,
 * which builds the four-page ViewPager2 and its tabs on the first call only. The static
 * vpnStateFragment lets UpdateUI, the broadcast receiver and NotifyVpnRegionsJsonLoad drive the
 * connection page, and onDestroy clears it, so every user null-checks it first. Back presses
 * finish the activity when no regions are loaded. Otherwise a second press within 2 seconds sends
 * the user to the home screen. NotifyCfgVersion fetches config again when a newer version is
 * reported.
 */
package com.dratavik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EdgeEffect;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.umeng.analytics.MobclickAgent;
import com.dratavik.data.VpnConfig;
import com.dratavik.http.WlwxAppConfig;
import com.dratavik.http.WlwxLogin;
import com.dratavik.http.WlwxOnlineValues;
import com.dratavik.ui.MyProgressDialog;
import com.yylandroid.openvpn.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class WlwxMain extends AppCompatActivity {
    private final String TAG = "WlwxMain";

    /**
     * Set in InitView and set to null in onDestroy, so callers must check for null. It is static
     * so that static code such as UpdateUI can reach the connection page without an activity
     * reference.
     */
    public static WlwxVpnStateFragment vpnStateFragment;
    private ViewPager2 viewpager;
    private TabLayout mTabLayout;
    private LayoutInflater layoutInflater;
    private final int MSG_TIMEOUT = 0;
    /**
     * Request code handed to the update flow in startAppUpdateImmediate; onActivityResult only
     * logs and forwards, without checking it.
     */
    private static final int REQ_CODE_VERSION_UPDATE = 530;

    private WlwxAppConfig mWlwxAppConfig;
    private Dialog mLoadDialog;

    public WlwxAppConfig getWlwxAppConfig() {
        return mWlwxAppConfig;
    }

    private  Class[] mFragmentArray = {WlwxVpnStateFragment.class, WlwxMoreFragment.class};
    private String[] mTagViewArray = {"CONNECT", "VIP", "ACCOUNT", "ABOUT"};
    /**
     * Both arrays are indexed by tab position, so their order must match the fragment list built
     * in InitView (connect, buy, account, about). With fewer entries than pages,
     * getTitleForPosition or getIconForPosition throws ArrayIndexOutOfBoundsException.
     */
    private int[] mTextViewArray = { R.string.wlwx_tab_connect, R.string.wlwx_tab_buy, R.string.wlwx_tab_account, R.string.wlwx_tab_about};
    private int[] mImageViewArray = {R.drawable.wlwx_tab_conect, R.drawable.wlwx_tab_buy, R.drawable.wlwx_tab_account, R.drawable.about};

    private AppUpdateManager appUpdateManager;

    /**
     * Appends key to a fixed URI prefix without encoding it. An ActivityNotFoundException or any
     * other launch failure is caught and reported as false instead of propagating.
     */
    public static boolean joinQQGroup(Activity activityContext, String key) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            activityContext.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void SendEvent(String category, String label, String action) {
        try {
            Bundle params = new Bundle();
            params.putString(label, action);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is added, so it precedes
        // setContentView; otherwise the platform throws an AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.wlwx_main);

        findViewById(R.id.main_kefu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-null, non-empty key chooses the group link, and a null or empty key falls
                // back to the support URL.
                if(WlwxAppConfig.qqKey != null && !"".equals(WlwxAppConfig.qqKey)) {
                    joinQQGroup(WlwxMain.this, WlwxAppConfig.qqKey);
                } else {
                    Util.openKefu(WlwxMain.this, WlwxAppConfig.kefuUrl);
                }
            }
        });

        final TextView moreView = findViewById(R.id.main_web);
        final Animation shakeAni = AnimationUtils.loadAnimation(this, R.anim.shake_ani);
        moreView.startAnimation(shakeAni);
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                        // The dialog has only a positive button, so it is dismissed with back or
                        // an outside tap when the user does not share.
                        AlertDialog.Builder alert = new AlertDialog.Builder(WlwxMain.this, AlertDialog.THEME_HOLO_LIGHT);
                alert.setIcon(R.mipmap.ic_launcher);// 图标
                alert.setTitle("分享");
                alert.setMessage("赠人玫瑰🌹手留余香！本app永久免费🎁，请分享给好友👬🏻，支持我们的发展，非常感谢🙏");// 内容

                alert.setPositiveButton("分享", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Plain-text ACTION_SEND wrapped in a chooser, so the user picks the
                        // target app, and no default handler is used.
                        Intent intentShare = new Intent(Intent.ACTION_SEND);
                        intentShare.setType("text/plain");
                        intentShare.putExtra(Intent.EXTRA_SUBJECT, WlwxMain.this.getResources().getString(R.string.share));
                        String share_apk_url = "play store下载";
                        share_apk_url += " https://play.google.com/store/apps/details?id=com.yyl.android.huarenVPN.free";
                        intentShare.putExtra(Intent.EXTRA_TEXT, share_apk_url);
                        intentShare.putExtra(Intent.EXTRA_TITLE, WlwxMain.this.getResources().getString(R.string.app_name));
                        intentShare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        WlwxMain.this.startActivity(Intent.createChooser(intentShare, WlwxMain.this.getResources().getString(R.string.share_chose)));
                    }
                });
                alert.show();
            }
        });

        // Created but not shown here. NotifyVpnRegionsJsonLoad dismisses it only if it is showing.
        mLoadDialog = MyProgressDialog.createLoadingDialog(this);

        loadAppFromSharedPreferences(this);
        // The config object reads the bundled asset before the online values request starts in
        // checkWlwxOnlineValues.
        mWlwxAppConfig = new WlwxAppConfig(this);
        mWlwxAppConfig.getFromLocalAsset();
        checkWlwxOnlineValues();
        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayShowTitleEnabled(false);
        ab.hide();

        Util.getMyUUID(this);

        {
            // Registered here and unregistered in onDestroy, so the receiver lives for the whole
            // activity. Connectivity changes are only logged, and the custom pay action refreshes
            // the connection page.
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction("wlwx_pay_wechat");
            registerReceiver(mNetReceiver, filter);
        }
    }

    private void checkWlwxOnlineValues() {
        new WlwxOnlineValues(this).getValuesFromWWW();
    }

    /**
     * Needs appUpdateManager to be non-null. The result returns through onActivityResult with
     * REQ_CODE_VERSION_UPDATE, and a SendIntentException is only printed.
     */
    private void startAppUpdateImmediate(AppUpdateInfo appUpdateInfo) {
        try {
            appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    AppUpdateType.IMMEDIATE,
                    this,
                    REQ_CODE_VERSION_UPDATE);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Umeng session timing starts here and is paired with the onPause call.
        MobclickAgent.onResume(this);       //统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, but the hasInitView guard in InitView means only the first call
        // builds the pager and tabs.
        InitView();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // All three steps share one try, so if unregisterReceiver throws, the static fragment
            // reference is not cleared.
            WlwxLogin.login = false;
            unregisterReceiver(mNetReceiver);
            vpnStateFragment = null;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver mNetReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null action makes the equals call throw; the surrounding catch prints it, and the
            // broadcast is ignored.
            Log.i(TAG, "mNetReceiver action : " + action);
            try {
                if (action.equals("wlwx_pay_wechat")) {
                    if(vpnStateFragment != null) {
                        Log.i(TAG, "refreshData ");
                        vpnStateFragment.refreshData(WlwxMain.this);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static void loadAppFromSharedPreferences(final Activity activity) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
            }
        });
        thread.start();
    }

    public ViewPager2 getViewPager2() {
        return viewpager;
    }

    public TabLayout getTabLayout() {
        return mTabLayout;
    }

    public String getTitleForPosition(int index) {
        // Position comes from TabLayoutMediator. For example, position 1 maps to wlwx_tab_buy, the
        // buy page.
        String ret = getString(mTextViewArray[index]);
        Log.i(TAG, "getTitleForPosition:" + index + " ret = " + ret);
        return ret;
    }

    public Drawable getIconForPosition(int index) {
        Drawable ret = getDrawable(mImageViewArray[index]);
        Log.i(TAG, "getIconForPosition:" + index + " ret = " + ret);
        return ret;
    }

    /**
     * Set only after the first complete build, so later InitView calls from onStart or
     * NotifyVpnRegionsJsonLoad return early.
     */
    private boolean hasInitView = false;

    public void InitView() {
        Log.i(TAG, "InitView call ");
        // Runs before the guard, so it runs on every InitView call, not just the first.
        checkBarAdView();
        if(hasInitView) {
            Log.i(TAG, "InitView call BUT hasInitView");
            return;
        }

        viewpager = findViewById(R.id.pager);
        layoutInflater = LayoutInflater.from(this);

        mTabLayout = findViewById(R.id.tab_layout);

        // The list order is the tab order and must match mTextViewArray and mImageViewArray. The
        // new connection fragment also replaces the static reference.
        List<Fragment> fragments = new ArrayList<>();
        vpnStateFragment = new WlwxVpnStateFragment();
        Fragment accountFragment = new WlwxAccountFragment();
        Fragment aboutFragment = new WlwxMoreFragment();
        Fragment buyFragment = new WlwxBuyFragment();
        fragments.add(vpnStateFragment);
        fragments.add(buyFragment);
        fragments.add(accountFragment);
        fragments.add(aboutFragment);

        MyFragmentAdapter myFragmentAdapter = new MyFragmentAdapter(getSupportFragmentManager(), getLifecycle(), fragments);
        viewpager.setAdapter(myFragmentAdapter);
        // keep every page loaded
        viewpager.setOffscreenPageLimit(fragments.size()-1);

        // attach() creates one tab for each adapter page and calls onConfigureTab with each
        // position to set its label and icon.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(mTabLayout, viewpager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(getTitleForPosition(position));
                tab.setIcon(getIconForPosition(position));
            }
        });
        tabLayoutMediator.attach();
        hasInitView = true;
     }

    /**
     * Needs InitView to have run first; before that, viewpager is null.
     */
    public void changeTab(int pos) {
        viewpager.setCurrentItem(pos);
    }

    /**
     * Can be called from any thread, because the update is posted to the fragment's activity UI
     * thread. If the fragment has no activity, getActivity() returns null, and the resulting
     * exception is caught and printed.
     */
    static public void UpdateUI() {
        try {
            if (vpnStateFragment != null) {
                vpnStateFragment.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            vpnStateFragment.update();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkBarAdView() {
    }

    public void updateFragment() {
    }

    /**
     * Everything runs on the UI thread. The pager is built only when the loading dialog is
     * showing; otherwise InitView is left to onStart. The connection page is then reset, given a
     * default region and redrawn, whenever it exists.
     */
    public void NotifyVpnRegionsJsonLoad() {
        runOnUiThread(new Runnable() {
            @Override
            public void run(){
                try{
                    if(mLoadDialog != null && mLoadDialog.isShowing()) {
                        mLoadDialog.dismiss();
                        InitView();
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                }
                if (WlwxMain.vpnStateFragment != null) {
                    Log.w(TAG, "NotifyVpnRegionsJsonLoad chooseDefaultRegionAndUpdateUI");
                    WlwxMain.vpnStateFragment.resetViews();
                    WlwxMain.vpnStateFragment.chooseDefaultRegionAndUpdateUI();
                    WlwxMain.vpnStateFragment.updateView();
                }
            }
        });
    }

    /**
     * Reads the old ViewPager's private mLeftEdge and mRightEdge fields and then the mEdgeEffect
     * inside each. Any missing field or type mismatch is silently ignored, which leaves the
     * default glow colour.
     */
    static public void setEdgeGlowColor(ViewPager viewPager, int colorValue) {
        try {
            String[] fieldNames = {"mLeftEdge", "mRightEdge"};
            for (int i = 0; i < 2; i++) {
                String fieldName = fieldNames[i];
                Field field = ViewPager.class.getDeclaredField(fieldName);
                field.setAccessible(true);
                Object edgeEffect = field.get(viewPager);
                field = edgeEffect.getClass().getDeclaredField("mEdgeEffect");
                field.setAccessible(true);
                setEdgeEffectColor((EdgeEffect) field.get(edgeEffect), colorValue);
            }
        } catch (Exception e) {
        }
    }

    /**
     * On API 21 and later the public setColor is used. Older releases tint the private mEdge and
     * mGlow drawables with SRC_IN and clear their callbacks.
     */
    static public void setEdgeEffectColor(EdgeEffect edgeEffect, int fillColorValue) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                edgeEffect.setColor(fillColorValue);
            } else {
                Field edgeField = EdgeEffect.class.getDeclaredField("mEdge");
                Field glowField = EdgeEffect.class.getDeclaredField("mGlow");
                edgeField.setAccessible(true);
                glowField.setAccessible(true);

                Drawable eDrawable = (Drawable) edgeField.get(edgeEffect);
                Drawable gDrawable = (Drawable) glowField.get(edgeEffect);

                eDrawable.setColorFilter(fillColorValue, PorterDuff.Mode.SRC_IN);
                gDrawable.setColorFilter(fillColorValue, PorterDuff.Mode.SRC_IN);

                eDrawable.setCallback(null);
                gDrawable.setCallback(null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Armed by the first back press and cleared by a handler 2000 ms later.
     */
    boolean doubleBackToExitPressedOnce = false;
    @Override
    public void onBackPressed() {
        // While no regions are loaded, back closes the activity at once and skips the double-press
        // check.
        if(VpnConfig.regionItems == null || VpnConfig.regionItems.size() == 0) {
            finish();
        } else if (doubleBackToExitPressedOnce) {
            // Resolves the default home activity and starts it, which sends the app to the
            // background instead of finishing it. If resolution fails, for example when
            // resolveActivity returns null, the normal back handling runs instead.
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                ActivityInfo ai = getPackageManager().resolveActivity(intent, 0).activityInfo;
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                homeIntent.setComponent(new ComponentName(ai.packageName, ai.name));
                startActivity(homeIntent);
            } catch(Exception e) {
                super.onBackPressed();
            }
            return;
        } else {
            // Example: a second press 1.5 s after the first goes home, while one at 2.5 s finds
            // the flag cleared and shows the toast again.
            this.doubleBackToExitPressedOnce = true;
            Toast.makeText(this, R.string.toast_back, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Example: a reported 1.2 against a current 1.1 fetches config; an equal or lower value does
     * nothing.
     */
    public void NotifyCfgVersion(final float version) {
        Log.d("HttpHelper", "NotifyCfgVersion cfgVersion = " + version + "   curVersion = " + WlwxAppConfig.getCfgVersion());
        if(version > WlwxAppConfig.getCfgVersion()) {
            mWlwxAppConfig.getConfig(null);
        }
    }
}
