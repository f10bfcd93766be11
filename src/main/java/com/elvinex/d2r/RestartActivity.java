package com.elvinex.d2r;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;

import java.io.File;

/**
 * Runs in its own process and task: waits (at most 5 s) until the old game process, extra
 * "pid", is gone, then starts DmActivity in a fresh task and ends its own process.
 */
public final class RestartActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        int pid = getIntent().getIntExtra("pid", 0);
        new Thread(() -> {
            long end = SystemClock.uptimeMillis() + 5000;
            if (pid > 0 && pid != Process.myPid())
                while (new File("/proc/" + pid).exists() && SystemClock.uptimeMillis() < end)
                    SystemClock.sleep(50);
            runOnUiThread(() -> {
                startActivity(new Intent(this, DmActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
                Process.killProcess(Process.myPid());
            });
        }, "dm-restart").start();
    }
}
