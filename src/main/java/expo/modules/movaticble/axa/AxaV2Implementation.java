/*
 * Configures AxaBaseImplementation for a second AXA variant by assigning its inherited UUID fields
 * after the base constructor. Every UUID matches AxaV1Implementation except the advertised service
 * UUID. That value also differs from the service UUID assigned just after it.
 */
package expo.modules.movaticble.axa;

import android.content.Context;

import expo.modules.movaticble.IBleCallbacks;

import java.util.UUID;

public class AxaV2Implementation extends AxaBaseImplementation {
    public AxaV2Implementation(Context applicationContext, IBleCallbacks callbacks) {
        super(applicationContext, callbacks);
        
        mAdvertisedServiceUUID =
            UUID.fromString("8EC91523-F315-4F60-9FB8-838830DAEA50");
        mServiceUUID = UUID.fromString("00001523-e513-11e5-9260-0002a5d5c51b");
        mControlCharacteristicUUID =
            UUID.fromString("00001525-e513-11e5-9260-0002a5d5c51b");
        mStateCharacteristicUUID = UUID.fromString("00001524-e513-11e5-9260-0002a5d5c51b");
        mStateDescriptorUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }
}
