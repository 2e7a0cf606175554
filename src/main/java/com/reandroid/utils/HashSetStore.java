package com.reandroid.utils;

import com.reandroid.utils.NumbersUtil;
import com.reandroid.utils.ObjectsUtil;
import com.reandroid.utils.collection.ArrayIterator;
import com.reandroid.utils.collection.EmptyIterator;
import com.reandroid.utils.collection.FilterIterator;
import com.reandroid.utils.collection.InstanceIterator;
import com.reandroid.utils.collection.SingleIterator;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

/**
 * Reference-store helpers backed by {@link ObjectsSet}, an open-addressing hash set
 * that uses {@link Object#equals(Object)} for membership.
 *
 * <p>Iteration order is unsorted: items are hashed into a table, so callers cannot rely on
 * insertion order. {@code toArray()} returns items in table order.</p>
 *
 * <p>Empty store is {@code null}; a single item is stored as-is; a real {@code ObjectsSet} is
 * only materialized when two or more distinct items have been added. Mutating helpers return the
 * new value, which may be the same instance (mutated) or a fresh object — callers store the result.</p>
 */
public class HashSetStore {

    public static boolean isEmpty(Object store) {
        if(store == null) {
            return true;
        }
        // Only an ObjectsSet counts as a collection. Any other non-null store is a single item.
        if (store.getClass() != ObjectsSet.class) {
            return false;
        }
        return ((ObjectsSet) store).isEmpty();
    }

    public static int size(Object store) {
        if(store == null) {
            return 0;
        }
        if (store.getClass() != ObjectsSet.class) {
            return 1;
        }
        return ((ObjectsSet) store).size();
    }

    public static boolean contains(Object store, Object element) {
        if(store == null) {
            return false;
        }
        if (store.getClass() != ObjectsSet.class) {
            return store.equals(element);
        }
        return ((ObjectsSet) store).contains(element);
    }

    public static <T> boolean containsIf(Object store, Predicate<T> filter) {
        return iteratorIf(store, filter).hasNext();
    }

    public static Object clear(Object store) {
        // The set is emptied as well, so other holders of it see it cleared. The store value
        // itself always becomes null.
        if(store != null && store.getClass() == ObjectsSet.class) {
            ((ObjectsSet) store).clear();
        }
        return null;
    }

    public static <T> Iterator<T> iterator(Object store) throws ClassCastException {
        Iterator<?> iterator;
        if(store == null) {
            iterator = EmptyIterator.of();
        } else if(store.getClass() != ObjectsSet.class) {
            iterator = SingleIterator.of(store);
        } else {
            iterator = ((ObjectsSet) store).iterator();
        }
        return (Iterator<T>) ObjectsUtil.cast(iterator);
    }

    public static <T> Iterator<T> iterator(Object store, Class<T> tclass) throws ClassCastException {
        Iterator<?> iterator;
        if(store == null) {
            iterator = EmptyIterator.of();
        } else if(store.getClass() != ObjectsSet.class) {
            // A single item is yielded only if it is an instance of tclass.
            if(tclass.isInstance(store)) {
                iterator = SingleIterator.of(store);
            } else {
                iterator = EmptyIterator.of();
            }
        } else {
            iterator = ((ObjectsSet) store).iterator(tclass);
        }
        return (Iterator<T>) ObjectsUtil.cast(iterator);
    }

    public static <T> Iterator<T> clonedIterator(Object store) throws ClassCastException {
        Iterator<?> iterator;
        if(store == null) {
            iterator = EmptyIterator.of();
        } else if(store.getClass() != ObjectsSet.class) {
            iterator = SingleIterator.of(store);
        } else {
            iterator = ((ObjectsSet) store).clonedIterator();
        }
        return (Iterator<T>) ObjectsUtil.cast(iterator);
    }

    public static <T> Iterator<T> iteratorIf(Object store, Predicate<T> predicate) throws ClassCastException {
        return FilterIterator.of(iterator(store), predicate);
    }

