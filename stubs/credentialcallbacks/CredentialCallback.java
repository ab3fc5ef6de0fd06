// Stand-in for the outside credential callback that CallbackDispatcher kind 13 hands a result to.
package credentialcallbacks;

public interface CredentialCallback {
    void onResult(Object result);
}
