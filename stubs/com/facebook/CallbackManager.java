/*
 * Stand-in for the Facebook SDK's CallbackManager: it routes the result of a request that a
 * share dialog started to that dialog's callback.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    private final Map<Integer, FacebookCallback<?>> callbacks = new HashMap<Integer, FacebookCallback<?>>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerCallback(int requestCode, FacebookCallback<?> callback) {
        callbacks.put(requestCode, callback);
    }

    /**
     * RESULT_OK of a registered request is a success, RESULT_CANCELED a cancel. Returns false for
     * requests that were not registered here.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        @SuppressWarnings("unchecked")
        FacebookCallback<Object> callback = (FacebookCallback<Object>) callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            callback.onSuccess(null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onError(new FacebookException("Unexpected result " + resultCode));
        }
        return true;
    }
}
