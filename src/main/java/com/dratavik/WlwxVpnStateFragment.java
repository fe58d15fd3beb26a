/*
 * Runs the main connect screen. It picks one of two VPN engines, SS or OpenVPN, through the static
 * mVpnType and keeps that choice under VPN_TYPE in the usrinfo preferences. It creates SSUtil and
 * OpenVpnUtil helpers lazily, and their status callbacks refresh the screen. The action button
 * either stops the active tunnel or runs startConnect then fastConnect, which copies the selected
 * RegionItem into VpnConfig statics and starts the service. updateView turns network availability,
 * the preparing flag and the engine's VPNStatus into the button image, label, spinner and type
 * selector. Lifecycle hooks and HTTP callbacks all lead to it, and they return early once
 * onDestroy sets activityExited.
 */
package com.dratavik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratavik.data.UserInfo;
import com.dratavik.data.VpnConfig;
import com.dratavik.http.WlwxAppConfig;
import com.dratavik.http.WlwxAppConfig.RegionItem;
import com.dratavik.http.WlwxHttpResult;
import com.dratavik.http.WlwxLogin;
import com.dratavik.http.WlwxPrepare;
import com.dratavik.http.WlwxSign;
import com.dratavik.http.WlwxUser;
import com.dratavik.ui.NoticeView;
import com.dratavik.ui.UserInfoUI;
import com.dratavik.ui.WlwxAreaList;
import com.yylandroid.openvpn.R;

import info.hoang8f.android.segmented.SegmentedGroup;

public class WlwxVpnStateFragment extends MyFragment implements WlwxAreaList.AreaListener, WlwxHttpResult {
    /**
     * Used as the log tag and returned by fragmentName, so the host can identify this fragment by
     * the same string.
     */
    public final String TAG = "WlwxVpnStateFragment";

    /**
     * Request code for the app picker started by goChooseApp. When a result with this code
     * arrives, onActivityResult reloads the chosen app's icon and label.
     */
    private static final int SELECT_APP_REQUEST_CODE = 77;
    /**
     * onActivityResult passes results with this code to the SS or OpenVPN helper, whichever
     * matches mVpnType when the result arrives.
     */
    private static final int PREPARE_VPN_SERVICE = 0;

    /**
     * Holds the inflated layout. onCreateView returns this cached view on later calls, so views
     * and listeners are built once per fragment instance.
     */
    private View rootView;
    private ImageButton mActionButton;
    private WlwxUser mWlwxUser;
    private WlwxSign mWlwxSign;
    private WlwxLogin mWlwxLogin;
    /**
     * onResume reads this flag. When it is set, onResume refreshes the region label, stops the
     * running tunnel of the current type and clears the flag. onCreate resets it to false.
     */
    public static boolean sLineChange = false;
    /**
     * onResume reads this flag to switch the host activity to tab 1, then clears it. onCreate
     * resets it to false.
     */
    public static boolean sNeedPay = false;
    private TextView mLoadingTextView;
    private TextView mTimeTextView;
    private ImageView mLoadingView;
    private RotateAnimation mRotateAnimation;
    private OpenVpnUtil mOpenVpnUtil;
    private SSUtil mSSUtil;
    /**
     * startConnect sets this flag; fastConnect or the prepare callback clears it. While it is set,
     * the action button refuses taps, and updateView shows the connecting look whatever the helper
     * reports.
     */
    public boolean preparing = false;
    private View mSignView;
    private TextView mSignViewText;

    private View mDesLayout;
    private View mGiftView;

    private TextView mAreaTextView;
    private TextView mChoosedVpnText;

    private TextView mVpnLineText;

    /**
     * Static, so the value outlives this fragment instance. Both status listeners compare against
     * it to drop callbacks from the other engine. onCreateView overwrites it from preferences.
     */
    public static VPNType mVpnType = VPNType.SS;
    private SegmentedGroup mTypeGroup;
    private TextView mSpeedTextView;
    private View mNetErrorView;
    private View mRateGiftLayout;
    private NoticeView mNoticeView;
    private View mTimeLayout;
    private RelativeLayout selectAppView;
    private ImageView choosedAppIcon;
    private TextView choosedAppText;
    /**
     * Set by loadChoosedAppicon only when PackageManager resolves the first saved package. It
     * stays null until then and keeps its old value if a later lookup fails.
     */
    private String choosedAppPkgName;

