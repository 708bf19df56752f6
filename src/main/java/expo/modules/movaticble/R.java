package expo.modules.movaticble;

public final class R {
    private R() {
    }
}
