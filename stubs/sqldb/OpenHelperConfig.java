// Stand-in for the outside configuration of a database to open: its name and schema callback.
package sqldb;

import model.OpenHelperCallback;

public final class OpenHelperConfig {
    public final String name;
    public final OpenHelperCallback callback;

    public OpenHelperConfig(String name, OpenHelperCallback callback) {
        this.name = name;
        this.callback = callback;
    }
}
