/*
 * A growable array in one of two modes. Built with no arguments it is a list of objects (the
 * element and form lists of a DataBlock, parse results and work lists) with add, get/elementAt,
 * indexOf, size/count, reset and toArray. Built with mode 1 and a capacity it is a byte buffer
 * that collects a response as it is read: append, toByteArray, reset, and release to drop the
 * storage. size is the number of objects or bytes held.
 */
package unnamed;

public final class AttributeMap {
    private Object[] items;
    private byte[] bytes;
    private int count;
    private final byte mode;

    public AttributeMap() {
        mode = 0;
        items = new Object[10];
    }

    /**
     * Mode 1 makes a byte buffer with room for capacity bytes.
     */
    public AttributeMap(byte mode, int capacity) {
        this.mode = mode;
        if (mode == 1) {
            bytes = new byte[capacity];
        } else {
            items = new Object[capacity];
        }
    }

    /**
     * Grows the storage so it holds at least capacity entries, at least doubling it.
     */
    public void ensureCapacity(int capacity) {
        int current = mode == 1 ? (bytes == null ? 0 : bytes.length) : (items == null ? 0 : items.length);
        if (capacity <= current) {
            return;
        }
        int size = current * 2;
        if (size < capacity) {
            size = capacity;
        }
        if (mode == 1) {
            byte[] grown = new byte[size];
            if (count > 0) {
                System.arraycopy(bytes, 0, grown, 0, count);
            }
            bytes = grown;
        } else {
            Object[] grown = new Object[size];
            if (count > 0) {
                System.arraycopy(items, 0, grown, 0, count);
            }
            items = grown;
        }
    }

    public void add(Object item) {
        ensureCapacity(count + 1);
        items[count++] = item;
    }

    public Object get(int index) {
        if (index >= count) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return items[index];
    }

    public Object elementAt(int index) {
        return get(index);
    }

    /**
     * Index of the first entry equal to item, or -1.
     */
    public int indexOf(Object item) {
        for (int i = 0; i < count; i++) {
            if (item == null ? items[i] == null : item.equals(items[i])) {
                return i;
            }
        }
        return -1;
    }

    public int size() {
        return count;
    }

    public int count() {
        return count;
    }

    /**
     * The objects held, in order; an empty array when there are none.
     */
    public Object[] toArray() {
        Object[] result = new Object[count];
        if (count > 0) {
            System.arraycopy(items, 0, result, 0, count);
        }
        return result;
    }

    public void append(byte[] data, int offset, int length) {
        ensureCapacity(count + length);
        System.arraycopy(data, offset, bytes, count, length);
        count += length;
    }

    /**
     * A copy of the bytes held.
     */
    public byte[] toByteArray() {
        byte[] result = new byte[count];
        if (count > 0) {
            System.arraycopy(bytes, 0, result, 0, count);
        }
        return result;
    }

    /**
     * Empties the map and keeps its storage for reuse.
     */
    public void reset() {
        if (items != null) {
            for (int i = 0; i < count; i++) {
                items[i] = null;
            }
        }
        count = 0;
    }

    /**
     * Empties the map and frees its storage; later additions allocate it again.
     */
    public void release() {
        items = null;
        bytes = null;
        count = 0;
    }
}
