package app.collections

/**
 * Returns a new array of the given [size], filled with nulls, whose component type
 * is the component type of [reference].
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> arrayOfNulls(reference: Array<T>, size: Int): Array<T> =
    java.lang.reflect.Array.newInstance(reference.javaClass.componentType, size) as Array<T>
