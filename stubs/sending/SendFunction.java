// Stand-in for the outside function that sends a request and answers with the server's response.
package sending;

import java.io.IOException;

import model.UploadResponse;

public interface SendFunction {
    UploadResponse uploadEvents(Object request) throws IOException;
}
