package com.valtevo.me.shared.constants;

/**
 * The time zones that events (extension field 14) and social data ("tz") name by index. The
 * server uses the same table. -1 means not set.
 */
public class TimeZones {

    private static final String[] ZONES = {
        "UTC", "Europe/London", "Europe/Berlin", "Europe/Paris", "Europe/Madrid", "Europe/Rome",
        "Europe/Vienna", "Europe/Zurich", "Europe/Amsterdam", "Europe/Brussels", "Europe/Stockholm",
        "Europe/Warsaw", "Europe/Prague", "Europe/Athens", "Europe/Helsinki", "Europe/Istanbul",
        "Europe/Moscow", "America/New_York", "America/Chicago", "America/Denver",
        "America/Los_Angeles", "America/Anchorage", "Pacific/Honolulu", "America/Toronto",
        "America/Mexico_City", "America/Sao_Paulo", "America/Buenos_Aires", "Africa/Cairo",
        "Africa/Johannesburg", "Asia/Dubai", "Asia/Kolkata", "Asia/Bangkok", "Asia/Shanghai",
        "Asia/Hong_Kong", "Asia/Singapore", "Asia/Tokyo", "Asia/Seoul", "Australia/Perth",
        "Australia/Sydney", "Pacific/Auckland"
    };

    /**
     * Returns the time zone id for the index, or null when it is not set (-1) or unknown; callers
     * then use the device's zone.
     */
    public static String getTimeZone(short index) {
        return index >= 0 && index < ZONES.length ? ZONES[index] : null;
    }
}
