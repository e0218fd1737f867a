/*
 * Tests that SerialNumber.generate gives a serial made of the shown prefix, a hex body and a
 * four-digit hex check part, which isValid accepts. It also tests that changed or malformed
 * serials are refused.
 */
package lansaren.installer.tools;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SerialNumberTest {
    @Test
    public void generatedSerialHasPrefixAndValidCheckPart() {
        String serial = SerialNumber.generate("QS");
        assertTrue(serial, serial.matches("5153-[0-9A-F]+-[0-9A-F]{4}"));
        assertTrue(SerialNumber.isValid(serial));
    }

    @Test
    public void tamperedOrMalformedSerialIsInvalid() {
        String serial = SerialNumber.generate("QS");
        int pos = serial.lastIndexOf('-');
        // Picks a digit other than the last body digit, so the body differs by exactly one
        // character while the check part stays the same.
        char digit = serial.charAt(pos - 1) == '0' ? '1' : '0';
        assertFalse(SerialNumber.isValid(serial.substring(0, pos - 1) + digit + serial.substring(pos)));
        assertFalse(SerialNumber.isValid(serial.substring(0, pos + 1) + "XYZW"));
        // A serial with no body before the dash must also be refused.
        assertFalse(SerialNumber.isValid("-1234"));
    }
}
