/*
 * Base fragment for one store pack's detail screen: it works out which pack to show from the
 * fragment arguments, asks the image service for that pack's detail items, and fills a recycler
 * list, an optional header, a footer and a slide-up full list. Detail results arrive through
 * call(), which also sets up the buttons for the pack's type in configureActionView(). Taps arrive
 * in onClick(), which routes to buying, showing the offer, downloading or an action dialog.
 * Purchases go through the subclass's boughtItem() and, when it emits a non-null SKU, into
 * download(). storeModel, storeDetailList and packLists are shared state set while loading and
 * read by the click, download and progress paths; subclasses supply every view id and both
 * adapters.
 */
package com.welrovik.ultralabtools.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.bumptech.glide.Glide;
import com.welrovik.ultralabtools.R;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreInAdapter;
import com.welrovik.ultralabtools.adapters.BaseAbstractStoreInListAdapter;
import com.welrovik.ultralabtools.models.StoreDetailModel;
import com.welrovik.ultralabtools.models.StoreModel;
import com.welrovik.ultralabtools.services.BaseAbstractService;
import com.welrovik.ultralabtools.services.BaseImageService;
import com.welrovik.ultralabtools.tasks.events.EventHandler;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.functions.Action1;

/**
 * @param <T> a transaction handler
 */
