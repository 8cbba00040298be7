// Stand-in for the Play services maps BitmapDescriptor, written from this app's callers only: a
// marker image given as a Bitmap or as a drawable resource. The stand-in MapView asks for the
// Bitmap to draw the marker and to know the area a tap hits.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {

    private final int resourceId;
    private Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.resourceId = 0;
    }

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * The image; a resource is loaded on first use with the given Resources. Null when the
     * resource cannot be turned into a bitmap.
     */
    public Bitmap getBitmap(Resources resources) {
        if (bitmap == null && resourceId != 0) {
            Drawable drawable;
            try {
                drawable = resources.getDrawable(resourceId);
            } catch (Resources.NotFoundException e) {
                return null;
            }
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                        Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                drawable.draw(new Canvas(bitmap));
            }
        }
        return bitmap;
    }
}
