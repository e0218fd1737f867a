/*
 * Checks the license of the current machine through a LicenseClient built from its fingerprint and
 * processor count. The validator registers itself as the client's listener, and the callbacks
 * record the outcome in fields. checkLicense runs the client check and then throws if an invalid
 * code was reported.
 */
package lansaren.util.license;

import lansaren.util.io.UncheckedIOException;
import lansaren.util.license.xml.XLicense;

import java.io.IOException;

public final class LicenseValidator implements LicenseClient.LicenseListener {
    protected final LicenseClient      client;
    protected XLicense                 license;
    /**
     * Nothing resets this field once onLicenseInvalid sets it, so every later checkLicense keeps
     * throwing, even after a successful callback.
     */
    protected LicenseInvalidCode       errorCode = null;

    public LicenseValidator(String serial, String product, String version, String date) {
        try {
            client = new LicenseClient(
                    serial,
                    product,
                    date,
                    version,
                    FingerPrint.getCurrentBase64String(),
                    Runtime.getRuntime().availableProcessors(),
                    null
            );
            client.addLicenseListener(this);
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so the constructor declares no checked
            // exceptions.
            throw new UncheckedIOException(e);
        }
    }

    public void        checkLicense () throws LicenseException {
        client.checkLicense();
        // This test relies on the listener callbacks having run before client.checkLicense
        // returns.
        if (errorCode != null) {
            throw new LicenseException(errorCode);
        }
    }

    @Override
    public void             onMessage (String msg) {

    }

    @Override
    public void             onCheckLicense (String request) {

    }

    @Override
    public void             onSuccessfulCheckLicense (XLicense xLicense) {
        this.license = xLicense;
    }

    @Override
    public void             onSuccessfulCheckTemporaryLicense (long expirationDate) {

    }

    @Override
    public void             onLicenseInvalid (LicenseInvalidCode code) {
       this.errorCode = code;
    }

    @Override
    public void             onErrorOccured (String msg, Throwable t) {

    }

    /**
     * Returns null until onSuccessfulCheckLicense has been called.
     */
    public XLicense    getLicense() {
        return license;
    }
}
