// Stand-in for the outside listener of a task's success.
package tasks;

public interface SuccessListener {
    void onSuccess(Object result);
}
