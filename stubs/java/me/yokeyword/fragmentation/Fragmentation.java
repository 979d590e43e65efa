package me.yokeyword.fragmentation;

/**
 * Stand-in for Fragmentation (me.yokeyword:fragmentationx, not served by Maven Central): the
 * global settings builder, with the members the app calls. The settings are kept; this stand-in
 * has no debug stack view that would read them.
 */
public class Fragmentation {
    public static final int NONE = 0;
    public static final int SHAKE = 1;
    public static final int BUBBLE = 2;

    static volatile Fragmentation INSTANCE;

    private final int mode;
    private final boolean debug;

    Fragmentation(FragmentationBuilder builder) {
        this.mode = builder.mode;
        this.debug = builder.debug;
    }

    public static FragmentationBuilder builder() {
        return new FragmentationBuilder();
    }

    public static class FragmentationBuilder {
        private int mode = BUBBLE;
        private boolean debug;

        public FragmentationBuilder stackViewMode(int mode) {
            this.mode = mode;
            return this;
        }

        public FragmentationBuilder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Fragmentation install() {
            INSTANCE = new Fragmentation(this);
            return INSTANCE;
        }
    }
}
