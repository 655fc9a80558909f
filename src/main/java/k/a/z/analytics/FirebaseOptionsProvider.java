/*
 * Builds the Firebase configuration used when no Firebase app exists yet, combining the caller's
 * application id with fixed literal values for the other fields.
 */
package k.a.z.analytics;

import com.google.firebase.FirebaseOptions;

public class FirebaseOptionsProvider {

    // Builds the Firebase options for the given application id.
    public static FirebaseOptions buildFirebaseOptions(String appId) {
        final FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
        return builder
                .setApplicationId(appId)
                .setApiKey("YOUR_API_KEY")
                .setGcmSenderId("YOUR_SENDER_ID")
                .setStorageBucket("YOUR_STORAGE_BUCKET")
                .setProjectId("YOUR_PROJECT_ID")
                .build();
    }
}
