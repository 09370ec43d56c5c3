package clar.goth.luna;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the files at the given paths off the UI thread and reports whether all went. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

  public interface Callback {
    void onDeleted(boolean deleted);
  }

  private final Callback callback;

  public DeleteFileTask(Callback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean deleted = true;
    for (String path : paths) {
      deleted &= new File(path).delete();
    }
    return deleted;
  }

  @Override
  protected void onPostExecute(Boolean deleted) {
    if (callback != null) {
      callback.onDeleted(deleted);
    }
  }
}
