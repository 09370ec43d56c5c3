/*
 * Holds an ordered track list with a current track index (-1 for none) and the repeat and shuffle
 * modes; next() and previous() walk a play order that is either list order or a shuffled
 * permutation kept between calls. Builder gathers tracks, expands playlist-type entries by reading
 * M3U text from assets or over HTTP, and keeps a volatile state that another thread can set to
 * CANCELLED; build() returns null after a read error. PlaylistFile writes a playlist to a private
 * JSON file and reads it back. parse() works on the JSON kept by the last successful load(), so
 * load() must come first.
 */
package clar.goth.luna;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track and the play modes. Built with Builder, stored
 * and read back as JSON with PlaylistFile.
 */
public class Playlist {

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum CreationType { AUTOMATIC }

  /** MANUAL: the user skipped; COMPLETED: the track ended, so the repeat mode applies. */
  public enum AdvanceReason { MANUAL, COMPLETED }

  private static final String TAG = "Playlist";

  /** Kept by Builder(Context), so that a builder made from an id alone can still open assets. */
  private static Context appContext;

  public String id;
  public String source;
  public String volumeId;
  public String sublist;
  public String playlistName;
  public String description;
  public String folder;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
  CreationType creationType;
  String ownerClassName;

  /**
   * Filled only by Builder.build(), so it does not change after the playlist is built;
   * currentIndex and shuffleOrder hold indexes into it.
   */
  private final List<AudioItem> items = new ArrayList<AudioItem>();
  /**
   * Stays either -1 or a valid index, because every write goes through setCurrentIndex() or takes
   * a value from the play order.
   */
  private int currentIndex = -1;
  /** Play order in SHUFFLE mode, made by shuffle(). */
  private List<Integer> shuffleOrder;

  Playlist(String id, String source) {
    this.id = id;
    this.source = source;
  }

