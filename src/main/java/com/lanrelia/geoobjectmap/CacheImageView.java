/*
 * ImageView that skips drawing when its bitmap has been recycled and swallows any exception thrown
 * while drawing. A freed bitmap therefore leaves the view blank for that frame instead of failing
 * the draw pass.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CacheImageView extends ImageView
{
    public CacheImageView(final Context context)
    { super(context); }

    public CacheImageView(final Context context, final AttributeSet attributeSet)
    { super(context, attributeSet); }

    public CacheImageView(final Context context, final AttributeSet attributeSet, final int defStyle)
    { super(context, attributeSet, defStyle); }




    @Override
    public void draw(Canvas canvas)
    {
        try
        {
            Drawable drawable = getDrawable();
            // Canvas throws when asked to draw a recycled bitmap, so this returns early before
            // super.draw.
            if (drawable != null && drawable instanceof BitmapDrawable &&
                    ((BitmapDrawable)drawable).getBitmap().isRecycled())
                return;
            super.draw(canvas);
        } catch (Exception ignored) { }
    }
}
