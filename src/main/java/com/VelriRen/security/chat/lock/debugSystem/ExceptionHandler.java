/*
 * Turns the throwable into its printed stack trace and its message, passes both to the report
 * activity as the extras exception and error, and ends the process.
 */
package com.VelriRen.security.chat.lock.debugSystem;

import android.content.Context;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Sends an uncaught exception to UncaughtExceptionHandlerActivity in a new task, then ends the
 * process.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context myContext;

    public ExceptionHandler(Context context) {
        myContext = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        try {
            StringWriter stackTrace = new StringWriter();
            exception.printStackTrace(new PrintWriter(stackTrace));

            Intent intent = new Intent(myContext, UncaughtExceptionHandlerActivity.class);
            // NEW_TASK with CLEAR_TASK starts the report in a fresh task; NEW_TASK is needed
            // because the context may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("exception", stackTrace.toString());
            intent.putExtra("error", exception.getMessage());
            myContext.startActivity(intent);
        } finally {
            // In finally, so the process is killed after the start request whether or not that
            // request succeeded.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
