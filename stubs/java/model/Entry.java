/* Stand-in for core's FontsContractCompat.FontInfo, the entry type of BluetoothHelper's unused (int, Entry[]) constructor. */
package model;

public class Entry {
}
