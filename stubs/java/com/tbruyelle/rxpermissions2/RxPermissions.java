// Stand-in for RxPermissions: asks the platform for permissions through a headless support Fragment and emits one Permission each.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class RxPermissions {
    private static final String TAG = "RxPermissions";
    private final Activity activity;

    public RxPermissions(Activity activity) {
        this.activity = activity;
    }

    /** Already granted permissions are answered at once; the others after the system dialog. */
    public Observable<Permission> requestEach(final String... permissions) {
        return Observable.create(emitter -> {
            boolean allGranted = true;
            for (String p : permissions) {
                allGranted &= ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED;
            }
            // If any one is missing, all listed permissions go to the system dialog, granted ones
            // too; RxPermissions requests only those not yet granted.
            if (allGranted) {
                for (String p : permissions) emitter.onNext(new Permission(p, true, false));
                emitter.onComplete();
                return;
            }
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            RequestFragment fragment = (RequestFragment) fm.findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new RequestFragment();
                fm.beginTransaction().add(fragment, TAG).commitNow();
            }
            // A second pending request replaces this emitter, so the first never completes;
            // RxPermissions keeps a subject per permission.
            fragment.emitter = emitter;
            fragment.requestPermissions(permissions, 42);
        });
    }

    /** Receives the platform's answer and emits it. */
    public static class RequestFragment extends Fragment {
        ObservableEmitter<Permission> emitter;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (emitter == null) return;
            ObservableEmitter<Permission> e = emitter;
            emitter = null;
            for (int i = 0; i < permissions.length; i++) {
                boolean granted = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
                e.onNext(new Permission(permissions[i], granted,
                        !granted && ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permissions[i])));
            }
            e.onComplete();
        }
    }
}
