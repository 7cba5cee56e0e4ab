/*
 * Draws a blurred copy of a bitmap over the ImageView's own content and erases a soft-edged
 * horizontal band of that blur around the finger's vertical position, so the unblurred image shows
 * through. setOverlay must be called first; until then onDraw draws only the plain ImageView.
 * Touch events store the finger position in X and Y and invalidate. Each onDraw then rebuilds the
 * overlay from the untouched blurred copy, clears the band with a CLEAR-mode paint and draws the
 * result scaled to the screen size. While no finger is down (X negative), a swipe icon is drawn
 * centred on the screen.
 */
package com.torvetor.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.torvetor.Controllers.BlurUtils;
import com.torvetor.R;

public class BlurView extends ImageView {

   private static final int BLUR_RADIOUS = 10;
   private static final int SWIPE_ICON_SIZE = 250;
   /**
    * Half-height of the cleared band in screen pixels; onDraw converts it to bitmap rows through
    * scaleFactorY.
    */
   private static final int RECT_HEIGHT = 200;
   Canvas c;
   Paint pTouch;
   Matrix matrix;
   /**
    * -200 marks "no touch". Because normalizedRecSize equals 200 / ratio_y, Y = -200 puts the band
    * at rows -400/ratio_y to 0, entirely above the bitmap.
    */
   int X = -200, Y = -200;
   /**
    * The pristine blurred bitmap, never drawn into; it is the source that restores the blur on
    * every frame.
    */
   Bitmap overlayDefault;
   /**
    * Mutable ARGB_8888 copy that c draws into; its pixels are reset from overlayDefault on every
    * frame.
    */
   Bitmap overlay;
   /**
    * Zero means the screen-to-bitmap scale has not been computed yet; setOverlay resets it so a
    * new bitmap gets its own scale.
    */
   private float ratio_w = 0f;
   private int screen_w;
   private int screen_h;
   int normalizedRecSize;
   float scaleFactorY;
   private float density = 1f;
   private float ratio_y;

   public BlurView(Context context) {
      super(context);
      sharedConstructing(context);
   }

   public BlurView(Context context, AttributeSet attrs) {
      super(context, attrs);
      sharedConstructing(context);
   }

   public BlurView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      sharedConstructing(context);
   }

   public void setOverlay(Context context, Bitmap bitmap) {
      // Blurs the bitmap with BlurUtils.fastblur and a fresh Matrix is created, so the single
      // postScale in onDraw cannot stack on an older scale.
      this.overlayDefault = BlurUtils.fastblur(context, bitmap, BLUR_RADIOUS);
      this.overlay = overlayDefault.copy(Bitmap.Config.ARGB_8888, true);
      this.c = new Canvas(overlay);
      matrix = new Matrix();
      ratio_w = 0f;
      invalidate();
   }

   private void sharedConstructing(Context context) {
      this.pTouch = new Paint(Paint.ANTI_ALIAS_FLAG);
      // CLEAR mode turns painted pixels fully transparent, and the BlurMaskFilter feathers the
      // band's edges.
      pTouch.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
      pTouch.setColor(Color.TRANSPARENT);
      pTouch.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
   }

   @Override
   public void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      if (c != null) {
         // Runs once per overlay. Example: a 540x960 bitmap on a 1080x1920 screen gives ratio_w =
         // ratio_y = 2, scaleFactorY = 0.5 and normalizedRecSize = 100.
         if (ratio_w == 0) {
            screen_w = getContext().getResources().getDisplayMetrics().widthPixels;
            screen_h = getContext().getResources().getDisplayMetrics().heightPixels;
            density = getContext().getResources().getDisplayMetrics().density;
            ratio_w = (float) screen_w / (float) this.overlay.getWidth();
            ratio_y = (float) screen_h / (float) this.overlay.getHeight();
            matrix.postScale(ratio_w, ratio_y);
            this.scaleFactorY = (float)this.overlay.getHeight() / (float)screen_h;
            this.normalizedRecSize = (int) (scaleFactorY * RECT_HEIGHT);
            Log.d("BlurView", "width: "+screen_w);
            Log.d("BlurView", "height: "+screen_h);
            Log.d("BlurView", "Ratio x: "+ratio_w);
            Log.d("BlurView", "Ratio y: "+ratio_y);
         }
         // Copying the default over the overlay first restores the blur erased by the previous
         // frame; without this, every band the finger passed over would stay cleared.
         c.drawBitmap(this.overlayDefault, 0, 0, null);
         // Maps touch Y to a bitmap row. Example: Y = 600 with ratio_y = 2 gives row 300, so rows
         // 200 to 400 are cleared.
         int normalized_y = (int) (Y / ratio_y);
         c.drawRect(0, (normalized_y - normalizedRecSize), screen_w * density, (normalized_y + normalizedRecSize), pTouch);
         Log.d("BlurView", "normalized_y: "+normalized_y);
         // The matrix stretches the overlay to the full screen size, whatever the view's own size
         // is.
         canvas.drawBitmap(this.overlay, matrix, null);
         try {
            // The icon is a 500-pixel square centred on the screen. Any exception from loading or
            // drawing it is swallowed, so the frame still completes.
            if(X < 0) {
            Drawable d1 = this.getResources().getDrawable(R.drawable.swipe_icon);
            d1.setBounds(screen_w/2 - SWIPE_ICON_SIZE, screen_h/2 - SWIPE_ICON_SIZE, screen_w/2 + SWIPE_ICON_SIZE, screen_h/2 + SWIPE_ICON_SIZE);
            d1.draw(canvas);
            }
         }
         catch(Exception exc) {

         }
      }
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {

      super.onSizeChanged(w, h, oldw, oldh);

   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {

      // Returning true for every event keeps MOVE and UP events coming to this view after DOWN.
      switch (event.getAction()) {

      case MotionEvent.ACTION_DOWN:
         X = (int) event.getX();
         Y = (int) event.getY();
         
         invalidate();
         break;
      // Lifting the finger, or a gesture taken over by a parent, resets to the "no touch" state,
      // which restores the full blur and the icon.
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
         X = -200;
         Y = -200;
         invalidate();
         break;
      case MotionEvent.ACTION_MOVE:
         X = (int) event.getX();
         Y = (int) event.getY();
         
         invalidate();
         break;

      }
      return true;
   }

   /**
    * Builds an ACTION_UP event at (0, 0) and dispatches it to this view, which resets X and Y to
    * the no-touch state just as lifting a finger does. The event comes from MotionEvent's pool, so
    * it is recycled once dispatch returns.
    */
   public void triggerTouchEvent() {

      long downTime = SystemClock.uptimeMillis();
      long eventTime = SystemClock.uptimeMillis() + 100;
      float x = 0.0f;
      float y = 0.0f;
      int metaState = 0;
      MotionEvent motionEvent = MotionEvent.obtain(
         downTime, 
         eventTime, 
         MotionEvent.ACTION_UP, 
         x, 
         y, 
         metaState
      );

      // Dispatch touch event to view
      this.dispatchTouchEvent(motionEvent);
      motionEvent.recycle();

   }

}
