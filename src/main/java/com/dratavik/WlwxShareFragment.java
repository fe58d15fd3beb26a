/*
 * Shows the invite tab, whose view is inflated once and cached. One button shares text built from
 * the static invitation code and share URL in WlwxAppConfig. The other button opens the
 * invite-code input from InviteUI. refreshView copies the static invite count, invitation code and
 * invited flag into the view. It runs when the view is first built, when the cached view is
 * returned again, and through update().
 */
package com.dratavik;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratavik.http.WlwxAppConfig;
import com.dratavik.ui.InviteUI;
import com.yylandroid.openvpn.R;

public class WlwxShareFragment extends MyFragment {

	private View mView;
	private boolean activityExited = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		activityExited = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The cached view is refreshed before reuse because it shows static values that can change
		// while it is cached.
		if(mView != null) {
			refreshView(mView);
			return mView;
		}

		View view = inflater.inflate(R.layout.wlwx_tab_share, null);
		
		view.findViewById(R.id.my_invite_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent share_intent = new Intent();
				share_intent.setAction(Intent.ACTION_SEND);
				share_intent.setType("text/plain");
				share_intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share));
				String share_apk_url = "发现一个好用的VPN，快来试试吧！";
				// If invitationCode is null, string concatenation inserts the text "null".
				share_apk_url += "\n我的邀请码："+ WlwxAppConfig.invitationCode;
				share_apk_url += "\n下载地址：" + WlwxAppConfig.shareUrl;
				share_intent.putExtra(Intent.EXTRA_TEXT, share_apk_url);
				share_intent.putExtra(Intent.EXTRA_TITLE, getResources().getString(R.string.app_name));
				share_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(Intent.createChooser(share_intent, getResources().getString(R.string.share_chose)));
			}
        });
        
		view.findViewById(R.id.my_invite_input_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new InviteUI().inputInviteCode(getActivity());
			}
        });

		refreshView(view);
		mView = view;
		return mView;		
	}

	public void refreshView(View view) {
		// The view is null when update() runs before onCreateView has built it.
		if(view == null) {
			return;
		}
		TextView tmpView = view.findViewById(R.id.my_invite_count);
		// Example: an invitedCount of 3 displays the Chinese sentence with 3 in it.
		tmpView.setText("已有" + WlwxAppConfig.invitedCount + "好友接受你的邀请");

		View inputView = view.findViewById(R.id.my_invite_input_button);
		// Nothing here ever makes the button visible again, so once hasInvited is true, the cached
		// view keeps the input button hidden.
		if(WlwxAppConfig.hasInvited) {
			inputView.setVisibility(View.GONE);
		}

		tmpView = view.findViewById(R.id.my_invite_code);
		tmpView.setText(WlwxAppConfig.invitationCode);
	}

	@Override
	public void update() {
		refreshView(mView);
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
	public void onDestroy() {
		super.onDestroy();
		activityExited = true;
	}

	@Override
	public String fragmentName() {
		return "WlwxShareFragment";
	}
}
