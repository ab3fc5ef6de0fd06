// Stand-in for the outside event that is sent to one listener at a time.
package mediautil;

public interface ListenerEvent {
    void invoke(Object listener);
}
