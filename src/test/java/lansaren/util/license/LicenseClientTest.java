/*
 * Tests LicenseClient: reading saved licence files, refusing a badly signed one, ignoring another
 * product's, asking the server, and telling listeners of each step. It also covers the static
 * helpers for check delays, messages and server requests. A Recorder listener turns each callback
 * into one string, so tests can search the events and look at their order. Tests that need
 * environment variables start main in a child JVM through TestSupport.runJava and read its printed
 * event list. The others call the client in process, where the server check is expected to end in
 * SERVER_UNREACHABLE.
 */
package lansaren.util.license;

import lansaren.util.io.IOUtil;
import lansaren.util.license.xml.XLicense;
import lansaren.util.time.GMT;
import lansaren.util.time.TimeKeeper;
import lansaren.util.xml.JAXBContextFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LicenseClientTest {
    /**
     * Base64 fingerprint shared by every saved licence and every client here, so the fingerprint
     * never differs between the two.
     */
    static final String FINGERPRINT = "dm0lJTAyLTQyLUFDLTExLTAwLTAy";
    /**
     * One day in milliseconds, 86400000; the long literal keeps the product in long arithmetic.
     */
    static final long DAY = 24 * 60 * 60 * 1000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Records every listener call as one line. */
    static class Recorder implements LicenseClient.LicenseListener {
        /**
         * Events in call order; the tests read the last one to see how a check ended.
         */
        final List<String> events = new ArrayList<String>();

        public void onCheckLicense(String request) { events.add("check: " + request); }
        public void onSuccessfulCheckLicense(XLicense xLicense) { events.add("success"); }
        public void onSuccessfulCheckTemporaryLicense(long validUntilInMillis) { events.add("temporary success"); }
        public void onLicenseInvalid(LicenseInvalidCode code) { events.add("invalid: " + code); }
        public void onMessage(String msg) { events.add("message: " + msg); }

        public void onErrorOccured(String msg, Throwable x) {
            // A LicenseException adds its code, as in "error: Loading license from ...
            // INVALID_SIGNATURE", so tests can match the reason by suffix.
            events.add("error: " + msg + (x instanceof LicenseException ? " " + ((LicenseException) x)._code : ""));
        }

        /**
         * True when any recorded event starts with prefix, wherever it sits in the list.
         */
        boolean has(String prefix) {
            for (String event : events)
                if (event.startsWith(prefix))
                    return true;
            return false;
        }
    }

    /** A licence file valid until validUntil, with a signature that the built-in key refuses. */
    File saveLicense(String productName, long validUntil) throws Exception {
        // Expiration lies 30 days after validUntil, daysValid is 30, the only feature is "A" and
        // the processor count is null.
        XLicense license = new XLicense("S-1", "Client", productName, null, "5.3.16",
                GMT.formatDateTime(validUntil + 30 * DAY), 30, GMT.formatDateTime(validUntil),
                new String[] {"A"}, FINGERPRINT);
        // 128 bytes from a Random seeded with 1 give the same signature on every run, and the
        // built-in key is expected to refuse it.
        byte[] signature = new byte[128];
        new Random(1).nextBytes(signature);
        license.setSignature(Base64.getEncoder().encodeToString(signature));

        File file = new File(folder.getRoot(), "license.xml");
        // The file always goes to license.xml in the temporary folder, so a second call overwrites
        // the first.
        IOUtil.marshall(JAXBContextFactory.newInstance("lansaren.util.license.xml").createMarshaller(), file, license);
        return file;
    }

    static LicenseClient client(String productName, File file, Recorder recorder) {
        // Serial "S-1", build date, version, the shared fingerprint and 2 processors; a null file
        // gives a null licence path.
        LicenseClient client = new LicenseClient("S-1", productName, "2026-12-01", "5.3.16", FINGERPRINT, 2,
                file == null ? null : file.getPath());
        client.addLicenseListener(recorder);
        return client;
    }

    @Test
    public void readLicenseReturnsOnlyAPresentUnexpiredFile() throws Exception {
        // A licence file that does not exist reads as null rather than throwing.
        assertNull(LicenseClient.readLicense(new File(folder.getRoot(), "none.xml").getPath()));

        File file = saveLicense("QuantServer", TimeKeeper.currentTime + 10 * DAY);
        XLicense license = LicenseClient.readLicense(file.getPath());
        assertEquals("QuantServer", license.getProductName());
        assertEquals(FINGERPRINT, license.getFingerPrintCache());
        // The instance readLicense also returns the file given at construction, even though its
        // signature would not verify.
        assertNotNull(client("QuantServer", file, new Recorder()).readLicense());

        // Rewrites the same file with validUntil one day in the past, so the next read must return
        // null.
        saveLicense("QuantServer", TimeKeeper.currentTime - DAY);
        assertNull(LicenseClient.readLicense(file.getPath()));
    }

    @Test
    public void savedLicenseWithBadSignatureIsRefusedAndServerIsAsked() throws Exception {
        Recorder recorder = new Recorder();
        LicenseClient client = client("QuantServer", saveLicense("QuantServer", TimeKeeper.currentTime + 10 * DAY), recorder);
        // The saved file is tried first; its signature fails, so the client goes on to the server.
        client.checkLicense();

        assertTrue(recorder.events.toString(), recorder.has("check: Attempt to load a saved license"));
        assertTrue(recorder.events.toString(), recorder.events.stream()
                .anyMatch(e -> e.startsWith("error: Loading license from") && e.endsWith(" INVALID_SIGNATURE")));
        assertTrue(recorder.has("check: Load license from server"));
        // The last event shows that the server was unreachable, after the bad signature was
        // reported as an error.
        assertEquals("invalid: SERVER_UNREACHABLE", recorder.events.get(recorder.events.size() - 1));
        // No licence was accepted, so no feature is granted and the feature list is empty.
        assertFalse(client.isFeatureLicensed("A"));
        assertEquals(0, client.getFeatures().length);
    }

    @Test
    public void savedLicenseOfAnotherProductIsIgnored() throws Exception {
        Recorder recorder = new Recorder();
        // The client wants QuantOffice, but the file is for QuantServer.
        client("QuantOffice", saveLicense("QuantServer", TimeKeeper.currentTime + 10 * DAY), recorder).checkLicense();

        assertTrue(recorder.has("message: Found license file with productName 'QuantServer'. Expected 'QuantOffice'."));
        // A file of another product is skipped with a message; its signature is never checked, so
        // no loading error appears.
        assertFalse(recorder.has("error: Loading license from"));
        assertEquals("invalid: SERVER_UNREACHABLE", recorder.events.get(recorder.events.size() - 1));
    }

    /** Run in a JVM of its own by the tests that need environment variables. */
    public static void main(String[] args) {
        Recorder recorder = new Recorder();
        // A null path means no saved licence is tried; the client starts from the environment
        // alone.
        LicenseClient client = client("QuantServer", null, recorder);
        // The extra header must travel with the server request, as serverRefusalIsToldToListeners
        // checks.
        client.addRequestProperty("X-Extra", "1");
        client.checkLicense();
        System.out.println(recorder.events);
    }

    @Test
    public void serverRefusalIsToldToListeners() throws Exception {
        // The loopback server answers every request with 402.
        try (TestSupport.Server server = new TestSupport.Server(402, "")) {
            Map<String, String> env = new HashMap<String, String>();
            // Passes the server's address to the child JVM under this variable, since a running
            // JVM cannot change its own environment.
            env.put("1193A856EC4", server.url());
            // Blocks until the child's main ends and returns its exit status and printed event
            // list.
            String output = TestSupport.runJava(env, LicenseClientTest.class);

            // A 402 answer reaches listeners as PAYMENT_REQUIRED.
            assertTrue(output, output.contains("invalid: PAYMENT_REQUIRED"));
            // The request path is the given URL's path followed by "/getlicense/" and the serial.
            assertEquals("/license/getlicense/S-1", server.paths.get(0));
            assertEquals("1", server.headers.get(0).getFirst("X-Extra"));
        }
    }

    @Test
    public void temporaryLicenseCodeIsRefused() throws Exception {
        Map<String, String> env = new HashMap<String, String>();
        // Puts the temporary licence code "20800" into the child's environment under the client's
        // PROCESSOR_SERIAL name.
        env.put(LicenseClient.PROCESSOR_SERIAL, "20800");
        String output = TestSupport.runJava(env, LicenseClientTest.class);

        // The code is reported to listeners before it is judged.
        assertTrue(output, output.contains("check: Found temporary license code: 20800"));
        assertTrue(output, output.contains("invalid: TEMP_LICENSE_INVALID"));
        // The code is refused, and no temporary licence success is ever reported.
        assertFalse(output, output.contains("temporary success"));
    }

    @Test
    public void checkingDelayIsHalfTheTimeLeftWithinBounds() {
        long hour = 60 * 60 * 1000L;
        // With 10 hours left the delay is half of it, 5 hours; it may fall slightly below that
        // because the clock moves on between the two reads of currentTime.
        long delay = LicenseClient.getCheckingDelay(TimeKeeper.currentTime + 10 * hour);
        assertTrue(delay > 5 * hour - 60000 && delay <= 5 * hour);

        // A validUntil in the past is raised to the lower bound.
        assertEquals(LicenseClient.MIN_VALID_UNTIL_INTERVAL, LicenseClient.getCheckingDelay(TimeKeeper.currentTime - DAY));
        // 30 days ahead would give 15 days, which is held at the upper bound.
        assertEquals(LicenseClient.MAX_VALID_UNTIL_INTERVAL, LicenseClient.getCheckingDelay(TimeKeeper.currentTime + 30 * DAY));
    }

    @Test
    public void successMessages() {
        XLicense license = new XLicense("S-1", "Acme", "QuantServer", null, "5.3", "2027-01-31 00:00:00", 30,
                "2027-01-01 00:00:00", new String[0], FINGERPRINT);
        // The message names the client, then the expiration and validUntil strings exactly as the
        // licence holds them.
        assertEquals("Licensed to Acme. License expires 2027-01-31 00:00:00, valid until 2027-01-01 00:00:00",
                LicenseClient.getSuccessfulCheckLicenseMsg(license));

        // An empty client name drops the "Licensed to" sentence.
        XLicense unnamed = new XLicense("S-1", "", "QuantServer", null, "5.3", "2027-01-31 00:00:00", 30,
                "2027-01-01 00:00:00", new String[0], FINGERPRINT);
        assertEquals("License expires 2027-01-31 00:00:00, valid until 2027-01-01 00:00:00",
                LicenseClient.getSuccessfulCheckLicenseMsg(unnamed));

        // One day after the epoch, formatted in GMT.
        assertEquals("Temporary license valid until 1970-01-02 00:00:00",
                LicenseClient.getSuccessfulCheckTemporaryLicenseMsg(DAY));
    }

    @Test
    public void openReaderSendsHeadersAndMapsStatuses() throws Exception {
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("X-Extra", "1");
        // This product-name header is overridden by the product argument, as the later assertion
        // on "QuantServer" shows.
        properties.put(OnlineLicenseClient.HDR_DLTX_PRODUCT_NAME, "Other");

        try (TestSupport.Server server = new TestSupport.Server(200, "")) {
            HttpURLConnection conn = LicenseClient.openReader(server.url(), "S-1", "QuantServer", "2026-12-01",
                    "5.3.16", FINGERPRINT, "2", properties, 1000);
            conn.disconnect();
            assertEquals("/license/getlicense/S-1", server.paths.get(0));
            assertEquals("1", server.headers.get(0).getFirst("X-Extra"));
            assertEquals("QuantServer", server.headers.get(0).getFirst(OnlineLicenseClient.HDR_DLTX_PRODUCT_NAME));
            assertEquals(FINGERPRINT, server.headers.get(0).getFirst(OnlineLicenseClient.HDR_DLTX_FINGER_PRINT));
            // The protocol version header is sent as "4" whatever the caller passes.
            assertEquals("4", server.headers.get(0).getFirst(OnlineLicenseClient.HDR_DLTX_PROTOCOL_VERSION));
        }

        // Status codes 402, 403 and 404 map one by one, in order, to the LicenseInvalidCode values
        // below.
        int[] statuses = {402, 403, 404};
        LicenseInvalidCode[] codes = {LicenseInvalidCode.PAYMENT_REQUIRED, LicenseInvalidCode.ACCESS_VIOLATION,
                LicenseInvalidCode.UNKNOWN_SERIAL_NUMBER};
        for (int i = 0; i < statuses.length; i++) {
            try (TestSupport.Server server = new TestSupport.Server(statuses[i], "")) {
                // A null date and null extra headers are allowed; a refusing status must throw
                // before any reply is read.
                LicenseClient.openReader(server.url(), "S-1", "QuantServer", null, "5.3.16", FINGERPRINT, "2", null, 1000);
                fail();
            } catch (LicenseException e) {
                assertEquals(codes[i], e._code);
            }
        }

        // A status with no licence meaning, such as 500, ends in a plain IOException instead of a
        // LicenseException.
        try (TestSupport.Server server = new TestSupport.Server(500, "")) {
            LicenseClient.openReader(server.url(), "S-1", "QuantServer", null, "5.3.16", FINGERPRINT, "2", null, 1000);
            fail();
        } catch (IOException expected) {
        }
    }
}