    public static Object remove(Object store, Object item) {
        if(item == null || store == null) {
            return store;
        }
        // Removing the stored item itself, by identity, leaves the store empty.
        if(store == item) {
            return null;
        }
        if (store.getClass() != ObjectsSet.class) {
            if(store.equals(item)) {
                return null;
            }
            return store;
        }
        ObjectsSet objectsSet = (ObjectsSet) store;
        objectsSet.remove(item);
        int size = objectsSet.size();
        if(size == 0) {
            return null;
        }
        // A set left with one item collapses back to that item, keeping the one-item form.
        if(size != 1) {
            return objectsSet;
        }
        return objectsSet.iterator().next();
    }

    /**
     * @return the new store value; unchanged when {@code item} is null or is the store itself,
     * {@code item} itself when the store was empty, otherwise a set holding both.
     * Callers must store the returned value.
     */
    public static Object add(Object store, Object item) {
        // An item identical to the store is already held, so the store is returned unchanged.
        if(item == null || item == store) {
            // nothing to add
        }else if(store == null) {
            store = item;
        } else {
            ObjectsSet objectsSet;
            if(store.getClass() == ObjectsSet.class) {
                objectsSet = (ObjectsSet) store;
                store = objectsSet;
            } else {
                // The second item turns the single stored object into a set holding both.
                objectsSet = new ObjectsSet();
                objectsSet.add(store);
                store = objectsSet;
            }
            objectsSet.add(item);
        }
        return store;
    }

    public static Object addAll(Object store, Iterator<?> iterator) {
        if (iterator == null || !iterator.hasNext()) {
            return store;
        }
        Object first = iterator.next();
        // A lone item goes through add, so no set is built for it.
        if (!iterator.hasNext()) {
            return add(store, first);
        }
        ObjectsSet objectsSet;
        // Two or more items are coming, so build or reuse a set first.
        if (store == null || store.getClass() != ObjectsSet.class) {
            objectsSet = new ObjectsSet();
            if (store != null) {
                objectsSet.add(store);
            }
            store = objectsSet;
        } else {
            objectsSet = (ObjectsSet) store;
        }
        objectsSet.add(first);
        objectsSet.add(iterator.next());
        objectsSet.addAll(iterator);
        int size = objectsSet.size();
        // After adding, the set may hold fewer items than expected, because duplicates and nulls
        // are skipped. A result of one item collapses to that item.
        if (size == 0) {
            return null;
        }
        if (size == 1) {
            return objectsSet.iterator().next();
        }
        return store;
    }

    /**
     * @return possibly a different return value than initial, always re-use returned value
     */
    public static Object addAll(Object store, Collection<?> collection) {
        if(collection == null || collection.isEmpty()) {
            return store;
        }
        ObjectsSet objectsSet;
        if(store != null && store.getClass() == ObjectsSet.class) {
            objectsSet = (ObjectsSet) store;
            objectsSet.addAll(collection);
        } else if(store == null) {
            objectsSet = new ObjectsSet(collection);
            store = objectsSet;
        } else {
            objectsSet = new ObjectsSet();
            objectsSet.add(store);
            objectsSet.addAll(collection);
            store = objectsSet;
        }
        // Duplicates or nulls in the input can leave a single item. For example, a null store plus
        // [x, x] returns x itself.
        int size = objectsSet.size();
        if(size == 0) {
            return null;
        }
        if(size == 1) {
            return objectsSet.getFirst();
        }
        return store;
    }

    /**
     * @return possibly a different return value than initial, always re-use returned value
     */
    public static Object addAll(Object store, Object[] objectsArray) {
        if(objectsArray == null || objectsArray.length == 0) {
            return store;
        }
        ObjectsSet objectsSet;
        if(store != null && store.getClass() == ObjectsSet.class) {
            objectsSet = (ObjectsSet) store;
            objectsSet.addAll(objectsArray);
        } else if(store == null) {
            objectsSet = new ObjectsSet(objectsArray);
            store = objectsSet;
        } else {
            objectsSet = new ObjectsSet();
            objectsSet.add(store);
            objectsSet.addAll(objectsArray);
            store = objectsSet;
        }
        // Same collapse as with a collection: one remaining item is returned bare.
        int size = objectsSet.size();
        if(size == 0) {
            return null;
        }
        if(size == 1) {
            return objectsSet.getFirst();
        }
        return store;
    }

