/*
 * TextView that always reports itself focused, so focus-dependent behaviour such as a marquee runs
 * without real input focus.
 */
package com.dratavik.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class NoticeView extends TextView {

	public NoticeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public NoticeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NoticeView(Context context) {
		super(context);
	}
	 @Override
	      public boolean isFocused() {
	      return true;
	      } 
}
