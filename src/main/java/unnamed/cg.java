package unnamed;

/**
 * The unit value: what a callback returns when it has nothing to return.
 */
public final class cg {
    public static final cg a = new cg();

    private cg() {
    }
}
