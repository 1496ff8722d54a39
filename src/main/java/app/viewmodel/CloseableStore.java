package app.viewmodel;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A registry for {@link AutoCloseable} resources, held either under a key or
 * unkeyed, that are all closed together.
 * <p>
 * Closing is synchronized on an internal lock object. Once
 * {@link #closeAll()} has been called, later calls have no effect.
 *
 * @see AutoCloseable
 */
public final class CloseableStore {

	/**
	 * Lock object used to synchronize disposal of the registered closeables.
	 */
	private final Object lock = new Object();

	/**
	 * A map of keyed {@link AutoCloseable} instances.
	 */
	private final Map keyedCloseables = new LinkedHashMap();

	/**
	 * A set of unkeyed {@link AutoCloseable} instances. These are
	 * closed together with the keyed closeables.
	 */
	private final Set closeables = new LinkedHashSet();

	/**
	 * Flag indicating whether this store has been closed. Once set to true,
	 * later calls to {@link #closeAll()} do nothing.
	 */
	private volatile boolean closed;

	/**
	 * Attempts to close the given {@link AutoCloseable} resource.
	 *
	 * <p>If the {@code closeable} is non-null, this method invokes its
	 * {@code close()} method and wraps any thrown exception
	 * in a {@link RuntimeException}.</p>
	 *
	 * @param closeable the closeable resource to close; may be {@code null}
	 *
	 * @throws RuntimeException if closing the resource throws any exception
	 */
	private final void closeWrapped(AutoCloseable closeable) {
		try {
			if (null != closeable) {
				closeable.close();
			}
		} catch (Exception e) {
			// Checked and unchecked exceptions alike are wrapped, so callers only see
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Closes all registered {@link AutoCloseable} resources managed by this store.
	 * <p>
	 * This method iterates through all keyed and unkeyed closeables and closes them.
	 * Afterwards the set of unkeyed closeables is cleared.
	 * If the store has already been closed, subsequent calls have no effect.
	 * </p>
	 *
	 * <p>The closing is synchronized on the internal monitor lock.</p>
	 */
	public final void closeAll() {
		// The flag is checked and set before taking the lock, so a second caller returns at once
		// even while the first is still closing.
		if (closed) {
			return;
		}
		closed = true;
		synchronized (lock) {
			// Keyed entries are closed first, then unkeyed ones, each in insertion order because
			// both collections are linked.
			Iterator keyedCloseablesIterator = getKeyedCloseables(this).values().iterator();
			while (keyedCloseablesIterator.hasNext()) {
				AutoCloseable next = (AutoCloseable) keyedCloseablesIterator.next();
				// An exception from one close propagates out of the loop, so the remaining
				// resources stay open while the store is already marked closed.
				closeResource(this, next);
			}
			Iterator closeablesIterator = getCloseables(this).iterator();
			while (closeablesIterator.hasNext()) {
				AutoCloseable next = (AutoCloseable) closeablesIterator.next();
				closeResource(this, next);
			}
			// Only the unkeyed set is cleared; the keyed map keeps its entries after closing.
			closeables.clear();
		}
	}

	/**
	 * Closes the given {@link AutoCloseable} resource by delegating to the private
	 * {@code closeWrapped} method.
	 *
	 * @param store     the CloseableStore instance managing the closeable resources
	 * @param closeable the {@link AutoCloseable} resource to close; may be {@code null}
	 */
	public static final void closeResource(CloseableStore store, AutoCloseable closeable) {
		store.closeWrapped(closeable);
	}

	/**
	 * Returns the set of unkeyed {@link AutoCloseable} resources managed by this store.
	 * <p>
	 * The returned set is the internal collection used by this class.
	 * </p>
	 *
	 * @param store the {@link CloseableStore} instance from which to retrieve the set
	 * @return the set of unkeyed {@link AutoCloseable} objects stored in this store
	 */
	public static final Set getCloseables(CloseableStore store) {
		// The live internal set is returned, so changes by the caller affect what closeAll closes.
		return store.closeables;
	}

	/**
	 * Returns the map of keyed {@link AutoCloseable} resources managed by this store.
	 * <p>
	 * The returned map contains {@link AutoCloseable} instances indexed by their associated keys.
	 * </p>
	 *
	 * @param store the {@link CloseableStore} instance from which to retrieve the map
	 * @return a map of keys to {@link AutoCloseable} objects stored in this store
	 */
	public static final Map getKeyedCloseables(CloseableStore store) {
		// The live internal map is returned, not a copy.
		return store.keyedCloseables;
	}
}
