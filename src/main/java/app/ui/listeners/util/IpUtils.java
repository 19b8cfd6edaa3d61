/*
 * Checks dotted IPv4 strings against one precompiled pattern.
 */
package app.ui.listeners.util;

import java.util.regex.Pattern;

/**
 * IP address checks
 */
public final class IpUtils {

    /**
     * One part with no leading zeros: "7" and "250" match, "07" and "256" do not.
     */
    private static final String PART = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";
    private static final Pattern IPV4 = Pattern.compile(PART + "(\\." + PART + "){3}");

    /**
     * @return true only for a dotted IPv4 address: four parts of 0-255
     */
    public static boolean checkIp(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }
}
