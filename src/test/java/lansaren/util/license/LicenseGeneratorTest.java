/*
 * Tests LicenseGenerator, which reads a request from a properties file and writes a zip. It covers
 * the whole tool run in a child JVM against a refusing loopback server, the case where nothing is
 * requested, and a request file that does not exist.
 */
package lansaren.util.license;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LicenseGeneratorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a complete request for serial "S-1" with fixed date, version, fingerprint and
     * processor count; qs and qo choose the two products.
     */
    static Properties request(String qs, String qo) {
        Properties properties = new Properties();
        properties.setProperty(LicenseGenerator.SERIAL_PROP_NAME, "S-1");
        properties.setProperty(LicenseGenerator.DATE_PROP_NAME, "2026-12-01");
        properties.setProperty(LicenseGenerator.VERSION_PROP_NAME, "5.3.16");
        properties.setProperty(LicenseGenerator.FINGERPRINT_PROP_NAME, "FP");
        properties.setProperty(LicenseGenerator.NUMBER_PROCESSORS_PROP_NAME, "2");
        properties.setProperty(LicenseGenerator.QS_PROP_NAME, qs);
        properties.setProperty(LicenseGenerator.QO_PROP_NAME, qo);
        return properties;
    }

    @Test
    public void refusalOfTheServerEndsTheTool() throws Exception {
        File in = folder.newFile("request.properties");
        try (Writer writer = new FileWriter(in)) {
            // Asks for the QS product only, with the flag written in upper case.
            request("YES", "no").store(writer, null);
        }
        File out = new File(folder.getRoot(), "license.zip");

        try (TestSupport.Server server = new TestSupport.Server(402, "")) {
            // The child gets the server's address in its environment and is given "-in" and "-out"
            // as name and value pairs.
            String output = TestSupport.runJava(Collections.singletonMap("1193A856EC4", server.url()),
                    LicenseGenerator.class, "-in", in.getPath(), "-out", out.getPath());

            // A refusal ends the tool with exit status 1, and the LicenseException with its code
            // appears in the output.
            assertTrue(output, output.startsWith("exit=1"));
            assertTrue(output, output.contains("LicenseException: PAYMENT_REQUIRED"));
            assertFalse(output, output.contains("Done."));
            // The request asks for QuantServer and carries the version taken from the request
            // file.
            assertEquals("/license/getlicense/S-1", server.paths.get(0));
            assertEquals("QuantServer", server.headers.get(0).getFirst(OnlineLicenseClient.HDR_DLTX_PRODUCT_NAME));
            assertEquals("5.3.16", server.headers.get(0).getFirst(OnlineLicenseClient.HDR_DLTX_VERSION_NUMBER));
        }
    }

    @Test
    public void nothingRequestedWritesNoZip() throws Exception {
        File out = new File(folder.getRoot(), "license.zip");
        // Both flags say no, in different letter cases, so no zip file is written at all.
        LicenseGenerator.generate(request("no", "No"), out);
        assertFalse(out.exists());
    }

    @Test
    public void missingRequestFileIsReported() throws Throwable {
        File in = new File(folder.getRoot(), "absent.properties");
        try {
            // A missing request file fails in run with a RuntimeException that names the absolute
            // path.
            new LicenseGenerator(new String[] {"-in", in.getPath()}).run();
            fail();
        } catch (RuntimeException e) {
            assertEquals("Can not find '" + in.getAbsolutePath() + "' file", e.getMessage());
        }
    }
}
