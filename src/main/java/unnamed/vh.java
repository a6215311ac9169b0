package unnamed;

/**
 * Null checks and string building for MainActivity.
 */
public final class vh {
    private vh() {
    }

    public static void c(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    // The value of an expression must not be null.
    public static void d(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    // A parameter must not be null.
    public static void e(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + paramName);
        }
    }

    public static String i(String text, Object value) {
        return text + value;
    }
}
