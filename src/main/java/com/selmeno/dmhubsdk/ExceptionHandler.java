/*
 * Records uncaught exceptions as crash events before the process dies. install sets one instance
 * as the JVM-wide default handler and remembers the previous one. Each uncaught throwable is
 * tracked and flushed through the tracker and then passed on to that earlier handler.
 */
package com.selmeno.dmhubsdk;

class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static ExceptionHandler instance;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    /* package */
    static void install() {
        if (instance == null) {
            synchronized (ExceptionHandler.class) {
                if (instance == null) {
                    instance = new ExceptionHandler();
                }
            }
        }
    }

    private ExceptionHandler() {
        // Captured before replacing it so that crashes still reach the previous default handler
        // afterwards.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        DMHubTracker.withInstance(new DMHubTracker.InstanceListener() {
            @Override
            public void onInstanceReady(DMHubTracker tracker) {
                tracker.trackCrash(throwable.toString());
            }
        });
        DMHubTracker.withInstance(new DMHubTracker.InstanceListener() {
            @Override
            public void onInstanceReady(DMHubTracker tracker) {
                tracker.flush();
            }
        });

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            // With no earlier handler, this handler ends the process itself after a 400 ms sleep.
            terminateProcess();
        }
    }

    private void terminateProcess() {
        try {
            Thread.sleep(400);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
