/*
 * Runs on the UI thread for a RetryInterstitialRunnable and shows the launch interstitial as soon
 * as it has loaded.
 */
package app.ui.listeners;

/**
 * Event handler for showing and retrying interstitial
 */
public class ShowInterstitialRunnable implements Runnable {

    public final RetryInterstitialRunnable retryTask;

    public ShowInterstitialRunnable(final RetryInterstitialRunnable r) {
        retryTask = r;
    }

    @Override
    public void run() {
        if (retryTask.activity.launchAd != null && retryTask.activity.launchAd.isLoaded()) {
            retryTask.activity.launchAd.show();
        } else if (retryTask.attempts == 0 ||
                retryTask.activity.launchAd == null ||
                !retryTask.activity.launchAd.isLoading()) {
            retryTask.activity.onLoadingDone();
        } else {
            retryTask.activity.retryAfterDelay(retryTask.attempts - 1);
        }
    }

}