public abstract class BaseAbstractStoreInFragment<T extends BaseTransactionHandler>
        extends BaseAbstractFragment<T> implements Action1<List<StoreDetailModel>>, View.OnClickListener {

    /**
     * Length in milliseconds of each slide animation for the offer panel and the full list; the
     * close-button fades use their own 200 ms.
     */
    public static final int DURATION = 300;

    /**
     * Close offer button
     */
    protected View closeOffer;

    /**
     * Pack title
     */
    protected TextView title;

    /**
     * Progress view
     */
    protected View progress;
    /**
     * StoreDetailData adapter
     */
    protected BaseAbstractStoreInAdapter adapter;

    /**
     * Pack titles the service reports as installed, set in updateData(); null until that request
     * runs, and isDownloaded() checks storeModel's title against it.
     */
    protected List<String> installedPacks;

    /**
     * Label on the main download button; its text and click handling depend on the pack type, and
     * it switches to the downloaded text once this pack finishes.
     */
    private TextView downloadButtonTitle;
    protected View downloadButton;
    /**
     * Offer area, hidden for action, purchased and free packs and after this pack downloads; left
     * as laid out for paid packs.
     */
    protected View offerView;

    /**
     * Buy button inside the offer panel for a paid pack; its height also sets where openList()
     * starts the list slide.
     */
    private TextView actionButton;
    private TextView offerAction;
    /**
     * Panel slid up by showOffer() and down by hideOffer(); it is measured in initialize() so its
     * height is known before it is first shown.
     */
    protected View actionView;
    private TextView offerDescription;

    /**
     * Overlay that holds the full detail list; while it is visible, back closes it instead of
     * leaving the fragment.
     */
    protected View storeInListView;
    protected View storeInListClose;
    protected BaseAbstractStoreInListAdapter storeInListAdapter;

    /**
     * Recycler view
     */
    protected RecyclerView list;
    /**
     * Pack detail list
     */
    protected List<StoreDetailModel> storeDetailList;
    /**
     * Pack store model
     */
    protected StoreModel storeModel;

    /**
     * Every store pack, from the forced-id fetch or from the "bundle.pack.list" argument;
     * downloadAllPacks() scans it for paid packs.
     */
    protected List<StoreModel> packLists;

    /**
     * Progress dialog
     */
    protected ProgressDialog progressDialog;

    /**
     * Header
     */
    protected View header;

    /**
     * Footer
     */
    protected View footer;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // There are two ways to open this fragment. With "bundle.force.product.id", the whole
        // store list is fetched and the pack is picked by case-insensitive product id; if none
        // matches or the list fails, the fragment goes back. Otherwise the pack comes from
        // "bundle.filter", and when that is absent nothing is loaded.
        super.onViewCreated(view, savedInstanceState);
        // Views are looked up before any data request, because the loading callbacks write to
        // title and to the list overlay.
        if (view != null) {
            initialize();
            // getArguments() is used without a null check, so the fragment must be created with an
            // arguments bundle.
            if(getArguments().containsKey("bundle.force.product.id")){
                transactionHandler.requestService(new BaseAbstractService.Requester<BaseImageService>() {
                    @Override
                    public void requestService(BaseImageService service) {
                        service.getStoreData().subscribe(new Observer<List<StoreModel>>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                onBackPressed();
                            }

                            @Override
                            public void onNext(List<StoreModel> storeModels) {
                                packLists = storeModels;
                                for(StoreModel s : storeModels){
                                    if(s.getProductId().equalsIgnoreCase(getArguments().getString("bundle.force.product.id"))){
                                        storeModel = s;
                                        updateData(storeModel.getProductId());
                                        title.setText(storeModel.getPackTitle().toUpperCase());
                                        ((TextView)(storeInListView.findViewById(getStoreInListTitle()))).setText(storeModel.getPackTitle());
                                        // Logs the pack opening with its product id; onDestroy()
                                        // logs the matching close.
                                        EventHandler.event(EventHandler.Events.EVENT_PACK_OPEN, view.getContext(), storeModel.getProductId());
                                        // Stops at the first match, so with duplicate ids the
                                        // earliest pack in the list wins; leaving the loop means
                                        // nothing matched.
                                        return;
                                    }
                                }
                                onBackPressed();
                            }
                        });
                    }
                });
            } else {
                // Arguments from the pack list screen: the pack itself and, separately, the whole
                // list used later for downloading all packs.
                storeModel = getArguments().getParcelable("bundle.filter");
                if (storeModel != null) {
                    packLists = getArguments().getParcelableArrayList("bundle.pack.list");
                    updateData(storeModel.getProductId());
                    title.setText(storeModel.getPackTitle().toUpperCase());
                    ((TextView)(storeInListView.findViewById(getStoreInListTitle()))).setText(storeModel.getPackTitle());
                    EventHandler.event(EventHandler.Events.EVENT_PACK_OPEN, view.getContext(), storeModel.getProductId());
                }
            }
        }
    }

    /**
     * Method to initialize the global views
     */
    private void initialize() {
        // Uses the inherited view field, which super.onViewCreated() has already set, not the
        // method parameter.
        list = (RecyclerView) view.findViewById(getListId());
        adapter = getAdapter();
        // The adapter is attached while still empty and is attached again in call() once rows
        // exist.
        list.setAdapter(adapter);
        progress = view.findViewById(getProgressId());
        title = (TextView) view.findViewById(getTitleId());
        view.findViewById(getBackButtonId())
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        closeOffer = view.findViewById(getCloseOfferButtonId());
        downloadButtonTitle = (TextView) view.findViewById(getDownloadButtonTitleId());
        downloadButton = view.findViewById(getDownloadButtonId());
        offerDescription = (TextView) view.findViewById(getOfferDescriptionId());
        actionButton = (TextView) view.findViewById(getActionButtonId());
        offerAction = (TextView) view.findViewById(getOfferActionId());
        offerView = view.findViewById(getOfferViewId());
        actionView = view.findViewById(getActionViewId());
        // Measuring with UNSPECIFIED gives these panels their natural height before layout, which
        // getFromYDelta(), getToYDelta() and closeList() read through getMeasuredHeight().
        actionView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        storeInListView = view.findViewById(getStoreInListViewId());
        storeInListView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        storeInListAdapter = getListAdapter();
        ((RecyclerView)(storeInListView.findViewById(getStoreInListId()))).setAdapter(storeInListAdapter);
        storeInListClose = storeInListView.findViewById(getCloseStoreInListButton());
        storeInListClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeList();
            }
        });

        // A header layout id of -1 means the subclass wants no header, and call() then skips all
        // header setup.
        header = getHeaderViewId() == -1 ? null : LayoutInflater.from(getActivity()).inflate(getHeaderViewId(), null);
        // The footer has no such sentinel and is always inflated; call() attaches it only when
        // vsco items exist, and tapping it opens the full list.
        footer = LayoutInflater.from(context).inflate(getFooterViewId(), null);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openList();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The open list overlay takes the back press first; only when it is hidden does the
        // handler navigate back, and with a null handler back does nothing.
        if (storeInListView.getVisibility() == View.VISIBLE) {
            closeList();
        } else if (transactionHandler != null) {
            transactionHandler.goBack();
        }
    }

    /**
     * Hook called with the service just before each detail request in updateData(); empty here, so
     * subclasses can override it.
     */
    public void onServiceRequested(BaseAbstractService service) {
    }

    /**
     * Receives detail data for the current pack. A null or empty result only hides the progress.
     */
    @Override
    public void call(List<StoreDetailModel> result) {
        if (result != null && !result.isEmpty()) {
            storeDetailList = result;
            // When the fragment is not attached, the data is kept in storeDetailList but no view
            // is touched, so the progress indicator stays visible.
            if (isAttached) {
                if(header != null) {
                    // Here -1 again means the subclass has no such view; a null title or
                    // description becomes empty text.
                    if (-1 != getHeaderTitleId()) {
                        ((TextView) header.findViewById(getHeaderTitleId())).setText(storeModel.getPackTitle() != null ? storeModel.getPackTitle().toUpperCase() : "");
                    }
                    if(-1 != getHeaderDescription()){
                        ((TextView) header.findViewById(getHeaderDescription())).setText(storeModel.getPackDescription() != null ? storeModel.getPackDescription().toUpperCase() : "");
                    }
                    Glide.with(context)
                            .load(storeModel.getPackPreview())
                            .dontAnimate()
                            .into(((ImageView) header.findViewById(getHeaderImageId())));
                    adapter.setHeader(header, true);
                }
                progress.setVisibility(View.GONE);

                // Items flagged vsco are split out: if any exist, only they go to the main list
                // and the footer leads to the rest. For example, 5 items with 2 flagged give a
                // 2-row main list, while 5 with none flagged show all 5.
                List<StoreDetailModel> vscoList = new ArrayList<>();

                for(StoreDetailModel m : result) {
                    if(m.isVsco()){
                        vscoList.add(m);
                    }
                }

                if(!vscoList.isEmpty()){
                    adapter.setFooter(footer);
                }

                adapter.addAll(!vscoList.isEmpty() ? vscoList : result);
                // Attaching the same adapter again makes the list bind the rows that were just
                // added.
                list.setAdapter(adapter);
                // The full overlay list always gets every item, flagged or not.
                storeInListAdapter.addAll(storeDetailList);

                // Buttons are set up only after detail data arrives, so no download can start
                // before the pack's items are known.
                configureActionView();
            }
        } else {
            progress.setVisibility(View.GONE);
        }
    }

    private void configureActionView() {
        // The download button is shown for every type; the switch sets its label, its listener and
        // whether the offer area stays.
        downloadButton.setVisibility(View.VISIBLE);
        switch (storeModel.getType()) {
            // Action packs get the same button setup as purchased and free ones; the difference
            // shows only when onClick() handles the tap.
            case ACTION:
                offerView.setVisibility(View.GONE);
                downloadButtonTitle.setText(storeModel.getDownloadButtonTitle().toUpperCase());
                downloadButtonTitle.setOnClickListener(this);
                break;
            case PURCHASED:
            case FREE:
                offerView.setVisibility(View.GONE);
                downloadButtonTitle.setText(storeModel.getDownloadButtonTitle().toUpperCase());
                downloadButtonTitle.setOnClickListener(this);
                break;
            // Paid packs wire the offer panel's buy, offer and close buttons to onClick(); a
            // missing offer title falls back to the literal "BUY OFFER".
            case PAID:
                actionButton.setText(storeModel.getDownloadButtonTitle().toUpperCase());
                String offerDescription = storeModel.getOfferDescription();
                this.offerDescription.setText(offerDescription == null ? "" : offerDescription.toUpperCase());
                String offerTitle = storeModel.getOfferTitle();
                offerAction.setText(offerTitle == null ? "BUY OFFER" : offerTitle.toUpperCase());
                actionButton.setOnClickListener(this);
                offerAction.setOnClickListener(this);
                closeOffer.setOnClickListener(this);

                downloadButtonTitle.setText(storeModel.getDownloadButtonTitle().toUpperCase());
                downloadButtonTitle.setOnClickListener(this);
                break;
            // Downloaded and downloading packs get a status label but no listener here, so tapping
            // the label does nothing.
            case DOWNLOADED:
                downloadButtonTitle.setText(getResources().getString(R.string.downloaded));
                break;
            case DOWNLOADING:
                downloadButtonTitle.setText(getResources().getString(R.string.downloading));
                break;
            default:
                break;
        }
    }

    protected boolean isDownloaded() {
        // Matches by pack title, not product id, and needs installedPacks to have been set by
        // updateData() first.
        return installedPacks.contains(storeModel.getPackTitle());
    }

    protected void showOffer() {
        // Cancels any running slide so a quick open after a close starts from a clean state.
        actionView.clearAnimation();
        // Slides the panel from getFromYDelta() below its place up to its laid-out position; it
        // becomes visible when the animation starts, so it can be seen while moving.
        TranslateAnimation animation = new TranslateAnimation(0, 0, getFromYDelta(), 0);
        animation.setDuration(DURATION);
        animation.setInterpolator(new LinearOutSlowInInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                actionView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        actionView.startAnimation(animation);
    }

    protected int getFromYDelta() {
        // The panel's measured height minus the download button's measured height; for example, a
        // 400 px panel and a 100 px button give a 300 px offset.
        return actionView.getMeasuredHeight() - downloadButton.getMeasuredHeight();
    }

    protected void hideOffer() {
        actionView.clearAnimation();
        // Mirrors showOffer(): the panel slides down by getToYDelta() and is hidden only when the
        // animation ends, so it stays visible while moving.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, getToYDelta());
        animation.setDuration(DURATION);
        animation.setInterpolator(new FastOutSlowInInterpolator());
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                actionView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        actionView.startAnimation(animation);
    }

    protected int getToYDelta() {
        // Same distance as getFromYDelta(), so opening and closing travel the same span.
        return actionView.getMeasuredHeight() - downloadButton.getMeasuredHeight();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pack that never resolved, such as an unmatched forced id, logs no close event.
        if(storeModel != null) {
            EventHandler.event(EventHandler.Events.EVENT_PACK_CLOSE, context, storeModel.getProductId());
        }
    }

    /**
     * Method to load filter list
     */
    protected void updateData(final String productId) {
        // This fragment is the subscriber, so every emission of detail data arrives in call(); a
        // failed request shows a message.
        transactionHandler.requestService(new BaseAbstractService.Requester<BaseImageService>() {
            @Override
            public void requestService(BaseImageService service) {
                // The hook runs before installedPacks is read and before the detail request is
                // made.
                onServiceRequested(service);
                // installedPacks is replaced on every call.
                installedPacks = service.getInstalledPacks();
                service.getStoreDetailData(productId).subscribe(BaseAbstractStoreInFragment.this, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        transactionHandler.showMessage("Error when loading a pack");
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Without a connection, every tap routed here is refused with a message, including the
        // close-offer button.
        if (!transactionHandler.hasInternetConnection()) {
            transactionHandler.showMessage(getResources().getString(R.string.no_internet_connection));
        } else {
            // Views are told apart by the ids the subclass getters return; this fragment listens
            // to all of them.
            int viewId = v.getId();
            if (viewId == getActionButtonId()) {
                buyPack();
            } else if (viewId == getOfferActionId()) {
                buyOffer();
            } else if (viewId == getDownloadButtonTitleId()) {
                // Single-item queue holding this pack, used by the purchased and free cases.
                List<String> packQueue = new ArrayList<>();
                packQueue.add(storeModel.getProductId());
                switch (storeModel.getType()) {
                    case ACTION:
                        doAction();
                        break;
                    case PURCHASED:
                        download(packQueue);
                        break;
                    case FREE:
                        download(packQueue);
                        break;
                    // A paid pack with an offer product shows the offer panel first; without one
                    // it goes straight to buying.
                    case PAID:
                        if (storeModel.getOfferProductId() != null) {
                            showOffer();
                        } else {
                            buyPack();
                        }
                        break;
                    default:
                        break;
                }
            } else if (viewId == getCloseOfferButtonId()) {
                hideOffer();
            }
        }
    }

    private void buyOffer() {
        // Without an offer product id nothing is bought and only a message is shown.
        if (storeModel.getOfferProductId() != null) {
            boughtItem(storeModel.getOfferProductId())
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String sku) {
                            // A null SKU counts as no purchase, and nothing happens.
                            if(sku != null) {
                                transactionHandler.requestService(new BaseAbstractService.Requester<BaseImageService>() {
                                    @Override
                                    public void requestService(BaseImageService service) {
                                    }
                                });
                                EventHandler.event(EventHandler.Events.EVENT_OFFER_BUYED, context, storeModel.getOfferProductId());
                                // After an offer purchase the user is asked whether to download.
                                // The positive choice queues every paid pack through
                                // downloadAllPacks(); the negative button uses the pack's cancel
                                // title and only closes the dialog.
                                new MaterialDialog.Builder(context)
                                        .theme(getDialogTheme())
                                        .contentColorRes(getDialogTheme() == Theme.LIGHT ? R.color.mpd_text_light : R.color.mpd_text_dark)
                                        .content("Download all purchased packs?")
                                        .titleColorRes(getDialogTheme() == Theme.LIGHT ? R.color.mpd_text_light : R.color.mpd_text_dark)
                                        .title("Purchase action")
                                        .positiveText("Download")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                downloadAllPacks();
                                            }
                                        })
                                        .negativeText(storeModel.getActionCancelButtonTitle())
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            transactionHandler.showMessage("Error when buying a item");
                        }
                    });
        } else {
            transactionHandler.showMessage("Error when buying offers");
        }
    }

    /**
     * Subclass purchase hook: callers treat an emitted non-null string as a completed purchase of
     * that product and an error as a failed buy.
     */
    protected abstract Observable<String> boughtItem(String productId);

    private void downloadAllPacks() {
        // Collects the product ids of paid packs in packLists in list order; packLists must
        // already be set, which happens while loading.
        List<String> packQueue = new ArrayList<>();
        for(StoreModel m : packLists){
            if(m.getType() == StoreModel.Type.PAID) {
                if(m.getType() == StoreModel.Type.DOWNLOADED) {
                    continue;
                } else {
                    packQueue.add(m.getProductId());
                }
            }
        }

        // If no pack is paid, an empty queue is still passed on.
        download(packQueue);
    }

    public void download(final List<String> packQueue) {
        transactionHandler.requestService(new BaseAbstractService.Requester<BaseImageService>() {
            @Override
            public void requestService(BaseImageService service) {
                // The detail item count, or 0 before details load, goes to the service along with
                // the queue and the dialog theme.
                service.download(getActivity(), packQueue, true, getDialogTheme(), storeDetailList == null ? 0 : storeDetailList.size(), new BaseImageService.FiltersDownloadListener() {
                    @Override
                    public void onFilterDownloaded(StoreDetailModel model) {

                    }

                    @Override
                    public void onPackDownloaded(String productId) {
                        // Only finishing the pack shown on this screen changes its buttons; other
                        // packs in the queue finish without any change here.
                        if (storeModel.getProductId().equalsIgnoreCase(productId)) {
                            hideOffer();
                            // A failure while looking up the resource is swallowed, so the button
                            // state below is still updated.
                            try {
                                downloadButtonTitle.setText(getResources().getString(R.string.downloaded));
                            } catch (Throwable t){

                            }
                            // Removing the listener and disabling the label keeps a finished pack
                            // from being queued again.
                            downloadButtonTitle.setOnClickListener(null);
                            downloadButtonTitle.setClickable(false);
                            downloadButtonTitle.setEnabled(false);
                            offerView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onDownloadError(String message) {
                        // Download errors are shown as messages with the service's own text.
                        transactionHandler.showMessage(message);
                    }

                    @Override
                    public void onDownloadFinish() {

                    }
                });
            }
        });
    }

    public void doAction() {
        new AlertDialog.Builder(context)
                .setMessage(storeModel.getActionMessage())
                .setTitle(storeModel.getActionTitle())
                .setPositiveButton(storeModel.getActionSubmitButtonTitle(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The pack's display price text picks the action; any value other than
                        // FOLLOW, FEEDBACK or REVIEW makes submit only close the dialog.
                        String s = storeModel.getDisplayPackPrice().toUpperCase();

                        if (s.equalsIgnoreCase("FOLLOW")) {
                            Intent follow = new Intent(Intent.ACTION_VIEW);
                            // If the pack's action URL cannot be opened, a fixed fallback page is
                            // tried, and a failure there is ignored.
                            try {
                                follow.setData(Uri.parse(storeModel.getActionUrl()));
                                // Request code 4 brings the user back through onActivityResult(),
                                // which then downloads this pack.
                                startActivityForResult(follow, 4);
                            } catch (Exception e) {
                                follow.setData(Uri.parse("https://social.example/sampleapp/"));
                                try {
                                    startActivityForResult(follow, 4);
                                } catch (Throwable t) {

                                }
                            }
                        } else if (s.equalsIgnoreCase("FEEDBACK")) {
                            Intent feedback = new Intent(Intent.ACTION_VIEW);
                            try {
                                // Opens this app's own store listing through the market scheme and
                                // falls back to the web listing; request code 8 also leads to a
                                // download on return.
                                feedback.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                                startActivityForResult(feedback, 8);
                            } catch (Exception e) {
                                feedback.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                                try {
                                    startActivityForResult(feedback, 8);
                                } catch (Throwable t) {

                                }
                            }
                        } else if (s.equalsIgnoreCase("REVIEW")) {
                            // Review takes the same route as feedback.
                            Intent review = new Intent(Intent.ACTION_VIEW);
                            try {
                                review.setData(Uri.parse("market://details?id=" + context.getPackageName()));
                                startActivityForResult(review, 8);
                            } catch (Exception e) {
                                review.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
                                try {
                                    startActivityForResult(review, 8);
                                } catch (Throwable t) {

                                }
                            }
                        }
                    }
                })
                .setNegativeButton(storeModel.getActionCancelButtonTitle(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    public void buyPack() {
        // A non-null SKU logs the purchase and downloads only this pack; an error only shows a
        // message.
        boughtItem(storeModel.getProductId())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String sku) {
                        if(sku != null) {
                            EventHandler.event(EventHandler.Events.EVENT_PACK_BUYED, context, storeModel.getProductId());
                            List<String> packQueue = new ArrayList<>();
                            packQueue.add(storeModel.getProductId());
                            download(packQueue);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        transactionHandler.showMessage("Error when buying a item");
                    }
                });
    }

    /**
     * Method to show a progress dialog
     *
     * @param show a flag to show or hide the progress
     * @param progress the current progress, 0 for indeterminate
     */
    public void showProgress(boolean show, int progress) {
        // The first call only builds the dialog and shows it if asked; the progress value is
        // applied only on later calls.
        if (progressDialog != null) {
            if (show) {
                // 0 means indeterminate, so a real progress of 0 cannot be shown as a bar
                // position.
                if (progress == 0) {
                    progressDialog.setIndeterminate(true);
                } else {
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgress(progress);
                }

                progressDialog.show();
            } else {
                // Hiding cancels the dialog but keeps the instance for reuse.
                progressDialog.cancel();
            }
        } else {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Downloading...");
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            // The bar's maximum is the number of detail items, so storeDetailList must be loaded
            // before the first call.
            progressDialog.setMax(storeDetailList.size());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            if (show) {
                progressDialog.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both action request codes end in downloading the current pack, whatever result code the
        // launched screen returned.
        switch (requestCode) {
            case 4:
            case 8:
                if (storeModel != null) {
                    List<String> packQueue = new ArrayList<>();
                    packQueue.add(storeModel.getProductId());
                    download(packQueue);
                }
                break;
        }
    }

    @Override
    public void showProgress(boolean show) {
        // A plain show or hide uses indeterminate mode.
        showProgress(show, 0);
    }

    /**
     * Subclass hooks for the two adapters and the layout ids this fragment looks up;
     * getHeaderViewId(), getHeaderTitleId() and getHeaderDescription() may return -1 to skip that
     * view.
     */
    protected abstract BaseAbstractStoreInAdapter getAdapter();

    protected abstract BaseAbstractStoreInListAdapter getListAdapter();

    protected abstract int getFooterViewId();

    protected abstract int getStoreInListTitle();

    protected abstract int getHeaderViewId();

    protected abstract int getListId();

    protected abstract int getOfferViewId();

    protected abstract int getActionViewId();

    protected abstract int getStoreInListViewId();


    protected abstract int getStoreInListId();

    protected abstract int getCloseStoreInListButton();

    protected abstract int getCloseOfferButtonId();

    protected abstract int getProgressId();

    protected abstract int getTitleId();

    protected abstract int getBackButtonId();

    protected abstract int getDownloadButtonId();

    protected abstract int getDownloadButtonTitleId();

    protected abstract int getActionButtonId();

    protected abstract int getOfferActionId();

    protected abstract int getOfferDescriptionId();



    protected abstract int getHeaderTitleId();

    protected abstract int getHeaderDescription();

    protected abstract int getHeaderImageId();

    protected void openList(){
        // The list starts one screen height minus the buy button's height below its place and
        // slides up; for example, a 1920 px screen and a 120 px button start it 1800 px down.
        int delta = getResources().getDisplayMetrics().heightPixels - actionButton.getHeight();
        PropertyValuesHolder valuesHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, delta, 0);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(storeInListView, valuesHolder);
        animator.setDuration(DURATION);
        animator.setInterpolator(new LinearOutSlowInInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The list becomes visible as soon as the slide starts, while its close button
                // fades in.
                storeInListView.setVisibility(View.VISIBLE);
                storeInListClose.animate().alpha(1).setDuration(200).start();
            }
        });
        animator.start();
    }

    protected void closeList(){
        // Slides down by the list's own measured height from initialize(). The list is hidden only
        // when the animation ends, and only then does onBackPressed() stop routing to closeList().
        PropertyValuesHolder valuesHolder = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0, storeInListView.getMeasuredHeight());
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(storeInListView, valuesHolder);
        animator.setDuration(DURATION);
        animator.setInterpolator(new FastOutSlowInInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                storeInListClose.animate().alpha(0).setDuration(200).start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                storeInListView.setVisibility(View.GONE);
            }
        });
        animator.start();
    }
}
