/*
 * Wraps an IOException in an unchecked exception that carries the package's own class name.
 */
package lansaren.util.io;

import java.io.IOException;

@SuppressWarnings("serial")
public class UncheckedIOException extends java.io.UncheckedIOException {
    public UncheckedIOException (IOException cause) {
        super (cause);
    }
}