    /**
     * Any exception from resolving or starting the launch intent is caught and logged, so an
     * uninstalled choice does not crash the screen.
     */
    void launchChoosedApp() {
        try {
            Intent appIntent = getActivity().getPackageManager().getLaunchIntentForPackage(choosedAppPkgName);
            startActivity(appIntent);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Asks VpnConfig to pick a default region for the current engine. The label is updated only
     * when selectItem is a valid index. For example, with three regions and selectItem 3, or with
     * an empty list, the label keeps its previous text.
     */
    void chooseDefaultRegionAndUpdateUI(){
        VpnConfig.autoChooseDefaultRegion(mVpnType);
        if (VpnConfig.regionItems != null && VpnConfig.regionItems.size() > 0 && VpnConfig.selectItem >= 0 && VpnConfig.selectItem < VpnConfig.regionItems.size()) {
            RegionItem item = VpnConfig.regionItems.get(VpnConfig.selectItem);
            OnAreaChange(item.getRegionNameByLoc());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A view can have only one parent, so the cached root is detached from its old container
        // before it is returned. Attaching it again without this would throw
        // IllegalStateException.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // Inflated without a parent; the fragment host attaches the returned root itself.
        View theRoot = inflater.inflate(R.layout.wlwx_tab_main, null);

        mActionButton = theRoot.findViewById(R.id.wlwx_connect_button);
        // The checks run in a fixed order: network, then the preparing guard, then default-region
        // selection, then the saved-app check. Only after all of them does the button toggle. A
        // connected engine of the current type is stopped; otherwise startConnect runs.
        mActionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "mActionButton OnClick  ");
                if (!Util.isNetAvailable(getContext())) {
                    Toast toast = Toast.makeText(getActivity(), R.string.toast_net_error, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                if (preparing) {
                    Toast.makeText(getActivity(), "正在连接，请稍后！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The region is chosen before connecting, so startConnect reads an up-to-date
                // VpnConfig.selectItem.
                chooseDefaultRegionAndUpdateUI();
                // With no saved app selection, a dialog sends the user to the picker and no
                // connection is attempted.
                if (!checkIfSelectedGame()) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                    dialog.setTitle("提示");
                    dialog.setMessage(R.string.toast_choose_a_app);
                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            goChooseApp();
                        }
                    });
                    dialog.show();
                    return;
                }
                // The Init call comes first because the helper for a type may not exist yet, for
                // example right after switching type.
                if (mVpnType == VPNType.SS) {
                    InitSS();
                    if (mSSUtil.isConnected()) {
                        mSSUtil.stopVpnServiceAsync();
                    } else {
                        startConnect();
                    }
                } else {
                    InitOpenConnect();
                    if (mOpenVpnUtil.isConnected()) {
                        mOpenVpnUtil.stopVpnService();
                    } else {
                        startConnect();
                    }
                }
            }
        });

