// Stand-in for the outside credential provider; only its static helper that hands on a result is used.
package androidx.credentials.playservices;

import credentialcallbacks.CredentialCallback;

public final class CredentialProviderPlayServicesImpl {
    /**
     * This stub cannot be constructed; the real CredentialProviderPlayServicesImpl has a public
     * constructor that takes a Context.
     */
    private CredentialProviderPlayServicesImpl() {
    }

    /** Hands the result to the callback. */
    public static void $r8$lambda$wBiSTxUbOhG0ep8ucfM6ivfiSz8(CredentialCallback callback, Object result) {
        callback.onResult(result);
    }
}
