/*
 * Shows the VPN regions held in VpnConfig.regionItems as a list and lets the user pick one. The
 * adapter reads that shared static list on every call, and the click handler checks the same list
 * by index. A click on a game line, or one the plan or an expired account does not allow, shows a
 * message or dialog; the two dialogs set WlwxVpnStateFragment.sNeedPay and close the screen once
 * OK is pressed. An allowed choice is written into VpnConfig, persisted, and the screen finishes.
 * Flag bitmaps are decoded from assets and kept in a static cache shared by all instances.
 */
package com.dratavik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.dratavik.data.UserInfo;
import com.dratavik.data.VpnConfig;
import com.dratavik.http.WlwxAppConfig;
import com.dratavik.http.WlwxAppConfig.RegionItem;
import com.yylandroid.openvpn.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class WlwxAreaActivity extends Activity{
	private static final String TAG = "WlwxAreaActivity";
	/**
	 * Keyed by the upper-case asset name, e.g. "US.png"; because it is static, decoded flags
	 * survive across openings of this screen.
	 */
	private static HashMap<String,Bitmap> map = new HashMap<String,Bitmap>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.wlwx_line);
    	// Must be set before the list first calls getView, which inflates rows with it; the
    	// adapter is attached further down.
    	mInflater = LayoutInflater.from(this);
        load = getResources().getString(R.string.wlwx_net_load);
        line_nolimit = getResources().getString(R.string.line_nolimit) + "-";
        line_free = getResources().getString(R.string.line_free) + "-";
        line_vip = getResources().getString(R.string.line_year) + "-";
        // Evaluated once per creation, so an expiry change while the screen is open is not seen; a
        // null or empty date counts as not expired.
        hasExp = (UserInfo.expirationdate != null 
        		&& !UserInfo.expirationdate.equals("") 
        		&& Util.checkExpire(Util.UTCtoLocalTime(UserInfo.expirationdate)));
        ImageButton button = findViewById(R.id.wlwx_line_back);
        button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
        
        ListView listview = findViewById(R.id.line_listview);
        // mAdapter is a field initializer, so it already exists when onCreate runs.
        listview.setAdapter(mAdapter);
        listview.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                   int selectItem, long id) {
            	try {
                	RegionItem region = null;
                	// A position outside the current list leaves region null and the click does
                	// nothing.
                	if(VpnConfig.regionItems != null 
                			&& selectItem >= 0 && selectItem < VpnConfig.regionItems.size()){
                        region = VpnConfig.regionItems.get(selectItem);
                	}
                    if(region!=null){
                    	int game_priority = UserInfo.getPriority();
                    	int region_priority = region.getPriority();
                    	// The checks run in this order: a game line is refused before anything
                    	// else; then plan priority; then expiry. Example: user priority 1 and a
                    	// region of priority 2 with type "video" gives the upgrade dialog, while
                    	// the same region with type "no_limit" passes both later checks and is
                    	// selected.
                    	if (region.isGameLine()) {
                    		Toast toast = Toast.makeText(WlwxAreaActivity.this, "专线线路仅用于游戏模式", Toast.LENGTH_LONG);
                    		toast.setGravity(Gravity.CENTER, 0, 0);
                    		toast.show();
                    	}else if (game_priority < region_priority 
                    			&& !region.type.equals("no_limit")){
                			AlertDialog.Builder builder = new AlertDialog.Builder(WlwxAreaActivity.this,android.app.AlertDialog.THEME_HOLO_LIGHT);
                			builder.setTitle("提示");
                			builder.setMessage("请升级套餐,注意：购买影音线路无法加速游戏");
                			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                				@Override
                				public void onClick(DialogInterface arg0, int arg1) {
                					// The pay flag is set only when OK is pressed; dismissing the
                					// dialog another way leaves the screen open and the flag
                					// unchanged.
                					WlwxVpnStateFragment.sNeedPay = true;
                					finish();
                				}
                			});
                			builder.show();
                    	}else if(hasExp && !region.type.equals("no_limit")
								&& !region.area.equalsIgnoreCase("auto")){
                			// An expired account may still pick a "no_limit" line or the "auto"
                			// area.
                			AlertDialog.Builder builder = new AlertDialog.Builder(WlwxAreaActivity.this,android.app.AlertDialog.THEME_HOLO_LIGHT);
                			builder.setTitle("提示");
                			builder.setMessage("账号已经过期，请先购买");
                			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                				@Override
								public void onClick(DialogInterface arg0, int arg1) {
                					WlwxVpnStateFragment.sNeedPay = true;  
                					finish();
								}
                			});
                			builder.show();
                    	}else{
                    		// Picking the line already selected just closes the screen without
                    		// flagging a change.
                    		if(VpnConfig.selectItem != selectItem){
                        		WlwxVpnStateFragment.sLineChange = true;                  			
                    		}
                    		VpnConfig.selectItem = selectItem;
                    		VpnConfig.oldVideoSelectItem = selectItem;
                            Log.d(TAG, "selectitem  click item  :" + selectItem);
                            // Both index fields are updated first so the persisted selection
                            // matches them.
                            VpnConfig.saveSelectItem(WlwxAreaActivity.this);
                    		finish();
                    	}
                    }   
            	} catch (Exception e) {
            		// Any exception raised by the checks or the save ends here; the screen stays
            		// open after the short toast.
            		e.printStackTrace();
            		Toast.makeText(WlwxAreaActivity.this, "Select line error!", Toast.LENGTH_SHORT).show();
				}
            	
            }
        });
    	
    }
    private String load = "";
    private String line_nolimit = "";
    private String line_free = "";
    private String line_vip = "";
    private boolean hasExp = false;
    private LayoutInflater mInflater;
    /**
     * Used only as the row tag holding looked-up child views; the ListView never treats it as a
     * RecyclerView holder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
		public ViewHolder(View itemView) {
			super(itemView);
		}
		ImageView area;
   	 	TextView name;
        TextView speed;
        TextView load;
        ImageView select;
        ImageView modeIcon;
    }
    ListAdapter mAdapter = new BaseAdapter() {
        public int getCount() {
            if(VpnConfig.regionItems != null){
            	return VpnConfig.regionItems.size();
            }else{
            	return 0;
            }
        }
        // Returns the position itself, not the region; code needing the region reads
        // VpnConfig.regionItems.
        public Object getItem(int position) {
            return position;
        }
        public long getItemId(int position) {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent) {
             // A holder is built only when a row is first inflated; recycled rows reuse the tagged
             // holder and skip the view lookups.
             if (convertView == null) {
     			  convertView = mInflater.inflate(R.layout.wlwx_line_item, parent, false);
     	          ViewHolder holder = new ViewHolder(convertView);
                  holder.area = convertView.findViewById(R.id.line_icon);
                  holder.name = convertView.findViewById(R.id.line_text);
                  holder.speed = convertView.findViewById(R.id.line_speed);
                  holder.load = convertView.findViewById(R.id.net_load);
                  holder.select = convertView.findViewById(R.id.line_select_mark);
                  holder.modeIcon = convertView.findViewById(R.id.mode_icon);
                  convertView.setTag(holder);
        	 }
        	 // For an out-of-range position the row is returned with whatever it last showed.
        	 if(VpnConfig.regionItems != null && position >= 0 && position < VpnConfig.regionItems.size()){
        		
        	 	ViewHolder holder = (ViewHolder)convertView.getTag();
        	 	RegionItem region = VpnConfig.regionItems.get(position);
        	 	// Regions at or above the game priority threshold get the game icon, all others
        	 	// the video icon.
        	 	if(region.getPriority() >= WlwxAppConfig.priority_game) {
        	 		holder.modeIcon.setImageResource(R.drawable.mode_game);
				} else {
					holder.modeIcon.setImageResource(R.drawable.mode_video);
				}
        	 	
        	 	holder.area.setImageBitmap(getIconFromArea(region.area));
        	 	// String concatenation turns a null name into the text "null" instead of throwing.
        	 	holder.name.setText(""+region.region_name);
        	 	
       	 		holder.speed.setText(region.status);
            	holder.load.setVisibility(View.GONE);
            	
        	    // The mark follows the stored index, so if the list order changes the mark stays
        	    // on the same position, not the same region.
        	    if(VpnConfig.selectItem==position) {
        	    	holder.select.setImageResource(R.drawable.line_selected);
        	    }else {
        	        holder.select.setImageResource(R.drawable.line_select);
        	    }
        	 }
             return convertView;
        }
   	};
    // Flag images are loaded from assets and cached by file name; the automatic line uses the world flag.
    private Bitmap getIconFromArea(String area) {
    	if(area.equalsIgnoreCase("auto")){
    		area = "WW";
    	}
    	// Example: "us" becomes "US.png", and "Auto" becomes "WW.png".
    	area= area.toUpperCase()+".png";

    	if(map.containsKey(area)){
    		return map.get(area);
    	}
    	Bitmap bm = getImageFromAssetsFile(area);
   		// Only successful decodes are cached, so a missing flag is looked up again on every bind.
   		if(bm!=null){
   			map.put(area, bm);
   		}
   		return bm;
	}
    
   
    /**
     * Returns null when the asset cannot be opened or the stream does not decode as an image.
     */
    private Bitmap getImageFromAssetsFile(String fileName)
    {
    	 Bitmap image = null;
        AssetManager am = getResources().getAssets();
        try
        {
             InputStream is = am.open(fileName);
             image = BitmapFactory.decodeStream(is);
             is.close();
        }
        catch (IOException e)
        {
             e.printStackTrace();
        }

        return image;

    }
}
