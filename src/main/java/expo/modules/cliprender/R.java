package expo.modules.cliprender;

public final class R {
    private R() {
    }
}
