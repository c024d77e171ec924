/*
 * Tests the AppIcon plugin by calling it through the bridge as the page would. getIcon reports the
 * enabled launcher alias in lower case. setIcon switches which alias is enabled, and an unknown
 * name gives an error without changing anything. enabledAlias reads the package manager directly,
 * so each test checks the component state as well as the plugin's reply.
 */
package hu.sybeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppIconPluginTest {

    /**
     * Suffixes appended to MainActivity to form the alias class names; their lower-case forms are
     * the names the plugin accepts and reports.
     */
    private static final String[] ALIASES = {"Alap", "Rozsaszin", "Kek", "Lila"};

    private final Page page = new Page();
    private final PackageManager pm = page.activity.getPackageManager();

    @Test
    public void setIconEnablesOnlyTheChosenAliasAndGetIconReportsIt() throws Exception {
        assertTrue(page.call("AppIcon", "getIcon", "{}").contains("\"data\":{\"value\":\"alap\"}"));
        assertEquals("alap", enabledAlias());

        assertTrue(page.call("AppIcon", "setIcon", "{\"name\":\"kek\"}").contains("\"success\":true"));
        assertEquals("kek", enabledAlias());
        assertTrue(page.call("AppIcon", "getIcon", "{}").contains("\"data\":{\"value\":\"kek\"}"));
    }

    @Test
    public void unknownIconIsRejectedAndChangesNothing() throws Exception {
        String reply = page.call("AppIcon", "setIcon", "{\"name\":\"zold\"}");
        assertTrue(reply, reply.contains("\"success\":false,\"error\":{\"message\":\"Ismeretlen ikon: zold\"}"));
        // With no setIcon call, alap is the only alias enabled, which comes from the manifest.
        assertEquals("alap", enabledAlias());
        assertTrue(page.call("AppIcon", "getIcon", "{}").contains("\"value\":\"alap\""));
    }

    /** The aliases enabled, by their state or, where none was set, by the manifest. */
    private String enabledAlias() throws Exception {
        // Every enabled alias is appended here, so two enabled at once, such as alap and kek, give
        // "alapkek" and fail the equality checks; none enabled gives the empty string.
        String enabled = "";
        Set<Integer> icons = new HashSet<>();
        for (String alias : ALIASES) {
            ComponentName cn = new ComponentName(page.activity, "hu.sybeno.app.MainActivity" + alias);
            // Declared in the manifest, each with its own icon: Robolectric would accept an
            // undeclared component.
            ActivityInfo info = pm.getActivityInfo(cn, PackageManager.MATCH_DISABLED_COMPONENTS);
            // add returns false on a duplicate, so two aliases sharing an icon fail here.
            assertTrue(alias, icons.add(info.icon));
            boolean declared = info.enabled;
            int state = pm.getComponentEnabledSetting(cn);
            // && binds tighter than ||, so the condition is ENABLED or (DEFAULT and enabled in the
            // manifest); an explicitly disabled alias never counts.
            if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && declared) {
                enabled += alias.toLowerCase();
            }
        }
        return enabled;
    }
}
