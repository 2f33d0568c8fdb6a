// Stand-in for PRDownloader's configuration (obfuscated as fy; its builder as fy.b).
package unnamed;

public class fy {
    public final boolean databaseEnabled;

    private fy(b builder) {
        databaseEnabled = builder.databaseEnabled;
    }

    public static b f() {
        return new b();
    }

    public static class b {
        private boolean databaseEnabled;

        public b a(boolean enabled) {
            databaseEnabled = enabled;
            return this;
        }

        public fy a() {
            return new fy(this);
        }
    }
}
