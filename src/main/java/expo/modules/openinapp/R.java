package expo.modules.openinapp;

public final class R {

    private R() {
    }

    public static final class xml {
        public static int open_in_app_paths = 2132148234;

        private xml() {
        }
    }
}
