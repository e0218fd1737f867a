/*
 * Writes one file's bytes into an open zip stream as a single named entry, which it closes again;
 * the stream itself stays open for the caller.
 */
package lansaren.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BasicIOUtil {
    public static void addFileToZip (File file, ZipOutputStream zos, String entryName) throws IOException {
        zos.putNextEntry (new ZipEntry (entryName));
        Files.copy (file.toPath (), zos);
        zos.closeEntry ();
    }
}
