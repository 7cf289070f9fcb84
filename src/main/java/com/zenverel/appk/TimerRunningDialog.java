/*
 * Alert dialog whose close ends the app: it clears the running flag in layoutManager's timer
 * preferences, stops TimerService, finishes the activity, then kills the process.
 */
package com.zenverel.appk;

import android.content.Intent;
import android.os.Process;

import com.zenverel.appk.dialogs.AlertDialog;
import com.zenverel.appk.dialogs.BaseDialog;
import com.zenverel.appk.services.TimerService;

class TimerRunningDialog extends AlertDialog {

    final LayoutManager layoutManager;

    TimerRunningDialog(LayoutManager layoutManager, BaseActivity activity, String title, String content, BaseDialog.DialogAction action) {
        super(activity, title, content, action);
        this.layoutManager = layoutManager;
    }

    @Override
    public void close() {
        layoutManager.timerPreferences.edit().putBoolean("timer:is_running", false).apply();
        layoutManager.stopService(new Intent(layoutManager, TimerService.class));
        layoutManager.finish();
        layoutManager.moveTaskToBack(true);
        // The preference write and the service stop come first because killing the app's own
        // process ends everything after it.
        Process.killProcess(Process.myPid());
        System.exit(0);
    }
}
