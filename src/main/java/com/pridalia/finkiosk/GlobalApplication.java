/*
 * Tracks the app's open activities in a static list and tears them down when the system trims
 * memory. onCreate creates the list, so addActivity and closeSetFragmentActivities must only run
 * after it. addActivity keeps at most one PayActivity and one SetFragmentActivity in the list,
 * while any other activity is appended even if it is already there. On a qualifying trim, and only
 * while one of this app's tasks is running, onTrimMemory turns off log writing, resets the USB
 * dongle and finishes every listed activity.
 */
package com.pridalia.finkiosk;

import transaction.AppLog;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import com.pridalia.finkiosk.modules.USBController;

import java.util.ArrayList;
import java.util.Iterator;

public class GlobalApplication extends Application {
    public static ArrayList activityStack;
    public Context appContext;

    public GlobalApplication() {
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        activityStack = new ArrayList();
        this.appContext = this.getApplicationContext();
    }

    /**
     * Scans the whole list before adding, so a second PayActivity or SetFragmentActivity is
     * dropped and the first instance stays. For example, with [PayActivity] in the list, a new
     * PayActivity is ignored but a new SetFragmentActivity is appended.
     */
    public static void addActivity(FragmentActivity activity) {
        boolean isInstance = false;
        int i = 0;

        for(int sz = activityStack.size(); i < sz; ++i) {
            Activity act = (Activity)activityStack.get(i);
            if(act instanceof PayActivity && activity instanceof PayActivity) {
                isInstance = true;
            }

            if(act instanceof SetFragmentActivity && activity instanceof SetFragmentActivity) {
                isInstance = true;
            }
        }

        if(!isInstance) {
            activityStack.add(activity);
        }

        activityStack.size();
    }

    public static void closeSetFragmentActivities() {
        for(int i = 0; i < activityStack.size(); ++i) {
            Activity act = (Activity)activityStack.get(i);
            if(act instanceof SetFragmentActivity) {
                act = (Activity)activityStack.remove(i);
                act.finish();
            }
        }

        activityStack.size();
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // 20 and 80 are ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN and TRIM_MEMORY_COMPLETE.
        // Because && binds tighter than ||, the model-name check applies only to level 80.
        if(20 == level || Build.MODEL.contains("LM-G710") && 80 == level) {
            try {
                ActivityManager mAM = (ActivityManager)this.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                Iterator taskIterator = mAM.getRunningTasks(Integer.MAX_VALUE).iterator();

                ActivityManager.RunningTaskInfo amTask;
                // Walks the running tasks until it finds one whose base activity has this package
                // name, compared ignoring case. If the iterator runs out first, the method returns
                // without touching the dongle or the activities.
                do {
                    if(!taskIterator.hasNext()) {
                        return;
                    }

                    amTask = (ActivityManager.RunningTaskInfo)taskIterator.next();
                } while(!this.getApplicationContext().getPackageName().equalsIgnoreCase(amTask.baseActivity.getPackageName()));

                // A task of this app was found: reset the dongle and close all activities
                AppLog.writeEnable = false;
                USBController.getInstance(this.appContext).sendCommandResetDongle();
                Iterator activityIterator = activityStack.iterator();

                while(activityIterator.hasNext()) {
                    Activity act = (Activity)activityIterator.next();
                    act.finish();
                }
            } catch (Exception e) {
                // An exception from the task query, the dongle reset or a finish call is printed,
                // and the rest of the teardown is skipped.
                e.printStackTrace();
            }
        }

    }
}
