// Stand-in for com.tbruyelle.rxpermissions.RxPermissions (RxJava 1 line; the library is not served by
// any reachable registry). Written from the callers: new RxPermissions(Activity), request, isGranted.
package com.tbruyelle.rxpermissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * Asks Android for runtime permissions through a headless fragment added to the activity, which
 * receives the answer in onRequestPermissionsResult.
 */
public class RxPermissions {
    /**
     * Tag of the headless fragment in the activity's (framework) FragmentManager.
     */
    public static final String FRAGMENT_TAG = "RxPermissions";

    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On subscription, emits true at once when every permission is already granted. Otherwise asks
     * for the missing ones and, when Android answers (on the main thread), emits whether all are
     * granted now. Emits once, then completes.
     */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.defer(() -> {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (!isGranted(permission)) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                return Observable.just(true);
            }
            return getFragment().request(this, permissions, missing.toArray(new String[missing.size()]));
        });
    }

    private PermissionsFragment getFragment() {
        FragmentManager manager = activity.getFragmentManager();
        PermissionsFragment fragment = (PermissionsFragment) manager.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new PermissionsFragment();
            manager.beginTransaction().add(fragment, FRAGMENT_TAG).commit();
            manager.executePendingTransactions();
        }
        return fragment;
    }

    /**
     * Retained fragment without a view. Every answer it receives completes all requests still
     * waiting, each with the permission state Android reports at that moment.
     */
    public static class PermissionsFragment extends Fragment {
        private static final int REQUEST_CODE = 42;

        private final List<Pending> pending = new ArrayList<>();

        public PermissionsFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        @TargetApi(Build.VERSION_CODES.M)
        Observable<Boolean> request(RxPermissions owner, String[] permissions, String[] missing) {
            PublishSubject<Boolean> subject = PublishSubject.create();
            pending.add(new Pending(owner, permissions, subject));
            // Asks Android again even when another request for the same permission is still
            // waiting, unlike RxPermissions, which asks only for permissions that have no pending
            // subject.
            requestPermissions(missing, REQUEST_CODE);
            return subject;
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // The request code and grantResults are ignored, and every waiting request is answered
            // from isGranted. RxPermissions' fragment instead drops answers to other codes and
            // reads each permission's result from grantResults.
            List<Pending> answered = new ArrayList<>(pending);
            pending.clear();
            for (Pending p : answered) {
                boolean all = true;
                for (String permission : p.permissions) {
                    all &= p.owner.isGranted(permission);
                }
                p.subject.onNext(all);
                p.subject.onCompleted();
            }
        }
    }

    private static class Pending {
        final RxPermissions owner;
        final String[] permissions;
        final PublishSubject<Boolean> subject;

        Pending(RxPermissions owner, String[] permissions, PublishSubject<Boolean> subject) {
            this.owner = owner;
            this.permissions = permissions;
            this.subject = subject;
        }
    }
}
