/*
 * Keeps only directory entries whose names end in ".queued"; the match is case-sensitive.
 */
package ZenreZa;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the messages waiting in a queue directory: the files ending in ".queued".
 */
class QueueFileFilter implements FilenameFilter {
    public boolean accept(File dir, String name) {
        return name.endsWith(".queued");
    }
}
