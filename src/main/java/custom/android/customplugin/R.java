package custom.android.customplugin;

public final class R {
    private R() {}

    public static final class color {
        public static final int white = 2131099975;

        private color() {}
    }

    public static final class style {
        public static final int Custom = 2131951816;

        private style() {}
    }
}
