package com.dranenia.superbackuppro;

/**
 * Holds the app's own permission name, which is separate from android.Manifest.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission used for Google Cloud Messaging.
         */
        public static final String C2D_MESSAGE = "com.dranenia.superbackuppro.permission.C2D_MESSAGE";
    }
}
