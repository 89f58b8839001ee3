// Stand-in for Firebase (not the vendor's code): the app's Firebase, made from its options.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        instance = new FirebaseApp(options);
        return instance;
    }

    /** The app made by initializeApp, or null. */
    public static FirebaseApp getInstance() {
        // Unlike Firebase, which throws IllegalStateException when no default app exists.
        return instance;
    }

    public FirebaseOptions getOptions() {
        return options;
    }
}
