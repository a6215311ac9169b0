package unnamed;

/**
 * The direction of a walk over a file tree.
 */
public enum qg {
    BOTTOM_UP
}
