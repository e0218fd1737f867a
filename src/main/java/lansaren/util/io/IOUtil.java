/*
 * Static file helpers: JAXB marshalling to and from files, copying with overwrite, and loading a
 * properties file, plus split, which throws for every input.
 */
package lansaren.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class IOUtil {
    public static void marshall (Marshaller m, File file, Object value) throws JAXBException {
        m.marshal (value, file);
    }

    public static Object unmarshal (Unmarshaller u, File file) throws JAXBException {
        return u.unmarshal (file);
    }

    public static void copyFile (File from, File to) throws IOException {
        // REPLACE_EXISTING overwrites an existing target instead of failing with
        // FileAlreadyExistsException.
        Files.copy (from.toPath (), to.toPath (), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Null when the file does not exist.
     */
    public static Properties readPropsFromFile (File file) throws IOException {
        // A missing file gives null rather than an exception, so callers must check for null; an
        // existing but unreadable file still throws.
        if (!file.exists ())
            return null;

        Properties props = new Properties ();
        // try-with-resources closes the stream even when load throws on malformed input.
        try (InputStream is = new FileInputStream (file)) {
            props.load (is);
        }
        return props;
    }

    /**
     * The temporary license code is not decoded in this build, so every code is refused.
     */
    public static String split (String text, String key) {
        throw new UnsupportedOperationException ("Temporary license code is not decoded");
    }
}
