package unnamed;

/**
 * Base of the callbacks written as classes; the arity is the number of arguments they take.
 */
public abstract class wh {
    public final int arity;

    public wh(int arity) {
        this.arity = arity;
    }
}
