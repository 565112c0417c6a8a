package unnamed;

import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

/**
 * init sets up Fresco, the app's image loader, to decode and keep images without its native
 * code.
 */
public class ImageLoaderInit {

    public static void init(Context context) {
        Fresco.initialize(context, ImagePipelineConfig.newBuilder(context).experiment().setNativeCodeDisabled(true).build(), null, false);
    }
}
