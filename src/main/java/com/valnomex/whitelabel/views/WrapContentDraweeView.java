/*
 * setImageURI loads every URI through a Fresco controller that carries the shared listener. The
 * listener sets the view's aspect ratio from the final image, and with a fixed width that ratio
 * sets the height.
 */
package com.valnomex.whitelabel.views;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * A SimpleDraweeView whose height follows the loaded image: once the final image is set, its
 * width-to-height ratio becomes the view's aspect ratio.
 */
public class WrapContentDraweeView extends SimpleDraweeView {
    private final BaseControllerListener<ImageInfo> listener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
            // A null info or a zero height, which would divide by zero, leaves the earlier ratio
            // in place. For example, an 800 x 400 image gives 800 / 400 = 2.0.
            if (imageInfo != null && imageInfo.getHeight() != 0) {
                setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
            }
        }
    };

    public WrapContentDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageURI(Uri uri, @Nullable Object callerContext) {
        // Passing the current controller as the old controller lets Fresco reuse it, so a new URI
        // does not always need a fresh controller.
        setController(Fresco.newDraweeControllerBuilder()
                .setControllerListener(listener)
                .setCallerContext(callerContext)
                .setUri(uri)
                .setOldController(getController())
                .build());
    }
}
