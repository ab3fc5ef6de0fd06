// Stand-in for the outside holder of one value (an encoder config, an input content info, a content info).
package holders;

public final class ObjectHolder {
    public final Object value;

    public ObjectHolder(Object value) {
        this.value = value;
    }
}
