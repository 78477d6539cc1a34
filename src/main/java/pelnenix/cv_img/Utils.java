/*
 * Reads the device's network interfaces to give one IP address and one hardware address as
 * strings. Both methods return "" whenever nothing fits or the lookup throws.
 */
package pelnenix.cv_img;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class Utils {

    // pierwszy adres urządzenia poza pętlą zwrotną (IPv4 gdy useIPv4), "" gdy brak
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    // Returns the first non-loopback address, in interface order, whose family
                    // matches: IPv4 when useIPv4 is true, otherwise any non-IPv4 address.
                    if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
        }
        return "";
    }

    // MAC podanego interfejsu (lub pierwszego, który ją ma, gdy null): cyfry szesnastkowe bez separatorów, "" gdy brak
    public static String getMACAddress(String interfaceName) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (interfaceName != null && !intf.getName().equalsIgnoreCase(interfaceName)) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null || mac.length == 0) continue;
                StringBuilder buf = new StringBuilder();
                // "%02X" gives two uppercase hex digits per byte, negative bytes included (-1
                // becomes "FF"), so a six-byte address gives 12 characters.
                for (byte b : mac) buf.append(String.format("%02X", b));
                return buf.toString();
            }
        } catch (Exception e) {
        }
        return "";
    }
}