    public static void collect(Object store, Object[] objectsArray) {
        if(store == null || objectsArray == null || objectsArray.length == 0) {
            return;
        }
        if(store.getClass() == ObjectsSet.class) {
            ((ObjectsSet) store).toArrayFill(objectsArray);
            return;
        }
        // A single stored item fills slot 0 only. Other slots are left as they were.
        objectsArray[0] = store;
    }

    /**
     * Returns {@code null} for no items, the item itself for a single one, otherwise a set
     * containing the items.
     */
    public static Object create(Object[] items) {
        if(items == null) {
            return null;
        }
        int length = items.length;
        if(length == 0) {
            return null;
        }
        if(length == 1) {
            // A single element is returned as-is and does not go through the set's null check.
            return items[0];
        }
        return new ObjectsSet(items);
    }

    public static Object create(Iterator<?> iterator) {
        if (iterator == null || !iterator.hasNext()) {
            return null;
        }
        Object first = iterator.next();
        if (!iterator.hasNext()) {
            return first;
        }
        ObjectsSet objectsSet = new ObjectsSet();
        objectsSet.add(first);
        objectsSet.addAll(iterator);
        return objectsSet;
    }

    // An open-addressing hash set using Object#equals. A null slot terminates an insertion
    // chain; capacity is always a power of two.
    static final class ObjectsSet extends AbstractSet<Object> {

        private static final int MIN_CAPACITY = 4;

        private Object[] table;
        private int size;

        ObjectsSet() {
            this.table = new Object[MIN_CAPACITY];
        }

        ObjectsSet(Object[] items) {
            this.table = new Object[capacityFor(items.length)];
            addAll(items);
        }

        ObjectsSet(Collection<?> collection) {
            this.table = new Object[capacityFor(collection.size())];
            addAll(collection);
        }

        private static int indexFor(Object element, int mask) {
            // Spread the hash bits, because the mask keeps only the low bits. The xor folds the
            // high half down so that hashes differing only in high bits still land apart.
            int hash = element.hashCode() * 0x9E3779B9;
            hash = hash ^ (hash >>> 16);
            return hash & mask;
        }

        private int find(Object element) {
            Object[] table = this.table;
            int mask = table.length - 1;
            int index = indexFor(element, mask);
            // The load limit in add always leaves an empty slot after each insert, so this loop
            // ends.
            while (true) {
                Object current = table[index];
                if (current == null) {
                    // Not found: return the empty slot that ended the probe as -(index + 1), so
                    // slot 0 still comes out negative. add decodes it back with -index - 1.
                    return -(index + 1);
                }
                if (current == element || current.equals(element)) {
                    return index;
                }
                index = (index + 1) & mask;
            }
        }

        @Override
        public int size() {
            return size;
        }

        @Override
        public boolean contains(Object element) {
            return element != null && find(element) >= 0;
        }

        @Override
        public boolean add(Object element) {
            if (element == null) {
                return false; // null is not supported
            }
            int index = find(element);
            if (index >= 0) {
                return false;
            }
            Object[] table = this.table;
            table[-index - 1] = element;
            // Grow once more than 3/4 of the slots are used. With 4 slots, the fourth add doubles
            // the table to 8.
            if (++size > table.length - (table.length >>> 2)) {
                resize(table.length << 1);
            }
            return true;
        }

        private void resize(int newCapacity) {
            Object[] old = this.table;
            Object[] replacement = new Object[newCapacity];
            int mask = newCapacity - 1;
            for (Object element : old) {
                if (element != null) {
                    int index = indexFor(element, mask);
                    // Entries are already distinct, so they only need an empty slot and no equals
                    // check.
                    while (replacement[index] != null) {
                        index = (index + 1) & mask;
                    }
                    replacement[index] = element;
                }
            }
            this.table = replacement;
        }

