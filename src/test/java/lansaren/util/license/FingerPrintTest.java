/*
 * Checks the text that FingerPrint encodes as Base64: the host name, then '%', then each given
 * part with a '%' before it.
 */
package lansaren.util.license;

import org.junit.Test;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FingerPrintTest {
    static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }

    @Test
    public void fingerPrintOfGivenParts() throws Exception {
        // For host "pc" the result is "pc" and "%", then "%00-11" and "%22-33"; the null third
        // part leaves no trace at all.
        assertEquals("pc%%00-11%22-33", decode(FingerPrint.getBase64String("pc", "00-11", null, "22-33")));
    }

    @Test
    public void fingerPrintOfThisMachineStartsWithHostName() throws Exception {
        String fingerPrint = decode(FingerPrint.getCurrentBase64String());
        assertTrue(fingerPrint, fingerPrint.startsWith(InetAddress.getLocalHost().getHostName() + "%"));
        // After the host and its '%', any number of '%'-prefixed groups of upper-case hex pairs
        // joined by '-' may follow, so a machine with no such parts still matches.
        assertTrue(fingerPrint, fingerPrint.matches("[^%]*%(%[0-9A-F]{2}(-[0-9A-F]{2})*)*"));
    }
}
