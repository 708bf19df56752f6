/*
 * Top-level AXA reply: a type, nested Data, and error type and description.
 */
package expo.modules.movaticble.axa;

public class AxaPayload {
    String type;
    Data data;
    String error_type;
    String error_description;
}
