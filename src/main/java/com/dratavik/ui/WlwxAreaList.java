/*
 * Binds the shared region list in VpnConfig.regionItems to a horizontal RecyclerView and reports
 * taps to an AreaListener. Each tap is bounds-checked against the list. The index is then written
 * to both VpnConfig.selectItem and oldVideoSelectItem before the listener receives the region
 * name. refresh reattaches the layout manager and tells the adapter that the data changed.
 */
package com.dratavik.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dratavik.data.VpnConfig;
import com.dratavik.http.WlwxAppConfig;

public class WlwxAreaList {
    private static final String TAG = "WlwxAreaList";

    private Context mContext;
    private RecyclerView mRecyclerView;
    private LineUiAdapter mAdapter;
    /**
     * May be null; taps still update the selection, but no name is reported.
     */
    private AreaListener mAreaListener;
    private LinearLayoutManager linearLayoutManager;

    public interface AreaListener {
        public void OnAreaChange(String areaName);
    }

    public WlwxAreaList(Context context, RecyclerView view, AreaListener listener) {
        mAreaListener = listener;
        mContext = context;
        mRecyclerView = view;


        linearLayoutManager = new LinearLayoutManager(context);

        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        mRecyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new LineUiAdapter(context, VpnConfig.regionItems);
        mAdapter.setOnItemClickLitener(new LineUiAdapter.OnItemClickLitener() {
            public void onItemClick(View view, int selectItem) {

                final WlwxAppConfig.RegionItem item;
                // Rejects a null list and any index outside 0 to size-1; with three regions, index
                // 3 or -1 leaves item null and the tap is ignored.
                if(VpnConfig.regionItems != null && selectItem >=0 && selectItem <VpnConfig. regionItems.size()) {
                    // Reads the current static list directly rather than going through the
                    // adapter.
                    item = VpnConfig.regionItems.get(selectItem);
                } else {
                    item   = null;
                }

                if(item != null) {
                    // Both selection fields get the same index, and they are set before the
                    // listener runs.
                    VpnConfig.selectItem = selectItem;
                    VpnConfig.oldVideoSelectItem = selectItem;
                    Log.d(TAG, "selectitem  onItemClick item  :" + selectItem);
                    if (mAreaListener != null)
                        mAreaListener.OnAreaChange(item.region_name);
                }


            }


            });
            mRecyclerView.setAdapter(mAdapter);


    }

    public void refresh() {
        // Sets the same layout manager again before notifying the adapter.
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mAdapter.notifyDataSetChanged();
    }


}
