// Stand-in for the outside consumer of values that CallbackDispatcher implements.
package mediautil;

public interface ValueConsumer {
    void accept(Object value);
}
