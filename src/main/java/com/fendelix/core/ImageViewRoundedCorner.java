package com.fendelix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Extends the default image view, with an extra option to create rounded corners.
 */
public class ImageViewRoundedCorner extends ImageView {
	
	public static float radius = 8.0f;
	public boolean rounded = true;
	
	/**
	 * Kept for onDraw, whose shader paint does not inherit the view alpha. 0xFF leaves the paint
	 * opaque.
	 */
	private int alpha = 0xFF;

	public ImageViewRoundedCorner(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImageViewRoundedCorner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageViewRoundedCorner(Context context) {
		super(context);
	}
	
	@Override
	@Deprecated
	public void setAlpha(int a) {
		alpha = a;
		super.setAlpha(a);
	}	
	
	/**
	 * When rounded, only BitmapDrawable content is drawn. Any other drawable, or none, leaves the
	 * view blank.
	 */
	@Override
	protected void onDraw(Canvas canvas) {  
		if (!rounded) {
			super.onDraw(canvas);
		} else {
	        RectF rect = new RectF(0, 0, getWidth(), getHeight());  
	        Drawable drawable = getDrawable();
	        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;  
	        if(bitmap != null)
	        {
	            // Warning: if your bitmap is too large Android might not be able to make a shader of this size
	            // so you might need to scale your image down before using it.
	 
	            int diffX = (int) (bitmap.getWidth() - rect.width()) / 2;  
	            int diffY = (int) (bitmap.getHeight() - rect.height()) / 2;  
	 
	            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);  
	 
	            Paint paint = new Paint();  
	            paint.setAntiAlias(true);  //without this edges might get trimmed off
	 
	            Matrix matrix = new Matrix();  
	            // FILL stretches the centred source rectangle onto the view without keeping the
	            // aspect ratio.
	            matrix.setRectToRect(new RectF(diffX, diffY, bitmap.getWidth() - diffX, bitmap.getHeight() - diffY), rect, Matrix.ScaleToFit.FILL);  
	 
	            shader.setLocalMatrix(matrix);  
	            paint.setShader(shader);  
	            if (alpha != 0xFF) {
	            	paint.setAlpha(alpha);;
	            }
	            final float RADIUS =  radius;
	            canvas.drawRoundRect(rect, RADIUS, RADIUS, paint);  
	        }
		}
	}  
	
	public void setRounded(boolean rounded) {
		this.rounded = rounded;
	}

}
