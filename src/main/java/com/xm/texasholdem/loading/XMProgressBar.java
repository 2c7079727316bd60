/*
 * Draws a progress bar by cropping a foreground bitmap from the left and showing it over a
 * background image, both views inflated from a layout. Only the AttributeSet constructor inflates
 * and finds the views, and setForeground must be called before setProgress, which crops from the
 * stored bitmap.
 */
package com.xm.texasholdem.loading;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.xm.texasholdem.shafa.R;

import java.io.InputStream;

public class XMProgressBar extends FrameLayout {
	private float mPercent;
	private ImageView mBackground;
	private ImageView mForeground;
		
	private Bitmap foregroundBitmap;
	
	public XMProgressBar(Context context){
		super(context);
	}
	
	public XMProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.view_xmprogressbar, this);
		
		mBackground = (ImageView)findViewById(R.id.xmprogressbar_background);
		mForeground = (ImageView)findViewById(R.id.xmprogressbar_foreground);
		
		mPercent = 0;
	}
	
	public void setBackground(Bitmap resBg){
		mBackground.setImageBitmap(resBg);
	}
	
	public void setForeground(Bitmap resFg){
		foregroundBitmap = resFg;
		mForeground.setImageBitmap(foregroundBitmap);
	}
	
	/**
	 * Example: 50 percent on a 200-pixel-wide foreground gives 100 pixels; values over 100 are
	 * clamped to full width, and 0 becomes 1 pixel because createBitmap needs a positive width.
	 */
	public void setProgress(int percent){
		Log.d("ddz", "percent " + percent);
		mPercent = percent/100.0f;
		Log.d("ddz", "mPercent " + mPercent);
		int oriWidth = foregroundBitmap.getWidth();
		int oriHeight = foregroundBitmap.getHeight();
		
		int newWidth = (int) (oriWidth * mPercent);
		if(newWidth>oriWidth){
			newWidth = oriWidth;
		}else if(newWidth ==0){
			newWidth = 1;
		}
		
		Bitmap newBm = Bitmap.createBitmap(foregroundBitmap, 0, 0, newWidth, oriHeight);
		
		mForeground.setImageBitmap(newBm);
	}
	
	public float getPercent(){
		return mPercent*100.0f;
	}
	
	/**
	 * Returns null if the asset cannot be opened or decoded; uses no state of this view.
	 */
	public Bitmap getBitmapFromAssets(Context context, String fileName){
        Bitmap img = null;
        AssetManager am = context.getResources().getAssets();
        InputStream is;  

        try {
            is = am.open(fileName);
            img = BitmapFactory.decodeStream(is);  
            is.close();
        } catch(Exception e){
            e.printStackTrace();
        }
        	
        return img;  
    } 
}
