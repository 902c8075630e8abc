package unnamed;

/**
 * Resource path of each image index. Indices that no code draws (32, 36, 43) have no file, and
 * loadImageAt then gives null.
 */
public final class ImageNames {
    public static final String[] paths = new String[49];

    static {
        for (int i = 0; i < paths.length; ++i) {
            paths[i] = "/i" + i + ".png";
        }
    }
}
