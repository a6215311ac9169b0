package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A walk over a file tree in the given direction; qg has one, BOTTOM_UP, where each directory
 * comes after all that it holds.
 */
public final class pg {
    private final File start;

    public pg(File start, qg direction) {
        this.start = start;
    }

    public Iterator<File> a() {
        List<File> files = new ArrayList<>();
        add(start, files);
        return files.iterator();
    }

    private void add(File file, List<File> files) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                add(child, files);
            }
        }
        files.add(file);
    }
}
