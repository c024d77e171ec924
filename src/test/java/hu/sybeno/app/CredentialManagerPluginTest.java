/*
 * Tests the CredentialManager plugin against the PasskeyProvider stub. A passkey created from
 * CREATE signs in with the same credential id and user handle. Each response's decoded client data
 * carries the challenge of its own request. Error cases cover a sign-in with no stored passkey, a
 * missing requestJson and an empty one.
 */
package hu.sybeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class CredentialManagerPluginTest {

    /**
     * The challenge and user id are base64url strings that the provider copies into its responses
     * unchanged.
     */
    private static final String CREATE = "{\"challenge\":\"Y3JlYXRl\",\"rp\":{\"id\":\"sybeno.hu\","
        + "\"name\":\"SybeNo\"},\"user\":{\"id\":\"dXNlcg\",\"name\":\"anna\",\"displayName\":\"Anna\"},"
        + "\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7}]}";

    private final Page page = new Page();

    @Test
    public void createdPasskeySignsInWithTheRequestsChallenges() throws Exception {
        JSONObject created = response(call("createPasskey", CREATE));
        assertTrue(clientData(created).contains("\"challenge\":\"Y3JlYXRl\""));

        JSONObject signedIn = response(call("getPasskey", "{\"challenge\":\"Z2V0\",\"rpId\":\"sybeno.hu\"}"));
        assertEquals(created.getString("id"), signedIn.getString("id"));
        assertEquals("dXNlcg", signedIn.getJSONObject("response").getString("userHandle"));
        assertTrue(clientData(signedIn).contains("\"challenge\":\"Z2V0\""));
    }

    @Test
    public void providerErrorsAndMissingOrUnusableRequestsAreRejected() {
        // No passkey is stored at this point, because the Page constructor runs
        // PasskeyProvider.install, which clears any stored passkeys.
        assertTrue(call("getPasskey", "{\"challenge\":\"Z2V0\",\"rpId\":\"sybeno.hu\"}")
            .contains("\"success\":false,\"error\":{\"message\":\"No passkey for sybeno.hu\"}"));
        for (String method : new String[] {"createPasskey", "getPasskey"}) {
            assertTrue(page.call("CredentialManager", method, "{}")
                .contains("\"error\":{\"message\":\"Hiányzó requestJson.\"}"));
            // An empty requestJson is not valid JSON, so both methods must fail.
            assertTrue(call(method, "").contains("\"success\":false"));
        }
    }

    private String call(String method, String requestJson) {
        return page.call("CredentialManager", method,
            "{\"requestJson\":" + JSONObject.quote(requestJson) + "}");
    }

    /** The responseJson of a successful reply, parsed. */
    private static JSONObject response(String reply) throws Exception {
        // The reply is an evaluated script that wraps the message in parentheses, so the text
        // between the first '(' and the last ')' is parsed as the message JSON.
        JSONObject message = new JSONObject(reply.substring(reply.indexOf('(') + 1, reply.lastIndexOf(')')));
        return new JSONObject(message.getJSONObject("data").getString("responseJson"));
    }

    private static String clientData(JSONObject credential) throws Exception {
        // clientDataJSON is base64url without padding, which Java's URL decoder accepts because it
        // does not require padding.
        return new String(Base64.getUrlDecoder().decode(
            credential.getJSONObject("response").getString("clientDataJSON")), StandardCharsets.UTF_8);
    }
}
