/*
 * An immutable snapshot of one parsed status line; HtmlFetchTask builds it from the page's fields,
 * and none() returns one shared instance with every count 0 and an empty song.
 */
package com.lorlero.RuakRuakPikatanmp3;

/**
 * A live stream's status as its server's 7.html page gives it. none() stands for "no status" and
 * is compared by identity.
 */
public class LoadResult {

    private static final LoadResult NONE = new LoadResult(0, 0, 0, 0, 0, 0, "");

    /** 1 while the station is on the air, else 0. */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbps. */
    public final int bitrate;
    private final String streamName;

    /**
     * The parameter order follows the 7.html line, not the field order: current, online, peak,
     * max, unique, bitrate, song.
     */
    LoadResult(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
               int bitrate, String streamName) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamName = streamName;
    }

    public static LoadResult none() {
        // A parsed line of all zeros is still a different object, so only identity tells it apart
        // from none().
        return NONE;
    }

    /**
     * The song playing, as the station names it; never null, "" when the page gives none.
     */
    public String getStreamName() {
        return streamName;
    }
}
