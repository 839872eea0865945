/*
 * Builds the background for a weather pager from the weather condition of its pages and hands it
 * to a subclass through backgroundChanged. Every pager callback is passed on to a
 * SwipeDirectionDetector. While the user drags, the base page's background is cross-faded with its
 * neighbour's in the swipe direction, weighted by the scroll offset. Once the pager goes idle, a
 * single drawable for the current page is posted. currentItem is the shared base page, re-read
 * from the pager on idle, on an offset jump and whenever the settled background is set.
 */
package com.welrovik.ultraweather.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.graphics.drawable.DrawableWrapper;
import android.util.Log;

import com.welrovik.ultraweather.R;

public abstract class BackgroundChangeEvaluatorListener implements ViewPager.OnPageChangeListener {


  private static final String TAG = "logd";
  private final Context context;
  private final SwipeDirectionDetector directionDetector;
  private final WeatherPagerAdapter adapter;
  private ViewPager viewPager;
  /**
   * Page whose background is the starting, fully visible layer of the blend.
   */
  private int currentItem;
  /**
   * Offset from the previous scroll callback, used only to notice a jump.
   */
  private float prevOffset;

  public BackgroundChangeEvaluatorListener(ViewPager viewPager) {
    context = viewPager.getContext();
    this.viewPager = viewPager;
    // The pager's adapter must already be set and be a WeatherPagerAdapter for this cast; its
    // background names and page count drive every lookup here.
    adapter = (WeatherPagerAdapter) viewPager.getAdapter();
    currentItem = viewPager.getCurrentItem();
    directionDetector = new SwipeDirectionDetector();
    // Posted, so backgroundChanged first runs after this constructor and any subclass constructor
    // have returned.
    updateBackground();
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    directionDetector.onPageScrolled(position, positionOffset, positionOffsetPixels);
    // A change of more than 0.4 between two callbacks, such as 0.97 followed by 0.01, means the
    // offset wrapped past a page boundary, so the base page is read again from the pager.
    if (Math.abs(prevOffset - positionOffset) > 0.4) {
      currentItem = viewPager.getCurrentItem();
    }
    prevOffset = positionOffset;
    // An offset of exactly 0 means a page is fully in view; no blend is built, and the idle
    // callback delivers the settled background.
    if (positionOffset > 0)
      updateBackground(positionOffset);
  }

  @Override
  public void onPageSelected(int position) {
    directionDetector.onPageSelected(position);
  }

  @Override
  public void onPageScrollStateChanged(int state) {
    directionDetector.onPageScrollStateChanged(state);
    if (state == ViewPager.SCROLL_STATE_IDLE) {
      currentItem = viewPager.getCurrentItem();
      updateBackground();
    }
  }

  /**
   * For a right swipe the neighbour is the next page and its weight is the offset. For a left
   * swipe it is the previous page and its weight is 1 - offset, because the offset is measured
   * from the left-hand page. Example: base page 2, left swipe, offset 0.3 gives page 1 with weight
   * 0.7, so the base layer gets alpha 76 and the neighbour 178. With no direction, the page blends
   * with itself.
   */
  private void updateBackground(float positionOffset) {
    int currentBackgroundRes, nextBackgroundRes;
    currentBackgroundRes = getBackground(adapter.getBackgroundName(currentItem));

    int nextPage = currentItem;
    float value = positionOffset;
    if (directionDetector.getDirection() == SwipeDirectionDetector.Direction.RIGHT) {
      nextPage = currentItem + 1;
    } else if (directionDetector.getDirection() == SwipeDirectionDetector.Direction.LEFT) {
      nextPage = currentItem - 1;
      value = 1f - positionOffset;
    }
    // Clamping keeps the neighbour in range, so at either end the edge page blends with its own
    // background.
    nextPage = Math.max(0, nextPage);
    nextPage = Math.min(adapter.getCount() - 1, nextPage);

    nextBackgroundRes = getBackground(adapter.getBackgroundName(nextPage));

    // mutate() gives each layer its own state, so setting alpha here does not change other
    // drawables loaded from the same resource.
    Drawable currentLayer = new DrawableWrapper(context.getResources().getDrawable(currentBackgroundRes).mutate());
    Drawable nextLayer = new DrawableWrapper(context.getResources().getDrawable(nextBackgroundRes).mutate());
    Drawable[] layers = {currentLayer, nextLayer};
    LayerDrawable layerDrawable = new LayerDrawable(layers);
    // The two alphas add up to about 255, so the mix stays opaque.
    currentLayer.setAlpha((int) ((1 - value) * 255));
    nextLayer.setAlpha((int) (255 * value));

    backgroundChanged(layerDrawable);


  }

  /**
   * The Handler binds to the calling thread's looper, so this must be called on a thread that has
   * one; the work runs on a later pass of that looper.
   */
  public void updateBackground() {
    new Handler().post(() -> setCurrentBackground());
  }

  final void setCurrentBackground() {
    // A page chosen with setCurrentItem(item, false) fires no swipe callback, so the settled
    // background is taken from the pager's own current page.
    currentItem = viewPager.getCurrentItem();
    int currentBackgroundRes = getBackground(adapter.getBackgroundName(currentItem));
    backgroundChanged(context.getResources().getDrawable(currentBackgroundRes));
  }

  /**
   * called after calculating new background (after every scrolling)
   *
   * @param drawable new background drawable
   */
  public abstract void backgroundChanged(Drawable drawable);

  /**
   * Maps a condition name to a background drawable. Fog and hazy share one image, as do
   * chancesleet and sleet. Any other name, the empty one included, gets background_main, and only
   * a non-empty unknown name is logged.
   */
  private int getBackground(String type) {
    int res;
    switch (type) {
      case "chancerain":
        res = R.drawable.background_chancerain;
        break;
      case "chanceflurries":
        res = R.drawable.background_chanceflurrience;
        break;
      case "chancesleet":
        res = R.drawable.background_sleet;
        break;
      case "chancesnow":
        res = R.drawable.background_chancesnow;
        break;
      case "chancetstorms":
        res = R.drawable.background_chancestorm;
        break;
      case "clear":
        res = R.drawable.background_clear;
        break;
      case "cloudy":
        res = R.drawable.background_cloudy;
        break;
      case "flurries":
        res = R.drawable.background_flurries;
        break;
      case "fog":
        res = R.drawable.background_hazy;
        break;
      case "hazy":
        res = R.drawable.background_hazy;
        break;
      case "mostlycloudy":
        res = R.drawable.background_mostlycloudy;
        break;
      case "mostlysunny":
        res = R.drawable.background_mostlysunny;
        break;
      case "partlycloudy":
        res = R.drawable.background_partlycloudy;
        break;
      case "partlysunny":
        res = R.drawable.background_partlysunny;
        break;
      case "rain":
        res = R.drawable.background_rain;
        break;
      case "sleet":
        res = R.drawable.background_sleet;
        break;
      case "snow":
        res = R.drawable.background_snow;
        break;
      case "sunny":
        res = R.drawable.background_sunny;
        break;
      case "tstorms":
        res = R.drawable.background_storms;
        break;
      default:
        if (type != null && !type.isEmpty()) {
          Log.d(TAG, "getBackground: warning, not found for: " + type);
        }
        res = R.drawable.background_main;
        break;
    }

    return res;
  }
}
