/*
 * Configures AxaBaseImplementation for first-generation AXA locks by assigning its inherited UUID
 * fields once the base constructor has run. Here the advertised service UUID equals the service
 * UUID. The control characteristic, state characteristic and state descriptor each get their own
 * UUID.
 */
package expo.modules.movaticble.axa;

import android.content.Context;

import expo.modules.movaticble.IBleCallbacks;

import java.util.UUID;

public class AxaV1Implementation extends AxaBaseImplementation {
    public AxaV1Implementation(Context applicationContext, IBleCallbacks callbacks) {
        super(applicationContext, callbacks);

        mAdvertisedServiceUUID = UUID.fromString("00001523-e513-11e5-9260-0002a5d5c51b");
        mServiceUUID = UUID.fromString("00001523-e513-11e5-9260-0002a5d5c51b");
        mControlCharacteristicUUID =
            UUID.fromString("00001525-e513-11e5-9260-0002a5d5c51b");
        mStateCharacteristicUUID = UUID.fromString("00001524-e513-11e5-9260-0002a5d5c51b");
        mStateDescriptorUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }
}
