/*
 * Three static factories build loading dialogs from custom layouts using the loading_dialog style.
 * Each one inflates its layout and takes an inner container and image view from it. It then starts
 * the load_animation resource on the image with a linear interpolator, sets the window dim and
 * cancellability, and uses the container, filling the parent, as the content. The full dialog also
 * shows the loading message, dims to 0.8 and cannot be cancelled. The small and normal variants
 * dim to 0.6 and can be cancelled. Callers must call show() themselves.
 */
package com.dratavik.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yylandroid.openvpn.R;

public class MyProgressDialog {
	   public static Dialog createLoadingDialog(Context context) {  
	        LayoutInflater inflater = LayoutInflater.from(context);  
	        View v = inflater.inflate(R.layout.wlwx_loading_dialog, null);// loading  
	        // The inner FrameLayout, not the inflated root v, becomes the dialog content.
	        FrameLayout layout = v.findViewById(R.id.dialog_view);
	        ImageView spaceshipImage = v.findViewById(R.id.loading_img);  
	        TextView tipTextView = v.findViewById(R.id.loading_text); 
	                
	        // 加载动画  
	        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
	                context, R.anim.load_animation);  
	        // 使用ImageView显示动画  
	        hyperspaceJumpAnimation.setInterpolator(new LinearInterpolator()); 
	        // The animation starts while the dialog is being built, before it is shown.
	        spaceshipImage.startAnimation(hyperspaceJumpAnimation); 
	        tipTextView.setText(R.string.loading_msg);// 设置加载信息
	               
	        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
	        // A dim of 0.8 darkens the screen behind more than the 0.6 used by the other two
	        // variants.
	        loadingDialog.getWindow().setDimAmount(0.8f);
	        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
	        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.FILL_PARENT,
	                LinearLayout.LayoutParams.FILL_PARENT));// 设置布局  

	        return loadingDialog;  

	    }  
	   /**
	    * Same steps as the full dialog, from the small layout, with no message text and
	    * cancellable with Back.
	    */
	   public static Dialog createSmallLoadingDialog(Context context) {  
	        LayoutInflater inflater = LayoutInflater.from(context);  
	        View v = inflater.inflate(R.layout.wlwx_loading_small_dialog, null);// 得到加载view
	        LinearLayout layout = v.findViewById(R.id.dialog_small_view);// 加载布局  
	        ImageView spaceshipImage = v.findViewById(R.id.loading_small_img);

	                
	        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
	                context, R.anim.load_animation);  

	        hyperspaceJumpAnimation.setInterpolator(new LinearInterpolator()); 
	        spaceshipImage.startAnimation(hyperspaceJumpAnimation);  
	               
	        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
	        loadingDialog.getWindow().setDimAmount(0.6f);
	        loadingDialog.setCancelable(true); // 可以用“返回键”取消  
	        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(  
	                  LinearLayout.LayoutParams.FILL_PARENT,
	                  LinearLayout.LayoutParams.FILL_PARENT));// 设置布局  

	        return loadingDialog;  
	    }  
	   
	    public static Dialog createNormalLoadingDialog(Context context) {  
	        LayoutInflater inflater = LayoutInflater.from(context);  
	        View v = inflater.inflate(R.layout.wlwx_loading_normal_dialog, null);// 得到加载view
	        // The normal layout uses the same container and image ids as the small layout, so the
	        // lookups match.
	        LinearLayout layout = v.findViewById(R.id.dialog_small_view);// 加载布局  
	        ImageView spaceshipImage = v.findViewById(R.id.loading_small_img);

	                
	        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
	                context, R.anim.load_animation);  
	        // 使用ImageView显示动画  
	        hyperspaceJumpAnimation.setInterpolator(new LinearInterpolator()); 
	        spaceshipImage.startAnimation(hyperspaceJumpAnimation);  
	               
	        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);// 创建自定义样式dialog
	        loadingDialog.getWindow().setDimAmount(0.6f);
	        loadingDialog.setCancelable(true); // 可以用“返回键”取消  
	        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.FILL_PARENT,
	                LinearLayout.LayoutParams.FILL_PARENT));// 设置布局  

	        return loadingDialog;  
	    }  
}
