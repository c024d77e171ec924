package hu.sybeno.app;

import com.getcapacitor.PluginHandle;

import hu.sybeno.app.stubs.InstalledCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The start (see README): starts the app under Robolectric as the launcher does and, given
 * -Dcalls=FILE, posts each line of the file to the bridge as the web page would, printing every
 * reply, event and started activity. Without a file it prints the registered plugins.
 * -Dcert=FILE gives the installed app's DER-encoded signing certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Page page = new Page(System.out::println);
        String certificate = System.getProperty("cert");
        if (certificate != null && !certificate.isEmpty()) {
            InstalledCertificate.set(page.activity, Files.readAllBytes(Path.of(certificate)));
        }
        String calls = System.getProperty("calls");
        if (calls == null || calls.isEmpty()) {
            for (String name : new String[] {"AppIcon", "AppUpdater", "CredentialManager"}) {
                PluginHandle plugin = page.activity.getBridge().getPlugin(name);
                System.out.println(name + ": "
                    + (plugin == null ? "not registered" : plugin.getPluginClass().getName()));
            }
            return;
        }
        for (String line : Files.readAllLines(Path.of(calls))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            page.post(line);
            page.runFor(Long.getLong("wait", 2000));
        }
    }
}
