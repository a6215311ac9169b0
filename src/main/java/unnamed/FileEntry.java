package unnamed;

/**
 * One entry of a JSON index of bundled files: its path under the assets folder and its size.
 */
public final class FileEntry {
    public final String name;
    public final long size;

    public FileEntry(String name, long size) {
        this.name = name;
        this.size = size;
    }
}
