// Stand-in for the outside immutable list type that CallbackDispatcher builds and passes on.
package collect;

import java.util.AbstractList;
import java.util.List;

public final class FrozenList<E> extends AbstractList<E> {
    private final Object[] items;

    FrozenList(List<E> items) {
        this.items = items.toArray();
    }

    @Override
    @SuppressWarnings("unchecked")
    public E get(int index) {
        return (E) items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
