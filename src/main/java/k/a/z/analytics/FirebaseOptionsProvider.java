package k.a.z.analytics;

import e.c.c.j_2;

public class FirebaseOptionsProvider {

    // Builds the Firebase options for the given application id.
    public static j_2 buildFirebaseOptions(String appId) {
        final j_2.b_2 builder = new j_2.b_2();
        return builder
                .c(appId)
                .b("YOUR_API_KEY")
                .d("YOUR_SENDER_ID")
                .f("YOUR_STORAGE_BUCKET")
                .e("YOUR_PROJECT_ID")
                .a();
    }
}
