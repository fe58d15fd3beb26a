/*
 * Builds the account tab's view once, caches it, and routes taps on its rows through a single
 * onClick that switches on the tapped view's id. Each branch either opens a UI helper with the
 * current context or starts an outside activity for rating, sharing, feedback or support. All
 * branches run inside one try block, so an exception in any of them is printed and the tab stays
 * up. Listeners are attached only in onCreateView, so the view must exist before any click can
 * arrive.
 */
package com.dratavik;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dratavik.http.WlwxAppConfig;
import com.dratavik.ui.InviteUI;
import com.dratavik.ui.SendMail;
import com.dratavik.ui.UserInfoUI;
import com.dratavik.ui.VipLoginUI;
import com.dratavik.ui.VipPsdUI;
import com.dratavik.ui.VipRegisterUI;
import com.yylandroid.openvpn.R;

public class WlwxAccountFragment extends MyFragment implements View.OnClickListener{
    private View mView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view means inflation and listener wiring happen only on the first
        // call; later calls reuse the same view and its listeners.
        if(mView!=null)
            return mView;

        View view = inflater.inflate(R.layout.wlwx_tab_account, null);
        //设置用户信息监听
        view.findViewById(R.id.account_info).setOnClickListener(this);
        //会员登录
        view.findViewById(R.id.account_vip_login).setOnClickListener(this);
        //会员账号编辑监听
        view.findViewById(R.id.account_vip_edit).setOnClickListener(this);
        //修改密码
        view.findViewById(R.id.account_vip_psd).setOnClickListener(this);
        //评分
        view.findViewById(R.id.account_other_rate).setOnClickListener(this);
        //分享
        view.findViewById(R.id.account_other_share).setOnClickListener(this);
        //意见反馈
        view.findViewById(R.id.account_other_feedback).setOnClickListener(this);
        //帮助
        view.findViewById(R.id.account_help_repair).setOnClickListener(this);
        //会员注册
        view.findViewById(R.id.account_vip_register).setOnClickListener(this);
        //邀请码
        view.findViewById(R.id.account_other_invite).setOnClickListener(this);
        // The invite row keeps its listener but is hidden, so its onClick branch can't be reached
        // while the row stays GONE.
        view.findViewById(R.id.account_other_invite).setVisibility(View.GONE);

        mView = view;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Failures such as no app handling the market URI, or getContext returning null after
        // detach, land in the catch below instead of crashing.
        try{
            switch (v.getId()) {
                // Both ids fall through to the same call, so the edit row and the info row open
                // the identical user info screen.
                case R.id.account_vip_edit:             //会员账号编辑
                case R.id.account_info: {             //设置用户信息监听
                    new UserInfoUI().showUserInfo(getContext(), true);
                    break;
                }
                case R.id.account_other_rate: {          //点击评分监听
                    // The market scheme targets a store app by this app's package name; if nothing
                    // handles that scheme, startActivity throws and the catch below takes it.
                    Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getContext().startActivity(intent);
                    break;
                }
                case R.id.account_other_share: {          //点击分享监听
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // The store web link is appended to the share text after a space and a
                    // newline, so the message ends with the details link for this package.
                    String link = "https://play.google.com/store/apps/details?id=" + getContext().getPackageName();
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share));
                    intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_text) + " \n" + link);
                    intent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.app_name));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Wrapping the intent in a chooser makes the system show a picker titled
                    // share_chose each time rather than going straight to a default app.
                    getContext().startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_chose)));
                    break;
                }
                case R.id.account_other_feedback: {          //点击意见反馈监听
                    new SendMail().sendMail(getContext());
                    break;
                }
                case R.id.account_other_invite: {          //点击邀请码监听
                    new InviteUI().inputInviteCode(getActivity());
                    break;
                }
                case R.id.account_help_repair: {          //点击联系客服监听
                    Util.openKefu(getContext(), WlwxAppConfig.kefuUrl);
                    break;
                }
                case R.id.account_vip_login: {          //会员登录
                    new VipLoginUI().showLoginUI(getContext());
                    break;
                }
                case R.id.account_vip_register: {          //会员注册
                    new VipRegisterUI().showRegisterUI(getContext());
                    break;
                }
                case R.id.account_vip_psd: {          //修改密码
                    new VipPsdUI().showPsdUI(getContext());
                    break;
                }

                default:
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public String fragmentName() {
        // Returns a fixed literal rather than the runtime class name, so the value stays the same
        // if the class is renamed.
        return "WlwxAccountFragment";
    }
}
