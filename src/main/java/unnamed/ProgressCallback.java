package unnamed;

/**
 * A one-argument function; extractApk reports its progress through it.
 */
public interface ProgressCallback<P, R> {
    R c(P p);
}
