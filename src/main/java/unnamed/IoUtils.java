package unnamed;

import java.util.Arrays;

public final class IoUtils {
    private IoUtils() {
    }

    /**
     * True when an entry equals the value exactly.
     */
    public static boolean contains(String[] array, String value) {
        return Arrays.asList(array).contains(value);
    }
}
