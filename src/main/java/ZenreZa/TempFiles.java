/*
 * Creates uniquely named empty files on disk, with prefix "mime" and suffix ".tmp", for decoded
 * parts and queued messages.
 */
package ZenreZa;

import java.io.File;
import java.io.IOException;

/**
 * Creates the temporary files for decoded parts and queued messages.
 */
public class TempFiles {
    /** A new empty file in the directory, or in the system temp directory when dir is empty. */
    public static File createTempFile(String dir) throws IOException {
        // An empty or null dir passes null, so File.createTempFile uses the system temp directory.
        return File.createTempFile("mime", ".tmp", dir == null || dir.length() == 0 ? null : new File(dir));
    }

    /** A new empty file in the queue directory; its name has an extension. */
    public static File createFile(String queueDir) {
        try {
            return createTempFile(queueDir);
        } catch (IOException ex) {
            // Wraps the IOException as code 306, naming the directory, so callers need not catch
            // the checked exception.
            throw new ProtocolException(ex, 306, "Could not create file in \"" + queueDir + "\".");
        }
    }
}
