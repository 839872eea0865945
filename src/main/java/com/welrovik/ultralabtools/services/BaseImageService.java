/*
 * Base Android service that fetches a filter-pack store catalog and per-pack details over HTTP
 * with Ion, downloads pack previews and filter files into per-pack cache folders, and records
 * installed packs in an ActiveAndroid database, exposing each step as an RxJava Observable. At
 * service start it seeds the database from bundled asset folders when the pack table is empty,
 * then builds the pack list and fills installedPacks. A download runs in this order: the id list
 * is recorded in preferences, then getStoreDetailData, downloadPack, downloadPreview and
 * downloadFilter, then saveDownloadedFilters writes the rows in one transaction. State shared
 * across calls is the downloading-id list, the installed-pack names, and two lazily built
 * Observables that are reset to null so they are rebuilt on the next call.
 */
package com.welrovik.ultralabtools.services;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.app.UltralabApp;
import com.welrovik.ultralabtools.models.AbstractPackModel;
import com.welrovik.ultralabtools.models.FilterModel;
import com.welrovik.ultralabtools.models.FiltersPackModel;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;
import com.welrovik.ultralabtools.tasks.events.EventHandler;
import com.welrovik.ultralabtools.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Subclasses supply getPreInstalledFilters; everything else, from network access to database
 * writes, lives here and is reached through the public Observable-returning methods.
 */
public abstract class BaseImageService extends BaseAbstractService {


    /**
     * The two %s placeholders take UltralabApp.projectId and UltralabApp.uniqueDeviceId, in that
     * order; the platform and texture flags are fixed in the template.
     */
    public static final String URL_GET_STORE_DATA = "http://store.example/api/v3/application/store?projectId=%s&idfa=%s&platform=1&withTextures=true";
    /**
     * Placeholders are project id, the product id of one pack, then the device id;
     * getStoreDetailData fills them per requested pack.
     */
    public static final String URL_GET_STORE_DETAIL_DATA = "http://store.example/api/v3/application/pack?projectId=%s&productId=%s&idfa=%s&platform=1";
    /**
     * The only placeholder is the promo code typed by the user, inserted by checkGift as given.
     */
    public static final String URL_CHECK_GIFT = "http://store.example/api/pack/getproductidbypromocode?promoCode=%s&platform=1";
    /**
     * Same query shape as the detail template; getIds reads only the ProductId field of each
     * returned element.
     */
    public static final String URL_GET_IDS = "http://store.example/api/v3/application/pack?projectId=%s&productId=%s&idfa=%s&platform=1";
    /**
     * Put before asset-relative paths when saveFiltersPacks stores the preview photo of a bundled
     * pack.
     */
    public final static String ASSETS_PREFIX = "file:///android_asset/";
    /**
     * An asset file whose name contains either spelling is taken as the pack preview and not as a
     * filter; the lower-case form is also the base name of downloaded previews.
     */
    public static final String PREVIEW_IMAGE = "PREVIEW_IMAGE";
    public static final String PREVIEW_IMAGE_LOWER = "preview_image";
    public static final String TEXTURES_PREFIX = "textures/";
    /**
     * Relative asset path stored on filters that come from bundled assets, e.g. a file warm.png in
     * folder Vintage_filters becomes filters/Vintage_filters/warm.png.
     */
    public static final String FILTERS_PREFIX = "filters/";

    /**
     * Replaced by the caller's own list in download(), so clearing it on completion also empties
     * the caller's list; getStoreData marks store items with these product ids as DOWNLOADING.
     */
    private List<String> currentDownloadingIds = new ArrayList<>();
    /**
     * Pack names with state INSTALLED, appended each time the pack list is emitted; additions do
     * not check for existing entries, and getInstalledPacks hands out this same list.
     */
    private List<String> installedPacks = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Keeps the built Observable, not its result: it has no cache(), so every subscription queries
     * the database again; saveDownloadedFilters sets it to null after a successful save.
     */
    private Observable<List<FiltersPackModel>> filtersCacheObservable;
    /**
     * Built with cache(), so one network response is replayed to every subscriber for the life of
     * the service unless the request fails.
     */
    private Observable<List<StoreModel>> storeObservable;


    @Override
    public void onCreate() {
        // Must run first so the service context is ready before Ion and the database are used
        // below.
        super.onCreate();

        // Subscribing starts the seed-then-load chain at service start, which also fills
        // installedPacks before any screen asks for it.
        saveInstalledFilters()
                .subscribe(new Action1<List<FiltersPackModel>>() {
                    @Override
                    public void call(List<FiltersPackModel> filtersPackModels) {
                        Log.d("logd", "call() called with: filtersPackModels= [" + filtersPackModels + "]");
                    }
                });

    }

