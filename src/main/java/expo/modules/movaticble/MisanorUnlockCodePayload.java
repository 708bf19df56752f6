package expo.modules.movaticble;

/**
 * Fields are package-private, and two use snake_case names.
 */
public class MisanorUnlockCodePayload {
    String type;
    String error_type;
    String error_description;
    Data data;
}
