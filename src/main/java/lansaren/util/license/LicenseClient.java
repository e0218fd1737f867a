/*
 * Decides whether the product may run. It first tries a temporary license from the
 * PROCESSOR_SERIAL environment variable, then a signed XLicense cached in a local file, then one
 * fetched from the primary or backup license server. checkLicense is the entry point: it validates
 * signature and processor count, checks expiry and issue time against TimeKeeper.currentTime, and
 * replaces the licensed feature list. It then reschedules itself on a daemon timer at half the
 * remaining validity, clamped between one hour and one week. Every outcome is reported through
 * LicenseListener callbacks, and _error records the last failure code, which feeds into
 * isUpdateRequired.
 */
package lansaren.util.license;

import lansaren.util.codec.Base64DecoderEx;
import lansaren.util.io.IOUtil;
import lansaren.util.lang.Depends;
import lansaren.util.license.xml.XLicense;
import lansaren.util.security.AlgorithmSettings;
import lansaren.util.security.Manager;
import lansaren.util.time.GMT;
import lansaren.util.time.TimeKeeper;
import lansaren.util.time.TimerRunner;
import lansaren.util.xml.JAXBContextFactory;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

@Depends ("../xml/jaxb.index")
public class LicenseClient extends OnlineLicenseClient {
    public static final Logger LOGGER = Logger.getLogger("lansaren.util.license");

    // Long, so products such as day counts times this value are computed in long arithmetic.
    private static long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;

    // Base64 form of the key handed to Manager.getPublicKeyFromBase64 when verifying license
    // signatures.
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCzdnk3CObMP9SVjmwoYb9wU8SHHaqQFnvQWjo7v+FhHJiI7TNCGxbm65EUJljkd16Rz9kjywzi6hGXfRqXprpCxb+udlV7eYuQMOeNbd8ygH6ZE+AzefloA0ztoC3NG5LhstOOrxDbyaHicHhxIOW2lT3zEWlW7tVtzoLMWTw7fwIDAQAB";

    // One hour, used as the expiry grace period, as the allowed clock difference for issue time,
    // as the shortest recheck delay and as the cut-off in readLicense.
    public static final int MIN_VALID_UNTIL_INTERVAL = 60 * 60 * 1000;  //1 hour
    // 604,800,000 ms, which still fits in an int; it caps the recheck delay.
    public static final int MAX_VALID_UNTIL_INTERVAL = 7 * 24 * 60 * 60 * 1000;   //a week

    private final String  _serial;
    private final String  _productName;
    private final String  _installationTime;
    private final String  _version;
    private final String  _fingerPrint;
    private final int     _numberProcessors;
    // Features of the last accepted license, replaced wholesale on each successful check.
    private final List<String>    _features = new ArrayList<String>();

    private final String  _xLicensePath;

    // Reset at the start of every check; while true, isFeatureLicensed grants every feature.
    private boolean       _temporaryLicenseUsed = false;
    private Timer         _timer;
    private List<LicenseListener> _licenseListeners = new ArrayList<LicenseListener>();

    private HashMap<String, String> properties = new HashMap<String, String>();

    // Starts as UNKNOWN rather than null, so the first check of a non-offline cached license
    // always asks the server; the success events set it to null.
    private LicenseInvalidCode _error = LicenseInvalidCode.UNKNOWN;
    
    public LicenseClient (String serial, String productName, String installationTime, String version, String fingerPrint,
                         int numberProcessors, String xLicensePath)
    {
        _serial    = serial;
        _productName   = productName;
        _installationTime = installationTime;
        _version = version;
        _fingerPrint = fingerPrint;
        _numberProcessors = numberProcessors;      
        _xLicensePath = xLicensePath;
    }

    // Cancelling the old timer leaves at most one pending recheck; the new timer is a daemon, so
    // it does not keep the JVM alive.
    private void recreateTimerTask () {
        if (_timer != null)
            _timer.cancel ();

        _timer = new Timer ("LTimer", true);
    }
        
