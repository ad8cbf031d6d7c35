/*
 * Map that holds its values only through weak references, so a value can be garbage collected
 * while its key stays mapped. Each reference is registered with refQueue and remembers its key;
 * clearDeadReferences drains the queue and removes those keys, and get removes an entry as soon as
 * it finds the value gone. size, isEmpty, keySet and containsKey read the underlying map, so they
 * still count entries whose values were collected but not yet removed.
 */
package fi.selmerex.android.service.image;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WeakMapper<K,V> implements Map<K,V> {
	
	private final Map<K,WeakMapperRef<K,V>> map = new HashMap<K,WeakMapperRef<K,V>>();
	private final ReferenceQueue<V> refQueue = new ReferenceQueue<V>();
	@Override
	public V put(K key, V value) {
		// A null value is stored as a null reference; the return is the previous value only if it
		// is still reachable.
		WeakMapperRef<K,V> ref = (value == null) ? null : new WeakMapperRef<K,V>(key, value, refQueue);
		WeakMapperRef<K,V> old = map.put(key, ref);
		return valueFromRef(old);
	}

	@Override
	public V get(Object key) {
		@SuppressWarnings("SuspiciousMethodCalls")
		WeakMapperRef<K,V> ref = map.get(key);
		V val = valueFromRef(ref);
		// The key is present but its value was collected, so the entry is removed.
		if (ref != null && val == null) {
			map.remove(key);
		}
		return val;
	}

	@SuppressWarnings("SuspiciousMethodCalls")
	@Override
	public V remove(Object key) {
		WeakMapperRef<K,V> ref = map.remove(key);
		return valueFromRef(ref);
	}
	
	public void clearDeadReferences() {
		for (;;) {
			// poll returns null once the queue is empty, which ends the loop; the cast holds
			// because only WeakMapperRef instances are registered with refQueue.
			Reference<? extends V> deadRef = refQueue.poll();
			if (deadRef == null) return;
			WeakMapperRef<?,?> ref = (WeakMapperRef<?, ?>) deadRef;
			map.remove(ref.key);
		}
	}
	
	
	@Override
	public void clear() {
		map.clear();
	}

	@SuppressWarnings("SuspiciousMethodCalls")
	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return null;
	}

	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public Set<K> keySet() {
		return map.keySet();
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public Collection<V> values() {
		throw new UnsupportedOperationException();
	}
	
	private V valueFromRef(WeakMapperRef<K,V> ref) {
		V value = null;
		if (ref != null) value = ref.get();
		return value;
	}

	private static class WeakMapperRef<K,V> extends WeakReference<V> {
        /**
         * The key lets clearDeadReferences find the map entry of a reference that has been
         * cleared.
         */
        final K key;

        public WeakMapperRef(K key, V value, ReferenceQueue<V> q) {
            super(value, q);
            this.key = key;
        }
    }
}
