// Stand-in for the device's passkey provider (a sign-in service). androidx.credentials falls back
// to it when the system credential service is missing. A creation answers a registration response
// made from the request (challenge, relying party, user, a new credential id) and keeps the passkey;
// a sign-in for a relying party with a passkey answers an authentication response with the request's
// challenge, else NoCredentialException. No real cryptography: the signatures stay empty.
package hu.sybeno.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.NoCredentialException;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowServiceManager;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class PasskeyProvider implements CredentialProvider {

    /** The passkeys created, by relying party id. */
    private static final Map<String, JSONObject> PASSKEYS = new HashMap<>();

    /**
     * The context is ignored here.
     */
    public PasskeyProvider(Context context) {
    }

    /** Puts the provider on the device in place of the system credential service, with no passkeys. */
    public static void install(Context context) {
        PASSKEYS.clear();
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        ServiceInfo service = new ServiceInfo();
        service.packageName = context.getPackageName();
        service.name = PasskeyProvider.class.getName() + "Service";
        service.metaData = new Bundle();
        service.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY",
            PasskeyProvider.class.getName());
        shadowOf(context.getPackageManager()).addOrUpdateService(service);
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        try {
            JSONObject options =
                new JSONObject(((CreatePublicKeyCredentialRequest) request).getRequestJson());
            String rpId = options.getJSONObject("rp").getString("id");
            byte[] id = new byte[16];
            new SecureRandom().nextBytes(id);
            JSONObject passkey = new JSONObject()
                .put("id", base64(id))
                .put("userHandle", options.getJSONObject("user").getString("id"));
            PASSKEYS.put(rpId, passkey);
            String response = credential(passkey, new JSONObject()
                .put("clientDataJSON", clientData("webauthn.create", options, rpId))
                .put("attestationObject", "")).toString();
            executor.execute(() -> callback.onResult(new CreatePublicKeyCredentialResponse(response)));
        } catch (JSONException e) {
            executor.execute(() -> callback.onError(new CreateCredentialUnknownException(e.getMessage())));
        }
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        try {
            JSONObject options = new JSONObject(
                ((GetPublicKeyCredentialOption) request.getCredentialOptions().get(0)).getRequestJson());
            // Only the first credential option is read, and it is cast to a passkey option,
            // whereas the request may carry several options of other kinds.
            String rpId = options.getString("rpId");
            JSONObject passkey = PASSKEYS.get(rpId);
            if (passkey == null) {
                executor.execute(() -> callback.onError(new NoCredentialException("No passkey for " + rpId)));
                return;
            }
            String response = credential(passkey, new JSONObject()
                .put("clientDataJSON", clientData("webauthn.get", options, rpId))
                .put("authenticatorData", "")
                .put("signature", "")
                .put("userHandle", passkey.getString("userHandle"))).toString();
            executor.execute(() ->
                callback.onResult(new GetCredentialResponse(new PublicKeyCredential(response))));
        } catch (JSONException e) {
            executor.execute(() -> callback.onError(new GetCredentialUnknownException(e.getMessage())));
        }
    }

    @Override
    public boolean isAvailableOnDevice() {
        // This stub always reports itself as available, whatever the device.
        return true;
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // The request is ignored and stored passkeys are kept.
        executor.execute(() -> callback.onResult(null));
    }

    private static JSONObject credential(JSONObject passkey, JSONObject response) throws JSONException {
        return new JSONObject()
            .put("id", passkey.getString("id"))
            .put("rawId", passkey.getString("id"))
            .put("type", "public-key")
            .put("authenticatorAttachment", "platform")
            .put("response", response)
            .put("clientExtensionResults", new JSONObject());
    }

    private static String clientData(String type, JSONObject options, String rpId) throws JSONException {
        return base64(new JSONObject()
            .put("type", type)
            .put("challenge", options.getString("challenge"))
            .put("origin", "https://" + rpId)
            .toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
