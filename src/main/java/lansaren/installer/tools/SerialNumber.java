/*
 * Builds serial strings of the form hex prefix characters, hyphen, current time in hex, hyphen,
 * four hex checksum digits. isValid recomputes the checksum over everything before the last hyphen
 * and compares it with the final part.
 */
package lansaren.installer.tools;

 public class SerialNumber {

    /**
     * Polynomial hash with multiplier 149 over the chars from start up to end. Int overflow wraps
     * silently, and only the low 16 bits are kept, so the result is 0..65535; for example "A" (65)
     * gives 65.
     */
    private static int     shortHash (CharSequence s, int start, int end) {
        int     check = 0;

        for (int ii = start; ii < end; ii++)
            check = ((check * 149) + s.charAt (ii));

        return (check & 0xFFFF);
    }

    public  static String  generate (String prefix) {
        long            ts = System.currentTimeMillis ();

        StringBuilder   sb = new StringBuilder ();

        for (int ii = 0; ii < prefix.length (); ii++) {
            // Each char is printed as unpadded uppercase hex, so the prefix "AB" becomes "4142".
            sb.append (String.format ("%X", (short)prefix.charAt (ii)));
        }

        sb.append ('-');

        sb.append (String.format ("%X", ts));

        int         hash = shortHash (sb, 0, sb.length ());

        sb.append ('-');

        String      lastKeyPart;

        // Left-pads the checksum with zeros to four digits; for example 0xA3 becomes "00A3".
        for (lastKeyPart = String.format ("%X", hash); lastKeyPart.length () < 4; lastKeyPart = "0" + lastKeyPart);

        if (lastKeyPart.length () > 4)
            lastKeyPart = lastKeyPart.substring (0, 4);

        sb.append (lastKeyPart);

        return (sb.toString ());
    }

    /**
     * Returns false when there is no hyphen after position 0, or when the tail after the last
     * hyphen is not hex. Otherwise it compares that tail with the checksum of the text before the
     * hyphen, which is the same text generate hashed.
     */
    public  static boolean     isValid (String serial) {
        int     pos = serial.lastIndexOf ('-');

        if (pos < 1)
            return (false);

        int     checkHash;

        try {
            checkHash = Integer.parseInt (serial.substring (pos + 1), 16);
        } catch (Throwable x) {
            return (false);
        }

        return (checkHash == shortHash (serial, 0, pos));
    }

}
