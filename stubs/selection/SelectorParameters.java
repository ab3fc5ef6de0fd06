// Stand-in for the outside track selector parameters that each track candidate keeps.
package selection;

public final class SelectorParameters {
}
