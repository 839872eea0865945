/*
 * Feeds a ViewPager with WeatherFragment pages, one per WeatherModel, and keeps the models and the
 * fragments as parallel lists indexed by page. The pager calls instantiateItem and destroyItem
 * between its update start and finishUpdate. Those calls are gathered into one FragmentTransaction
 * that finishUpdate commits and runs at once. update() replaces the models and pushes the new data
 * into live fragments in place. saveState and restoreState carry the fragment references across
 * recreation, so restored fragments are reused.
 */
package com.welrovik.ultraweather.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.welrovik.ultraweather.fragments.WeatherFragment;
import com.welrovik.ultraweather.models.Current;
import com.welrovik.ultraweather.models.WeatherModel;

import java.util.ArrayList;
import java.util.List;

/**
 * One WeatherFragment page per model. The fragments are framework fragments, so the transactions
 * are done here on the given FragmentManager: a page's fragment is added when the pager needs it
 * and removed when the pager lets it go, and each batch is committed in finishUpdate.
 */
public class WeatherPagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    /**
     * The open transaction of the current batch, null between batches. instantiateItem or
     * destroyItem creates it on first need.
     */
    private FragmentTransaction currentTransaction;
    /**
     * The page being shown. Only it has its menu visible and its user-visible hint set to true.
     */
    private Fragment currentPrimaryItem;

    private List<WeatherModel> models = new ArrayList<>();
    /**
     * Live fragments by page index; null where the pager holds no page.
     */
    private List<WeatherFragment> fragments = new ArrayList<>();

    public WeatherPagerAdapter(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    /**
     * Takes the new list and refreshes the pages that stay. Pages past the end of the new list are
     * dropped by getItemPosition when the pager re-reads the adapter.
     */
    public void update(List<WeatherModel> weatherModels) {
        // Copied, so later changes to the caller's list do not reach the pager until update is
        // called again.
        models = new ArrayList<>(weatherModels);

        // Walks only the indices both lists have. Example: with 3 fragments and 2 new models,
        // pages 0 and 1 are refreshed. Fragment 2 is left for getItemPosition to drop.
        for (int i = 0; i < fragments.size() && i < models.size(); i++) {
            WeatherFragment fragment = fragments.get(i);
            if (fragment != null) {
                WeatherModel model = models.get(i);
                // The fragment reads its model from the arguments when its layout is bound, so they
                // must hold the new model too.
                Bundle args = fragment.getArguments();
                if (args != null) {
                    args.putParcelable("bundle.weather", model);
                }
                fragment.update(model);
            }
        }

        // Makes the pager read getCount again and ask getItemPosition about each live fragment.
        notifyDataSetChanged();
    }

    /**
     * The fragment of a page, or null when the pager holds no fragment there.
     */
    public WeatherFragment get(int position) {
        return position >= 0 && position < fragments.size() ? fragments.get(position) : null;
    }

    public WeatherModel getModel(int position) {
        return position >= 0 && position < models.size() ? models.get(position) : null;
    }

    /**
     * The current condition name of a page, never null: "" for a position out of range or a model
     * without a current reading.
     */
    public String getBackgroundName(int position) {
        WeatherModel model = getModel(position);
        if (model == null) {
            return "";
        }

        Current current = model.getCurrent();
        String name = current == null ? null : current.getIcon();
        return name == null ? "" : name;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A fragment already held for the page, including one brought back by restoreState, is
        // returned without a new transaction.
        if (position < fragments.size()) {
            WeatherFragment fragment = fragments.get(position);
            if (fragment != null) {
                return fragment;
            }
        }

        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        // The position must be below getCount, or models.get throws.
        WeatherFragment fragment = WeatherFragment.newInstance(models.get(position));
        // Kept hidden until setPrimaryItem picks it as the shown page.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);

        // Pads with nulls up to the position. Example: with size 1 and position 3, nulls are added
        // at 1, 2 and 3, then slot 3 is set.
        while (fragments.size() <= position) {
            fragments.add(null);
        }
        fragments.set(position, fragment);
        // Placed into the pager's container by its id; the add takes effect in finishUpdate.
        currentTransaction.add(container.getId(), fragment);

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;

        if (currentTransaction == null) {
            currentTransaction = fragmentManager.beginTransaction();
        }

        int index = fragments.indexOf(fragment);
        if (index != -1) {
            // Clearing the slot makes the next instantiateItem for this page create a fresh
            // fragment.
            fragments.set(index, null);
        }

        // Removed rather than detached, so the fragment and its view are discarded.
        currentTransaction.remove(fragment);
    }

    /**
     * A fragment keeps its page while the list still reaches it; update() has already given it its
     * new model. Any other fragment is dropped.
     */
    @Override
    public int getItemPosition(Object object) {
        int index = fragments.indexOf(object);
        // Example: with fragments at 0 to 2 and only 2 models left, the fragment at 2 gets
        // POSITION_NONE and the pager destroys it.
        return index == -1 || index >= models.size() ? POSITION_NONE : POSITION_UNCHANGED;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Visibility flags change only when the shown page changes.
        if (fragment != currentPrimaryItem) {
            if (currentPrimaryItem != null) {
                currentPrimaryItem.setMenuVisibility(false);
                currentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (currentTransaction != null) {
            // commitAllowingStateLoss lets the commit go through even after the activity has saved
            // its state; such a change can then be lost on restore.
            currentTransaction.commitAllowingStateLoss();
            currentTransaction = null;
            // Runs the commit now, so the fragments' views exist when the pager matches views
            // through isViewFromObject.
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's view is its fragment's root view, which stays null until the fragment has
        // created it.
        return ((Fragment) object).getView() == view;
    }

    /**
     * Keeps references to the live fragments, so the ones the FragmentManager brings back after a
     * restart are reused instead of being added again.
     */
    @Override
    public Parcelable saveState() {
        // Stays null when no fragment is added, so the pager then saves no adapter state.
        Bundle state = null;
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment != null && fragment.isAdded()) {
                if (state == null) {
                    state = new Bundle();
                }
                // The key is "f" followed by the page index, which restoreState parses back.
                fragmentManager.putFragment(state, "f" + i, fragment);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            // The class loader is set before any value is read, so the saved fragment entries can
            // be unparcelled.
            bundle.setClassLoader(loader);
            fragments.clear();
            for (String key : bundle.keySet()) {
                if (key.startsWith("f")) {
                    // Every key starting with "f" must be followed by digits only, as saveState
                    // writes them.
                    int index = Integer.parseInt(key.substring(1));
                    Fragment fragment = fragmentManager.getFragment(bundle, key);
                    // Entries that return null or another fragment type are skipped.
                    if (fragment instanceof WeatherFragment) {
                        while (fragments.size() <= index) {
                            fragments.add(null);
                        }
                        // Hidden until setPrimaryItem marks the shown page again.
                        fragment.setMenuVisibility(false);
                        fragments.set(index, (WeatherFragment) fragment);
                    }
                }
            }
        }
    }
}
