/*
 * Checks that starting MainActivity from the launcher intent registers AppIcon, AppUpdater and
 * CredentialManager with the Capacitor bridge.
 */
package hu.sybeno.app;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartBuildsTheBridgeWithTheThreePlugins() {
        Page page = new Page();
        for (String name : new String[] {"AppIcon", "AppUpdater", "CredentialManager"}) {
            assertNotNull(name, page.activity.getBridge().getPlugin(name));
        }
    }
}
