package com.mivorio.dev102374.app201319;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. Parcelable, as the audio service sends the current item in its
 * broadcasts and the list screen keeps the item whose info it fetches in its saved state.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        // A file under assets/<playlist folder>/.
        ASSET,
        // A file already on the device.
        FILE,
        // An http(s) file that can be streamed or downloaded.
        REMOTE,
        // An endless http stream, which cannot be downloaded.
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    static {
        EMPTY.uri = "";
    }

    public String uri;
    public String title;
    public String description;
    public String pubDate;
    public String author;
    public String channel;
    public String artist;
    public String album;
    public String year;
    // In seconds.
    public int duration;
    public Type type = Type.REMOTE;

    public AudioItem() {
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        pubDate = in.readString();
        author = in.readString();
        channel = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        duration = in.readInt();
        type = Type.valueOf(in.readString());
    }

    // A shared item that matches no track, for "nothing is playing".
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    // Plays from the device: a bundled asset or a file.
    public boolean isLocal() {
        return type == Type.ASSET || type == Type.FILE;
    }

    public boolean isDownloaded() {
        return type == Type.FILE;
    }

    public boolean isRemote() {
        return type == Type.REMOTE || type == Type.LIVE_STREAM;
    }

    public boolean isStreamOnly() {
        return type == Type.LIVE_STREAM;
    }

    public boolean isStreamed() {
        return type == Type.LIVE_STREAM;
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    // The same track, whatever its other fields: tracks are told apart by their uri.
    public boolean isSameAs(AudioItem other) {
        return other != null && ObjectUtils.areEqual(uri, other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(uri, other.uri)
                && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(pubDate, other.pubDate);
    }

    @Override
    public int hashCode() {
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (pubDate != null ? pubDate.hashCode() : 0);
        return result;
    }

    JSONObject toJson() throws JSONException {
        // put drops a key whose value is null, and fromJson reads a missing key back as null.
        JSONObject json = new JSONObject();
        json.put("uri", uri);
        json.put("title", title);
        json.put("description", description);
        json.put("pubDate", pubDate);
        json.put("author", author);
        json.put("channel", channel);
        json.put("artist", artist);
        json.put("album", album);
        json.put("year", year);
        json.put("duration", duration);
        json.put("type", type.name());
        return json;
    }

    static AudioItem fromJson(JSONObject json) {
        AudioItem item = new AudioItem();
        item.uri = json.optString("uri", null);
        item.title = json.optString("title", null);
        item.description = json.optString("description", null);
        item.pubDate = json.optString("pubDate", null);
        item.author = json.optString("author", null);
        item.channel = json.optString("channel", null);
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        item.duration = json.optInt("duration");
        item.type = Type.valueOf(json.optString("type", Type.REMOTE.name()));
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(pubDate);
        dest.writeString(author);
        dest.writeString(channel);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeInt(duration);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
