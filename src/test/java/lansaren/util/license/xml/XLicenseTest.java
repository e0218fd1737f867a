/*
 * Tests XLicense: XML round trips through JAXB, the bytes that the signature covers, the date
 * arithmetic for validUntil, issue time and expiration, and the helpers that cut version strings
 * into parts.
 */
package lansaren.util.license.xml;

import lansaren.util.time.GMT;
import lansaren.util.xml.JAXBContextFactory;

import org.junit.Test;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;

import javax.xml.bind.JAXBContext;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class XLicenseTest {
    static XLicense license(String validUntil, String... features) {
        // Fixed fields are serial "S-1", client "Acme", 8 processors, expiration 2027-02-01 and 30
        // valid days; only validUntil and the features vary.
        return new XLicense("S-1", "Acme", "QuantServer", 8, "5.3.16", "2027-02-01 00:00:00", 30, validUntil,
                features, "FP");
    }

    @Test
    public void xmlRoundTripKeepsFieldsAndSignedBytes() throws Exception {
        XLicense license = license("2027-01-01 12:00:00", "A", "B");
        license.setSignature("c2ln");
        // Signature and offline flag are set after construction, so the round trip must carry them
        // as well.
        license.setOffline(true);

        JAXBContext context = JAXBContextFactory.newInstance("lansaren.util.license.xml");
        StringWriter xml = new StringWriter();
        context.createMarshaller().marshal(license, xml);
        // validUntil is written as its own element in the GMT text form.
        assertTrue(xml.toString(), xml.toString().contains("<validUntil>2027-01-01 12:00:00</validUntil>"));

        XLicense read = (XLicense) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
        assertEquals(license.toString(), read.toString());
        // The bytes that are signed must match exactly after a round trip, or a stored signature
        // would no longer verify.
        assertArrayEquals(license.toByteArray(), read.toByteArray());
        assertTrue(read.isOffline());
        // The processor count survives as an Integer; the getter's name is spelled as it stands.
        assertEquals(Integer.valueOf(8), read.getNumberProcesors());
    }

    @Test
    public void signedBytesCoverFeaturesAndValidity() throws Exception {
        byte[] bytes = license("2027-01-01 12:00:00", "A").toByteArray();
        // Changing a feature or validUntil changes the signed bytes, so neither can be edited
        // without breaking the signature.
        assertFalse(Arrays.equals(bytes, license("2027-01-01 12:00:00", "B").toByteArray()));
        assertFalse(Arrays.equals(bytes, license("2027-01-02 12:00:00", "A").toByteArray()));
    }

    @Test
    public void validityDatesAndIssueTime() throws Exception {
        XLicense license = license("2027-01-31 00:00:00");
        // A licence with validUntil set is not an old licence.
        assertFalse(license.isOldLicense());
        assertEquals(GMT.parseDateTime("2027-01-31 00:00:00").getTime(), license.validUntilInMillis());
        // Issue time is validUntil minus daysValid: 2027-01-31 less 30 days is 2027-01-01.
        assertEquals(GMT.parseDateTime("2027-01-01 00:00:00").getTime(), license.getIssueTime());
        assertEquals(GMT.parseDateTime("2027-02-01 00:00:00").getTime(), license.getExpirationTimeInMillis());

        // Without validUntil the licence is valid for daysValid from now, but not past its expiration.
        XLicense old = new XLicense("S-1", "Acme", "QuantServer", null, "5.3", "2099-01-01 00:00:00", 30, null,
                new String[0], "FP");
        // A null validUntil makes the licence an old one.
        assertTrue(old.isOldLicense());
        long days30 = 30 * 86400000L;
        // Its validUntil is about now plus 30 days, 2592000000 ms; a minute of slack allows for
        // the time between the two clock reads.
        assertTrue(Math.abs(old.validUntilInMillis() - System.currentTimeMillis() - days30) < 60000);
        // With expiration 0, the 30-day period is cut back to the expiration, so the result is the
        // epoch formatted as GMT.
        assertEquals(GMT.formatDateTime(0), XLicense.validUntil(30, 0));
    }

    @Test
    public void versionParts() {
        // Only the first dotted part is kept, whatever suffix follows.
        assertEquals("5", XLicense.getMajorPart("5.3.16-SNAPSHOT"));
        assertEquals("5.3", XLicense.getMajorMinorPart("5.3.16"));
        // A version without dots is returned whole.
        assertEquals("trunk", XLicense.getMajorMinorPart("trunk"));
    }
}
