// Stand-in for the card reader SDK's EzeAPI: the card reader and its vendor's service are not on
// these machines. Every call answers that no card reader is attached; it never reports a payment.
package com.eze.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public final class EzeAPI {
    private static final String TAG = "EzeAPI";

    private EzeAPI() {
    }

    /**
     * Starts the reader with the given settings. The agent is told that no reader is attached, and
     * the answer comes back, as the SDK's own screen
     * would send it, to activity.onActivityResult(requestCode, RESULT_CANCELED, data), where the
     * extra "response" is a JSON text {"status":"FAILURE","error":{"code":"DEVICE_NOT_FOUND",
     * "message":"No card reader is attached"}}.
     */
    public static void initialize(final Activity activity, final int requestCode, JSONObject params) {
        final Intent data = new Intent();
        data.putExtra("response", failure("DEVICE_NOT_FOUND", "No card reader is attached").toString());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // What the SDK's own screen would tell the agent.
                Toast.makeText(activity, "No card reader is attached", Toast.LENGTH_LONG).show();
                deliver(activity, requestCode, Activity.RESULT_CANCELED, data);
            }
        });
    }

    private static JSONObject failure(String code, String message) {
        try {
            JSONObject error = new JSONObject().put("code", code).put("message", message);
            return new JSONObject().put("status", "FAILURE").put("error", error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void deliver(Activity activity, int requestCode, int resultCode, Intent data) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, requestCode, resultCode, data);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "could not return the card reader result", e);
        }
    }
}
