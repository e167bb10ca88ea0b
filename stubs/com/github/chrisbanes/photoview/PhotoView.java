// Stand-in for PhotoView (com.github.chrisbanes.photoview), which no package registry serves.
// Written from this project's call sites; only what the project uses. It is a plain image view:
// no pinch-zoom, double-tap zoom or panning. The project only sets images on it (bitmap,
// resource, URI, or through Picasso) and changes its visibility and outline clipping, all of
// which ImageView already does.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView used where the project shows a photo. AppCompatImageView, so layouts can also use
 * app:srcCompat and image tinting on it; the constructors let layouts inflate it.
 */
public class PhotoView extends AppCompatImageView {

    public PhotoView(@NonNull Context context) {
        super(context);
    }

    public PhotoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
