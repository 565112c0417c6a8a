/*
 * Parses one fixed store JSON through DeviceNameFormatter.fromJson into StoreObject and checks the
 * model getters. These cover category filtering, button counting, subscription product ids, and
 * picking the phone header on a small screen. A truncated JSON must give null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.valnomex.whitelabel.managers.store.model.StoreObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StoreJsonTest {
    /**
     * Category c2 has an empty magazine list, so 2 categories give 1 non-empty one. The second
     * subscription has no android_product_id.
     */
    private static final String STORE = "{\"categories\":["
            + "{\"id\":\"c1\",\"name\":\"News\",\"magazines\":[{\"id\":\"m1\",\"name\":\"Moped 1\",\"android_product_id\":\"0\",\"is_owned\":true}]},"
            + "{\"id\":\"c2\",\"name\":\"Empty\",\"magazines\":[]}],"
            + "\"headers\":{\"phone\":\"p.png\",\"landscape\":\"l.png\",\"tablet_landscape\":\"tl.png\"},"
            + "\"buttons\":{\"external\":[{\"url\":\"http://x\",\"button_text\":\"Shop\"}],"
            + "\"android_subscriptions\":[{\"amount\":6,\"android_product_id\":\"sub6\"},{\"amount\":12}]}}";

    @Test
    public void storeJsonParsesThroughTheModels() {
        StoreObject store = DeviceNameFormatter.fromJson(STORE, StoreObject.class);
        assertEquals(2, store.getCategories().size());
        assertEquals(1, store.getNonEmptyCategories().size());
        // The only non-empty category is c1, and its only magazine is Moped 1.
        assertEquals("Moped 1", store.getNonEmptyCategories().get(0).getMagazines().get(0).getName());
        // one external button, and all subscriptions together count as one button
        assertEquals(2, store.getButtons().getButtonCount());
        assertEquals("Shop", store.getButtons().getExternalButtons().get(0).getButtonText());
        assertEquals("sub6", store.getButtons().getSubscriptions().get(0).getAndroidProductId());
    }

    @Test
    @Config(qualifiers = "sw320dp")
    public void phoneHeaderAndBrokenJson() {
        StoreObject store = DeviceNameFormatter.fromJson(STORE, StoreObject.class);
        // On that screen getLandscapeHeader answers the "phone" image, p.png, rather than l.png or
        // tl.png.
        assertEquals("p.png", store.getHeaders().getLandscapeHeader(RuntimeEnvironment.getApplication()));
        // Truncated JSON gives null rather than an exception.
        assertNull(DeviceNameFormatter.fromJson("{\"categories\":", StoreObject.class));
    }
}
