/*
 * Checks that LicenseValidator throws SERVER_UNREACHABLE on every check when no licence server can
 * be reached, and holds no licence afterwards.
 */
package lansaren.util.license;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class LicenseValidatorTest {
    @Test
    public void unreachableServerFailsEveryCheck() {
        LicenseValidator validator = new LicenseValidator("S-1", "QuantServer", "5.3.16", "2026-12-01");
        // Runs two checks, so a repeated check must fail too instead of reusing an earlier result.
        for (int i = 0; i < 2; i++) {
            try {
                validator.checkLicense();
                fail();
            } catch (LicenseException e) {
                assertEquals(LicenseInvalidCode.SERVER_UNREACHABLE, e._code);
            }
        }
        // After failed checks no licence object is kept.
        assertNull(validator.getLicense());
    }
}
