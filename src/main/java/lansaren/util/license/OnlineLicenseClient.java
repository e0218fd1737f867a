/*
 * Fetches a license by serial over HTTP, sends the product details as request headers, and
 * collects the feature names found in the response body. checkLicense tries the primary server
 * first and the secondary server on IOException. openReader builds each request and maps HTTP
 * status codes to LicenseException or IOException. readContent reads the body as UTF-8, and
 * readFeatures pulls out the text between feature tags. The primary address can be overridden by
 * an environment variable, and the connect timeout by a system property.
 */
package lansaren.util.license;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class OnlineLicenseClient {
    public static final Logger LOGGER = Logger.getLogger("lansaren.util.license");

    /**
     * Sent to the server in the HDR_DLTX_PROTOCOL_VERSION header of every request.
     */
    private   static final short   PROTOCOL_VERSION = 4;

    private   static final String  DEFAULT_URL      = "https://gw.license.example/license";
    private   static final String  SECONDARY_URL    = "https://ls.license.example/license";
    /**
     * Name of the environment variable whose value, when set, replaces DEFAULT_URL; the secondary
     * URL is not affected.
     */
    private   static final String URL_ENV           = "1193A856EC4";

    public static final String HDR_DLTX_PRODUCT_NAME = "Lansaren-Product-Name";
    public static final String HDR_DLTX_INST_TIME = "Lansaren-Installation-Time";
    public static final String HDR_DLTX_VERSION_NUMBER = "Lansaren-Version-Number";
    public static final String HDR_DLTX_NUMBER_PROCS = "Lansaren-Number-Processors";
    public static final String HDR_DLTX_FINGER_PRINT = "Lansaren-Finger-Print";
    public static final String HDR_DLTX_PROTOCOL_VERSION = "Lansaren-Protocol-Version";
    public static final String HDR_DLTX_QS_SIZE = "Lansaren-Timebase-Size";
    public static final String HDR_DLTX_QS_HOME = "Lansaren-QS-Home";

    /**
     * INFO when system property lansaren.util.license.debug is true, otherwise FINE.
     */
    static Level LOG_LEVEL = Boolean.getBoolean("lansaren.util.license.debug") ? Level.INFO : Level.FINE;

    public static final String DATABASE_SIZE_FEATURE_NAME = "DBSIZE";

    /**
     * Used with DATABASE_SIZE_FEATURE_NAME
     */
    public static final String INPUT_FEATURES_SEPARATOR = ":";
    
    /**
     * consisting of DATABASE_SIZE_FEATURE_NAME + INPUT_FEATURES_SEPARATOR 
     */
    public static final String DATABASE_SIZE_FEATURE = DATABASE_SIZE_FEATURE_NAME + INPUT_FEATURES_SEPARATOR;

    /**
     * Features are appended to the caller's list, which must be non-null. Only IOException
     * triggers the fallback, so a LicenseException from the primary server (402, 403 or 404)
     * propagates at once and the secondary server is never tried.
     */
    public static void checkLicense(String serial, String productName, String installationTime,
                                    String version, String fingerPrint, String numberProcessors,
                                    HashMap<String, String> properties,
                                    ArrayList<String> features) throws LicenseException, IOException {

        // Try default URL first, fallback to secondary only in case of IOException
        HttpURLConnection conn = null;
        try {
            conn = openReader(getDefaultUrl(), serial, productName, installationTime, version,
                    fingerPrint, numberProcessors, properties, getTimeout());

            readFeatures(readContent(conn.getInputStream()), features);
            // A successful read returns here, so the secondary server is contacted only after a
            // failure.
            return;
        } catch (IOException ex) {
            LOGGER.warning("Unable to connect to the primary license server: " + getDefaultUrl() +
                    ". Redirecting request to the backup license server.");
        } finally {
            // The primary connection is disconnected before the secondary attempt starts.
            if (conn != null) {
                conn.disconnect();
            }
        }

        // Errors from the secondary server are not caught and reach the caller.
        try {
            conn = openReader(getSecondaryUrl(), serial, productName, installationTime, version,
                    fingerPrint, numberProcessors, properties, getTimeout());

            readFeatures(readContent(conn.getInputStream()), features);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Each open tag must have a close tag after it. The search is plain text, not XML parsing, so
     * a feature element with attributes is not matched. For
     * "<x><feature>A</feature><feature>B</feature></x>", the first pass cuts after the first open
     * tag and adds "A", the second adds "B", and then no open tag remains.
     */
    private static void readFeatures(String license, ArrayList<String> features) {

        // A null body yields no features.
        String text = (license != null) ? license : "";
        final String openTag = "<feature>";
        final String closeTag = "</feature>";

        while (text.contains(openTag)) {
            int index = text.indexOf(openTag);
            // The remaining text is cut past the open tag on each pass, so the loop always moves
            // forward and ends.
            text = text.substring(index + openTag.length());
            features.add(text.substring(0, text.indexOf(closeTag)));
        }
    }

    /**
     * Reads to end of stream in 1024-byte chunks and decodes the whole body as UTF-8; the stream
     * is not closed here.
     */
    private static String readContent(InputStream stream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = stream.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        return result.toString("UTF-8");
    }

    static String getDefaultUrl() {
        String url = System.getenv(URL_ENV);
        return (url != null) ? url : DEFAULT_URL;
    }

    static String getSecondaryUrl() {
        return SECONDARY_URL;
    }

    /**
     * The value is in milliseconds and defaults to 5000. An empty or non-numeric
     * LicenseClient.timeout, such as "abc", keeps 5000 and logs a warning.
     */
    static int getTimeout() {
        int timeout = 5000;
        String value = System.getProperty("LicenseClient.timeout", String.valueOf(timeout));
        try {
            if (value != null && value.length() > 0) {
                timeout = Integer.parseInt(value);
            }
        } catch (NumberFormatException e) {
            LOGGER.warning("Invalid connection timeout value: " + value);
        }
        return timeout;
    }

    static HttpURLConnection openReader (String baseUrl, String serial, String productName,
        String installationTime, String version, String fingerPrint, String numberProcessors,
        HashMap< String, String> properties, int timeout)
        throws IOException, LicenseException
    {
        // The serial is appended as the last path segment, giving baseUrl + "/getlicense/" +
        // serial.
        URL url = new URL(baseUrl + "/getlicense/" + serial);
        LOGGER.log(LOG_LEVEL, String.format("Loading license from %s. Parameters: %s, %s, %s, %s, %s, %s",
            url, productName, installationTime, version, numberProcessors, fingerPrint, PROTOCOL_VERSION));

        HttpURLConnection conn = (HttpURLConnection)url.openConnection();

        // Caller headers are set first, so any entry that uses one of the fixed header names below
        // is replaced by the fixed value.
        if (properties != null) {
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        conn.setRequestProperty(HDR_DLTX_PRODUCT_NAME, productName);
        conn.setRequestProperty(HDR_DLTX_INST_TIME, installationTime);
        conn.setRequestProperty(HDR_DLTX_VERSION_NUMBER, version);
        conn.setRequestProperty(HDR_DLTX_NUMBER_PROCS, String.valueOf(numberProcessors));
        conn.setRequestProperty(HDR_DLTX_FINGER_PRINT, fingerPrint);
        conn.setRequestProperty(HDR_DLTX_PROTOCOL_VERSION, String.valueOf(PROTOCOL_VERSION));
        // Only the connect timeout is set here.
        conn.setConnectTimeout(timeout);
        conn.connect();

        final int statusCode = conn.getResponseCode();

        // Only 200 returns the open connection, which the caller must disconnect.
        switch (statusCode) {
            case HttpURLConnection.HTTP_OK: break;
            case HttpURLConnection.HTTP_PAYMENT_REQUIRED: // payment required
                throw new LicenseException(LicenseInvalidCode.PAYMENT_REQUIRED);
            case HttpURLConnection.HTTP_FORBIDDEN:        // forbidden
                throw new LicenseException(LicenseInvalidCode.ACCESS_VIOLATION);
            case HttpURLConnection.HTTP_NOT_FOUND:        // not found
                throw new LicenseException(LicenseInvalidCode.UNKNOWN_SERIAL_NUMBER);
            // Any other status becomes an IOException, so for example a 500 from the primary
            // server makes checkLicense retry on the secondary.
            default:
                LOGGER.log(LOG_LEVEL, "Unknown server response: " + conn.getResponseMessage());
                throw new IOException(conn.getResponseMessage());
        }

        return conn;
    }

    /**
     * Sends one request with sample values to DEFAULT_URL directly, ignoring the environment
     * override, and discards the returned connection.
     */
    public static void main(String[] args) throws IOException, LicenseException {
        LicenseClient.openReader(DEFAULT_URL, "XXXX-XXXXXXXXXXX-XXXX", "QuantServer", null,
                "5.3.16-SNAPSHOT", "UEMxNyVFRUNFNzdEOQ==", "8", null, 1000);
    }
}
