/*
 * Holds an AXA lock's eKey and passkey strings plus an eKeyOptional flag.
 */
package expo.modules.movaticble.axa;

public class AxaKeys {
    String eKey; 
    String passkey;
    Boolean eKeyOptional; 
}
