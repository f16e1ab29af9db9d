/*
 * Presents an array of ByteString values as a read-only random-access list: get and size read the
 * array directly, and the search methods go through the base list.
 */
package io.buffer;

import kotlin.collections.AbstractList;
import okio.ByteString;

import java.util.RandomAccess;

public final class SegmentList extends AbstractList implements RandomAccess {
    public final ByteString[] segments;
    public final int[] directory;

    public SegmentList(ByteString[] segments, int[] directory) {
        super();
        this.segments = segments;
        this.directory = directory;
    }

    @Override
    public final boolean contains(Object obj) {
        // An argument that is not a ByteString cannot be in the list, so the answer is false
        // without a scan. A ByteString is compared by content, through equals, as the base class
        // walks the elements.
        if (!(obj instanceof ByteString)) {
            return false;
        }
        return super.contains((ByteString) obj);
    }

    @Override
    public final Object get(int index) {
        return this.segments[index];
    }

    @Override
    public final int getSize() {
        return this.segments.length;
    }

    @Override
    public final int indexOf(Object obj) {
        // Arguments that are not a ByteString return -1 without a scan. For example, asking for a
        // String whose text matches a segment still gives -1.
        if (!(obj instanceof ByteString)) {
            return -1;
        }
        return super.indexOf((ByteString) obj);
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof ByteString)) {
            return -1;
        }
        return super.lastIndexOf((ByteString) obj);
    }
}
