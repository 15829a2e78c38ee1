/*
 * A TextView that always claims to be focused, so a marquee ellipsis keeps scrolling even while
 * another view actually holds focus.
 */
package com.fenvetor.virginia;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView { 
     public ScrollingTextView(Context context) {
         super(context);
     }
     
     public ScrollingTextView(
         Context context,
         AttributeSet attrs
     ) {
         super(context, attrs);
     }

     public ScrollingTextView(
         Context context,
         AttributeSet attrs,
         int defStyle
     ) {
         super(context, attrs, defStyle);
     }

     @Override
     public boolean isFocused() {
         return true;
     }

     @Override
     protected void onFocusChanged(
         boolean focused,
         int direction,
         Rect previouslyFocusedRect
     ) {
         // Only gaining focus reaches TextView; a loss is dropped so the marquee is not stopped.
         if (focused) {
             super.onFocusChanged(
                 focused,
                 direction,
                 previouslyFocusedRect
             );
         }
     }

     @Override
     public void onWindowFocusChanged(boolean focused) {
         // Window focus is handled the same way: losing it is never passed on, so scrolling
         // continues.
         if (focused) {
             super.onWindowFocusChanged(focused);
         }
     }
}
