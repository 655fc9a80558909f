// Stand-in for Firebase (com.google.firebase:firebase-common), which is not on the classpath
// here. Only the members the app calls: getApps and initializeApp keep the set of initialised
// apps in memory for this process.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();

    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static List<FirebaseApp> getApps(Context context) {
        synchronized (apps) {
            return Collections.unmodifiableList(new ArrayList<>(apps));
        }
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        synchronized (apps) {
            if (!apps.isEmpty()) {
                throw new IllegalStateException("FirebaseApp [DEFAULT] already exists!");
            }
            FirebaseApp app = new FirebaseApp(options);
            apps.add(app);
            return app;
        }
    }
}
