package com.fenvetor.radioadultcontemporary;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Status of a Shoutcast server, read from its /7.html page: one line
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
final class TrackInfo2 {
    // Stands for "not queried": the activities compare it by identity and show no status for it.
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(?:</body>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public final int currentListeners;
    // 0 = offline, anything else = online
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    // kbit/s
    public final int bitrate;
    private final String songTitle;

    TrackInfo2(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The title the server is playing, never null. */
    public String getSongTitle() {
        return songTitle;
    }

    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /**
     * Parses a /7.html reply: the text between the body tags (or the whole reply when it has none)
     * holds seven comma-separated fields, the title last (it may hold commas itself, and the
     * server escapes it as HTML).
     * Returns null for anything else.
     */
    public static TrackInfo2 parseReceivedData(String data) {
        if (data == null) {
            return null;
        }
        Matcher body = BODY.matcher(data);
        String[] fields = (body.find() ? body.group(1) : data).trim().split(",", 7);
        if (fields.length != 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackInfo2(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                        .replace("&amp;", "&"));
    }
}
