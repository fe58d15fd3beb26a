/*
 * Base fragment that, on creation, keeps its host activity cast to WlwxMain for subclasses and
 * logs its fragmentName once its view exists.
 */
package com.dratavik;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;

public class MyFragment extends Fragment {
    protected WlwxMain mWlwxMain;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Throws ClassCastException if the host activity is not a WlwxMain.
        mWlwxMain = (WlwxMain)getActivity();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated( view, bundle );
        Log.i( "WlwxMain", "onViewCreated: "+fragmentName() );
    }

    public String fragmentName() {
        return "MyFragment";
    }

    public void update() {

    }
}
