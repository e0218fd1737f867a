/*
 * Builds a machine fingerprint from the local host name and the sorted hardware addresses of
 * non-virtual, non-loopback, non-point-to-point interfaces, joined with DIVIDER. The string is
 * UTF-8 encoded and passed to Base64EncoderEx. getBase64String builds the same shape from given
 * values, so a fingerprint can be recomputed without being on that machine.
 */
package lansaren.util.license;

import lansaren.util.codec.Base64EncoderEx;
import lansaren.util.lang.Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class FingerPrint {
    public static String DIVIDER = "%";
    public static String getCurrentBase64String() throws IOException {
        String s = defaultInfo();
        byte[] byteArray = s.getBytes("UTF-8");
        return Base64EncoderEx.encode(byteArray);
    }

    private static String defaultInfo() throws IOException {
        String s = null;
        try {
            // The name already ends with DIVIDER and each address adds another, so one address
            // gives "host%%00-1A-2B-3C-4D-5E".
            s = InetAddress.getLocalHost().getHostName() + DIVIDER;
        } catch (UnknownHostException uhe) {
            String message = "Unable to resolve localhost name.";
            if (!Util.IS_WINDOWS_OS)
                message += " Check that your /etc/hosts contains correct record.";

            // An unresolvable host name surfaces as an unchecked exception, not an IOException.
            throw new RuntimeException(message, uhe);
        }

        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        ArrayList<String> macAddresses = new ArrayList<String>();

        while (interfaces.hasMoreElements()) {
            NetworkInterface ni = interfaces.nextElement();

            if (ni.isVirtual() || ni.isLoopback() || ni.isPointToPoint())
                continue;

            byte[] bytes = ni.getHardwareAddress();

            if (bytes == null || bytes.length <= 0)
                continue;

            String mac = "";

            for (int i = 0; i < bytes.length; i++) {
                // Each byte becomes two uppercase hex digits, with hyphens only between bytes.
                mac += String.format("%02X%s", bytes[i], (i < bytes.length - 1 ? "-" : ""));
            }

            macAddresses.add(mac);
        }

        // Sorting makes the result independent of interface enumeration order, so the same machine
        // yields the same string.
        Collections.sort(macAddresses);

        for (String macAddress : macAddresses) {
            if (macAddress != null)
                s += DIVIDER + macAddress;
        }

        return s;
    }

    /**
     * No sorting happens here, so to match getCurrentBase64String the addresses must be passed
     * already sorted and in the same hyphenated format; null entries are skipped.
     */
    public static String getBase64String(String computerName, String... macAddresses) throws IOException {
        String s = computerName + DIVIDER;

        for (String macAddress : macAddresses) {
            if (macAddress != null)
                s += DIVIDER + macAddress;
        }

        byte[] byteArray = s.getBytes("UTF-8");
        return Base64EncoderEx.encode(byteArray);
    }
}
