/* Stand-in for recyclerview's ChildHelper.Bucket: only the members the app's code names, for paths no job reaches. */
package recycler;

import java.util.BitSet;

public class BitBucket {
    final BitSet bits = new BitSet();

    public void insert(int index, boolean value) {
        for (int i = bits.length(); i > index; i--) {
            bits.set(i, bits.get(i - 1));
        }
        bits.set(index, value);
    }

    public boolean remove(int index) {
        boolean value = bits.get(index);
        for (int i = index; i < bits.length(); i++) {
            bits.set(i, bits.get(i + 1));
        }
        return value;
    }

    public int countOnesBefore(int index) {
        return bits.get(0, index).cardinality();
    }

    public boolean get(int index) {
        return bits.get(index);
    }

    @Override
    public String toString() {
        // Gives BitSet's list of set indices, such as {0, 2}, unlike ChildHelper.Bucket, which
        // prints binary digits.
        return bits.toString();
    }
}
