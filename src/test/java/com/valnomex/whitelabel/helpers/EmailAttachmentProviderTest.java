/*
 * Writes a file into the cache folder and reads it back through the provider's authority by bare
 * file name, then checks that an encoded path climbing out of the cache folder is refused with
 * FileNotFoundException.
 */
package com.valnomex.whitelabel.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** J19: another app reads a cache file by name through the manifest's provider. */
@RunWith(RobolectricTestRunner.class)
public class EmailAttachmentProviderTest {
    @Test
    public void servesCacheFileByNameOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = new FileOutputStream(context.getCacheDir() + "/log.txt")) {
            out.write("attached".getBytes(StandardCharsets.UTF_8));
        }
        ContentResolver resolver = context.getContentResolver();
        String base = "content://com.valnomex.wl.moped.EmailAttachmentProvider/";
        try (InputStream in = resolver.openInputStream(Uri.parse(base + "log.txt"))) {
            assertEquals("attached", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        try {
            // %2F is an encoded slash, so the segment decodes to ../shared_prefs/x.xml, beside the
            // cache folder rather than in it.
            resolver.openInputStream(Uri.parse(base + "..%2Fshared_prefs%2Fx.xml"));
            // Reached only when the provider opened that file.
            fail("a path outside the cache folder was served");
        } catch (FileNotFoundException expected) {
        }
    }
}
