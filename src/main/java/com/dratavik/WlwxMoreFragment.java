/*
 * Shows the help tab, whose view is inflated once and cached, with all eight rows sending clicks
 * to one onClick. The three FAQ rows open a QuestionUI dialog built from a title string and a
 * message string. The five tutorial rows pick a help page URL, which is opened with
 * Util.showWebPage. After onDestroy, the activityExited flag makes clicks do nothing.
 */
package com.dratavik;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dratavik.ui.QuestionUI;
import com.yylandroid.openvpn.R;

public class WlwxMoreFragment extends MyFragment implements View.OnClickListener{

	private View mView;
	private boolean activityExited = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		activityExited = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When ViewPager2 asks for the view again, the cached instance is returned, so listeners
		// are not wired a second time.
		if(mView != null) {
			return mView;
		}

		// Inflated with a null parent, so layout_* attributes on the layout's root are not
		// applied.
		View view = inflater.inflate(R.layout.wlwx_tab_menual, null);
		
		view.findViewById(R.id.more_faq_vip).setOnClickListener(this);
		view.findViewById(R.id.more_faq_time).setOnClickListener(this);
		view.findViewById(R.id.more_faq_win).setOnClickListener(this);
		view.findViewById(R.id.more_tutorial_ios).setOnClickListener(this);
		view.findViewById(R.id.more_tutorial_mac).setOnClickListener(this);
		view.findViewById(R.id.more_tutorial_win7).setOnClickListener(this);
		view.findViewById(R.id.more_tutorial_win10).setOnClickListener(this);
		view.findViewById(R.id.more_tutorial_ubuntu).setOnClickListener(this);
			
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
	public void onDestroy() {
		super.onDestroy();
		activityExited = true;
	}

	@Override
	public void onClick(View v) {
		// Clicks that arrive after onDestroy are dropped, so no dialog or page opens for a
		// destroyed fragment.
		if(activityExited) {
			return;
		}
        String url = null;
		// A FAQ case or an id with no case leaves url null, so no web page opens.
		switch (v.getId()) {
			case R.id.more_faq_time:
                QuestionUI questionUI = new QuestionUI();
                questionUI.showQuestion(this.getContext(), R.string.question_2, R.string.question_2_msg);
				break;
			case R.id.more_faq_vip:
				questionUI = new QuestionUI();
				questionUI.showQuestion(this.getContext(), R.string.question_1, R.string.question_1_msg);
				break;
			case R.id.more_faq_win:
				questionUI = new QuestionUI();
				questionUI.showQuestion(this.getContext(), R.string.question_3, R.string.question_3_msg);
				break;
			case R.id.more_tutorial_ios:
                url = "http://www.vpnhelp.example/help/tutorial-ios.html";
				break;
			case R.id.more_tutorial_mac:
                url = "http://www.vpnhelp.example/help/tutorial-mac.html";
				break;
			case R.id.more_tutorial_ubuntu:
                url = "http://www.vpnhelp.example/help/tutorial-ubuntu.html";
				break;
			case R.id.more_tutorial_win10:
                url = "http://www.vpnhelp.example/help/tutorial-win10.html";
				break;
			case R.id.more_tutorial_win7:
                url = "http://www.vpnhelp.example/help/tutorial-win7.html";
				break;
		}
        if(url != null) {
            Util.showWebPage(getContext(), url);
        }
	}

	void startUrl(String url) {
		Uri uri = Uri.parse(url);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(it);
	}

	@Override
	public String fragmentName() {
		return "WlwxMoreFragment";
	}
}
