package lansaren.util.lang;

import java.io.Closeable;

public class Util {
    public static final boolean IS_WINDOWS_OS = System.getProperty ("os.name").startsWith ("Windows");

    /**
     * Closes c, if any, and throws nothing.
     */
    public static void close (Closeable c) {
        if (c == null)
            return;

        try {
            c.close ();
        } catch (Exception x) {
            // nothing to report: callers close in finally blocks
        }
    }
}
