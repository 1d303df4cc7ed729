/*
 * Starts MainActivity under Robolectric and checks that the bridge it builds finds each of the
 * five plugins by name. The test fails if any registerPlugin call is dropped from onCreate.
 */
package com.obveza.excessapp;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithTheFivePlugins() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        for (String plugin : new String[]{"FCMTokenPlugin", "MDNPlugin", "PermissionsPlugin", "TestPlugin", "VersionPlugin"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
    }
}
