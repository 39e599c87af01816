package dynamic;

/**
 * Carries an object (a context, a view) through the ad interfaces as one opaque value.
 */
public final class Wrappers {
    private final Object wrapped;

    private Wrappers(Object wrapped) {
        this.wrapped = wrapped;
    }

    public static Wrappers wrap(Object object) {
        return new Wrappers(object);
    }

    public static Object unwrap(Wrappers wrapper) {
        return wrapper.wrapped;
    }
}
