/*
 * Wraps the Facebook SDK link-share dialog behind one shared instance. init must run before share
 * or onActivityResult, because it initializes the SDK and creates the callbackManager that both
 * use. The hosting activity passes its results to onActivityResult, so the callback registered in
 * share learns the outcome and records an analytics event on success.
 */
package com.pelvevik.yoga.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.pelvevik.yoga.Analytics;
import com.pelvevik.yoga.R;

public class FB {
    private static final FB INSTANCE = new FB();

    public static FB getInstance() {
        return INSTANCE;
    }

    private CallbackManager callbackManager;

    private FB() {
    }

    public void init(Context context) {
        FacebookSdk.sdkInitialize(context);

        // The check keeps the same callback manager across repeated init calls.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
        }
    }

    public boolean canShare() {
        return ShareDialog.canShow(ShareLinkContent.class);
    }

    public void share(Activity activity, String message, final String analyticsDescription) {
       if (canShare()) {
           ShareDialog shareDialog = new ShareDialog(activity);

           shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
               @Override
               public void onSuccess(Sharer.Result result) {
                   Analytics.event("Facebook", analyticsDescription);
               }

               @Override
               public void onCancel() {
               }

               @Override
               public void onError(FacebookException error) {
               }
           });

           // The title is set twice and the later call wins, so the message becomes the title.
           ShareLinkContent linkContent = new ShareLinkContent.Builder()
                   .setContentTitle("Hello Facebook")
                   .setContentDescription("Pocket Yoga for Android")
                   .setContentUrl(Uri.parse(activity.getString(R.string.share_url)))
                   .setContentTitle(message)
                   .build();

           shareDialog.show(linkContent);
       }
    }

    /**
     * Requires init to have run, since callbackManager is null before that; the return value tells
     * whether the SDK handled the result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
