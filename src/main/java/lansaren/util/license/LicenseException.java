package lansaren.util.license;

import lansaren.util.time.GMT;

/**
 * Checked exception that carries the reason why a license is invalid.
 */
@SuppressWarnings("serial")
public class LicenseException extends Exception {
    final LicenseInvalidCode _code;

    public LicenseException (LicenseInvalidCode code) {
        super (code.name ());
        _code = code;
    }

    public LicenseException (LicenseInvalidCode code, long time) {
        super (code.name () + ": " + GMT.formatDateTime (time) + " GMT");
        _code = code;
    }
}