        @Override
        public boolean remove(Object element) {
            // Null is never stored, so removing it is always a no-op.
            int index = element == null ? -1 : find(element);
            if (index < 0) {
                return false;
            }
            Object[] table = this.table;
            int mask = table.length - 1;
            table[index] = null;
            size--;

            // Fill the cleared slot by shifting any entries in the same probe chain whose ideal
            // slot does not lie within the gap back to it.
            int gap = index;
            index = (index + 1) & mask;
            // Stop at the first empty slot, since no probe chain crosses it. Clearing a slot
            // without this shifting would cut the chain, and find would then miss later entries.
            while (true) {
                Object current = table[index];
                if (current == null) {
                    break;
                }
                int ideal = indexFor(current, mask);
                // Keep the entry in place when its ideal slot lies cyclically in (gap, index],
                // because find would still reach it without crossing the gap. Otherwise move it
                // back into the gap. With mask 7 and gap 6, an entry at 7 whose ideal is 7 stays
                // put. An entry wrapped to 0 whose ideal is 6 moves into slot 6, and slot 0
                // becomes the new gap.
                boolean shift = !((gap <= index)
                        ? gap < ideal && ideal <= index
                        : gap < ideal || ideal <= index);
                if (shift) {
                    table[gap] = current;
                    table[index] = null;
                    gap = index;
                }
                index = (index + 1) & mask;
            }
            return true;
        }

        @Override
        public void clear() {
            // Capacity is kept, and only the slots are emptied.
            Arrays.fill(table, null);
            size = 0;
        }

        @Override
        public Object[] toArray() {
            Object[] result = new Object[size];
            int outIndex = 0;
            for (Object element : table) {
                if (element != null) {
                    result[outIndex++] = element;
                }
            }
            return result;
        }

        public Iterator<Object> iterator() {
            return new SlotIterator(table);
        }

        public <T> Iterator<T> iterator(Class<? extends T> tclass) {
            return (Iterator<T>) ObjectsUtil.cast(InstanceIterator.of(iterator(), tclass));
        }

        public Object getFirst() {
            if(!isEmpty()) {
                // Gives the item in the lowest occupied slot, not the first item added.
                return iterator().next();
            }
            return null;
        }
        public Iterator<Object> clonedIterator() {
            // Iterates over a snapshot copy, so the set can be changed while this iterator is in
            // use.
            return ArrayIterator.of(toArray());
        }

        public void addAll(Iterator<?> iterator) {
            while (iterator.hasNext()) {
                add(iterator.next());
            }
        }

        public void addAll(Object[] array) {
            if(array != null) {
                for(Object item : array) {
                    add(item);
                }
            }
        }

        public void toArrayFill(Object[] out) {
            Object[] array = toArray();
            // Copies only as many items as out can hold. Slots of out beyond the item count keep
            // their old values.
            System.arraycopy(array, 0, out, 0, NumbersUtil.min(out.length, array.length));
        }

        private static int capacityFor(int size) {
            int capacity = MIN_CAPACITY;
            // Keep load factor at most 3/4.
            while (capacity - (capacity >>> 2) < size) {
                capacity <<= 1;
            }
            return capacity;
        }

        private static final class SlotIterator implements Iterator<Object> {

            private final Object[] slots;
            private int position;

            SlotIterator(Object[] slots) {
                this.slots = slots;
                // position equal to slots.length means the iterator is exhausted. The iterator
                // reads the array it was given, not any table installed later by resize.
                this.position = next(0);
            }

            private int next(int start) {
                Object[] slots = this.slots;
                int index = start;
                while (index < slots.length && slots[index] == null) {
                    index++;
                }
                return index;
            }

            @Override
            public boolean hasNext() {
                return position < slots.length;
            }

            @Override
            public Object next() {
                int current = position;
                if (current >= slots.length) {
                    throw new NoSuchElementException();
                }
                // Skip empty slots so that hasNext is exact.
                position = next(current + 1);
                return slots[current];
            }
        }
    }
}
