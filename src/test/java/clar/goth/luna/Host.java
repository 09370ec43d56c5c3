package clar.goth.luna;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Does the Android host's part for the start and the tests: creates and binds the services,
 * delivers started intents to them (IntentServices on their own worker threads), runs AsyncTasks,
 * and pumps the loopers until all is quiet. Media plays on Robolectric's MediaPlayer, which reports
 * every source as TRACK_MILLIS long unless a test says otherwise.
 */
public final class Host {
  static final int TRACK_MILLIS = 3000;

  final Application app = RuntimeEnvironment.getApplication();
  final Map<Class<?>, Service> services = new HashMap<>();
  final PausedExecutorService tasks = new PausedExecutorService();
  private int startId;

  public Host() {
    // Android starts each run with a new process; the broadcast manager must not keep receivers
    // of an earlier test's screens.
    try {
      Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
      instance.setAccessible(true);
      instance.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    ShadowPausedAsyncTask.overrideExecutor(tasks);
    ShadowMediaPlayer.setMediaInfoProvider(
        (DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
    shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    bindable(AudioService.class, "clar.goth.luna.audio.action.START", "clar.goth.luna.audio.action.PLAY");
    bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
  }

  /** Lets bindService reach the service for intents of these actions, as a bound service would. */
  private void bindable(Class<? extends Service> type, String... actions) {
    for (String action : actions) {
      Intent intent = new Intent(action, null, app, type);
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
          intent, new ComponentName(app, type), service(type).onBind(intent));
    }
  }

  /** The running instance of a service, created as Android would on its first use. */
  @SuppressWarnings("unchecked")
  public <T extends Service> T service(Class<T> type) {
    Service service = services.get(type);
    if (service == null) {
      service = Robolectric.buildService(type).create().get();
      services.put(type, service);
    }
    return (T) service;
  }

  /** Launches the screen as a launcher would, with the given extras, and lets it settle. */
  public ActivityController<Audio53572> launch(Intent extras) {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(app, Audio53572.class);
    if (extras != null) intent.putExtras(extras);
    ActivityController<Audio53572> controller = Robolectric.buildActivity(Audio53572.class, intent).setup();
    pump();
    return controller;
  }

  /** Runs started services, tasks and loopers until nothing is left to do. */
  public void pump() {
    for (int round = 0; round < 200; round++) {
      boolean busy = false;
      Intent intent;
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
        busy = true;
        try {
          Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
          service.onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
          throw new IllegalStateException(e);
        }
      }
      busy |= tasks.runAll() > 0;
      shadowOf(Looper.getMainLooper()).idle();
      for (Service service : services.values().toArray(new Service[0])) {
        if (service instanceof IntentService) {
          shadowOf(workerLooper(service)).idle();
          if (shadowOf(service).isStoppedBySelf() && !tasks.hasQueuedTasks()) {
            service.onDestroy();
            services.remove(service.getClass());
            busy = true;
          }
        }
      }
      shadowOf(Looper.getMainLooper()).idle();
      if (!busy && !tasks.hasQueuedTasks() && shadowOf(app).peekNextStartedService() == null) return;
    }
  }

  /** Lets the clock run on, then settles again. */
  public void advance(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    pump();
  }

  private static Looper workerLooper(Service service) {
    try {
      Field field = IntentService.class.getDeclaredField("mServiceLooper");
      field.setAccessible(true);
      return (Looper) field.get(service);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /** What the screen shows, as text: title, the list's rows, track title, times and the play/pause button. */
  public static String describe(Audio53572 activity) {
    StringBuilder out = new StringBuilder();
    out.append("title: ").append(activity.getSupportActionBar().getTitle()).append('\n');
    PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
    for (int i = 0; (adapter != null) && (i < adapter.getItemCount()); i++) {
      AudioItem item = adapter.getItem(i);
      out.append("row: ").append(item.title);
      if ((item.description != null) && (item.description.length() > 0)) out.append(" | ").append(item.description);
      out.append('\n');
    }
    out.append("track: ").append(text(activity.getWindow().getDecorView(), R.id.track_title)).append('\n');
    out.append("time: ").append(text(activity.getWindow().getDecorView(), R.id.time_current)).append(" / ")
        .append(text(activity.getWindow().getDecorView(), R.id.time_total)).append('\n');
    boolean playing = activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE;
    out.append("button: ").append(playing ? "pause" : "play").append('\n');
    return out.toString();
  }

  private static String text(View parent, int id) {
    TextView view = parent.findViewById(id);
    return (view != null) && (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "";
  }

  /**
   * Robolectric prepares a managed dialog only when it first creates it and keeps it out of the
   * saved state; Android prepares it on every showDialog and restores it after recreation.
   */
  @Implements(Activity.class)
  public static class ManagedDialogs extends ShadowActivity {
    @Override
    protected boolean showDialog(int id, Bundle args) {
      return reflector(Real.class, realActivity).showDialog(id, args);
    }

    @Override
    protected void removeDialog(int id) {
      reflector(Real.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface Real {
      @Direct
      boolean showDialog(int id, Bundle args);

      @Direct
      void removeDialog(int id);
    }
  }
}
