/*
 * Bridges passkey registration and sign-in between the web layer and the AndroidX Credential
 * Manager. Each method takes a WebAuthn request as JSON, builds the matching Credential Manager
 * request and shows the system prompt over the current activity. It resolves with the response
 * JSON, or rejects with the library's message when the request is malformed or the callback
 * reports an error. Callbacks run on the main executor.
 */
package hu.sybeno.app;

import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialRequest;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPublicKeyCredentialOption;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CredentialManager")
public class CredentialManagerPlugin extends Plugin {

    @PluginMethod
    public void createPasskey(PluginCall call) {
        String requestJson = call.getString("requestJson");
        // A null value is rejected here. Empty or malformed JSON makes the request's constructor
        // throw, and is rejected with the library's message.
        if (requestJson == null) {
            call.reject("Hiányzó requestJson.");
            return;
        }
        // A new CredentialManager is created per call; nothing is kept between calls.
        CredentialManager cm = CredentialManager.create(getContext());
        CreatePublicKeyCredentialRequest req;
        try {
            req = new CreatePublicKeyCredentialRequest(requestJson);
        } catch (IllegalArgumentException e) {
            call.reject(e.getMessage(), e);
            return;
        }
        // The CancellationSignal is created fresh and never cancelled here, so the operation runs
        // until the library calls back; getActivity supplies the activity the prompt is shown
        // over.
        cm.createCredentialAsync(
            getActivity(),
            req,
            new CancellationSignal(),
            ContextCompat.getMainExecutor(getContext()),
            new CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>() {
                @Override
                public void onResult(CreateCredentialResponse result) {
                    // A public-key creation request yields a CreatePublicKeyCredentialResponse,
                    // whose registration JSON is returned under responseJson.
                    CreatePublicKeyCredentialResponse pk = (CreatePublicKeyCredentialResponse) result;
                    JSObject ret = new JSObject();
                    ret.put("responseJson", pk.getRegistrationResponseJson());
                    call.resolve(ret);
                }
                @Override
                public void onError(CreateCredentialException e) {
                    // Cancellation by the user also arrives here as an exception, so the call is
                    // rejected rather than resolved empty.
                    call.reject(e.getMessage(), e);
                }
            }
        );
    }

    @PluginMethod
    public void getPasskey(PluginCall call) {
        String requestJson = call.getString("requestJson");
        // Same null check as createPasskey; malformed JSON is caught below when the option is
        // built.
        if (requestJson == null) {
            call.reject("Hiányzó requestJson.");
            return;
        }
        CredentialManager cm = CredentialManager.create(getContext());
        GetCredentialRequest request;
        try {
            request = new GetCredentialRequest.Builder()
                .addCredentialOption(new GetPublicKeyCredentialOption(requestJson))
                .build();
        } catch (IllegalArgumentException e) {
            call.reject(e.getMessage(), e);
            return;
        }
        cm.getCredentialAsync(
            getActivity(),
            request,
            new CancellationSignal(),
            ContextCompat.getMainExecutor(getContext()),
            new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                @Override
                public void onResult(GetCredentialResponse result) {
                    // The request holds only a public-key option, so the returned credential is
                    // read as a PublicKeyCredential and its authentication JSON is returned.
                    PublicKeyCredential pkc = (PublicKeyCredential) result.getCredential();
                    JSObject ret = new JSObject();
                    ret.put("responseJson", pkc.getAuthenticationResponseJson());
                    call.resolve(ret);
                }
                @Override
                public void onError(GetCredentialException e) {
                    call.reject(e.getMessage(), e);
                }
            }
        );
    }
}
