/*
 * Registers MplCardPlugin before super.onCreate builds the Capacitor bridge, so the plugin exists
 * when the page loads.
 */
package br.com.norlalio.app;

import android.os.Bundle;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(MplCardPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
