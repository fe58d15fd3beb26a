/*
 * RecyclerView adapter over a list of region items, each row inflated from the line item layout.
 * onCreateViewHolder inflates a row and looks up its icon, name, speed and load views once,
 * storing them in the holder. onBindViewHolder sets nothing, so rows keep the layout's own
 * content. Item count comes from the live list. getIconFromArea loads region icons from assets and
 * caches them by file name.
 */
package com.dratavik.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dratavik.http.WlwxAppConfig;
import com.yylandroid.openvpn.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class LineUiAdapter extends RecyclerView.Adapter<LineUiAdapter.ViewHolder>{
	
	/**
	 * Cache keyed by asset file name; only successful decodes are stored, so a missing asset is
	 * looked up again on every request.
	 */
	private HashMap<String, Bitmap>  map =new HashMap<String, Bitmap>();
	
	public interface OnItemClickLitener{
		void onItemClick(View view, int position);
	}	
	private LayoutInflater mInflater;  
	
	private Context mContext;
	
	/**
	 * Held by reference, so getItemCount reports the caller's list as it is at that moment.
	 */
	private ArrayList<WlwxAppConfig.RegionItem> mDatas;
	 
    private OnItemClickLitener mOnItemClickLitener;  
     
    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {  
        this.mOnItemClickLitener = mOnItemClickLitener;  
    } 
	
	public LineUiAdapter(Context context,ArrayList<WlwxAppConfig.RegionItem> datas){
		this.mContext=context;
		this.mInflater=LayoutInflater.from(context);
		this.mDatas=datas;
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view=mInflater.inflate(R.layout.wlwx_line_item, parent, false);
		ViewHolder holder=new ViewHolder(view);
		holder.area=view.findViewById(R.id.line_icon);
		holder.name=view.findViewById(R.id.line_text);
		holder.speed=view.findViewById(R.id.line_speed);
		holder.load=view.findViewById(R.id.net_load);
		return holder;
	}

	@Override
	public void onBindViewHolder(LineUiAdapter.ViewHolder holder, int position) {
		
	}
	private Bitmap getIconFromArea(final String area ){
		// The file name is the upper-cased area plus ".png", for example "us" becomes "US.png";
		// toUpperCase uses the default locale.
		String st=area.toUpperCase()+".png";
		Bitmap bitmap=null;
		if(map.containsKey(st)){
			bitmap=map.get(st);
		}else{
			bitmap=getImageFromAssetsFile(st);
			if(bitmap!=null){
				map.put(st, bitmap);
			}
		}
		return bitmap;
	}
	 private Bitmap getImageFromAssetsFile(String fileName)
	 {
	     Bitmap image = null;
	     // Returns null when the asset cannot be opened (IOException) or when BitmapFactory cannot
	     // decode it.
	     AssetManager am = mContext.getResources().getAssets();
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

	@Override
	public int getItemCount() {
		return mDatas.size();
	}
	/**
	 * Fields are package-private and filled by onCreateViewHolder rather than the constructor.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder{

		TextView name;
		
		TextView speed; 
		
		TextView load;
		
		ImageView area;
		
		public ViewHolder(View view) {
			super(view);
		}	
	}
}
