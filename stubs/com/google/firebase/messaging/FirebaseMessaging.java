// Stand-in for Firebase Cloud Messaging: the push token is made once per install (a random UUID
// kept in SharedPreferences). A new token is handed to the app's messaging service
// (FirebaseMessagingService.onNewToken), as Firebase does. No messages arrive.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    static final String EXTRA_TOKEN = "token";

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(ActivityThread.currentApplication());
    }

    public Task<String> getToken() {
        SharedPreferences prefs = context.getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
        String token;
        synchronized (FirebaseMessaging.class) {
            token = prefs.getString(EXTRA_TOKEN, null);
            if (token != null) {
                return Tasks.forResult(token);
            }
            token = UUID.randomUUID().toString();
            prefs.edit().putString(EXTRA_TOKEN, token).commit();
        }
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        for (ResolveInfo service : context.getPackageManager().queryIntentServices(event, 0)) {
            context.startService(new Intent(ACTION_NEW_TOKEN).setClassName(context.getPackageName(), service.serviceInfo.name)
                    .putExtra(EXTRA_TOKEN, token));
        }
        return Tasks.forResult(token);
    }
}
