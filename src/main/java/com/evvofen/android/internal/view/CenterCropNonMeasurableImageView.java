/*
 * Draws a separately set drawable on top of ImageView's normal drawing. Color drawables simply
 * fill the view; any other drawable is scaled center-crop by a hand-built matrix and clipped to
 * padding when cropToPadding is on. A height captured by lockBackgroundSize can replace the view
 * height, keeping the image's size and bottom edge while the view resizes. If a bitmap drawable's
 * bitmap has been recycled, drawing is skipped and the onBitmapRecycled callback runs instead.
 */
package com.evvofen.android.internal.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.ImageView;

public class CenterCropNonMeasurableImageView extends ImageView {
	
	private Runnable onBitmapRecycled;
	private Drawable drawable;
	/**
	 * Type flags cached by setDrawable so onDraw does not test the type on every frame.
	 */
	private boolean iIsColorDrawable;
	private boolean iIsBitmapDrawable;
	/**
	 * Height to scale and position against, or -1 to use the live view height.
	 */
	private int iLockedHeight = -1;
	private android.graphics.Matrix mDrawMatrix;

	public CenterCropNonMeasurableImageView(Context context) {
		super(context);
	}	
	
	public void setOnBitmapRecycled(Runnable aRunnable)	{
		
		onBitmapRecycled = aRunnable;
		
	}
	
	@Override
	@TargetApi(16)
	protected void onDraw(Canvas canvas){
		
		// The ImageView's own content is drawn first; the custom drawable goes over it.
		super.onDraw(canvas); 
		
		if(drawable != null) {
			
			if(iIsColorDrawable) {
				
				drawable.setBounds(0, 0, getWidth(), getHeight());
				
				drawable.draw(canvas);
				
			} else {

				if(iIsBitmapDrawable) {
					
					Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();

					//if the bitmap was recycled, we shouldn't try and calculate it!
					if(bitmap!=null && bitmap.isRecycled()) {
						
						if (onBitmapRecycled != null) {
							
							onBitmapRecycled.run();
							
						}
												
						// Nothing is drawn for a recycled bitmap.
						return;
						
					}

				}
															
				final Drawable drawable = this.drawable;
				
				// Bounds are set at intrinsic size; all scaling comes from the matrix.
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        
				mDrawMatrix = new Matrix();

				float dx = 0, dy = 0;
				
				{
					int dwidth = drawable.getIntrinsicWidth();
                    int dheight = drawable.getIntrinsicHeight();					
                    
                    int vheight;
                    
                    if(iLockedHeight!=-1) {
                    	
                    	vheight = iLockedHeight;
                    
                    } else {
                    
                    	vheight = getHeight();
                    	
                    }
                    
                    int vwidth = getWidth();
					
                	final float scale;
                    
                    // Compares aspect ratios by cross-multiplying. For example, a 200x100 drawable
                    // in a 100x100 view gives 20000 > 10000, so scale is 1.0 from the height and
                    // dx is (100-200)/2 = -50, cropping 50 px from each side. Otherwise the width
                    // sets the scale and dy centers vertically.
                    if (dwidth * vheight > vwidth * dheight) {
                    	
                            scale = (float) vheight / (float) dheight; 
                            
                            dx = (vwidth - dwidth * scale) * 0.5f;
                        
                    } else {
                    	
                            scale = (float) vwidth / (float) dwidth;
                            
                            dy = (vheight - dheight * scale) * 0.5f;
                        
                    }
                    
                    mDrawMatrix.setScale(scale, scale);
                    
                    // Round the offset to whole pixels.
                    mDrawMatrix.postTranslate((int) (dx + 0.5f), (int)(dy + 0.5f));
                
				}
				
	            int saveCount = canvas.getSaveCount();
	            
	            canvas.save();

	            // getCropToPadding exists only from API 16, hence the version check.
	            if ((Build.VERSION.SDK_INT >= 16) && getCropToPadding()) {
	            	
	                final int scrollX = getScrollX();
	                final int scrollY = getScrollY();
	                
	                canvas.clipRect(scrollX + getPaddingLeft(), scrollY + getPaddingTop(),
	                        scrollX + getRight() - getLeft() - getPaddingRight(),
	                        scrollY + getBottom() - getTop() - getPaddingBottom());

	            }
            
	            // With a locked height the image stays bottom aligned; for example, locked at 300
	            // in a view now 400 tall, it draws 100 px lower.
	            if(iLockedHeight!=-1){ //we are drawing a locked size
            	
	            	canvas.translate(getPaddingLeft(), getPaddingTop()+(getHeight()-iLockedHeight)); //shift the drawing position by the difference in heights
            	
	            } else { //drawing as normal
	            	
	            	canvas.translate(getPaddingLeft(), getPaddingTop());
	            	
	            }
	            
	            canvas.concat(mDrawMatrix);
	            
	            drawable.draw(canvas);
	            
	            // Restores the canvas so the clip, translate and matrix do not leak into later
	            // drawing.
	            canvas.restoreToCount(saveCount);
			}		
			
		}

	}
	
	/**
	 * Stores the drawable and its type flags only; no redraw is requested here.
	 */
	public void setDrawable(Drawable drawable) {
		
		this.drawable = drawable;
		
		iIsColorDrawable = (drawable!=null && drawable instanceof ColorDrawable);
		
		iIsBitmapDrawable = (drawable!=null && drawable instanceof BitmapDrawable);
		
	}
	
	/**
	 * Captures the current height, which is 0 if the view has not yet been laid out.
	 */
	public void lockBackgroundSize() {
		
		iLockedHeight = getHeight();
		
	}
	
	public void unlockBackgroundSize() {
		
		iLockedHeight = -1;
		
	}
}
