/**
 * Holds the screen height, 320 pixels, as a shared compile-time constant.
 */
public final class Screen {
    public static final int HEIGHT = 320;
}
