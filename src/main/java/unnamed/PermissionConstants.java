package unnamed;

public final class PermissionConstants {
    public static final int flag = 0;

    private PermissionConstants() {
    }
}
