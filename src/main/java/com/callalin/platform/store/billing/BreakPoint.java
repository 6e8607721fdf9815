package com.callalin.platform.store.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.callalin.npaccount.R;
import com.callalin.platform.store.NexonStore;

/**
 * Debugging hook run before every order step. With a debug activity set
 * (NexonStore.setActivityForDebug), each step that is not terminal waits for the developer to
 * continue it or stop the order there; without one every step continues at once.
 */
class BreakPoint
{
    interface ActionCallback
    {
        /**
         * error is null to continue the step, or the error that stops the order.
         */
        void onContinued(Error error);
    }

    static void checkContinue(final String stepName, boolean isTerminalStep, final ActionCallback callback)
    {
        final Activity activity = NexonStore.getActivityForDebug();
        if (isTerminalStep || activity == null || activity.isFinishing())
        {
            callback.onContinued(null);
            return;
        }

        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.nxp_store_breakpoint_title)
                        .setMessage(stepName)
                        .setCancelable(false)
                        .setPositiveButton(R.string.nxp_store_breakpoint_continue, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                callback.onContinued(null);
                            }
                        })
                        .setNegativeButton(R.string.nxp_store_breakpoint_stop, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Constants.ErrorCode code = Constants.ErrorCode.UnknownError;
                                callback.onContinued(Error.createError(code.getValue(), code.getMessage(), "stopped at break point " + stepName));
                            }
                        })
                        .show();
            }
        });
    }
}
