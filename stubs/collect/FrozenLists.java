// Stand-in for the outside factory of immutable-list builders that CallbackDispatcher calls.
package collect;

public final class FrozenLists {
    private FrozenLists() {
    }

    public static <E> FrozenListBuilder<E> builder() {
        return new FrozenListBuilder<>();
    }
}
