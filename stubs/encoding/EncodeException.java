// Stand-in for the outside exception thrown when a value cannot be encoded.
package encoding;

public class EncodeException extends Exception {
    public EncodeException(String message) {
        super(message);
    }
}
