/*
 * Shows a store of packs in a list, fetching the store data through a service reached via the
 * transaction handler and marking packs that are already installed. When the view is created, it
 * either hands a forced product id straight to the store page or wires up the list, the back
 * button and the gift button. It then reuses a cached result or calls updateData, which subscribes
 * this fragment to the service's store data. onNext fills the adapter, and onError schedules a
 * reload. A redeemed gift code and a bulk download both go through the service and refresh the
 * adapter when downloading finishes.
 */
package com.welrovik.ultralabtools.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welrovik.ultralabtools.adapters.BaseAbstractAdapter;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreAdapter;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultralabtools.services.BaseAbstractService;
import com.welrovik.ultralabtools.services.BaseImageService;
import com.welrovik.ultralabtools.tasks.OnCompleteListener;
import com.welrovik.ultralabtools.tasks.events.EventHandler;
import com.welrovik.ultralabtools.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import rx.Observer;

/**
 * Subclasses supply the view ids, the adapter, the service hook and the navigation to the store
 * page; this class owns the loading, retry and download flow.
 */
public abstract class BaseAbstractStoreFragment<T extends BaseTransactionHandler> extends BaseAbstractFragment<T> implements BaseAbstractAdapter.OnItemClickListener<StoreModel>, Observer<List<StoreModel>> {
    protected RecyclerView list;
    protected View progress;
    /**
     * Holds the last non-empty store list, which outlives the view so that a recreated view can
     * show it without fetching again.
     */
    protected List<StoreModel> result;
    protected BaseAbstractStoreAdapter adapter;
    /**
     * Assigned in updateData before the subscription starts, because onNext walks this list for
     * every store item.
     */
    protected List<String> installedPacks;

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null) {
            // A forced product id skips the list and opens the store page directly
            if (getArguments() != null && getArguments().containsKey("bundle.force.product.id")) {
                Bundle args = new Bundle();
                args.putString("bundle.force.product.id", getArguments().getString("bundle.force.product.id"));
                // Removing the key means a later recreation of the view with the same arguments
                // shows the list instead of opening the same product again.
                getArguments().remove("bundle.force.product.id");
                openStoreInFragment(args);
            } else {
                // A new adapter is taken from the subclass on every view creation, so cached data
                // has to be pushed into it again below.
                adapter = getAdapter();
                list = (RecyclerView) view.findViewById(getListId());
                progress = view.findViewById(getProgressId());
                view.findViewById(getBackButtonId()).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                });
                view.findViewById(getGiftId()).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showGiftDialog();
                    }
                });
                adapter.setOnItemClickListener(this);
                list.setAdapter(adapter);
                if (result != null && !result.isEmpty())
                    setData(result);
                else
                    updateData();
            }
        }
    }

    public void showGiftDialog() {
        // The padding is 24dp converted to pixels, with half that above and below the field. At
        // density 2, padding is 48 px, so the top and bottom are 24 px each.
        final int padding = (int) Utils.dpToPx(24, getActivity());
        final AppCompatEditText editText = new AppCompatEditText(getActivity());
        getAlertBuilder()
                .setTitle("REDEEM YOUR CODE")
                .setMessage("PLEASE ENTER THE CODE BELLOW")
                .setPositiveButton("REDEEM", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgress(true);
                        // The empty-code check runs only once the service is available, so
                        // progress is shown briefly and then hidden when nothing was typed.
                        transactionHandler.requestService(new BaseAbstractService.Requester<BaseImageService>() {
                            @Override
                            public void requestService(BaseImageService baseImageService) {
                                if (editText.getText().toString().isEmpty()) {
                                    showProgress(false);
                                } else {
                                    baseImageService.checkGift(editText.getText().toString(), new OnCompleteListener<String>() {
                                        @Override
                                        public void success(String productId) {
                                            showProgress(false);
                                            // A null or empty product id means no pack is tied to
                                            // the code; progress is still hidden first, so the
                                            // spinner never stays up.
                                            if (productId != null && !productId.isEmpty())
                                                downloadPack(productId);
                                        }
                                    });
                                }
                            }
                        });
                    }
                })
                .setView(editText, padding, (int) (padding * 0.5f), padding, (int) (padding * 0.5f))
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @NonNull
    protected AlertDialog.Builder getAlertBuilder() {
        return new AlertDialog.Builder(getActivity());
    }

    /**
     * Wraps the single product id in a list so a gift shares the bulk download path.
     */
    final void downloadPack(String productId) {
        List<String> ids = new ArrayList<>();
        ids.add(productId);
        download(ids);
    }

    public void download(final List<String> ids) {
        transactionHandler.requestService(new BaseAbstractService.Requester<BaseImageService>() {
            @Override
            public void requestService(BaseImageService baseImageService) {
                baseImageService.download(getActivity(), ids, true, getDialogTheme(), -1, new BaseImageService.FiltersDownloadListener() {
                    @Override
                    public void onPackDownloaded(String packTitle) {

                    }

                    @Override
                    public void onFilterDownloaded(StoreDetailModel item) {

                    }

                    @Override
                    public void onDownloadError(String error) {

                    }

                    @Override
                    public void onDownloadFinish() {
                        // The download may change which packs count as installed, so the whole
                        // list is redrawn once every pack has finished.
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    protected void setData(List<StoreModel> result) {
        adapter.addAll(result);
        // Hiding the progress view here means it disappears only after the data is in the adapter.
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onItemClicked(final StoreModel storeModel, int position, View view) {
        // Without a connection the store page is not opened at all; only the no-connection message
        // is shown.
        if (!transactionHandler.hasInternetConnection()) {
            transactionHandler.showMessage(getResources().getString(com.welrovik.ultralabtools.R.string.no_internet_connection));
        } else {
            Bundle b = new Bundle();
            // The whole current list travels with the tapped item, so the store page gets both the
            // selection and every other pack.
            b.putParcelableArrayList("bundle.pack.list", (ArrayList<? extends Parcelable>) result);
            b.putParcelable("bundle.filter", storeModel);
            openStoreInFragment(b);
        }
    }

    @Override
    public void onItemLongClicked(StoreModel storeModel, int position, View view) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reports the store closing on destroy, whether the list or a forced product page was
        // shown.
        EventHandler.event(EventHandler.Events.EVENT_STORE_CLOSE, context, null);
    }

    protected void updateData() {
        transactionHandler.requestService(new BaseAbstractService.Requester<BaseImageService>() {
            @Override
            public void requestService(BaseImageService baseImageService) {
                // The subclass hook runs before installed packs are read and before the store data
                // is requested.
                onServiceRequested(baseImageService);
                installedPacks = baseImageService.getInstalledPacks();
                // Subscribing this fragment sends each emitted list to onNext and any failure to
                // onError.
                baseImageService.getStoreData().subscribe(BaseAbstractStoreFragment.this);
            }
        });
    }

    @Override
    public void onError(Throwable e) {
        // Retry loading the store data after a delay
        if (view != null) {
            // The 10000 ms delay is ten seconds; the retry is scheduled only while a view exists
            // to post it on.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateData();
                }
            }, 10000);
        }
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onNext(List<StoreModel> storeModels) {
        // A null or empty emission starts another updateData call right away instead of showing an
        // empty list.
        if(storeModels != null && !storeModels.isEmpty()){
            result = storeModels;
            for (StoreModel s : result)
                for (String installedPack : installedPacks) {
                    // Matching ignores case, so an installed title "Retro" marks a store item
                    // titled "RETRO" as downloaded; null items are skipped.
                    if (s != null && installedPack.equalsIgnoreCase(s.getPackTitle()))
                        s.setType(StoreModel.Type.DOWNLOADED);
                }
            setData(result);
        } else updateData();
    }

    /**
     * View id of the button that opens the gift code dialog.
     */
    protected abstract int getGiftId();

    /**
     * Called with the service each time store data is requested, before the fetch starts.
     */
    protected abstract void onServiceRequested(BaseAbstractService baseImageService);

    /**
     * Opens the store page with either a forced product id or the pack list and the chosen item.
     */
    protected abstract void openStoreInFragment(Bundle b);

    protected abstract int getListId();

    protected abstract int getProgressId();

    protected abstract int getBackButtonId();

    /**
     * Called on every view creation.
     */
    protected abstract BaseAbstractStoreAdapter getAdapter();
}
