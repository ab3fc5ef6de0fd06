// Stand-in for the outside unit of work that CallbackDispatcher runs as execute().
package guard;

public interface GuardedSection {
    Object execute();
}
