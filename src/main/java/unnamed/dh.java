package unnamed;

/**
 * A one-argument function. The same type as ProgressCallback, so every dh can be cast to it.
 */
public interface dh<P, R> extends ProgressCallback<P, R> {
}
