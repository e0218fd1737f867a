/*
 * Tests the static OnlineLicenseClient.checkLicense. The licence is read from a loopback server
 * reached from a child JVM, and a check with no reachable server fails.
 */
package lansaren.util.license;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class OnlineLicenseClientTest {
    /** Run by featuresAreReadFromTheServer in a JVM of its own, with the server's address set. */
    public static void main(String[] args) throws Exception {
        ArrayList<String> features = new ArrayList<String>();
        // Arguments are serial, product, date, version, fingerprint, processor count, null extra
        // headers and the list that receives the features.
        OnlineLicenseClient.checkLicense("S-1", "QuantServer", "2026-12-01", "5.3.16", "FP", "2", null, features);
        System.out.println("features " + features);
    }

    @Test
    public void featuresAreReadFromTheServer() throws Exception {
        // The reply carries one feature element per feature; a value such as "DBSIZE:10" is taken
        // as it stands.
        String reply = "<license><serial>S-1</serial><feature>A</feature><feature>DBSIZE:10</feature></license>";
        try (TestSupport.Server server = new TestSupport.Server(200, reply)) {
            String output = TestSupport.runJava(Collections.singletonMap("1193A856EC4", server.url()),
                    OnlineLicenseClientTest.class);
            // Features are added in document order, and the product name goes in a request header.
            assertTrue(output, output.contains("features [A, DBSIZE:10]"));
            assertEquals("QuantServer", server.headers.get(0).getFirst(OnlineLicenseClient.HDR_DLTX_PRODUCT_NAME));
        }
    }

    @Test
    public void unreachableServersEndInIOException() throws Exception {
        ArrayList<String> features = new ArrayList<String>();
        try {
            // Called in process, where the check is expected to fail and to end in an IOException.
            OnlineLicenseClient.checkLicense("S-1", "QuantServer", null, "5.3.16", "FP", "2", null, features);
            fail();
        } catch (IOException expected) {
            // A failed check adds no features to the caller's list.
            assertTrue(features.isEmpty());
        }
    }
}
