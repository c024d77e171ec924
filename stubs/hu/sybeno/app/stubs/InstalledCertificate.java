// Stand-in for the installed app's signing certificate, which the device's package manager knows
// and Robolectric leaves unset. The start reads it from a file; tests set it themselves.
package hu.sybeno.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;

public final class InstalledCertificate {

    private InstalledCertificate() {
    }

    /** Sets the installed app's signatures to the given DER-encoded certificate. */
    public static void set(Context context, byte[] certificate) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
            .signatures = new Signature[] {new Signature(certificate)};
    }
}