        // Puts the configured invite reward into the format string. The invite row gets a
        // tab-switch listener and is then set to GONE.
        String inviteText = String.format(getContext().getString(R.string.main_invite), String.valueOf(WlwxAppConfig.inviteReward));
        TextView inviteTextView = theRoot.findViewById(R.id.wlwx_vpn_Invite_text);
        inviteTextView.setText(inviteText);
        theRoot.findViewById(R.id.wlwx_vpn_Invite_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                WlwxMain mainActivity = (WlwxMain)(getActivity());
                mainActivity.changeTab(2);

            }
        });
        theRoot.findViewById(R.id.wlwx_vpn_Invite_layout).setVisibility(View.GONE);


        mTimeLayout = theRoot.findViewById(R.id.wlwx_wpn_time_layout);
        // Tapping the expiry row shows the user info dialog built by UserInfoUI.
        mTimeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfoUI u = new UserInfoUI();
                u.showUserInfo(getActivity());
            }
        });
        mDesLayout = theRoot.findViewById(R.id.wlwx_vpn_des_layout);
        // Opens the region picker. OpenVPN uses a fixed line and only gets a toast. The picker is
        // also blocked while either engine is connected, so the region cannot change under a live
        // tunnel.
        mDesLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mVpnType == VPNType.OPENVPN) {
                    Toast toast = Toast.makeText(getContext(), "游戏模式使用专线 无需选择", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                if (isSomeoneConnected()) {
                    Toast toast = Toast.makeText(getContext(), R.string.toast_disconnect_first, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(getActivity(), WlwxAreaActivity.class);
                startActivity(intent);
            }
        });
        mVpnLineText = theRoot.findViewById(R.id.wlwx_vpn_line_text);
        // Both fields point to the same TextView. OnAreaChange writes its text through
        // mAreaTextView, and initDescriptionGroupView sets its visibility through mChoosedVpnText.
        mAreaTextView = mChoosedVpnText = theRoot.findViewById(R.id.wlwx_choosed_vpn_text);
        mNetErrorView = theRoot.findViewById(R.id.net_error_text);
        mLoadingTextView = theRoot.findViewById(R.id.wlwx_connect_text);
        mLoadingView = theRoot.findViewById(R.id.wlwx_connect_circle);
        // The spinner starts hidden; UpdateLoadingView shows it and runs the rotation.
        mLoadingView.setVisibility(View.GONE);

        // One full turn around the view's center every 2000 ms, repeated until clearAnimation is
        // called.
        mRotateAnimation = new RotateAnimation(0, 359, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setInterpolator(new LinearInterpolator());
        mRotateAnimation.setDuration(2000);
        mRotateAnimation.setRepeatCount(RotateAnimation.INFINITE);

        mTimeTextView = theRoot.findViewById(R.id.wlwx_wpn_time);
        // Shows the stored region name right away if the list is already loaded; refreshData may
        // pick a different default later.
        if (VpnConfig.regionItems != null && VpnConfig.regionItems.size() > 0 && VpnConfig.selectItem >= 0 && VpnConfig.selectItem < VpnConfig.regionItems.size()) {
            RegionItem item = VpnConfig.regionItems.get(VpnConfig.selectItem);
            OnAreaChange(item.getRegionNameByLoc());
        }


        mGiftView = theRoot.findViewById(R.id.wlwx_vpn_free);
        // The gift view starts hidden, and its click handler has an empty body.
        mGiftView.setVisibility(View.GONE);
        mGiftView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        selectAppView = theRoot.findViewById(R.id.wlwx_select_app_view);
        choosedAppIcon = theRoot.findViewById(R.id.wlwx_choosed_app_icon);
        choosedAppText = theRoot.findViewById(R.id.wlwx_choosed_app_text);
        // While either engine is connected, tapping this row opens the chosen app. Otherwise it
        // opens the picker and sends a click event through mWlwxMain.
        selectAppView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSomeoneConnected()) {
                    launchChoosedApp();
                } else {
                    goChooseApp();
                    mWlwxMain.SendEvent("click", "vpnstate", "select_app");
                }
            }
        });


        mSpeedTextView = theRoot.findViewById(R.id.wlwx_wpn_speed);
        mSignView = theRoot.findViewById(R.id.wlwx_vpn_sign);
        // If UserInfo.signed is already set, a toast is shown and daily is skipped. The sign view
        // is hidden just after, and updateView keeps it INVISIBLE.
        mSignView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserInfo.signed) {
                    Toast.makeText(getContext(), R.string.toast_sign_fail, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    daily(getActivity());
                }
            }
        });
        mSignViewText = theRoot.findViewById(R.id.wlwx_vpn_sign_text);
        mTypeGroup = theRoot.findViewById(R.id.type_select);
        mSignView.setVisibility(View.GONE);


        // The value -1 means no type was ever saved, so the server-provided
        // WlwxAppConfig.defaultType is used instead.
        int type = getActivity().getSharedPreferences("usrinfo", Context.MODE_PRIVATE).getInt("VPN_TYPE", -1);
        if (type == -1) {
            mVpnType = VPNType.fromInt(WlwxAppConfig.defaultType);
        } else {
            mVpnType = VPNType.fromInt(type);
        }

        // The radio button is checked here, before the change listener is attached below.
        // Restoring the saved type therefore skips the listener's state check and preference
        // write.
        if (mVpnType == VPNType.SS) {
            InitSS();
            mTypeGroup.check(R.id.type_ss);
        } else {
            InitOpenConnect();
            mTypeGroup.check(R.id.type_openconnect);
        }
        // InitSS does nothing once mSSUtil exists, so after this line the SS helper exists
        // whichever type was restored.
        InitSS();


        initDescriptionGroupView();
        initChooseAppGroupView();

        // The notice text comes from WlwxAppConfig.notice, and the view's final visibility is the
        // last setVisibility call.
        mNoticeView = theRoot.findViewById(R.id.wlwx_notice_view);
        mNoticeView.setText(WlwxAppConfig.notice);
        if (WlwxAppConfig.notice != null && !"".equals(WlwxAppConfig.notice)) {
            mNoticeView.setVisibility(View.VISIBLE);
        }else{
            mNoticeView.setVisibility(View.INVISIBLE);
        }

        mNoticeView.setVisibility(View.INVISIBLE);
        // mVpnType changes first, so the labels, the default region and the Init call all use the
        // new type. If the new engine is not DISCONNECTED, refreshType re-checks the button for
        // mVpnType, a toast shows the state, and nothing is saved. Only a switch that passes this
        // check is written to VPN_TYPE.
        mTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.type_openconnect) {
                    mVpnType = VPNType.OPENVPN;
                } else if (checkedId == R.id.type_ss) {
                    mVpnType = VPNType.SS;
                }
                initDescriptionGroupView();
                initChooseAppGroupView();
                chooseDefaultRegionAndUpdateUI();
                if (mVpnType == VPNType.SS) {
                    InitSS();
                    if (mSSUtil != null) {
                        VPNStatus state = mSSUtil.getState();
                        if(state!=VPNStatus.DISCONNECTED) {
                            refreshType();
                            String msg = getString(R.string.toast_disconnect_first) + " : " + state;
                            Toast.makeText(getActivity(),msg,Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                } else {
                    InitOpenConnect();
                    if (mOpenVpnUtil != null) {
                        VPNStatus state = mOpenVpnUtil.getState();
                        if(state!=VPNStatus.DISCONNECTED) {
                            refreshType();
                            String msg = getString(R.string.toast_disconnect_first) + " : " + state;
                            Toast.makeText(getActivity(),msg,Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                }

                // apply writes in the background. onCreateView reads the value back the next time
                // the view is created.
                getActivity().getSharedPreferences("usrinfo", Context.MODE_PRIVATE).edit().putInt("VPN_TYPE", mVpnType.value).apply();
            }
        });

        mNoticeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-in users get their name added with '&', so the configured notice URL is
                // expected to carry a query string already.
                String url = WlwxAppConfig.noticeUrl;
                if (mWlwxLogin != null && mWlwxLogin.hasLogin()) {
                    url = url + "&username=" + UserInfo.name;
                }
                Util.openKefu(getContext(), url);
            }
        });

        mRateGiftLayout = theRoot.findViewById(R.id.wlwx_gift_layout);
        // Confirming opens the rating flow through Util.rateNow, hides the row and reports the
        // rating through rate. Exceptions there are caught, so the analytics event and dismiss
        // still run. Cancel only sends the event and dismisses.
        mRateGiftLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                dialog.setTitle("评价送3天");
                dialog.setMessage("用得还不错，给个好评吧，将送您三天免费VIP哦！");
                dialog.setPositiveButton("评价", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Util.rateNow(getContext());
                            mRateGiftLayout.setVisibility(View.GONE);
                            rate(getContext());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (mWlwxMain != null) {
                            mWlwxMain.SendEvent("click", "vpnstate", "rate_dialog_confirm");
                        }
                        dialog.dismiss();
                    }
                });
                dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mWlwxMain != null) {
                            mWlwxMain.SendEvent("click", "vpnstate", "rate_dialog_cancel");
                        }
                        dialog.dismiss();
                    }
                });
                AlertDialog mAlertDialog = dialog.create();
                mAlertDialog.show();
            }
        });

        // The root is cached only after every view is wired, so the early return at the top never
        // hands back a partly built layout.
        rootView = theRoot;

        // This first refresh runs before the fragment is shown. updateView returns early only when
        // mTimeTextView is unset or the fragment is destroyed, and neither holds here.
        updateView();
        return rootView;
    }

    /**
     * Both engines keep the chosen-region text visible; only the caption differs, showing a
     * no-choice note for OpenVPN and an address caption for SS.
     */
    private void initDescriptionGroupView() {
        if (mVpnType == VPNType.OPENVPN) {
            mVpnLineText.setText(R.string.no_need_choose);
            mChoosedVpnText.setVisibility(View.VISIBLE);
        } else {
            mVpnLineText.setText(R.string.state_address);
            mChoosedVpnText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called on creation, on type switches and after the app picker returns, so the row always
     * shows the first saved package.
     */
    private void initChooseAppGroupView() {

        loadChoosedAppicon();
    }

    /**
     * Ignores mVpnType and ORs both helpers, so region and app actions stay blocked while either
     * tunnel is up. A helper that was never created counts as not connected.
     */
    public boolean isSomeoneConnected() {
        boolean connected = false;
        if (mSSUtil != null) {
            connected |= mSSUtil.isConnected();
        }
        if (mOpenVpnUtil != null) {
            connected |= mOpenVpnUtil.isConnected();
        }
        return connected;
    }

    /**
     * The saved package list is ';'-separated. An empty string returns false. "a.b;c.d" splits
     * into two entries and returns true. ";" splits into zero entries, because split drops
     * trailing empty strings, and returns false.
     */
    boolean checkIfSelectedGame(){
        getActivity().getPackageManager().getInstalledPackages(0);
        String pkgWhiteList = getActivity().getSharedPreferences(CommonStaticVar.KEY_SAVED_APP_LIST, Context.MODE_PRIVATE).getString(CommonStaticVar.KEY_SELECTED_PKGS, "");
        if (pkgWhiteList.isEmpty()) {
            return false;
        }
        String[] pkgs = pkgWhiteList.split(";");

        return (pkgs.length > 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate runs before onCreateView. It clears the static flags, starts login with this
        // fragment as listener, so onResult refreshes the view, and queries user info. The user
        // query needs mWlwxUser, so it must be created before refreshData.
        super.onCreate(savedInstanceState);
        this.activityExited = false;
        sLineChange = false;
        sNeedPay = false;
        Log.i(TAG, "onCreate ");
        mWlwxLogin = new WlwxLogin(getActivity());
        mWlwxLogin.startLogin(this);
        mWlwxUser = new WlwxUser(getActivity());
        mWlwxSign = new WlwxSign();
        refreshData(this.getContext());
    }

    @Override
    public void onResume() {
        // The OpenVPN helper gets its resume hook before the view refresh. The static flags set
        // while the fragment was away are handled after the refresh.
        super.onResume();

        if (mOpenVpnUtil != null) {
            mOpenVpnUtil.onResume();
        }
        updateView();

        if (sNeedPay) {
            WlwxMain mainActivity = (WlwxMain)(getActivity());
            mainActivity.changeTab(1);
            sNeedPay = false;
        }

        // A changed line only stops the running tunnel of the current type; nothing reconnects
        // until the user taps connect again.
        if (sLineChange) {
            if (VpnConfig.regionItems != null && VpnConfig.regionItems.size() > 0 && VpnConfig.selectItem >= 0 && VpnConfig.selectItem < VpnConfig.regionItems.size()) {
                RegionItem item = VpnConfig.regionItems.get(VpnConfig.selectItem);
                OnAreaChange(item.getRegionNameByLoc());
            }
            if (mVpnType == VPNType.SS) {
                InitSS();
                if (mSSUtil.isConnected()) {
                    mSSUtil.stopVpnServiceAsync();
                }
            } else {
                InitOpenConnect();
                if (mOpenVpnUtil.isConnected()) {
                    mOpenVpnUtil.stopVpnService();
                }
            }
            sLineChange = false;
        }
    }

    @Override
    public void onPause() {
        // The OpenVPN helper pauses before super.onPause, the reverse of the order in onResume.
        if (mOpenVpnUtil != null) {
            mOpenVpnUtil.onPause();
        }
        super.onPause();
    }

    @Override
    public void update() {
        // Hook from MyFragment; it refreshes the whole screen through updateView.
        super.update();
        Log.i(TAG, "updateView from update");
        updateView();
    }

    /**
     * Sets the radio group to match mVpnType. RadioGroup.check fires the change listener only when
     * the checked button actually changes.
     */
    public void refreshType() {
        if (mVpnType == VPNType.SS) {
            mTypeGroup.check(R.id.type_ss);
        } else {
            mTypeGroup.check(R.id.type_openconnect);
        }
    }

    public void InitSS() {
        if (null == mSSUtil) {
            // Created at most once. The listener drops callbacks when the current type is not SS
            // or the fragment has no activity. It moves to the UI thread before touching views,
            // and on CONNECTED opens ConnectReport before refreshing.
            mSSUtil = new SSUtil(getActivity(), this, new IStatusChangedListener() {
                @Override
                public void onStatusChanged(VPNType type, final VPNStatus status) {
                    if (mVpnType != VPNType.SS) {
                        Log.w(TAG, "onStatusChanged but mVpnType is not ss,ingore ");
                        return;
                    }
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    Log.i(TAG, "updateView onStatusChangedListener");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (status == VPNStatus.CONNECTED) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setClass(getActivity(), ConnectReport.class);
                                startActivity(i);
                            }
                            updateView();
                        }
                    });
                }
            });
        }
    }

    public void InitOpenConnect() {
        if (null == mOpenVpnUtil) {
            // Same lazy pattern as InitSS, for OpenVPN. Callbacks are ignored unless mVpnType is
            // OPENVPN, and the UI work runs on the activity's UI thread.
            mOpenVpnUtil = new OpenVpnUtil(getActivity(), this, new IStatusChangedListener() {
                @Override
                public void onStatusChanged(VPNType type, final VPNStatus status) {
                    if (mVpnType != VPNType.OPENVPN) {
                        Log.w(TAG, "onStatusChanged but mVpnType is not openv,ingore ");
                        return;
                    }
                    final Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    Log.i(TAG, "updateView onStatusChangedListener");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ("retry".equals(status)) {
                                startConnect();
                                return;
                            } else if (status == VPNStatus.CONNECTED) {
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setClass(getActivity(), ConnectReport.class);
                                startActivity(i);
                            }
                            updateView();
                        }
                    });
                }
            });
        }
    }

    /**
     * Stops only the engine that matches mVpnType, creating its helper first if needed. Any
     * exception is printed rather than rethrown.
     */
    public void DisconnectVpn() {
        try {
            if (mVpnType == VPNType.SS) {
                InitSS();
                if (mSSUtil.isConnected()) {
                    mSSUtil.stopVpnServiceAsync();
                }
            } else {
                InitOpenConnect();
                if (mOpenVpnUtil.isConnected()) {
                    mOpenVpnUtil.stopVpnService();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports only the current engine. If its helper was never created, the NullPointerException
     * is caught and false is returned.
     */
    public boolean isConnected() {
        try {
            if (mVpnType == VPNType.SS) {
                return mSSUtil.isConnected();
            } else {
                return mOpenVpnUtil.isConnected();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        updateView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.activityExited = true;
        try {
            if (mOpenVpnUtil != null) {
                mOpenVpnUtil.OnDestroy();
            }
            if (mSSUtil != null) {
                mSSUtil.onDestroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read by startConnect, updateView, updateTime, onResult and the HTTP callbacks as the guard
     * against work after onDestroy.
     */
    private boolean activityExited = false;

    @Override
    public void onReturnCode(int code) {
    }

    /**
     * Returns after destroy, and shows a toast when the region list is empty. With a non-empty
     * list but an out-of-range selectItem it does nothing. Otherwise UserInfo.canSelect decides
     * what happens next.
     */
    void startConnect() {
        if (this.activityExited) {
            return;
        }
        if (null == VpnConfig.regionItems || VpnConfig.regionItems.size() <= 0) {
            Toast.makeText(getActivity(), "服务器列表为空", Toast.LENGTH_LONG).show();
            return;
        }
        if (VpnConfig.regionItems != null && VpnConfig.regionItems.size() > 0 && VpnConfig.selectItem >= 0 && VpnConfig.selectItem < VpnConfig.regionItems.size()) {
            RegionItem item = VpnConfig.regionItems.get(VpnConfig.selectItem);

            // 判断是否可以选择该服务器
            int canSelect = UserInfo.canSelect(item);
            // Both refusal codes, 0 and -1, disconnect first. They then show a dialog whose OK
            // switches the host to tab 1; any other value goes on to connect.
            if (canSelect==0) {
                DisconnectVpn();
                String msg = mVpnType == VPNType.OPENVPN ? "请升级到专线线路，影音组不能选择专线" : "已经过期，请购买VIP或者选择免费线路";
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                dialog.setTitle("提示");
                dialog.setMessage(msg);
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        WlwxMain mainActivity = (WlwxMain)(getActivity());
                        mainActivity.changeTab(1);
                    }
                });
                dialog.show();
                return;
            }else if(canSelect==-1){
                DisconnectVpn();
                String msg = "请升级到游戏专线，影音组不能选择专线";
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
                dialog.setTitle("提示");
                dialog.setMessage(msg);
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        WlwxMain mainActivity = (WlwxMain)(getActivity());
                        mainActivity.changeTab(1);
                    }
                });
                dialog.show();
                return;
            }


            Log.i(TAG, "startConnect doPrepare");
            // preparing is set before the refresh so updateView shows the connecting look.
            // runOnUiThread runs the Runnable at once when already on the UI thread, so that look
            // appears before fastConnect clears the flag.
            preparing =true;
            getActivity().runOnUiThread(new Runnable(){
                public void run(){
                    updateView();
                }
            });
            fastConnect(item);
        }
    }

    /**
     * Fills VpnConfig from the region with no server round trip and starts the current engine. A
     * region whose priority is below priority_free gets the free-server password and port; others
     * get the VIP ones. For example, with priority_free 10, a priority-5 region counts as free.
     */
    void fastConnect(WlwxAppConfig.RegionItem item) {

        preparing = false;
        VpnConfig.connectIp = item.fastConnectIp;
        VpnConfig.connectDomain = "";
        int priorityFree = WlwxAppConfig.priority_free;

        if(item.getPriority() < priorityFree){
            VpnConfig.connectPsd = WlwxAppConfig.getFreeServerQuickConnectPass();
            VpnConfig.connectPort = WlwxAppConfig.getFreeServerQuickConnectPort();
            VpnConfig.ssPort = WlwxAppConfig.getFreeServerQuickConnectPort();
            // In both branches connectPort is finally set to getDefaultOpenPort, and that is the
            // value the OpenVPN start uses. The SS start uses ssPort.
            VpnConfig.connectPort = WlwxAppConfig.getDefaultOpenPort();
        } else {
            VpnConfig.connectPsd = WlwxAppConfig.getVipServerQuickConnectPass();
            VpnConfig.connectPort = WlwxAppConfig.getVipServerQuickConnectPort();
            VpnConfig.ssPort = WlwxAppConfig.getVipServerQuickConnectPort();
            VpnConfig.connectPort = WlwxAppConfig.getDefaultOpenPort();
        }


        VpnConfig.serverName = item.getRegionNameByLoc();
        VpnConfig.ssMethod = mWlwxMain.getWlwxAppConfig().getQuickConnectSSMethod();
        VpnConfig.connectArea = item.area;

        // Stores the region code under lastConnectRegion in the connect_info preferences.
        getActivity().getSharedPreferences("connect_info", Context.MODE_PRIVATE).edit().putInt("lastConnectRegion", item.region_code).apply();
        // Reads the static type directly. The helper for that type must already exist, which the
        // click handler ensures through its Init call.
        if(WlwxVpnStateFragment.mVpnType == VPNType.SS){
            mSSUtil.startVPNService(UserInfo.name,VpnConfig.connectIp,VpnConfig.ssPort,VpnConfig.connectPsd, VpnConfig.ssMethod);
        }else{
            mOpenVpnUtil.startVPNService(UserInfo.name,UserInfo.psd, VpnConfig.connectIp,String.valueOf(VpnConfig.connectPort));
        }
    }

    /**
     * WlwxPrepare fills VpnConfig for the area and region asynchronously. On success the current
     * engine is started and the region label shows VpnConfig.serverName; on failure only the view
     * is refreshed. preparing is cleared in finally whatever happens.
     */
    void prepareAndConnect(int region, String areaStr) {
        WlwxPrepare wlwxPrepare = new WlwxPrepare();
        wlwxPrepare.doPrepare(getActivity(), areaStr, region, new WlwxHttpResult() {
            @Override
            public void onResult(boolean result) {
                try {
                    Log.i(TAG, "startConnect ");
                    preparing = false;
                    if (result) {
                        if (mVpnType == VPNType.SS) {
                            InitSS();
                            if (mSSUtil != null) {
                                mSSUtil.startVPNService(UserInfo.name, VpnConfig.connectIp, VpnConfig.ssPort, VpnConfig.connectPsd, VpnConfig.ssMethod);
                            }
                        } else {
                            // This branch has no Init call, so OpenVPN starts only if its helper
                            // already exists.
                            if (mOpenVpnUtil != null) {
                                mOpenVpnUtil.startVPNService(UserInfo.name, UserInfo.psd, VpnConfig.connectIp, String.valueOf(VpnConfig.connectPort));
                            }
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if (mAreaTextView != null) {
                                    mAreaTextView.setText(VpnConfig.serverName);
                                }
                            }
                        });

                    } else {

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateView();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    preparing = false;
                }
            }

            @Override
            public void onReturnCode(int returnCode) {
            }
        });
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        Log.d(TAG, "onActivityResult requestCode:" + request);
        if (request == PREPARE_VPN_SERVICE) {
            if (mVpnType == VPNType.SS) {
                mSSUtil.onActivityResult(request, result, data);
            } else {
                mOpenVpnUtil.onActivityResult(request, result, data);
            }
        } else if (request == SELECT_APP_REQUEST_CODE) {
            initChooseAppGroupView();
        }
    }


    /**
     * Shows a placeholder when nothing is saved; otherwise only the first package is displayed. If
     * that package is gone, NameNotFoundException is printed and the previous icon, text and
     * choosedAppPkgName stay. A list of only ';' returns with the views unchanged.
     */
    void loadChoosedAppicon() {
        Log.d(TAG, "loadChoosedAppicon start");

        PackageManager packageManager = getActivity().getPackageManager();
        packageManager.getInstalledPackages(0);
        String pkgWhiteList = getActivity().getSharedPreferences(CommonStaticVar.KEY_SAVED_APP_LIST, Context.MODE_PRIVATE).getString(CommonStaticVar.KEY_SELECTED_PKGS, "");
        if (pkgWhiteList.isEmpty()) {
            choosedAppIcon.setImageResource(R.drawable.wlwx_tab_vpn);
            choosedAppText.setText(R.string.choose_a_app_text);
            Log.d(TAG, "loadChoosedAppicon end");
            return;
        }
        String[] pkgs = pkgWhiteList.split(";");

        if (pkgs.length <= 0) {
            Log.d(TAG, "loadChoosedAppicon end");
            return;
        }
        String pkg = pkgs[0];
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(pkg, 0);
            Drawable icon = packageInfo.applicationInfo.loadIcon(packageManager);
            choosedAppIcon.setImageDrawable(icon);
            choosedAppText.setText(packageInfo.applicationInfo.loadLabel(packageManager));
            choosedAppPkgName = packageInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "loadChoosedAppicon end");

    }

    /**
     * Restores the normal rows and hides the error text.
     */
    public void resetViews(){

        mTimeLayout.setVisibility(View.VISIBLE);
        mSignView.setVisibility(View.VISIBLE);
        mDesLayout.setVisibility(View.VISIBLE);
        mNetErrorView.setVisibility(View.GONE);

    }
    /**
     * Swaps the normal rows for the timeout error text. The guard returns only when both the
     * context and mTimeLayout are null.
     */
    public void updateViewConnetTimeout(){

        if (this.activityExited) {
            return;
        }
        if (getContext() == null && mTimeLayout == null) {
            return;
        }
        mTimeLayout.setVisibility(View.INVISIBLE);
        mSignView.setVisibility(View.INVISIBLE);
        mDesLayout.setVisibility(View.INVISIBLE);
        mNetErrorView.setVisibility(View.VISIBLE);

        setNetErrorViewText(R.string.toast_net_timeout);
    }

    /**
     * mNetErrorView is declared as a View, so the text is set only when it is actually a TextView.
     */
    private void setNetErrorViewText(int res){
        if(mNetErrorView!=null && mNetErrorView instanceof TextView){
            ((TextView)mNetErrorView).setText(res);
        }
    }

    /**
     * Skips the refresh while the current engine is CONNECTING; in every other state it runs the
     * full updateView.
     */
    public void tryUpdateView(){
        if(WlwxVpnStateFragment.mVpnType == VPNType.SS){
            if (mSSUtil!=null && mSSUtil.getState()== VPNStatus.CONNECTING) {
                return;
            }
        }else{
            if (mOpenVpnUtil!=null && mOpenVpnUtil.getState()== VPNStatus.CONNECTING) {
                return;
            }
        }

        updateView();


    }


    /**
     * Steps run in order. First the destroy and unbuilt-view guards, then updateTime. Offline
     * shows the error and stops. Then come the base visibilities, and the justChina setting hides
     * the region row. The preparing flag beats the helper state, and finally each VPNStatus gets
     * its button image, label and spinner.
     */
    public void updateView() {

        if (this.activityExited) {
            return;
        }
        Log.i(TAG, "updateView preparing : " + preparing);
        if (mTimeTextView == null) {
            return;
        }

        updateTime();
        if (!Util.isNetAvailable(this.getContext())) {
            mTimeLayout.setVisibility(View.INVISIBLE);
            mSignView.setVisibility(View.INVISIBLE);
            mDesLayout.setVisibility(View.INVISIBLE);
            mNetErrorView.setVisibility(View.VISIBLE);
            setNetErrorViewText(R.string.toast_net_error);
            return;
        }

        mTimeLayout.setVisibility(View.VISIBLE);
        mDesLayout.setVisibility(View.VISIBLE);
        mSignView.setVisibility(View.INVISIBLE);
        mNetErrorView.setVisibility(View.GONE);

        if (WlwxAppConfig.justChina) {
            if (mDesLayout!=null) {
                mDesLayout.setVisibility(View.GONE);
            }
        }

        // Any group name containing "vip", such as "vip2", hides the gift view.
        if (null != UserInfo.group && UserInfo.group.indexOf("vip") >= 0) {
            if (mGiftView!=null) {
                mGiftView.setVisibility(View.GONE);
            }
        }

        // Checked before the helper state, because the helper can still report DISCONNECTED while
        // a connect is being set up.
        if (preparing) {
            mTypeGroup.setVisibility(View.INVISIBLE);
            mLoadingTextView.setText(R.string.wlwx_connecting);
            mActionButton.setImageResource(R.drawable.wlwx_connect_button_connecting);
            UpdateLoadingView(true);
            return;
        }

        // Defaults to DISCONNECTED when the helper for the current type was never created, so the
        // idle look and the type selector are shown.
        VPNStatus state = VPNStatus.DISCONNECTED;

        if (mVpnType == VPNType.SS) {
            if (mSSUtil != null) {
                state = mSSUtil.getState();
            }
        } else {
            if (mOpenVpnUtil != null) {
                state = mOpenVpnUtil.getState();
            }
        }

        Log.i(TAG, "updateView state : " + state);

        // The type selector is hidden in every active state, so the engine cannot be switched
        // during a session.
        if (state == VPNStatus.CONNECTED) {
            mTypeGroup.setVisibility(View.INVISIBLE);
            mLoadingTextView.setText(R.string.wlwx_connected);
            mActionButton.setImageResource(R.drawable.wlwx_connect_button_connected);
            UpdateLoadingView(false);
        } else if (state == VPNStatus.CONNECTING) {
            mTypeGroup.setVisibility(View.INVISIBLE);
            mLoadingTextView.setText(R.string.wlwx_connecting);
            mActionButton.setImageResource(R.drawable.wlwx_connect_button_connecting);
            UpdateLoadingView(true);
        } else if (state == VPNStatus.DISCONNECTING) {
            mTypeGroup.setVisibility(View.INVISIBLE);
            mLoadingTextView.setText(R.string.wlwx_disconnecting);
            mActionButton.setImageResource(R.drawable.wlwx_connect_button_disconnecting);
            UpdateLoadingView(true);
        } else {
            mTypeGroup.setVisibility(View.VISIBLE);
            UpdateLoadingView(false);
            mLoadingTextView.setText(R.string.wlwx_connect);
            mActionButton.setImageResource(R.drawable.wlwx_connect_button_static);
            UpdateLoadingView(false);
        }
        mActionButton.invalidate();
    }

    /**
     * The getAnimation check keeps repeated refreshes from restarting the rotation at 0 degrees.
     * Hiding clears the animation so it stops running.
     */
    private void UpdateLoadingView(boolean show) {
        mLoadingView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            if (mLoadingView.getAnimation() == null) {
                mLoadingView.startAnimation(mRotateAnimation);
            }
        } else {
            mLoadingView.clearAnimation();
        }
    }

    /**
     * Callback from WlwxAreaList. The null check covers calls made before the view exists.
     */
    @Override
    public void OnAreaChange(String areaName) {
        if(mAreaTextView!=null) {
            mAreaTextView.setText(areaName);
        }
    }

    @Override
    public void onResult(final boolean result) {
        if (this.activityExited) {
            return;
        }
        try {
            Log.i(TAG, "onResult");
            final Activity activity = getActivity();
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    updateView();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries user info. Only a successful result, with the fragment alive and attached, leads to
     * updateTime and a fresh default region on the UI thread.
     */
    public void refreshData(Context context) {
        mWlwxUser.queryUserInf(new WlwxHttpResult() {

            @Override
            public void onReturnCode(int returnCode) {
            }

            @Override
            public void onResult(boolean result) {

                if (WlwxVpnStateFragment.this.activityExited) {
                    return;
                }

                if (!result) {
                    return;
                }
                final Activity activity = getActivity();
                if (null == activity) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTime();
                        Log.w(TAG, "queryUserInf callback chooseDefaultRegionAndUpdateUI");
                        chooseDefaultRegionAndUpdateUI();

                    }
                });
            }
        });
    }

    /**
     * Reports the rating to the server. On success the time row is refreshed, and updateTime then
     * hides the rate row if UserInfo.rate is 1.
     */
    public void rate(Context context) {
        mWlwxUser.rateUserInf(new WlwxHttpResult() {
            @Override
            public void onResult(boolean result) {
                if (WlwxVpnStateFragment.this.activityExited) {
                    return;
                }
                if (result) {
                    final Activity activity = getActivity();
                    if (null == activity) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            updateTime();
                        }
                    });
                }
            }

            @Override
            public void onReturnCode(int statusCode) {
            }
        });
    }

    /**
     * The outcome arrives through onReturnCode. Code 200 shows the success toast, reloads user
     * data and marks the user signed. Code 201 shows the already-signed toast and also marks
     * signed. Any other code leaves the flag alone, but the sign label is still refreshed from it.
     */
    public void daily(Context context) {
        mWlwxSign.doSign(getActivity(), UserInfo.name, new WlwxHttpResult() {

            @Override
            public void onResult(boolean result) {
            }

            @Override
            public void onReturnCode(final int code) {
                if (WlwxVpnStateFragment.this.activityExited) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (code == 200) {
                            Toast.makeText(getContext(), getContext().getString(R.string.toast_sign_success), Toast.LENGTH_LONG).show();
                            refreshData(getActivity());
                            UserInfo.signed = true;
                        } else if (code == 201) {
                            Toast.makeText(getContext(), getContext().getString(R.string.toast_sign_fail), Toast.LENGTH_LONG).show();
                            UserInfo.signed = true;
                        }
                        if (mSignView != null) {
                            mSignViewText.setText(UserInfo.signed ? R.string.buy_signed : R.string.buy_sign_free);
                        }
                    }
                });

            }

        });
    }

    /**
     * The rate row is hidden when the user has rated or rating is disabled. A user not yet logged
     * in sees a wait message and nothing else. An expired date turns red and disconnects, unless
     * the selected region's area is "auto" or its type is "no_limit". The ad check runs in a try
     * so a host other than WlwxMain cannot crash this.
     */
    private void updateTime() {
        if (this.activityExited) {
            return;
        }
        if (mRateGiftLayout != null) {

            if (UserInfo.rate == 1) {
                mRateGiftLayout.setVisibility(View.GONE);
            } else if (UserInfo.rateEnable == 0) {
                mRateGiftLayout.setVisibility(View.GONE);
            } else {
                mRateGiftLayout.setVisibility(View.VISIBLE);
            }
        }
        Log.i(TAG, "updateTime ");
        if (mWlwxLogin != null && !mWlwxLogin.hasLogin()) {
            Log.i(TAG, "not login ");
            mTimeTextView.setText("登录中...，请稍后 或重启应用");
            return;
        }
        if (mTimeTextView != null && UserInfo.expirationdate != null && !UserInfo.expirationdate.isEmpty()) {
            String exTimeLast = Util.UTCtoLocalTime(UserInfo.expirationdate);
            if (Util.checkExpire(exTimeLast)) {
                mTimeTextView.setTextColor(getActivity().getResources().getColor(R.color.red));
                mTimeTextView.setText(exTimeLast + "(" + getContext().getResources().getString(R.string.expire) + ")");
                if (VpnConfig.regionItems != null && VpnConfig.regionItems.size() > 0 && VpnConfig.selectItem >= 0 && VpnConfig.selectItem < VpnConfig.regionItems.size()) {
                    RegionItem item = VpnConfig.regionItems.get(VpnConfig.selectItem);
                    if(!item.area.equalsIgnoreCase("auto") && !item.type.equals("no_limit")){
                         DisconnectVpn();
                    }
                }
            } else {
                mTimeTextView.setTextColor(getActivity().getResources().getColor(R.color.success_text));
                mTimeTextView.setText(exTimeLast);
            }
            if (null != UserInfo.group && UserInfo.group.indexOf("vip") >= 0) {
                if (mGiftView!=null) {
                    mGiftView.setVisibility(View.GONE);
                }
            }
            if (mSignView != null) {
                mSignViewText.setText(UserInfo.signed ? R.string.buy_signed : R.string.buy_sign_free);
            }
        }
        try {
            ((WlwxMain)getActivity()).checkBarAdView();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    /**
     * Started for a result, so onActivityResult reloads the app row when the picker closes.
     */
    void goChooseApp() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(getActivity(), WlwxAppSelect.class);
        startActivityForResult(intent, SELECT_APP_REQUEST_CODE);

    }

    /**
     * Returns TAG as this fragment's name.
     */
    @Override
    public String fragmentName() {
        return TAG;
    }
}
