package com.dratavik;

/**
 * Declares a fragment whose only own behavior is reporting its name.
 */
public class WlwxNullFragment extends MyFragment {

	@Override
	public String fragmentName() {
		return "WlwxNullFragment";
	}
}
