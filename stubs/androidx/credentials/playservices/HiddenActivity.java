// Stand-in for the outside hidden activity of the credential provider; only its static k is read.
package androidx.credentials.playservices;

public final class HiddenActivity {
    public static int k;

    private HiddenActivity() {
    }
}
