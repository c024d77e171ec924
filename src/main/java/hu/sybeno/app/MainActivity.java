/*
 * Plugins are registered before super.onCreate, where the bridge is built, so all three are
 * available to JavaScript from the start.
 */
package hu.sybeno.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(AppIconPlugin.class);
    registerPlugin(AppUpdaterPlugin.class);
    registerPlugin(CredentialManagerPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