    private static PublicKey getPublicKey () throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        return Manager.getPublicKeyFromBase64(PUBLIC_KEY);
    }

    public final synchronized boolean isFeatureLicensed (String feature) {
        return _temporaryLicenseUsed || _features.contains(feature);
    }

    // Returns a copy, so callers cannot change the internal list.
    public final synchronized String[] getFeatures() {
        return _features.toArray(new String[_features.size()]);
    }
   
    public void addRequestProperty(String name, String value){
        properties.put(name, value);
    }

    // A LicenseException reports onLicenseInvalid with its code, and any other failure reports an
    // error and then UNKNOWN. Neither path reschedules, and a valid temporary license also returns
    // without scheduling a recheck.
    public final synchronized void checkLicense () {
        try {
            if(checkTempLicense())
                return;

            XLicense xLicense = getLicenseFromLocalDrive ();

            if(xLicense == null || !xLicense.isOffline()) {
            }
            else {
                // An expired offline license is only reported here; isUpdateRequired then sends
                // the request to the server.
                if(TimeKeeper.currentTime > xLicense.validUntilInMillis())
                    fireOnErrorOccured("Installed offline licence expired on " + xLicense.validUntil(),
                            new LicenseException(LicenseInvalidCode.OFFLINE_LICENSE_EXPIRED, xLicense.validUntilInMillis()));

                // Warns once less than a week (604,800,000 ms) remains.
                if(xLicense.validUntilInMillis() - TimeKeeper.currentTime < 7 * 24 * 60 * 60 * 1000)
                    fireOnMessage("Offline license will expire " + GMT.formatDateTimeMillis(xLicense.validUntilInMillis()));

            }

            // IO and JAXB failures from the server only produce messages and fall back to the
            // local copy. A LicenseException from validation reaches the outer catch.
            if (isUpdateRequired(xLicense)) {
                XLicense xLicenseFromServer = null;
                try {
                    xLicenseFromServer = getLicenseFromLicenseServer();
                } catch (IOException e) {
                    fireOnMessage("Cannot load license from server. Error: " + e);
                    if(xLicense != null)
                        fireOnMessage("Using locally stored license: valid until " + xLicense.validUntil());
                } catch (JAXBException e) {
                    fireOnMessage("Cannot load license from server. Error: " + e);
                    if(xLicense != null)
                        fireOnMessage("Using locally stored license: valid until " + xLicense.validUntil());
                }

                // A server license replaces the local one and is written to disk when a path is
                // configured.
                if (xLicenseFromServer != null) {
                    xLicense = xLicenseFromServer;
                    if (_xLicensePath != null)
                        saveLicense(xLicense, new File (_xLicensePath));
                    else
                        fireOnMessage("Server license is not cached: license file is not specified.");
                }

                // Neither the server nor the disk supplied a license.
                if (xLicense == null)
                    throw new LicenseException(LicenseInvalidCode.SERVER_UNREACHABLE);
            }

            long        currentTime = TimeKeeper.currentTime;

            // One hour of grace after validUntil: with validUntil 12:00, a check at 12:59 passes
            // and one at 13:01 fails.
            if (currentTime > xLicense.validUntilInMillis() + MIN_VALID_UNTIL_INTERVAL)
                throw new LicenseException(LicenseInvalidCode.LICENSE_EXPIRED, xLicense.validUntilInMillis());

            // An issue time more than an hour after the local clock is treated as
            // ACCESS_VIOLATION.
            if (currentTime + MIN_VALID_UNTIL_INTERVAL < xLicense.getIssueTime ())
                throw new LicenseException(LicenseInvalidCode.ACCESS_VIOLATION);

            _features.clear();
            _features.addAll(Arrays.asList(xLicense.getFeatures()));
            
            fireOnSuccessfulCheckLicense(xLicense);            
            schedule(getCheckingDelay(xLicense.validUntilInMillis()));
        } catch (LicenseException le) {
            fireOnLicenseInvalid(le);
        } catch (Throwable x) {
            fireOnErrorOccured ("Error while check license", x);
            fireOnLicenseInvalid(new LicenseException(LicenseInvalidCode.UNKNOWN));
        }
    }  

    // The variable's value goes through IOUtil.split with a fixed second argument and is parsed as
    // a count of days since the epoch. Any failure there gives TEMP_LICENSE_INVALID, and an absent
    // variable returns false so the regular checks run.
    private boolean checkTempLicense () throws LicenseException {
        _temporaryLicenseUsed = false;

        String    env = System.getenv ("PROCESSOR_SERIAL");

        if (env != null) {
            fireOnCheckLicense("Found temporary license code: " + env);

            long ts;
            try {
                String      dec = IOUtil.split (env.trim (), "CommonProgramFiles(x86)");

                ts = Long.parseLong (dec) * MILLISECONDS_PER_DAY;
            } catch (Exception x) {
                throw new LicenseException(LicenseInvalidCode.TEMP_LICENSE_INVALID, 0);
            }

            long  time = TimeKeeper.currentTime;

            // Rejects end times more than 100 days ahead of now.
            if (ts > time + 100 * MILLISECONDS_PER_DAY)
                throw new LicenseException(LicenseInvalidCode.TEMP_LICENSE_VIOLATION, ts);

            // A past end time is ignored silently: the flag stays false and the regular license
            // path runs.
            if (ts > time) {
                _temporaryLicenseUsed = true;
                fireOnSuccessfulCheckTemporaryLicense(ts);
            }
        }
        return _temporaryLicenseUsed;
    }

    // Replaces the timer and runs checkLicense once after delay; checkLicense itself schedules the
    // next run after a success. The onError override terminates the JVM with status -1.
    final synchronized void schedule (long delay) {
        recreateTimerTask ();

        _timer.schedule(new TimerRunner() {
            @Override
            protected void runInternal() throws Exception {
                LicenseClient.this.checkLicense();
            }

            @Override
            protected void onError(Throwable e) {
                System.exit(-1);
            }
        }, delay);
    }

    // Half of the remaining validity, clamped to between one hour and one week. With 10 days left
    // it gives 5 days; 20 days left gives 10, capped to 7; an expired license gives a negative
    // value, raised to 1 hour.
    static long getCheckingDelay (long validUntil) {
        long    delay = (validUntil - TimeKeeper.currentTime) / 2;

        if (delay < MIN_VALID_UNTIL_INTERVAL)
            delay = MIN_VALID_UNTIL_INTERVAL;

        if (delay > MAX_VALID_UNTIL_INTERVAL)
            delay = MAX_VALID_UNTIL_INTERVAL;

        return (delay);
    }

    // Sends the installation data plus request properties, and validates the signature and
    // processor count before returning.
    private XLicense getLicenseFromLicenseServer() throws LicenseException, InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, IOException, JAXBException {
        fireOnCheckLicense(String.format("Load license from server. Serial:%s, Version: %s, Installation time: %s, Number processors: %s",
                _serial, _version, _installationTime, _numberProcessors));

        XLicense xLicense = loadLicense(_serial, _productName, _installationTime, _version, _fingerPrint, String.valueOf(_numberProcessors), properties);
        validateLicense(xLicense);
        return xLicense;
    }

    // Returns null when no path is set, when the file is missing or expires within an hour, or
    // when product, major version or fingerprint differ. It also returns null on any failure,
    // including a bad signature, which is reported first; the caller then asks the server.
    private XLicense getLicenseFromLocalDrive() {
        if (_xLicensePath == null)
            return null;

        XLicense xLicense = null;
        try {
            fireOnCheckLicense("Attempt to load a saved license from " + _xLicensePath);

            xLicense = readLicense(_xLicensePath);
            if (xLicense == null || !isLicenseUnchanged(xLicense)) {
                return null;
            }
            validateLicense(xLicense);
        } catch (Throwable x) {
            fireOnErrorOccured("Loading license from " + _xLicensePath + " failed.", x);
            xLicense = null;
        }

        return xLicense;
    }

    // Checks product name, then major version, then fingerprint; the first mismatch is reported
    // and the file is ignored.
    private boolean isLicenseUnchanged(XLicense xLicense) {
        String format = "Found license file with %s '%s'. Expected '%s'. License file is ignored.";

        if (!_productName.equals(xLicense.getProductName())) {
            fireOnMessage(String.format(format, "productName", xLicense.getProductName(), _productName));
            return false;
        }

        if (!isVersionEqual(_version, xLicense.getVersion())) {
            fireOnMessage(String.format(format, "version", XLicense.getMajorPart(xLicense.getVersion()), XLicense.getMajorPart(_version)));
            return false;
        }

        if (!_fingerPrint.equals(xLicense.getFingerPrintCache())) {
            fireOnMessage(String.format(format, "fingerprint", xLicense.getFingerPrintCache(), _fingerPrint));
            return false;
        }

        return true;
    }

    // Only the major parts from XLicense.getMajorPart are compared; a null version throws.
    private static boolean isVersionEqual(String v1, String v2) {
        if (v1 == null || v2 == null)
            throw new IllegalArgumentException();
        return XLicense.getMajorPart(v1).equals(XLicense.getMajorPart(v2));
    }

    // Marshals to a temp file in the target directory first, so a marshalling failure leaves the
    // existing file intact. Only then is the old file deleted and the temp copied over it.
    // Failures are only reported.
    private void saveLicense(XLicense xLicense, File file) {
        try {
            Marshaller m = JAXBContextFactory.newInstance(XLicense.class.getPackage().getName()).createMarshaller();
            File tmpFile = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
            tmpFile.deleteOnExit();
            IOUtil.marshall(m, tmpFile, xLicense);

            if (file.exists())
                if (!file.delete()) {
                    fireOnMessage("Cannot access file: " + file);
                }

            IOUtil.copyFile(tmpFile, file);
        } catch (Throwable x) {
            fireOnErrorOccured("Cannot save license on a local drive", x);
        }
    }

    // Offline licenses need the server only once expired. A missing or old-style license, or any
    // recorded error (including the initial UNKNOWN), always does. Otherwise the server is asked
    // once half the validity period has passed: with daysValid 30 ending on day 30, the threshold
    // is day 15.
    private boolean isUpdateRequired (XLicense xLicense) {
        final long threshold;

        if (xLicense != null && xLicense.isOffline()) {
            boolean valid = (TimeKeeper.currentTime <= xLicense.validUntilInMillis());
            if (!valid)
                fireOnMessage("Offline license expired on: " + xLicense.validUntil() + ". Trying to get online license...");
            return (!valid);

        } else if (xLicense == null || xLicense.isOldLicense()) {
            return true;
        } else if(_error != null)
            // if locally stored license is invalid  then we will try to license from server
            return true;
        else {
            threshold = xLicense.validUntilInMillis() - ((xLicense.getDaysValid() * MILLISECONDS_PER_DAY) / 2L);
            return (TimeKeeper.currentTime > threshold);
        }

    }

    // The signature is checked first. The processor limit applies only when the license states
    // one, and an equal count passes.
    private void validateLicense(XLicense xLicense) throws InvalidKeyException, NoSuchProviderException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException, IOException, LicenseException {
        if (!verify(xLicense)) {
            throw new LicenseException(LicenseInvalidCode.INVALID_SIGNATURE);
        }

        if (xLicense.getNumberProcesors() != null && _numberProcessors > xLicense.getNumberProcesors()) {
            throw new LicenseException(LicenseInvalidCode.NUMBER_OF_PROCESSORS_IS_HIGHER_THAN_LICENSED);
        }
    }

    // Verifies the Base64-decoded signature field against xLicense.toByteArray(), using the
    // algorithm from AlgorithmSettings and the embedded public key.
    private static boolean verify (XLicense xLicense) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidKeyException, SignatureException, IOException, InvalidKeySpecException {
        Signature signature = AlgorithmSettings.createSignature();
        signature.initVerify(getPublicKey());
        signature.update(xLicense.toByteArray());

        byte[] sigBytes = Base64DecoderEx.decodeBuffer(xLicense.getSignature());
        return signature.verify(sigBytes);
    }

    // Returns null, with a log entry, for a missing file or for a license that expires within the
    // hour or already has. No signature check happens here.
    public static XLicense readLicense(String xLicensePath) throws JAXBException, IOException {
        XLicense xLicense = null;

        File licenseFile = new File(xLicensePath);
        if (licenseFile.exists()) {
            JAXBContext jc = JAXBContextFactory.newInstance ("lansaren.util.license.xml");
            Unmarshaller unmarshaller = jc.createUnmarshaller();
            xLicense = (XLicense)IOUtil.unmarshal(unmarshaller, licenseFile);

            long validUntilInterval = xLicense.validUntilInMillis() - TimeKeeper.currentTime;

            if(validUntilInterval < MIN_VALID_UNTIL_INTERVAL) {
                LOGGER.log (LOG_LEVEL, "License " + licenseFile + " has been expired.");
                xLicense = null;
            }

        } else {
            LOGGER.log (LOG_LEVEL, "License file " + licenseFile + " not exists.");
        }

        return xLicense;
    }

    public XLicense readLicense () throws JAXBException, IOException {
        // Null when no license path was configured.
        return _xLicensePath != null ? readLicense (_xLicensePath) : null;
    }
 
    // Only an IOException from the primary server triggers one retry against the secondary.
    // LicenseException and JAXBException propagate directly, as does any failure of the secondary.
    static XLicense loadLicense (String serial, String productName, String installationTime, String version,
                                         String fingerPrint, String numberProcessors, HashMap<String,String> properties) throws IOException, LicenseException, JAXBException {
        try {
            return loadLicense(getDefaultUrl(), serial, productName, installationTime, version, fingerPrint, numberProcessors, properties);
        } catch (IOException ex) {
            LOGGER.log(Level.FINE, "Unable to connect to the primary license server: " + getDefaultUrl(), ex);
            LOGGER.warning("Unable to connect to the primary license server: " + getDefaultUrl() + ". Redirecting request to the backup license server.");
            return loadLicense(getSecondaryUrl(), serial, productName, installationTime, version, fingerPrint, numberProcessors, properties);
        }
    }

    // The connection is disconnected in the finally block whether or not unmarshalling succeeds.
    private static XLicense loadLicense(String baseUrl, String serial, String productName, String installationTime, String version,
                                               String fingerPrint, String numberProcessors, HashMap<String, String> properties)
            throws IOException, LicenseException, JAXBException {
        HttpURLConnection conn = null;
        try {
            conn = openReader(baseUrl, serial, productName, installationTime, version, fingerPrint, numberProcessors, properties, getTimeout());

            JAXBContext jc = JAXBContextFactory.newInstance ("lansaren.util.license.xml");
            Unmarshaller u = jc.createUnmarshaller();
            return (XLicense)u.unmarshal(conn.getInputStream());
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    public void addLicenseListener(LicenseListener l) {
        _licenseListeners.add(l);
    }

    public void removeLicenseListener(LicenseListener l) {
        _licenseListeners.remove(l);
    }

    public static String getSuccessfulCheckLicenseMsg(XLicense xLicense) {
        if(xLicense == null)
            throw new IllegalArgumentException();

        String clientName = xLicense.getClientName();

        // The client name appears only when it is non-null and non-empty.
        if(clientName != null && !clientName.isEmpty())
            return String.format("Licensed to %s. License expires %s, valid until %s",
                    clientName, xLicense.getExpirationTime(), xLicense.validUntil());

        return String.format("License expires %s, valid until %s", xLicense.getExpirationTime(), xLicense.validUntil());
    }

    public static String getSuccessfulCheckTemporaryLicenseMsg(long ts) {
        return "Temporary license valid until " + GMT.formatDateTime(ts);
    }

    // Like the other fire methods, this logs first and then calls the listeners in registration
    // order on the checking thread.
    private void fireOnCheckLicense(String request) {
        LOGGER.log(LOG_LEVEL, request);
        for(LicenseListener listener : _licenseListeners)
            listener.onCheckLicense(request);
    }

    private void fireOnSuccessfulCheckLicense(XLicense xLicense) {
        // Clearing the error lets isUpdateRequired apply the half-validity rule on the next check.
        _error = null;
        LOGGER.log(LOG_LEVEL, getSuccessfulCheckLicenseMsg(xLicense));
        for(LicenseListener listener : _licenseListeners)
            listener.onSuccessfulCheckLicense(xLicense);
    }

    private void fireOnSuccessfulCheckTemporaryLicense(long validUntilInMillis) {
        _error = null;
        LOGGER.log(LOG_LEVEL, getSuccessfulCheckTemporaryLicenseMsg(validUntilInMillis));
        for(LicenseListener listener : _licenseListeners)
            listener.onSuccessfulCheckTemporaryLicense(validUntilInMillis);
    }

    private void fireOnLicenseInvalid(LicenseException e) {
        // Storing the code makes the next check go to the server.
        _error = e._code;
        LOGGER.severe("License invalid. Reason: " + e.getMessage());
        for(LicenseListener listener : _licenseListeners)
            listener.onLicenseInvalid(_error);
    }

    private void fireOnErrorOccured(String msg, Throwable x) {
        LOGGER.log(Level.SEVERE, msg, x);
        for(LicenseListener listener : _licenseListeners)
            listener.onErrorOccured(msg, x);
    }

    private void fireOnMessage(String msg) {
        LOGGER.log(LOG_LEVEL, msg);
        for(LicenseListener listener : _licenseListeners)
            listener.onMessage(msg);
    }

    // Callbacks run synchronously; when they come from checkLicense, the client's monitor is held.
    public interface LicenseListener {
        void onCheckLicense(String request);

        void onSuccessfulCheckLicense(XLicense xLicense);

        void onSuccessfulCheckTemporaryLicense(long validUntilInMillis);

        void onLicenseInvalid(LicenseInvalidCode code);

        void onErrorOccured(String msg, Throwable x);

        void onMessage(String msg);
    }

    //temp license PROCESSOR_SERIAL is used by LicenseClient
    public static final String PROCESSOR_SERIAL = "PROCESSOR_SERIAL";

}
