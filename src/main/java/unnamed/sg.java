package unnamed;

/**
 * A function of no arguments.
 */
public interface sg<R> {
    R a();
}
