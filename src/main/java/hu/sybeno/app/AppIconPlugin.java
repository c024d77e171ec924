/*
 * Lets the web layer switch the launcher icon between four alternative launcher components and
 * read back which one was last chosen. setIcon enables the alias matching the requested name,
 * disables the other three, and records the name in private preferences. getIcon reads only that
 * stored name, so it reflects the last successful setIcon rather than asking the package manager.
 */
package hu.sybeno.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.Map;

@CapacitorPlugin(name = "AppIcon")
public class AppIconPlugin extends Plugin {

    private static final String PREFS = "app_icon_prefs";
    private static final String KEY = "current_icon";
    private static final String DEFAULT_ICON = "alap";

    /**
     * Maps each accepted icon name to an activity-alias class name; setIcon rejects any name that
     * is not a key here.
     */
    private static final Map<String, String> ALIASES = new HashMap<>();
    static {
        ALIASES.put("alap",      "hu.sybeno.app.MainActivityAlap");
        ALIASES.put("rozsaszin", "hu.sybeno.app.MainActivityRozsaszin");
        ALIASES.put("kek",       "hu.sybeno.app.MainActivityKek");
        ALIASES.put("lila",      "hu.sybeno.app.MainActivityLila");
    }

    @PluginMethod
    public void getIcon(PluginCall call) {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        JSObject ret = new JSObject();
        // Falls back to DEFAULT_ICON when setIcon has never succeeded.
        ret.put("value", prefs.getString(KEY, DEFAULT_ICON));
        call.resolve(ret);
    }

    @PluginMethod
    public void setIcon(PluginCall call) {
        String name = call.getString("name");
        if (name == null || !ALIASES.containsKey(name)) {
            call.reject("Ismeretlen ikon: " + name);
            return;
        }

        PackageManager pm = getContext().getPackageManager();
        String packageName = getContext().getPackageName();

        // Minden alias disable, kiválasztott enable
        for (Map.Entry<String, String> entry : ALIASES.entrySet()) {
            ComponentName cn = new ComponentName(packageName, entry.getValue());
            // For name "kek", MainActivityKek gets ENABLED and the Alap, Rozsaszin and Lila
            // aliases get DISABLED.
            int state = entry.getKey().equals(name)
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            // DONT_KILL_APP keeps the running process alive while the component state changes.
            pm.setComponentEnabledSetting(cn, state, PackageManager.DONT_KILL_APP);
        }

        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY, name).apply();

        JSObject ret = new JSObject();
        ret.put("value", name);
        call.resolve(ret);
    }
}
