/*
 * Abstract base whose subclasses must order SortableItem objects through compareTo.
 */
package util.closeable;

public abstract class SortableItem implements Comparable<SortableItem> {}