    /**
     * The first subscription sends the request; later ones get the same cached List of StoreModel
     * objects, so changes made to those objects (DOWNLOADING, DOWNLOADED) are seen by every later
     * subscriber.
     */
    public Observable<List<StoreModel>> getStoreData() {
        if (storeObservable == null) {
            storeObservable = Observable.create(new Observable.OnSubscribe<List<StoreModel>>() {
                @Override
                public void call(final Subscriber<? super List<StoreModel>> subscriber) {
                    // Locale.getDefault has no effect on the %s placeholders; the values come from
                    // static fields of UltralabApp.
                    final String uri = String.format(Locale.getDefault(), URL_GET_STORE_DATA, UltralabApp.projectId, UltralabApp.uniqueDeviceId);
                    Log.d("logd", "getStoreData uri: " + uri);
                    // Ion performs the request off the calling thread and delivers the outcome to
                    // the callback, which then drives the subscriber.
                    Ion.with(BaseImageService.this)
                            .load(uri)
                            .setTimeout(40*1000)
                            .asString()
                            .setCallback(new FutureCallback<String>() {

                                @Override
                                public void onCompleted(final Exception e, final String result) {
                                    Log.d("logd", "getStoreData: " + e);
                                    final List<StoreModel> dataList = new ArrayList<>();
                                    // A null exception means a response body arrived; it may still
                                    // fail to parse.
                                    if (e == null) {
                                        try {
                                            JSONObject parent = new JSONObject(result);
                                            // getJSONArray throws when either key is missing,
                                            // which lands in the catch below and leaves the list
                                            // empty.
                                            JSONArray packs = parent.getJSONArray("Packs");
                                            JSONArray offers = parent.getJSONArray("Offers");
                                            for (int i = 0; i < packs.length(); i++) {
                                                // The same first offer is paired with every pack;
                                                // optJSONObject returns null when Offers has no
                                                // entries, and that null is passed to StoreModel.
                                                JSONObject offer = offers.optJSONObject(0);
                                                JSONObject pack = packs.getJSONObject(i);
                                                StoreModel storeModel = new StoreModel(pack, offer);
                                                dataList.add(storeModel);
                                            }
                                        } catch (Throwable ignored) {
                                        }


                                        // An empty result is reported as an error, which also
                                        // triggers the doOnError below and so drops the cached
                                        // Observable.
                                        if (dataList.isEmpty()) {
                                            subscriber.onError(new RuntimeException("Oooops"));
                                        } else {
                                            subscriber.onNext(dataList);
                                            subscriber.onCompleted();
                                        }

                                    } else {
                                        subscriber.onError(e);
                                    }
                                }

                            });
                }
            })
                    .doOnNext(new Action1<List<StoreModel>>() {
                        @Override
                        public void call(List<StoreModel> storeModels) {
                            // Runs once on the source emission, before cache(), so the DOWNLOADING
                            // marks are stored in the cached models themselves; matching is
                            // case-insensitive.
                            for (final String id : currentDownloadingIds) {
                                for (StoreModel s : storeModels) {
                                    if (s.getProductId().equalsIgnoreCase(id)) {
                                        s.setType(StoreModel.Type.DOWNLOADING);
                                    }
                                }
                            }
                        }
                    })
                    .doOnError(new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // drop the cached failure so the next call retries
                            storeObservable = null;
                        }
                    }).cache();
        }
        // Returns the same instance until a failure resets the field, so concurrent callers share
        // one request.
        return storeObservable;
    }

    /**
     * Not cached: each subscription sends a new request; the body is a JSON array whose first
     * element is the pack, and each entry of its Action.Items becomes one StoreDetailModel built
     * with that pack.
     */
    public Observable<List<StoreDetailModel>> getStoreDetailData(final String filterId) {
        return Observable.create(new Observable.OnSubscribe<List<StoreDetailModel>>() {
            @Override
            public void call(final Subscriber<? super List<StoreDetailModel>> subscriber) {
                final String uri = String.format(Locale.getDefault(), URL_GET_STORE_DETAIL_DATA, UltralabApp.projectId, filterId, UltralabApp.uniqueDeviceId);
                Log.d("logd", "getStoreDetailData uri: " + uri);
                Ion.with(BaseImageService.this)
                        .load(uri)
                        .setTimeout(40*1000)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String result) {
                                Log.d("logd", "getStoreDetailData: " + e);
                                final List<StoreDetailModel> dataList = new ArrayList<>();
                                if (e == null) {
                                    try {
                                        // An empty array makes getJSONObject(0) throw, which is
                                        // reported through onError; an Items array with no entries
                                        // instead yields an empty list.
                                        JSONObject pack = new JSONArray(result).getJSONObject(0);
                                        JSONArray items = pack.getJSONObject("Action").getJSONArray("Items");

                                        for (int i = 0; i < items.length(); i++) {
                                            JSONObject item = items.getJSONObject(i);
                                            dataList.add(new StoreDetailModel(pack, item));
                                        }
                                    } catch (Throwable t) {
                                        subscriber.onError(t);
                                        // Returning here keeps onNext and onCompleted from being
                                        // called after onError.
                                        return;
                                    }
                                } else {
                                    subscriber.onError(e);
                                    return;
                                }
                                subscriber.onNext(dataList);
                                subscriber.onCompleted();

                            }

                        });
            }
        });
    }

    /**
     * Records the ids in preferences, shows a progress dialog, runs the private download chain,
     * and reports to the optional listener; filtersSize of -1 means the filter count of the pack
     * is not known.
     */
    public void download(Activity activity, final List<String> currentDownloadingIds, boolean showDialog, Theme dialogTheme,
                         final int filtersSize, final FiltersDownloadListener listener) {
        // Kept as a reference, not a copy, so getStoreData can mark these ids while the download
        // runs.
        this.currentDownloadingIds = currentDownloadingIds;
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Copied because the set returned by getStringSet must not be changed in place; after this
        // step the stored set holds every id started but not yet finished, since setDownloadedPack
        // removes each id when its pack is done.
        Set<String> stringSet = new HashSet<>(defaultSharedPreferences.getStringSet("pref.downloaded.packs", new HashSet<String>()));
        for (String s : currentDownloadingIds) {
            stringSet.add(s);
        }
        defaultSharedPreferences.edit().putStringSet("pref.downloaded.packs", stringSet).apply();

        final int size = currentDownloadingIds.size();
        // Examples: three ids give "DOWNLOADED 0 OUT OF 3 PACKS"; one id with filtersSize 8 gives
        // "DOWNLOADED 0 OUT OF 8 FILTERS"; one id with filtersSize -1 falls back to PACKS with max
        // 1.
        final String pdTitle = "DOWNLOADED %d OUT OF %d " + ((size <= 1 && filtersSize != -1) ? "FILTERS" : "PACKS");
        // a single pack shows progress per filter, several packs show progress per pack
        final int max = (size == 1 && filtersSize != -1) ? filtersSize : size;
        // Not cancelable, so only the dismiss calls in the callbacks below close it;
        // progress(false, max, false) makes it a determinate bar with max steps.
        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .theme(dialogTheme)
                .content(String.format(pdTitle, 0, max))
                .widgetColorRes(R.color.colorAccent)
                .contentColorRes(dialogTheme == Theme.LIGHT ? R.color.mpd_text_light : R.color.mpd_text_dark)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .progress(false, max, false)
                .build();

        // The dialog is built and updated even when hidden; showDialog only decides whether it
        // appears.
        if (showDialog) {
            dialog.show();
        }

        // This wrapper forwards every callback to the optional caller listener and also drives the
        // dialog and the per-pack bookkeeping.
        download(currentDownloadingIds, new FiltersDownloadListener() {
            @Override
            public void onPackDownloaded(String productId) {
                Log.d("logd", "                   onPackDownloaded() called with: productId = [" + productId + "]");
                if (listener != null) {
                    listener.onPackDownloaded(productId);
                }
                // Per-pack steps only with several ids; with one id and filtersSize -1, neither
                // this branch nor the per-filter one advances, so the bar stays at 0 of 1 until
                // dismissed.
                if (size > 1) {
                    // Reads the dialog's own progress instead of a counter, so each callback adds
                    // exactly one to whatever is shown.
                    int progress = dialog.getCurrentProgress() + 1;
                    dialog.setContent(String.format(pdTitle, progress, max));
                    dialog.setProgress(progress);
                }

                // Removes the id from the stored in-progress set, marks the store item DOWNLOADED
                // and posts the download event.
                setDownloadedPack(productId);
            }

            @Override
            public void onFilterDownloaded(StoreDetailModel model) {
                Log.d("logd", "                     onFilterDownloaded() called with: model = [" + model + "]");
                if (listener != null) {
                    listener.onFilterDownloaded(model);
                }
                // Same condition that chose the FILTERS title, so progress counts filters only
                // when max is the filter count.
                if (size == 1 && filtersSize != -1) {
                    int progress = dialog.getCurrentProgress() + 1;
                    dialog.setContent(String.format(pdTitle, progress, max));
                    dialog.setProgress(progress);
                }
            }
            @Override
            public void onDownloadError(String message) {
                if (listener != null) {
                    listener.onDownloadError(message);
                }
            }

            @Override
            public void onDownloadFinish() {
                if (listener != null) {
                    listener.onDownloadFinish();
                }
                // A failing dismiss is swallowed; the completion and error paths below use the
                // same guard.
                try {
                    dialog.dismiss();
                } catch (Throwable ignored) {

                }

            }
        })
                .toList()
                .subscribe(new Observer<List<List<? extends Model>>>() {
                    // Runs once after every pack has been saved; clearing the shared list stops
                    // getStoreData from marking these ids as DOWNLOADING again.
                    @Override
                    public void onCompleted() {
                        currentDownloadingIds.clear();
                        if (listener != null) {
                            listener.onDownloadFinish();
                        }
                        Log.d("logd", "onCompleted() called with: ");
                        try {
                            dialog.dismiss();
                        } catch (Throwable ignored) {

                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (listener != null) {
                            // Concatenating with an empty literal passes the throwable's toString
                            // to the listener.
                            listener.onDownloadError(e + "");
                        }
                        Log.d("logd", "onError() called with: e = [" + e + "]");
                        try {
                            dialog.dismiss();
                        } catch (Throwable ignored) {

                        }
                    }

                    @Override
                    public void onNext(List<List<? extends Model>> lists) {
                        Log.d("logd", "onNext() called with: lists = [" + lists + "]");
                    }
                });

    }

    /**
     * Runs after a pack's files are downloaded but before its database rows are written, since
     * downloadPack calls onPackDownloaded ahead of saveDownloadedFilters.
     */
    private void setDownloadedPack(final String packId) {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        final HashSet<String> stringSet = new HashSet<>(defaultSharedPreferences.getStringSet("pref.downloaded.packs", new HashSet<String>()));
        stringSet.remove(packId);
        defaultSharedPreferences.edit().putStringSet("pref.downloaded.packs", stringSet).apply();

        // Reuses the cached store list when present, otherwise this subscription starts a fetch;
        // errors are ignored, so a failed fetch leaves nothing marked.
        getStoreData()
                .subscribe(new Observer<List<StoreModel>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(List<StoreModel> storeModels) {
                        for (StoreModel s : storeModels) {
                            // Changes the cached StoreModel in place, which is how later
                            // subscribers of getStoreData see the pack as DOWNLOADED.
                            if (packId.equalsIgnoreCase(s.getProductId())) {
                                s.setType(StoreModel.Type.DOWNLOADED);
                            }
                        }
                    }
                });

        // Posts the download event with the pack id through EventHandler, between the two marking
        // passes.
        EventHandler.event(EventHandler.Events.EVENT_PACK_DOWNLOAD, this, packId);

        // Runs after the event is posted; with a cached list it updates the same StoreModel
        // objects as the first pass.
        getStoreData()
                .subscribe(new Observer<List<StoreModel>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(List<StoreModel> storeModels) {
                        for (StoreModel s : storeModels) {
                            if (s.getProductId().equalsIgnoreCase(packId)) {
                                s.setType(StoreModel.Type.DOWNLOADED);
                            }
                        }
                    }
                });
    }

    /**
     * One detail request per id and one downloadPack per pack, emitting one result per saved pack;
     * the flatMaps have no concurrency limit, so all packs download at once and results arrive in
     * completion order.
     */
    private Observable<List<? extends Model>> download(final List<String> ids, final FiltersDownloadListener listener) {
        return Observable.just(ids)
                .flatMapIterable(new Func1<List<String>, Iterable<String>>() {
                    @Override
                    public Iterable<String> call(List<String> strings) {
                        // Returns the captured ids; the argument is that same list because the
                        // source is Observable.just(ids).
                        return ids;
                    }
                }, 1)
                .flatMap(new Func1<String, Observable<List<StoreDetailModel>>>() {
                    @Override
                    public Observable<List<StoreDetailModel>> call(String s) {
                        // Each id becomes its own detail request; a failure of any request ends
                        // the merged stream with that error.
                        return getStoreDetailData(s);
                    }
                })
                .flatMap(new Func1<List<StoreDetailModel>, Observable<? extends List<? extends Model>>>() {
                    @Override
                    public Observable<? extends List<? extends Model>> call(List<StoreDetailModel> storeDetailList) {
                        return downloadPack(storeDetailList, listener);
                    }
                });
    }

    /**
     * For each filter: preview, then file, then onFilterDownloaded; after all filters,
     * onPackDownloaded and the database save. The listener must not be null, since it is called
     * directly, and an empty list makes models.get(0) throw, which arrives as an error.
     */
    public Observable<List<? extends Model>> downloadPack(final List<StoreDetailModel> storeDetailList, final FiltersDownloadListener
            listener) {
        return Observable.just(storeDetailList)
                .flatMapIterable(new Func1<List<StoreDetailModel>, Iterable<StoreDetailModel>>() {
                    @Override
                    public Iterable<StoreDetailModel> call(List<StoreDetailModel> storeDetailModels) {
                        return storeDetailModels;
                    }

                }, 1)
                .flatMap(new Func1<StoreDetailModel, Observable<StoreDetailModel>>() {
                    @Override
                    public Observable<StoreDetailModel> call(StoreDetailModel m) {
                        // Every model of a pack points at the same preview file, which
                        // downloadPreview skips once it exists.
                        return downloadPreview(m);
                    }
                })
                .flatMap(new Func1<StoreDetailModel, Observable<StoreDetailModel>>() {
                    @Override
                    public Observable<StoreDetailModel> call(StoreDetailModel m) {
                        // Runs only after the preview step emitted for this model, so a failed
                        // preview means its filter is never fetched.
                        return downloadFilter(m);
                    }
                })
                .flatMap(new Func1<StoreDetailModel, Observable<StoreDetailModel>>() {
                    @Override
                    public Observable<StoreDetailModel> call(final StoreDetailModel m) {
                        // Called before wrapping so the per-filter progress updates as each file
                        // finishes, not after the whole pack.
                        listener.onFilterDownloaded(m);
                        return Observable.fromCallable(new Callable<StoreDetailModel>() {
                            @Override
                            public StoreDetailModel call() throws Exception {
                                return m;
                            }
                        });
                    }
                })
                .toList()
                .flatMap(new Func1<List<StoreDetailModel>, Observable<List<StoreDetailModel>>>() {
                    @Override
                    public Observable<List<StoreDetailModel>> call(final List<StoreDetailModel> models) {
                        // The product id is taken from the first model, so all models are expected
                        // to belong to one pack.
                        listener.onPackDownloaded(models.get(0).getProductId());
                        return Observable.fromCallable(new Callable<List<StoreDetailModel>>() {
                            @Override
                            public List<StoreDetailModel> call() throws Exception {
                                return models;
                            }
                        });
                    }
                })
                .toList()
                .flatMapIterable(new Func1<List<List<StoreDetailModel>>, Iterable<List<StoreDetailModel>>>() {
                    @Override
                    public Iterable<List<StoreDetailModel>> call(List<List<StoreDetailModel>> lists) {
                        return lists;
                    }
                }, 1)
                .flatMap(new Func1<List<StoreDetailModel>, Observable<List<? extends Model>>>() {
                    @Override
                    public Observable<List<? extends Model>> call(List<StoreDetailModel> models) {
                        Log.d("logd", "downloadPack: save called for: " + models.get(0).getPackTitle());
                        // The folder comes from the first model's pack title, the same folder the
                        // files were written to.
                        return saveDownloadedFilters(models, getPackFolder(models.get(0).getPackTitle()));
                    }
                });
    }


    /**
     * Emits the model once the pack preview is on disk; the file is named preview_image plus the
     * text after the last dot of the icon URL, e.g. an icon ending in sunset.png gives
     * preview_image.png.
     */
    public Observable<StoreDetailModel> downloadPreview(final StoreDetailModel m) {
        return Observable.create(new Observable.OnSubscribe<StoreDetailModel>() {
            @Override
            public void call(final Subscriber<? super StoreDetailModel> subscriber) {
                File packFolder = getPackFolder(m.getPackTitle());
                // requireInside throws IllegalArgumentException if the resolved file would fall
                // outside the pack folder.
                File file = requireInside(packFolder, new File(packFolder, "preview_image." + m.getPackIcon().split("\\.")[
                        m.getPackIcon().split("\\.").length - 1]));
                // Any existing file counts as done and is not checked or downloaded again.
                if (!file.exists()) {
                    Ion.with(BaseImageService.this)
                            .load(m.getPackIcon())
                            .write(file)
                            .setCallback(new FutureCallback<File>() {
                                @Override
                                public void onCompleted(Exception e, File result) {
                                    if (e == null) {
                                        subscriber.onNext(m);
                                        subscriber.onCompleted();
                                    } else {
                                        // The Ion exception is replaced by a message naming the
                                        // model, so the original cause is not passed on.
                                        subscriber.onError(new RuntimeException("Error download preview for: " + m));
                                    }
                                }
                            });
                } else {
                    subscriber.onNext(m);
                    subscriber.onCompleted();
                }


            }
        });
    }

    /**
     * Always downloads, overwriting an earlier file; the name is the filter title plus the text
     * after the last dot of its URL, e.g. title Warm and a URL ending in warm_v2.jpg give
     * Warm.jpg.
     */
    public Observable<StoreDetailModel> downloadFilter(final StoreDetailModel m) {
        return Observable.create(new Observable.OnSubscribe<StoreDetailModel>() {
            @Override
            public void call(final Subscriber<? super StoreDetailModel> subscriber) {
                File packFolder = getPackFolder(m.getPackTitle());
                // saveDownloadedFilters derives the stored path the same way, so the database row
                // points at this exact file.
                File target = requireInside(packFolder, new File(packFolder, m.getTitle() + "." + m.getFile().split("\\.")[
                        m.getFile().split("\\.").length - 1]));
                Ion.with(BaseImageService.this)
                        .load(m.getFile())
                        .write(target)
                        .setCallback(new FutureCallback<File>() {
                            @Override
                            public void onCompleted(Exception e, File result) {
                                if (e == null) {
                                    subscriber.onNext(m);
                                    subscriber.onCompleted();
                                } else {
                                    subscriber.onError(new RuntimeException("Error download filter: " + m));
                                }
                            }
                        });

            }
        });
    }

    /**
     * Folder for a pack under the app cache directory in filtersPacks, created on demand; the
     * mkdirs result is not checked, so a later write reports any failure.
     */
    @NonNull
    final File getPackFolder(final String packTitle) {
        File base = new File(UltralabApp.getCacheDirectory() + "/filtersPacks/");
        // Rejects titles that resolve outside filtersPacks, e.g. one starting with two dots and a
        // slash, by throwing IllegalArgumentException.
        File folder = requireInside(base, new File(UltralabApp.getCacheDirectory() + "/filtersPacks/" + packTitle));
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Returns file unchanged only when its canonical path lies strictly below base; otherwise, or
     * when canonicalization fails, throws IllegalArgumentException.
     */
    private static File requireInside(final File base, final File file) {
        try {
            // The trailing separator stops a sibling such as filtersPacksX from passing the prefix
            // test, and also rejects base itself.
            String basePath = base.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                throw new IllegalArgumentException("Invalid path: " + file);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid path: " + file, e);
        }
        return file;
    }

    /**
     * Reports the first element of the JSON array as a string; network failures and parse failures
     * both arrive as success(null), never as an error.
     */
    public void checkGift(String text, final OnCompleteListener<String> onCompleteListener) {
        String uri = String.format(URL_CHECK_GIFT, text);
        Ion.with(this)
                .load(uri)
                .setTimeout(10 * 1000)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e == null) {
                            try {
                                onCompleteListener.success(new JSONArray(result).optString(0));
                            } catch (Throwable ignored) {
                                onCompleteListener.success(null);
                            }
                        } else {
                            onCompleteListener.success(null);
                        }
                    }
                });

    }

    /**
     * Always emits exactly one list and completes; a failed request gives an empty list, and a
     * parse failure keeps the ids read before it.
     */
    public Observable<List<String>> getIds(final String id) {
        return Observable.create(new Observable.OnSubscribe<List<String>>() {
            @Override
            public void call(final Subscriber<? super List<String>> subscriber) {
                // The id fills the product id slot, between the project id and the device id.
                String uri = String.format(Locale.getDefault(), URL_GET_IDS, UltralabApp.projectId, id, UltralabApp.uniqueDeviceId);

                Ion.with(BaseImageService.this)
                        .load(uri)
                        .setTimeout(10 * 1000)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String result) {
                                List<String> ids = new ArrayList<>();
                                if (e == null) {
                                    try {
                                        JSONArray array = new JSONArray(result);
                                        for (int i = 0; i < array.length(); i++) {
                                            ids.add(array.getJSONObject(i).getString("ProductId"));
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                }
                                subscriber.onNext(ids);
                                subscriber.onCompleted();
                            }
                        });
            }
        });


    }

    // returns the first extension for which a file exists, "png" otherwise
    protected String getMimeType(final String path) {
        // Checked in this order, so when both a.jpeg and a.jpg exist next to path a, the result is
        // jpeg; the return value is a bare extension.
        final String[] extensions = {"png", "jpeg", "jpg"};

        for (int i = 0; i < extensions.length; i++) {
            try {
                File f = new File(path + "." + extensions[i]);
                if (f != null && f.exists()) {
                    return extensions[i];
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return extensions[0];
    }

    /**
     * Builds the pack list: database rows plus pre-installed packs not yet stored, sorted, then
     * filtered; it also appends installed names to installedPacks each time it emits.
     */
    private Observable<List<FiltersPackModel>> retrieveFilters() {
        if (filtersCacheObservable == null) {

            filtersCacheObservable = Observable.create(new Observable.OnSubscribe<ArrayList<FiltersPackModel>>() {
                @Override
                public void call(Subscriber<? super ArrayList<FiltersPackModel>> subscriber) {
                    // Runs on a new thread because of subscribeOn below.
                    ArrayList<FiltersPackModel> filters = new ArrayList<>(new Select().from(FiltersPackModel.class).execute());
                    // Called on every run, and the returned list is changed in place through
                    // Iterator.remove, so the subclass must return a mutable list.
                    List<FiltersPackModel> preInstalledFilters = BaseImageService.this.getPreInstalledFilters();

                    Log.d("logd", "call: filters in database ------------------------");
                    for (FiltersPackModel packModel : filters) {
                        Log.d("logd", "call: " + packModel);
                        // skip pre-installed packs that are already stored in the database
                        Iterator<FiltersPackModel> iterator = preInstalledFilters.iterator();
                        while (iterator.hasNext()) {
                            FiltersPackModel next = iterator.next();
                            // Case-insensitive: a stored Vintage removes a pre-installed vintage,
                            // so with pre-installed vintage and Noir only Noir is appended.
                            if (next.getPackName().equalsIgnoreCase(packModel.getPackName())) {
                                iterator.remove();
                            }

                        }
                    }
                    Log.d("logd", "call: filters in database ------------------------");

                    filters.addAll(preInstalledFilters);

                    // Ordered by PackState ordinal, ties broken by PackPrice ordinal;
                    // Collections.sort is stable, so equal packs keep database order ahead of
                    // pre-installed ones.
                    Collections.sort(filters, new Comparator<FiltersPackModel>() {
                        @Override
                        public int compare(FiltersPackModel lhs, FiltersPackModel rhs) {
                            int compare = Utils.compare(lhs.getPackState().ordinal(), rhs.getPackState().ordinal());
                            if (compare == 0) {
                                compare = Utils.compare(lhs.getPackPrice().ordinal(), rhs.getPackPrice().ordinal());
                            }
                            return compare;
                        }
                    });

                    subscriber.onNext(filters);
                    subscriber.onCompleted();
                }
            })
                    .flatMapIterable(new Func1<ArrayList<FiltersPackModel>, Iterable<FiltersPackModel>>() {
                        @Override
                        public Iterable<FiltersPackModel> call(ArrayList<FiltersPackModel> filtersPackModels) {
                            return filtersPackModels;
                        }
                    })
                    .filter(new Func1<FiltersPackModel, Boolean>() {
                        @Override
                        public Boolean call(FiltersPackModel filtersPackModel) {
                            // Keeps every pack not from assets and, among asset packs, only the
                            // one whose name equals Origin ignoring case.
                            return !filtersPackModel.isFromAssets() || filtersPackModel.getPackName().equalsIgnoreCase("Origin");
                        }
                    })
                    .toList()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())

                    .doOnNext(new Action1<List<FiltersPackModel>>() {
                        @Override
                        public void call(List<FiltersPackModel> filtersPackModels) {
                            for (FiltersPackModel f : filtersPackModels) {
                                // Only INSTALLED packs are recorded; names are added on every
                                // emission.
                                if (f.getPackState() == AbstractPackModel.PackState.INSTALLED) {
                                    installedPacks.add(f.getPackName());
                                }
                            }

                        }
                    });
        }
        // Each subscription repeats the whole query, since nothing here caches the emitted list.
        return filtersCacheObservable;
    }

    /**
     * Emits the full pack list, first copying the asset packs into the database when the pack
     * table is empty; the count query runs on whichever thread subscribes.
     */
    protected Observable<List<FiltersPackModel>> saveInstalledFilters() {
        return Observable.fromCallable(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return new Select().from(FiltersPackModel.class).count();
            }
        })
                .flatMap(new Func1<Integer, Observable<List<FiltersPackModel>>>() {
                    @Override
                    public Observable<List<FiltersPackModel>> call(Integer count) {
                        // first start: copy the asset packs into the database
                        if (count == 0) {
                            // The seed result is not checked: the list is loaded even when
                            // saveFiltersPacks returned false after a rolled-back transaction.
                            return Observable.fromCallable(new Callable<Boolean>() {
                                @Override
                                public Boolean call() throws Exception {
                                    return saveFiltersPacks();
                                }
                            })
                                    .subscribeOn(Schedulers.newThread())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .flatMap(new Func1<Boolean, Observable<List<FiltersPackModel>>>() {
                                        @Override
                                        public Observable<List<FiltersPackModel>> call(Boolean saved) {
                                            return retrieveFilters();
                                        }
                                    });
                        } else {
                            // Once any pack row exists, seeding never runs again, even if asset
                            // folders change.
                            return retrieveFilters();
                        }
                    }
                });


    }

    /**
     * Copies each folder under assets/filters into one pack row with one row per filter file, then
     * stores the subclass's pre-installed packs, all in one transaction; any throwable rolls
     * everything back and the result is false.
     */
    final boolean saveFiltersPacks() {
        boolean result = false;
        try {
            ActiveAndroid.beginTransaction();
            final String filtersFolder = "filters";
            AssetManager manager = getAssets();
            manager.list("");

            final String[] list = manager.list(filtersFolder);

            // Each entry of the filters asset folder is treated as a pack folder whose files are
            // listed next.
            for (String packName : list) {
                String[] filters = manager.list(filtersFolder + File.separator + packName);
                FiltersPackModel packModel = new FiltersPackModel();
                // Every occurrence of _filters becomes a space, e.g. Vintage_filters gives the
                // pack name Vintage followed by a space.
                packModel.setPackName(packName.replaceAll("_" + filtersFolder, " "));
                packModel.setFromAssets(true);
                packModel.setPackState(AbstractPackModel.PackState.INSTALLED);
                packModel.setPackPrice(AbstractPackModel.PackPrice.FREE);
                // Saved before the filters so they can reference a stored pack; it is saved again
                // below with the preview and filter list.
                packModel.save();

                List<FilterModel> filterModels = new ArrayList<>();
                for (String filter : filters) {
                    if (filter.contains(PREVIEW_IMAGE_LOWER) || filter.contains(PREVIEW_IMAGE)) {
                        packModel.setPreviewPhoto(ASSETS_PREFIX + filtersFolder + "/" + packName + "/" + filter);
                    } else {
                        FilterModel filterModel = new FilterModel();
                        filterModel.setFromAssets(true);
                        // The raw folder name is stored here, while the pack row holds the
                        // converted name.
                        filterModel.setPackName(packName);
                        // Text before the first dot, e.g. warm.png gives warm and a.b.png gives a.
                        filterModel.setName(filter.split("\\.")[0]);
                        filterModel.setPath(FILTERS_PREFIX + packName + "/" + filter);
                        filterModel.setPackModel(packModel);
                        filterModels.add(filterModel);
                        filterModel.save();
                    }
                }

                packModel.setFilters(filterModels);
                // Second save persists the preview photo and filter list set after the first save.
                packModel.save();

            }

            // Calls getPreInstalledFilters again, a separate call from the one in retrieveFilters.
            for (FiltersPackModel f : getPreInstalledFilters()) {
                f.save();
            }

            // Without this call endTransaction in the finally block rolls back every row written
            // above.
            ActiveAndroid.setTransactionSuccessful();
            result = true;
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
        return result;
    }

    /**
     * Packs shipped with the app; the list is saved by saveFiltersPacks and merged into every pack
     * list, and it is changed in place there.
     */
    protected abstract List<FiltersPackModel> getPreInstalledFilters();

    /**
     * Writes or updates one downloaded pack and its filters in a transaction on a new thread, then
     * emits the rebuilt list of all packs rather than just this one.
     */
    protected Observable<List<? extends Model>> saveDownloadedFilters(final List<StoreDetailModel> storeDetailList,
                                                                   final File folder) {
        return retrieveFilters().flatMap(new Func1<List<FiltersPackModel>, Observable<? extends List<? extends Model>>>() {
            @Override
            public Observable<? extends List<? extends Model>> call(final List<FiltersPackModel> filtersPackModels) {
                return Observable.create(new Observable.OnSubscribe<List<FiltersPackModel>>() {
                    @Override
                    public void call(final Subscriber<? super List<FiltersPackModel>> subscriber) {
                        try {
                            ActiveAndroid.beginTransaction();
                            FiltersPackModel packModel = null;
                            String packTitle = storeDetailList.get(0).getPackTitle();
                            // reuse an already stored pack with the same title
                            for (FiltersPackModel f : filtersPackModels) {
                                // Matched by title, ignoring case; if several match, the last one
                                // is updated, so a re-download reuses that pack row.
                                if (f.getPackName().equalsIgnoreCase(packTitle)) {
                                    Log.d("logd", "saveDownloadedFilters: update pack: " + f);
                                    packModel = f;
                                }
                            }

                            if (packModel == null) {
                                packModel = new FiltersPackModel();
                            }

                            packModel.setPackName(packTitle);
                            packModel.setFromAssets(false);
                            packModel.setPackState(AbstractPackModel.PackState.INSTALLED);
                            packModel.setPackPrice(AbstractPackModel.PackPrice.FREE);
                            // Same extension rule as downloadPreview, so the stored preview path
                            // names the file written there.
                            final String iconExtension = storeDetailList.get(0).getPackIcon().split("\\.")[
                                    storeDetailList.get(0).getPackIcon().split("\\.").length - 1];
                            packModel.setPreviewPhoto(folder.getAbsolutePath() + "/" + PREVIEW_IMAGE_LOWER + "." + iconExtension);
                            packModel.save();

                            // New filter rows are created on every save of the pack and attached
                            // to the pack model.
                            List<FilterModel> filterModels = new ArrayList<>();
                            for (StoreDetailModel detailModel : storeDetailList) {
                                FilterModel filterModel = new FilterModel();
                                filterModel.setFromAssets(false);
                                filterModel.setPackName(detailModel.getPackTitle());
                                filterModel.setName(detailModel.getTitle());
                                if (detailModel.getFile().split("\\.")[detailModel.getFile().split("\\.").length - 1].equalsIgnoreCase("jpeg")) {

                                }
                                // Same name rule as downloadFilter: folder, title, and the text
                                // after the last dot of the file URL.
                                filterModel.setPath(folder.getAbsolutePath() + "/" + detailModel.getTitle() + "." + detailModel.getFile().split("\\.")[
                                        detailModel.getFile().split("\\.").length - 1]);
                                filterModel.setPackModel(packModel);
                                filterModels.add(filterModel);
                                filterModel.save();
                            }

                            packModel.setFilters(filterModels);
                            packModel.save();

                            ActiveAndroid.setTransactionSuccessful();
                            // Reset only after a successful commit, so the retrieveFilters call
                            // below builds a new Observable that reads the new rows.
                            filtersCacheObservable = null;
                            Log.d("logd", "saveDownloadedFilters: completed!");
                        } catch (Exception e) {
                            Log.d("logd", "saveDownloadedFilters: save exception: " + e);
                            e.printStackTrace();
                            // Returning stops onNext after the error; the finally block still ends
                            // the transaction, which rolls back without the success flag.
                            subscriber.onError(e);
                            return;
                        } finally {
                            ActiveAndroid.endTransaction();
                        }
                        // The null value is only a signal; the flatMap below ignores it and loads
                        // the fresh list.
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }
                })
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .flatMap(new Func1<List<FiltersPackModel>, Observable<List<FiltersPackModel>>>() {
                            @Override
                            public Observable<List<FiltersPackModel>> call(List<FiltersPackModel> filtersPackModels) {
                                return retrieveFilters();
                            }
                        });
            }
        });
    }

    /**
     * Returns the live synchronized list itself, so callers see names added later.
     */
    public List<String> getInstalledPacks() {
        return installedPacks;
    }

    /**
     * Same as saveInstalledFilters: seeds the database when empty and emits the sorted, filtered
     * pack list.
     */
    public Observable<List<FiltersPackModel>> getAllFilters() {
        return saveInstalledFilters();
    }

    /**
     * Callback order for one pack: onFilterDownloaded per finished file, then onPackDownloaded
     * before the database save; onDownloadFinish or onDownloadError follow from the outer
     * download.
     */
    public interface FiltersDownloadListener {
        void onPackDownloaded(String productId);

        void onFilterDownloaded(StoreDetailModel model);

        void onDownloadFinish();

        void onDownloadError(String e);
    }


}
