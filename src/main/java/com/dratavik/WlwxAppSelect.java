/*
 * Shows every launchable app except this one in a searchable list where each row has a switch, and
 * stores the package names of the switched-on apps. onCreate starts a worker thread that queries
 * launcher activities, restores earlier choices from a semicolon-joined preference string and
 * sorts selected apps first; the resulting adapter is installed on the UI thread. Row taps and
 * switches both flip the select field on AppInfo objects that the full and the filtered lists
 * share, so filtering never loses a choice. onPause writes the full list's selection back under
 * the same preference key that loading reads.
 */
package com.dratavik;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rey.material.widget.Switch;
import com.dratavik.ui.MyProgressDialog;
import com.yylandroid.openvpn.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WlwxAppSelect extends Activity {
    private Dialog mDialog;
    private String TAG = "WlwxAppSelect";
    private ListView listView;
    private EditText searchBox;
    MyListAdapter mListAdapter;
    /**
     * Starts empty and nothing here fills it, so as shown IsInWhiteList returns false for every
     * name until other code assigns this static array.
     */
    static String [] appWhiteList = new String[0];
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The framework requires window features to be requested before content is set, so this
        // call must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wlwx_app_list);
        findViewById(R.id.wlwx_app_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchBox = findViewById(R.id.search_box);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering runs asynchronously; its result replaces the adapter's displayed list
                // while the original list stays intact.
                mListAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        listView = findViewById(R.id.app_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes the displayed, possibly filtered list, but the AppInfo it returns is
                // the same object held in the original list, so the toggle is seen by save.
                AppInfo app = (AppInfo) mListAdapter.getItem(pos);
                if(app!=null){
                    if(app.select == AppInfo.APP_SELECT_VALUE_TRUE)
                        app.select = AppInfo.APP_SELECT_VALUE_FALSE;
                    else
                        app.select = AppInfo.APP_SELECT_VALUE_TRUE;
                    if(mListAdapter!=null)
                        mListAdapter.notifyDataSetChanged();
                }
            }
        });

        // The adapter is still null on a fresh creation, so the list is loaded here once.
        if(mListAdapter == null){
            LoadData();
        }
    }

    /**
     * The progress dialog is created on first use and then reused; package queries and icon
     * loading happen on a separate thread, and the dialog is dismissed once the adapter is set.
     */
    void LoadData(){
        if(mDialog == null)
            mDialog = MyProgressDialog.createNormalLoadingDialog(WlwxAppSelect.this);
        mDialog.show();

        Thread loadThread = new Thread(new loadAppsRunnable());
        loadThread.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored selection current whenever the screen is left,
        // including after the back control calls finish.
        save();
    }

    private class loadAppsRunnable  implements Runnable {
        public void run() {
            try{
                // The list is built on this worker thread, while adapter creation and setAdapter
                // are posted to the UI thread because views may only be touched there.
                final ArrayList<AppInfo> lst = loadAppList();
                runOnUiThread(new Runnable() {
                    public void run() {
                        try{
                            mListAdapter = new MyListAdapter(lst);
                            listView.setAdapter(mListAdapter);
                            if(mDialog!=null)
                                mDialog.dismiss();
                        }catch (Exception e1){
                            e1.printStackTrace();
                        }
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private class MyListAdapter extends BaseAdapter implements Filterable {
        /**
         * Full loaded list; every filter pass starts from it.
         */
        private ArrayList<AppInfo> mOriginalValues; // Original Values
        /**
         * Rows currently shown; starts as a separate list holding the same AppInfo objects, then
         * is replaced by each filter result.
         */
        private ArrayList<AppInfo> mDisplayedValues;    // Values to be displayed

        public MyListAdapter(ArrayList<AppInfo> lst){
            mOriginalValues = lst;
            mDisplayedValues = new ArrayList<AppInfo>(lst);
        }

        public ArrayList<AppInfo> getDisplayedList(){
            return mDisplayedValues;
        }

        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public Filter getFilter() {
            // A new Filter is made on each call; Android runs performFiltering off the UI thread
            // and publishResults on it, so mDisplayedValues is only swapped on the UI thread.
            return new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    mDisplayedValues = (ArrayList<AppInfo>) results.values; // has the filtered values
                    notifyDataSetChanged();  // notifies the data with new filtered values
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();        // Holds the results of a filtering operation in values
                    ArrayList<AppInfo> filteredArrList = new ArrayList<AppInfo>();

                    // An empty query hands back mOriginalValues itself, so afterwards the
                    // displayed list and the original list are the same instance.
                    if (constraint == null || constraint.length() == 0) {

                        // set the Original result to return
                        results.count = mOriginalValues.size();
                        results.values = mOriginalValues;
                    } else {
                        constraint = constraint.toString();
                        for (int i = 0; i < mOriginalValues.size(); i++) {
                            AppInfo data = mOriginalValues.get(i);
                            // Case-insensitive substring match on the label: the query "MAP" keeps
                            // an app labelled "My Maps".
                            if (data.appName.toLowerCase().contains(constraint.toString().toLowerCase())) {

                                filteredArrList.add(data);
                            }
                        }
                        // set the Filtered result to return
                        results.count = filteredArrList.size();
                        results.values = filteredArrList;
                    }
                    return results;
                }
            };
        }


        public int getCount() {
            return mDisplayedValues.size();
        }

        public Object getItem(int position) {
            return mDisplayedValues.get(position);
        }

        /**
         * The id is just the position, so it changes whenever filtering changes the rows.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            LayoutInflater inflater = LayoutInflater.from(WlwxAppSelect.this);
            // Out-of-range positions or null entries return the recycled view unchanged, which may
            // itself be null.
            if(position >= mDisplayedValues.size())
                return convertView;
            AppInfo appInfo = mDisplayedValues.get(position);
            if(appInfo == null)
                return convertView;
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.wlwx_app_list_item, null);
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.app_icon);
                holder.name = convertView.findViewById(R.id.app_name);
                holder.select = convertView.findViewById(R.id.switch_button);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.icon.setImageDrawable(appInfo.icon);
            holder.name.setText(appInfo.appName);

            // The position is stored on the switch so the listener reads the row the switch
            // currently belongs to, not one from an earlier binding of a recycled view.
            holder.select.setTag(Integer.valueOf(position));
            holder.select.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(Switch view, boolean checked) {
                    int pos = (int) view.getTag();
                    // The bounds check guards against a position recorded before a filter shrank
                    // the displayed list.
                    if (pos >= 0 && pos < mDisplayedValues.size()) {
                        AppInfo app = mDisplayedValues.get(pos);
                        if (app != null)
                            app.select = checked? AppInfo.APP_SELECT_VALUE_TRUE : AppInfo.APP_SELECT_VALUE_FALSE;
                    }
                }
            });
            // The listener is replaced before setChecked, so any callback this call triggers
            // writes the current row's own state back to it.
            holder.select.setChecked(appInfo.select == AppInfo.APP_SELECT_VALUE_TRUE);
            return convertView;
        }
    }

    /**
     * Caches a row's child views on the row's tag so recycled rows skip findViewById.
     */
    public final class ViewHolder {
        public ImageView icon;
        public TextView name;
        public Switch select;
    }

    /**
     * Case-sensitive substring test: a list entry "Map" matches the label "My Maps".
     */
    public static boolean IsInWhiteList(String appName){
        for(String name:appWhiteList){
            if(appName.contains(name))
                return true;
        }
        return false;
    }

    /**
     * Returns one ResolveInfo per launcher activity, so a package with several launcher activities
     * appears more than once; loadAppList drops the repeats.
     */
    private List<ResolveInfo> installedApps() {
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        return getPackageManager().queryIntentActivities(mainIntent, 0);
    }

    /**
     * Linear scan by package name, so building the list costs about n² comparisons for n launcher
     * entries.
     */
    private static boolean listContainsAppInfo(ArrayList<AppInfo> list, AppInfo app){
        boolean found = false;
        for(AppInfo a: list){
            if(a.pkgName.equals(app.pkgName)){
                found = true; break;
            }
        }
        return found;
    }

    private ArrayList<AppInfo> loadAppList(){
        PackageManager pm = getPackageManager();
        SharedPreferences prefs = getSharedPreferences(CommonStaticVar.KEY_SAVED_APP_LIST, MODE_PRIVATE);
        ArrayList<AppInfo> vpnPrograms = new ArrayList<>();
        List<ResolveInfo> installedAppsInfo = installedApps();
        ArrayList<String> selectedPkgs = new ArrayList<>();
        // The stored value joins package names with semicolons, e.g. "a.b;c.d" becomes two
        // entries; the isEmpty check keeps an empty stored string from becoming an entry.
        String pkgs = prefs.getString(CommonStaticVar.KEY_SELECTED_PKGS, "");
        if(!pkgs.isEmpty()){
            for(String p : pkgs.split(";")){
                selectedPkgs.add(p);
            }
        }
        int count = installedAppsInfo.size();
        String myPackagename = getPackageName();
        Log.d(TAG, "packages in total   " +  count);
        int valid = 0;
        for (int i = 0; i < count; i++) {
            ResolveInfo ri = installedAppsInfo.get(i);
            AppInfo appInfo = new AppInfo();
            appInfo.appName = String.valueOf(ri.activityInfo.applicationInfo.loadLabel(pm));
            appInfo.pkgName = ri.activityInfo.applicationInfo.packageName;

            // A failed or out-of-memory icon load is logged and leaves icon null, and the app is
            // still listed without it.
            try {
                appInfo.icon = ri.activityInfo.applicationInfo.loadIcon(pm);
            } catch (Exception e) {
                Log.e(TAG, "loadIcon error:" + e.getMessage());
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "loadIcon OutOfMemoryError:" + e.getMessage());
            }
            // Selection is restored by exact package-name match against the stored list.
            if(selectedPkgs.contains(appInfo.pkgName)){
                appInfo.select = AppInfo.APP_SELECT_VALUE_TRUE;
                Log.d(TAG, "selected : " + appInfo.pkgName );
            }
            // This app's own package is left out, and only the first entry per package is kept.
            if(!appInfo.pkgName.equals(myPackagename)){
                if(listContainsAppInfo(vpnPrograms, appInfo)){
                    Log.d(TAG, "duplicate pkgName : " + appInfo.pkgName);
                } else {
                    vpnPrograms.add(appInfo);
                    valid += 1;
                }
            }
            if(valid%10==0){
                Log.d(TAG, "load " + 10 + " apps");
            }
        }
        // selected apps first
        Collections.sort(vpnPrograms, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                // Selected apps sort before unselected ones and all others compare equal;
                // Collections.sort is stable, so [A, B*, C, D*] becomes [B*, D*, A, C], keeping
                // query order within each group.
                if (a.select == AppInfo.APP_SELECT_VALUE_TRUE && b.select != AppInfo.APP_SELECT_VALUE_TRUE)
                    return -1;
                if (b.select == AppInfo.APP_SELECT_VALUE_TRUE && a.select != AppInfo.APP_SELECT_VALUE_TRUE)
                    return 1;
                return 0;
            }
        });
        return vpnPrograms;
    }

    private void save() {
        // With no adapter or an empty app list, nothing is written and the earlier selection
        // stays stored.
        if (mListAdapter != null && !mListAdapter.mOriginalValues.isEmpty()) {
            SharedPreferences prefs = getSharedPreferences(CommonStaticVar.KEY_SAVED_APP_LIST, MODE_PRIVATE);
            SharedPreferences.Editor prefsPrivateEdit = prefs.edit();
            // The full list is written, so entries hidden by an active filter stay selected.
            ArrayList<AppInfo> list = mListAdapter.mOriginalValues;
            StringBuilder pkgs = new StringBuilder();
            boolean first = true;
            for (AppInfo app : list) {
                if (app.select == AppInfo.APP_SELECT_VALUE_TRUE) {
                    // Each selected package also gets its own int entry under its name;
                    // loadAppList reads only the joined KEY_SELECTED_PKGS string.
                    prefsPrivateEdit.putInt(app.pkgName, app.select);
                    Log.d(TAG, "save " + app.pkgName + " select = " + app.select);
                    // The first flag puts separators only between names, so selecting a then b
                    // yields "a;b", the form loadAppList splits; no selection writes an empty
                    // string.
                    if (first) {
                        pkgs.append(app.pkgName);
                        first = false;
                    } else {
                        pkgs.append(";" + app.pkgName);
                    }
                }
            }
            Log.d(TAG, "selected_pkgs:" + pkgs.toString());
            prefsPrivateEdit.putString(CommonStaticVar.KEY_SELECTED_PKGS, pkgs.toString());
            prefsPrivateEdit.commit();//提交修改
            prefsPrivateEdit.apply();
        } else {
            Log.d(TAG, "save mListAdapter is null or empty");
        }
    }
}
