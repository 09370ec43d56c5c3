package clar.goth.luna;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the subclass's content and the action bar; once the
 * subclass has built its views, the toolbar colour (the theme's colorPrimary) and a readable text
 * colour go to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      if (!isToolbarEnabled()) {
        actionBar.hide();
      }
      // Up is offered only when a parent screen exists.
      actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    int color = ThemeAttrs.getColor(this, R.attr.colorPrimary);
    onToolbarSwatchReady(color, ThemeAttrs.getContrastColor(color));
  }

  @Override
  public boolean onSupportNavigateUp() {
    finish();
    return true;
  }

  protected void setToolbarTitle(int resId) {
    setTitle(resId);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(resId);
    }
  }

  /**
   * Called by the subclass's onCreateOptionsMenu after it has inflated its items. This base adds
   * none of its own (addItems is unused); true lets the menu show.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
    return true;
  }

  /**
   * Hook for loading ads after the content. The ad service is a stand-in (stubs/AdHelper) that
   * shows none, so nothing schedules a delayed load here.
   */
  public void onDelayedAdLoad() {
  }

  /** Sets the layout; called from onCreate. */
  protected abstract void setContentView();

  protected abstract void onToolbarSwatchReady(int color, int textColor);

  protected abstract String getActivityTypeForAnalytics();

  protected abstract String getActivityTitleForAnalytics();

  /** Class names of the screens Up may lead to. */
  public abstract String[] getParentClassNamesArray();

  protected abstract boolean isParentReachable();

  protected abstract boolean getHandleCustomWindowColor();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isToolbarEnabled();
}
