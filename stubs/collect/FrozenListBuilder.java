// Stand-in for the outside builder of immutable lists that CallbackDispatcher fills.
package collect;

import java.util.ArrayList;
import java.util.List;

public final class FrozenListBuilder<E> {
    private final List<E> items = new ArrayList<>();

    public FrozenListBuilder<E> add(E item) {
        items.add(item);
        return this;
    }

    /** A list of the items added so far; later adds do not change it. */
    public FrozenList<E> build() {
        return new FrozenList<>(items);
    }
}
