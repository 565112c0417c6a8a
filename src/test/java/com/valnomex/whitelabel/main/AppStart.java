package com.valnomex.whitelabel.main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's start command (not one of the tests): starts the app from its launcher with the stub
 * server running, grants the storage prompt, and prints the texts of the screens up to the store.
 * Run it with: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h4000dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        new StoreJobsTest().setUp();
        StoreJobsTest.screens = System.out;
        StoreJobsTest.launch();
    }
}
