// Stand-in for the outside one-argument callback that CallbackDispatcher hands credential results to.
package credentialcallbacks;

public interface ResultCallback {
    void invoke(Object result);
}
