/*
 * Shows or hides a progress overlay in an activity's window. One view toggles at once, while the
 * spinner fades over the platform's short animation time.
 */
package io.pellatro.manager.Settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.view.View;

import io.pellatro.manager.R;

public class Loading {

    private View mProgressView;
    private View mProgressSpinnerView;
    private Context mContext;

    /**
     * The context must be an Activity whose content is already set and contains login_progress and
     * login_progress_spin, or the cast or later calls fail.
     */
    public Loading(Context context) {
        mContext = context;
        mProgressView = ((Activity) mContext).getWindow().getDecorView().findViewById(R.id.login_progress);
        mProgressSpinnerView = ((Activity) mContext).getWindow().getDecorView().findViewById(R.id.login_progress_spin);
    }

    public void showProgress(final boolean show) {
        // Show or hide the progress views, fading the spinner
        int shortAnimTime = mContext.getResources().getInteger(android.R.integer.config_shortAnimTime);

        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgressSpinnerView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Visibility changes only once the fade ends, so the spinner stays laid out while
                // it fades.
                mProgressSpinnerView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }
}
