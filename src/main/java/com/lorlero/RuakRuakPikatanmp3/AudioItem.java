/*
 * Describes a track and how it travels between components: TrackType decides where the player
 * reads it and whether it may be cached, and matches compares tracks by type and uri. The item is
 * passed as a Parcel and stored as JSON, each written and read field by field.
 */
package com.lorlero.RuakRuakPikatanmp3;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: a bundled asset (its uri is relative to the playlist folder), a remote
 * file or a live stream. The type comes from the screen's track_types array.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM;

        /**
         * "stream" marks a live stream and "remote" a file on a server; anything else is a
         * bundled asset.
         */
        static TrackType parse(String name) {
            // Matching ignores case, so "Stream" or "REMOTE" count; null or an unknown word such
            // as "mp3" falls through to ASSET.
            if ("stream".equalsIgnoreCase(name)) {
                return LIVE_STREAM;
            }
            if ("remote".equalsIgnoreCase(name)) {
                return REMOTE;
            }
            return ASSET;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * empty() hands out this one shared instance each time.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String title, String uri, String description, TrackType type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    /**
     * Fields are read in the order writeToParcel writes them; the type travels as its enum name.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        uri = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // A null a gives false, and matches gives false for a null b, so two nulls are not the
        // same track.
        return a != null && a.matches(b);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        // True for live streams too, since they, like remote files, are read from a URI.
        return type != TrackType.ASSET;
    }

    /**
     * Only remote files can be downloaded to the cache; a live stream never ends.
     */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /**
     * Two items match when they name the same track of the same type.
     */
    public boolean matches(AudioItem other) {
        // Titles and other fields are not compared, and an item whose uri is null matches nothing,
        // not even itself.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("uri", uri);
        json.put("description", description);
        json.put("artist", artist);
        json.put("album", album);
        json.put("year", year);
        // Stored by enum name such as "LIVE_STREAM", not the words parse accepts, so fromJson
        // reads it back with valueOf.
        json.put("type", type.name());
        return json;
    }

    static AudioItem fromJson(JSONObject json) {
        // JSONObject.put drops a key whose value is null, and optString's null fallback turns the
        // missing key back into null, so null fields survive the round trip. A missing type means
        // ASSET, while an unknown one makes valueOf throw IllegalArgumentException.
        AudioItem item = new AudioItem(json.optString("title", null), json.optString("uri", null),
                json.optString("description", null), TrackType.valueOf(json.optString("type", TrackType.ASSET.name())));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
