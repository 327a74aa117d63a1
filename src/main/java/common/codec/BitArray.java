/*
 * Growable bit sequence packed into 32-bit words, where bit i sits in word i/32 at position i&31.
 * The append methods grow storage through ensureCapacity before setting bits, and get and toString
 * read them back; the fields are public, so callers may also set them directly.
 */
package common.codec;

import java.util.Arrays;

public final class BitArray implements Cloneable {
  public static final int[] EMPTY_BITS = new int[0];
  public int[] bits;
  public int size;

  public BitArray() {
    this.size = 0;
    this.bits = EMPTY_BITS;
  }

  public void appendBit(boolean bit) {
    ensureCapacity(this.size + 1);
    if (bit) {
      this.bits[this.size / 32] |= 1 << (this.size & 31);
    }
    this.size++;
  }

  /**
   * Appends the low numBits of value, most significant first; value 5 with numBits 3 appends 1, 0,
   * 1.
   */
  public void appendBits(int value, int numBits) {
    if (numBits < 0 || numBits > 32) {
      throw new IllegalArgumentException("Num bits must be between 0 and 32");
    }
    int currentSize = this.size;
    ensureCapacity(currentSize + numBits);
    for (int bitToAppend = numBits - 1; bitToAppend >= 0; bitToAppend--) {
      if (((1 << bitToAppend) & value) != 0) {
        int i = currentSize / 32;
        bits[i] = (1 << (currentSize & 31)) | bits[i];
      }
      currentSize++;
    }
    this.size = currentSize;
  }

  public void ensureCapacity(int size) {
    if (size > this.bits.length * 32) {
      // Grows past the request, rounded up to whole words: 33 bits gives ceil(33/0.75)=44, then
      // (44+31)/32 = 2 words.
      int[] newBits = new int[(((int) Math.ceil(((float) size) / 0.75f)) + 31) / 32];
      System.arraycopy(this.bits, 0, newBits, 0, this.bits.length);
      this.bits = newBits;
    }
  }

  @Override
  public Object clone() {
    int[] newBits = this.bits.clone();
    BitArray bitArray = new BitArray(0);
    bitArray.bits = newBits;
    bitArray.size = this.size;
    return bitArray;
  }

  public boolean get(int index) {
    return (this.bits[index / 32] & (1 << (index & 31))) != 0;
  }

  public int getSizeInBytes() {
    // Partial bytes round up, so 9 bits report 2 bytes.
    return (this.size + 7) / 8;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof BitArray)) {
      return false;
    }
    BitArray bitArray = (BitArray) obj;
    return this.size == bitArray.size && Arrays.equals(this.bits, bitArray.bits);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(this.bits) + (this.size * 31);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder((this.size / 8) + this.size + 1);
    for (int i = 0; i < this.size; i++) {
      // A space precedes each group of eight bits, including the first.
      if ((i & 7) == 0) {
        sb.append(' ');
      }
      sb.append(get(i) ? 'X' : '.');
    }
    return sb.toString();
  }

  // Leaves the fields unset; the caller fills them in.
  public BitArray(int unused) {}

}
