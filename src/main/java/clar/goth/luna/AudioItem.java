package clar.goth.luna;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is (uri, read by type) and what to show for it.
 */
public class AudioItem implements Parcelable {

  public enum Type {
    ASSET, URL, STREAM, PLAYLIST;

    public boolean isLiveStream() {
      return this == STREAM;
    }

    /**
     * Reads a track type as written in the track types array. Anything else is taken for a uri:
     * URL for http(s), ASSET otherwise.
     */
    public static Type fromString(String s) {
      for (Type type : values()) {
        if (type.name().equalsIgnoreCase(s)) {
          return type;
        }
      }
      return isHttp(s) ? URL : ASSET;
    }
  }

  public String uri;
  public String title;
  public String description;
  public String artist;
  public String album;
  public String year;
  public Type type;

  public AudioItem(String uri, String title, String description, Type type) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  public static AudioItem empty() {
    return new AudioItem("", "", "", Type.ASSET);
  }

  static boolean isHttp(String uri) {
    return (uri != null) && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
  }

  public boolean isAsset() {
    return type == Type.ASSET;
  }

  /** Where an asset track is: relative to the playlist folder when one is set. */
  String assetPath(String folder) {
    return ((folder != null) && (folder.length() > 0)) ? folder + "/" + uri : uri;
  }

  /** A remote file that can be fetched whole; live streams are not. */
  public boolean isDownloadable() {
    return (type == Type.URL) && isHttp(uri);
  }

  public boolean isShareable() {
    return isHttp(uri);
  }

  public boolean isSameAs(AudioItem other) {
    return (other != null) && (type == other.type) && TextUtils.equals(uri, other.uri)
        && TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description);
  }

  public static boolean isSame(AudioItem a, AudioItem b) {
    return (a == b) || ((a != null) && a.isSameAs(b));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(type.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      item.type = Type.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
