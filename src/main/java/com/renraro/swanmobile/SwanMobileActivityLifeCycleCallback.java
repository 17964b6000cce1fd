/*
 * Counts the app's live and visible activities through the Application lifecycle callbacks and
 * exposes the result statically, so services can check it without holding an instance.
 * isSwanMobileActive is true while at least one created activity has not yet been destroyed. The
 * foreground check does not use the counters; it asks ActivityManager for this process's
 * importance.
 */
package com.renraro.swanmobile;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.os.Bundle;

public class SwanMobileActivityLifeCycleCallback implements Application.ActivityLifecycleCallbacks {

    private static boolean isCreated;
    private static int createdActivityCount;
    /**
     * Incremented on resume and decremented on stop, so it counts activities between those two
     * events; the static checks below do not read it.
     */
    private static int foregroundActivityCount;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        createdActivityCount++;
        isCreated = true;
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        foregroundActivityCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        foregroundActivityCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Decrements first, then tests: with two activities, destroying one leaves 1 and true,
        // destroying the last leaves 0 and false.
        isCreated = --createdActivityCount > 0;
    }

    public static boolean isSwanMobileInForeground() {
        ActivityManager.RunningAppProcessInfo processInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(processInfo);
        // Only IMPORTANCE_FOREGROUND counts; a visible but not focused process, or one held up
        // only by a foreground service, reports false.
        boolean inForeground = (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        if (LogService.LOG_DEBUG) LogService.getInstance().writeToLog("DEBUG", "SwanMobile", "Foreground state: " + Boolean.toString(inForeground));
        return inForeground;
    }

    public static boolean isSwanMobileActive() {
        return isCreated;
    }
}
