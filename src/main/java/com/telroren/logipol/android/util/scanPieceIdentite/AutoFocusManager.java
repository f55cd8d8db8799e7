/*
 * Keeps a camera refocusing on a timer when its focus mode needs explicit calls. The constructor
 * starts the first focus. Each completed focus in onAutoFocus schedules the next one
 * AUTO_FOCUS_INTERVAL_MS later, and stop cancels the current focus and the scheduled task.
 * start(delay) adds one extra focus, flagged as manual so that its completion does not schedule
 * another cycle.
 */
package com.telroren.logipol.android.util.scanPieceIdentite;

import android.hardware.Camera;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

public final class AutoFocusManager implements Camera.AutoFocusCallback {
    private static final String TAG = AutoFocusManager.class.getSimpleName();

    private static final long AUTO_FOCUS_INTERVAL_MS = 3500L;
    /**
     * Modes in which focusing happens only on an autoFocus call; in any other mode checkAndStart
     * does nothing.
     */
    private static final Collection<String> FOCUS_MODES_CALLING_AF;
    static {
        FOCUS_MODES_CALLING_AF = new ArrayList<>(2);
        FOCUS_MODES_CALLING_AF.add(Camera.Parameters.FOCUS_MODE_AUTO);
        FOCUS_MODES_CALLING_AF.add(Camera.Parameters.FOCUS_MODE_MACRO);
    }

    private boolean active;
    private boolean manual;
    private final Camera camera;
    private TimerTask outstandingTask;
    private final Timer timer;
    private final boolean useAutoFocus;


    AutoFocusManager(Camera mCamera) {
        camera = mCamera;
        // A daemon timer, so its thread does not keep the process alive.
        timer = new Timer(true);
        String currentFocusMode = camera.getParameters().getFocusMode();
        useAutoFocus = FOCUS_MODES_CALLING_AF.contains(currentFocusMode);
        manual=false;
        checkAndStart();
    }

    @Override
    synchronized public void onAutoFocus(boolean success, Camera theCamera) {
        if (active && !manual) {
            outstandingTask = new TimerTask() {
                @Override
                public void run() {
                    checkAndStart();
                }
            };
            timer.schedule(outstandingTask, AUTO_FOCUS_INTERVAL_MS);
        }
        // Cleared after every callback, so a manual focus skips rescheduling only once.
        manual = false;
    }

    void checkAndStart(){
        if(useAutoFocus){
            active = true;
            start();
        }
    }

    synchronized void start() {
        try {
            camera.autoFocus(this);
        } catch (RuntimeException re) {
            // A failed request brings no onAutoFocus callback, so the repeating cycle stops here
            // until something starts it again.
            Log.w(TAG, "Unexpected exception while focusing", re);
        }
    }

    synchronized void start(long delay) {
        outstandingTask = new TimerTask() {
            @Override
            public void run() {
                manual = true;
                start();
            }
        };
        timer.schedule(outstandingTask, delay);
    }


    synchronized void stop() {
        if (useAutoFocus) {
                camera.cancelAutoFocus();
        }

        if (outstandingTask != null) {
            outstandingTask.cancel();
            outstandingTask = null;
        }
        active = false;
        manual = false;
    }


}