  public int size() {
    return items.size();
  }

  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public String getUri(int index) {
    AudioItem item = getItem(index);
    return (item != null) ? item.uri : null;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  /** An index outside the list leaves no current track. */
  public void setCurrentIndex(int index) {
    // For example, setCurrentIndex(5) on a three-track list sets -1.
    currentIndex = isValidIndex(index) ? index : -1;
  }

  public boolean isCurrentIndex(int index) {
    // The -1 check makes isCurrentIndex(-1) false even while no track is current.
    return (currentIndex != -1) && (index == currentIndex);
  }

  public boolean isValidIndex(int index) {
    return (index >= 0) && (index < items.size());
  }

  public int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); ++i) {
      // Returns the first match by AudioItem.isSameAs, so with duplicates the earlier index wins.
      if (items.get(i).isSameAs(item)) {
        return i;
      }
    }
    return -1;
  }

  public int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); ++i) {
      // TextUtils.equals counts two nulls as equal, so a null uri matches the first track whose
      // uri is null.
      if (TextUtils.equals(items.get(i).uri, uri)) {
        return i;
      }
    }
    return -1;
  }

  public boolean isSamePlaylist(Playlist other) {
    // Playlists match by id alone; two null ids count as the same playlist.
    return (other != null) && TextUtils.equals(id, other.id);
  }

  public boolean hasSameTracks(Playlist other) {
    // The size check comes first so that the loop can index both lists.
    if ((other == null) || (other.size() != size())) {
      return false;
    }
    for (int i = 0; i < items.size(); ++i) {
      if (!items.get(i).isSameAs(other.items.get(i))) {
        return false;
      }
    }
    return true;
  }

  /** Same playlist, same tracks and the same current track. */
  public boolean isEqualTo(Playlist other) {
    // currentIndex is compared raw, so two lists with no current track are equal on that point.
    return isSamePlaylist(other) && hasSameTracks(other) && (currentIndex == other.currentIndex);
  }

  public void shuffle() {
    // Always a fresh permutation of 0..size-1 from Collections.shuffle's default random source.
    List<Integer> order = listOrder();
    Collections.shuffle(order);
    shuffleOrder = order;
  }

  /** The track indexes in list order. */
  private List<Integer> listOrder() {
    List<Integer> order = new ArrayList<Integer>();
    for (int i = 0; i < items.size(); ++i) {
      order.add(i);
    }
    return order;
  }

  private List<Integer> playOrder() {
    if (shuffleMode == ShuffleMode.SHUFFLE) {
      // The permutation is made on first use in SHUFFLE mode and then kept, so next() and
      // previous() walk one stable order; a new one is made only when its size no longer matches
      // the list.
      if ((shuffleOrder == null) || (shuffleOrder.size() != items.size())) {
        shuffle();
      }
      return shuffleOrder;
    }
    // A new list on each call, so callers can't change a stored order.
    return listOrder();
  }

  /**
   * Moves to the next track of the play order. A completed track stays current under ONE_TRACK,
   * and after the last one the list wraps under ALL_TRACKS but ends (false) under OFF.
   */
  public boolean next(AdvanceReason reason) {
    // Needed because the steps below call order.get(0), which would throw on an empty list.
    if (items.isEmpty()) {
      return false;
    }
    List<Integer> order = playOrder();
    // Gives -1 when there is no current track or it is not in the order.
    int position = order.indexOf(currentIndex);
    boolean completed = (reason == AdvanceReason.COMPLETED);
    if (position == -1) {
      currentIndex = order.get(0);
    } else if (completed && (repeatMode == RepeatMode.ONE_TRACK)) {
      return true;
    } else if (position < order.size() - 1) {
      currentIndex = order.get(position + 1);
    } else if (completed && (repeatMode == RepeatMode.OFF)) {
      return false;
    } else {
      currentIndex = order.get(0);
    }
    return true;
  }

  /** Moves back one track of the play order, from the first to the last. */
  public boolean previous() {
    if (items.isEmpty()) {
      return false;
    }
    List<Integer> order = playOrder();
    int position = order.indexOf(currentIndex);
    // A position of 0 or -1 goes to the last entry: with order [2,0,1] and current track 2, the
    // position is 0, so track 1 becomes current.
    currentIndex = order.get((position > 0) ? position - 1 : order.size() - 1);
    return true;
  }

  /** True when a track entry of the arrays is a playlist (M3U) to expand. */
  public static boolean isExpandable(Context context, int typesRes, int filesRes) {
    Resources res = context.getResources();
    String[] types = res.getStringArray(typesRes);
    String[] files = res.getStringArray(filesRes);
    // The loop is bounded by both arrays, but only the types are examined.
    for (int i = 0; (i < types.length) && (i < files.length); ++i) {
      if (AudioItem.Type.fromString(types[i]) == AudioItem.Type.PLAYLIST) {
        return true;
      }
    }
    return false;
  }

  /** Called before the player's playlist is replaced by another. */
  public static void onReplaceQueue() {
    Log.d(TAG, "Replacing the player's queue");
  }

  /**
   * Closes the stream in every case, including when reading fails.
   */
  static String readAll(InputStream in) throws IOException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, n);
      }
      // Decodes only after every byte has been read, so a multi-byte UTF-8 character split between
      // two reads still decodes whole.
      return out.toString("UTF-8");
    } finally {
      in.close();
    }
  }

  /**
   * Makes a playlist. addTracks turns each `playlist` entry (an M3U asset or http(s) url) into the
   * tracks it lists; build() gives null when one of them could not be read.
   */
  public static class Builder {
    public String id;
    public CreationType creationType = CreationType.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    public String volumeId;
    public String sublist;
    public String playlistName;
    public String description;

    private final String source;
    private final Context context;
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Volatile so that cancel() on another thread is seen by the loops in addTracks and
     * addPlaylistTracks. It moves QUEUED, then EXPANDING, then ERROR, CANCELLED or DONE.
     */
    private volatile PlaylistFile.State state = PlaylistFile.State.QUEUED;

    public Builder(Context context) {
      Context app = context.getApplicationContext();
      // The application context is kept when there is one, so the static field does not hold on to
      // an activity; otherwise the given context is used.
      this.context = (app != null) ? app : context;
      this.source = null;
      // Each Builder(Context) overwrites the shared static, so the latest one decides what later
      // id-only builders use.
      appContext = this.context;
    }

    public Builder(String id, String source) {
      this.id = id;
      this.source = source;
      // Null when no Builder(Context) has been made in this process, and then any asset playlist
      // entry fails with IOException.
      this.context = appContext;
    }

    public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
      Resources res = context.getResources();
      return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
          res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
    }

    /** Stops at a cancel or at the first playlist entry that cannot be read. */
    public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
      // Only QUEUED moves to EXPANDING, so after ERROR or CANCELLED another addTracks call adds
      // nothing; while EXPANDING, a further call keeps appending.
      if (state == PlaylistFile.State.QUEUED) {
        state = PlaylistFile.State.EXPANDING;
      }
      // titles, descriptions and types are read by the index of files, so each must be at least as
      // long as files.
      for (int i = 0; (i < files.length) && (state == PlaylistFile.State.EXPANDING); ++i) {
        AudioItem.Type type = AudioItem.Type.fromString(types[i]);
        if (type == AudioItem.Type.PLAYLIST) {
          try {
            addPlaylistTracks(files[i], titles[i]);
          } catch (IOException e) {
            Log.w(TAG, "Cannot read playlist " + files[i], e);
            // A cancel is not overwritten by ERROR, so a cancelled builder still builds. Tracks
            // added before the failure stay in items.
            if (state != PlaylistFile.State.CANCELLED) {
              state = PlaylistFile.State.ERROR;
            }
          }
        } else {
          items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
        }
      }
      return this;
    }

    /** Reads an M3U: `#EXTINF:<secs>,<title>` names the entry on the line after it. */
    private void addPlaylistTracks(String uri, String listTitle) throws IOException {
      // Remote lists are read over HTTP; any other uri is treated as an asset path.
      boolean remote = AudioItem.isHttp(uri);
      HttpURLConnection connection = null;
      InputStream in;
      if (remote) {
        connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        in = connection.getInputStream();
      } else if (context != null) {
        in = context.getAssets().open(uri);
      } else {
        throw new IOException("No context to open " + uri);
      }
      try {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String title = null;
        // Cancellation is checked before each line, so a long list stops partway and keeps the
        // tracks read so far.
        for (String line; ((line = reader.readLine()) != null) && !isCancelled(); ) {
          line = line.trim();
          if (line.startsWith("#EXTINF:")) {
            // For example, "#EXTINF:215,Song A" gives "Song A". With no comma, indexOf is -1 and
            // the whole line becomes the title.
            title = line.substring(line.indexOf(',') + 1).trim();
          } else if ((line.length() > 0) && !line.startsWith("#")) {
            // Entries of a remote list are relative to its url.
            String entry = remote ? new URL(new URL(uri), line).toString() : line;
            if (TextUtils.isEmpty(title)) {
              // Without an #EXTINF title, the last path segment is used: "dir/b.mp3" gives
              // "b.mp3".
              title = entry.substring(entry.lastIndexOf('/') + 1);
            }
            // The entry's description is the title of the list it came from, and its type comes
            // from the entry text.
            items.add(new AudioItem(entry, title, listTitle, AudioItem.Type.fromString(entry)));
            // Reset so that an #EXTINF title names only the entry right after it.
            title = null;
          }
        }
      } finally {
        in.close();
        if (connection != null) {
          connection.disconnect();
        }
      }
    }

    public Playlist build() {
      if (state == PlaylistFile.State.ERROR) {
        // ERROR gives null, but CANCELLED still builds the tracks gathered so far.
        return null;
      }
      if (state != PlaylistFile.State.CANCELLED) {
        state = PlaylistFile.State.DONE;
      }
      Playlist playlist = new Playlist(id, source);
      playlist.creationType = creationType;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.ownerClassName = ownerClassName;
      playlist.volumeId = volumeId;
      playlist.sublist = sublist;
      playlist.playlistName = playlistName;
      playlist.description = description;
      // The tracks are copied into the playlist's own list, so later changes to the builder's list
      // do not reach it.
      playlist.items.addAll(items);
      return playlist;
    }

    public void cancel() {
      state = PlaylistFile.State.CANCELLED;
    }

    public boolean isCancelled() {
      return state == PlaylistFile.State.CANCELLED;
    }

    public boolean isExpanding() {
      return state == PlaylistFile.State.EXPANDING;
    }

    public boolean isQueued() {
      return state == PlaylistFile.State.QUEUED;
    }
  }

  /**
   * A playlist stored as JSON in the app's files dir, with the time it was saved (`timestamp`).
   * `state` may be set to CANCELLED from another thread while it loads.
   */
  public static class PlaylistFile {
    public enum State { QUEUED, LOADING, EXPANDING, SAVING, DONE, CANCELLED, ERROR }

    /**
     * Volatile for the same reason as Builder's state: another thread may set CANCELLED.
     */
    public volatile State state = State.QUEUED;
    public long timestamp;
    private Playlist playlist;
    private JSONObject json;

    public PlaylistFile() {
    }

    public PlaylistFile(Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * Keeps CANCELLED, so a cancel made during a load or save is not replaced by the end state.
     */
    private void finish(State end) {
      if (state != State.CANCELLED) {
        state = end;
      }
    }

    /** Reads the file; FileNotFoundException when there is none. */
    public void load(Context context, String name) throws IOException {
      state = State.LOADING;
      try {
        // openFileInput throws FileNotFoundException when the file is missing; it leaves the state
        // ERROR and is thrown again below.
        json = new JSONObject(readAll(context.openFileInput(name)));
        timestamp = json.getLong("timestamp");
        finish(State.DONE);
      } catch (JSONException e) {
        finish(State.ERROR);
        // JSON errors are wrapped, so callers handle IOException only.
        throw new IOException(e);
      } catch (IOException e) {
        finish(State.ERROR);
        throw e;
      }
    }

    /** The playlist of the file last loaded. */
    public Playlist parse(Context context) throws IOException {
      try {
        Builder builder = new Builder(context);
        builder.id = string(json, "id");
        builder.volumeId = string(json, "volumeId");
        builder.sublist = string(json, "sublist");
        builder.playlistName = string(json, "playlistName");
        builder.description = string(json, "description");
        builder.ownerClassName = string(json, "ownerClassName");
        // A missing key throws JSONException and an unknown enum name throws
        // IllegalArgumentException; the catch below wraps both as IOException.
        builder.creationType = CreationType.valueOf(json.getString("creationType"));
        builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); ++i) {
          JSONObject track = tracks.getJSONObject(i);
          AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
              string(track, "description"), AudioItem.Type.valueOf(track.getString("type")));
          item.artist = string(track, "artist");
          item.album = string(track, "album");
          item.year = string(track, "year");
          builder.items.add(item);
        }
        // The builder is fresh and never expanded, so its state is QUEUED and build() cannot
        // return null here.
        Playlist result = builder.build();
        // Set on the result because Builder(Context) has a null source and Builder has no folder
        // field.
        result.source = string(json, "source");
        result.folder = string(json, "folder");
        result.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
        // Goes through the range check, so a stored index past the end of the restored list
        // becomes -1.
        result.setCurrentIndex(json.getInt("currentIndex"));
        return result;
      } catch (JSONException | IllegalArgumentException e) {
        throw new IOException(e);
      }
    }

    private static String string(JSONObject object, String key) {
      // isNull is true for a missing key and for JSON null, so a field stored without a value
      // reads back as null rather than "null".
      return object.isNull(key) ? null : object.optString(key);
    }

    public void save(Context context, String name) throws IOException {
      state = State.SAVING;
      // The time is taken before writing, so a failed save still changes timestamp.
      timestamp = System.currentTimeMillis();
      try {
        JSONObject object = new JSONObject();
        object.put("timestamp", timestamp);
        object.put("id", playlist.id);
        object.put("source", playlist.source);
        object.put("volumeId", playlist.volumeId);
        object.put("sublist", playlist.sublist);
        object.put("playlistName", playlist.playlistName);
        object.put("description", playlist.description);
        object.put("folder", playlist.folder);
        object.put("ownerClassName", playlist.ownerClassName);
        // Enums are stored by name and read back by valueOf in parse().
        object.put("creationType", String.valueOf(playlist.creationType));
        object.put("repeatMode", String.valueOf(playlist.repeatMode));
        object.put("shuffleMode", String.valueOf(playlist.shuffleMode));
        // Stored raw, -1 included; parse() checks the range again on load.
        object.put("currentIndex", playlist.currentIndex);
        object.put("playerState", String.valueOf(playlist.playerState));
        JSONArray tracks = new JSONArray();
        for (AudioItem item : playlist.items) {
          JSONObject track = new JSONObject();
          track.put("uri", item.uri);
          track.put("title", item.title);
          track.put("description", item.description);
          track.put("artist", item.artist);
          track.put("album", item.album);
          track.put("year", item.year);
          track.put("type", item.type.name());
          tracks.put(track);
        }
        object.put("items", tracks);
        // MODE_PRIVATE replaces any earlier file of that name.
        OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
          out.write(object.toString().getBytes("UTF-8"));
        } finally {
          out.close();
        }
        finish(State.DONE);
      } catch (JSONException e) {
        finish(State.ERROR);
        throw new IOException(e);
      } catch (IOException e) {
        finish(State.ERROR);
        throw e;
      }
    }

    public boolean isCancelled() {
      return state == State.CANCELLED;
    }

    public boolean hasError() {
      return state == State.ERROR;
    }

    public boolean isLoadingOrQueued() {
      // A file not yet started counts as loading; isSavingOrQueued treats QUEUED the same way.
      return (state == State.LOADING) || (state == State.QUEUED);
    }

    public boolean isSavingOrQueued() {
      return (state == State.SAVING) || (state == State.QUEUED);
    }
  }
}
