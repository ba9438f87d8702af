package dk.melnovex.spnego.crypto;

import dk.melnovex.spnego.utils.Base64;
import dk.melnovex.spnego.utils.HexDump;

import java.math.BigInteger;
import java.security.MessageDigest;

public class Sha1Digest extends MessageDigest implements Cloneable {
  /**
   * The constructor to use.
   */
  public Sha1Digest() {
    super("SHA");
    engineReset();
  }

  /**
   * @return the length of the digest in bytes.
   */
  public int engineGetDigestLength() {
    return 20;
  }

  /**
   * Feed a byte into the digest.
   *
   * @param input the input byte.
   */
  public void engineUpdate(byte input) {
    int i = (int)byteCount % 64;
    int shift = (3 - (i % 4)) * 8;
    i /= 4;
    schedule[i] = (schedule[i] & ~(0xff << shift)) | ((input & 0xff) << shift);
    if (++byteCount % 64 == 0)
      processBlock();
  }

  /**
   * Feed bytes into the digest.
   *
   * @param input  the input buffer.
   * @param offset the offset of the data to be used.
   * @param len    the length of the data to be used.
   */
  public void engineUpdate(byte[] input, int offset, int len) {
    if (len < 0)
      throw new ArrayIndexOutOfBoundsException();
    int end = offset + len;
    while (offset < end)
      engineUpdate(input[offset++]);
  }

  /**
   * Resets the digest.
   */
  public void engineReset() {
    byteCount = 0;
    state0 = 0x67452301;
    state1 = 0xefcdab89;
    state2 = 0x98badcfe;
    state3 = 0x10325476;
    state4 = 0xc3d2e1f0;
  }

  /**
   * Finishes the digest calculation, and returns the result.
   * Resets the digest for fresh use.
   *
   * @return the resulting digest.
   */
  public byte[] engineDigest() {
    // Apply padding. First a 1 bit:
    long numbits = byteCount * 8;
    engineUpdate((byte)-128);
    // Then a 0 byte until we've almost reached 512 bits:
    while ((int)byteCount % 64 != 56)
      engineUpdate((byte)0);
    // Then the number of bits mod 2^64, big-endian:
    schedule[14] = (int)(numbits >>> 32);
    schedule[15] = (int)numbits;

    byteCount += 8;
    processBlock();
    byte[] result = new byte[]
      {
        (byte)(state0 >>> 24), (byte)(state0 >>> 16), (byte)(state0 >>> 8), (byte)state0,
        (byte)(state1 >>> 24), (byte)(state1 >>> 16), (byte)(state1 >>> 8), (byte)state1,
        (byte)(state2 >>> 24), (byte)(state2 >>> 16), (byte)(state2 >>> 8), (byte)state2,
        (byte)(state3 >>> 24), (byte)(state3 >>> 16), (byte)(state3 >>> 8), (byte)state3,
        (byte)(state4 >>> 24), (byte)(state4 >>> 16), (byte)(state4 >>> 8), (byte)state4
      };
    engineReset();
    return result;
  }

  /**
   * This private method processes 512 bits that is in the schedule.
   */
  private void processBlock() {
    for (int i = 16; i < 80; i++) {
      int k = schedule[i - 3] ^ schedule[i - 8] ^ schedule[i - 14] ^
        schedule[i - 16];
      schedule[i] = (k << 1) | (k >>> 31);
    }
    int A = state0;
    int B = state1;
    int C = state2;
    int D = state3;
    int E = state4;
    for (int i = 0; i < 20; i++) {
      int k = ((A << 5) | (A >>> 27)) + ((B & C) | (~B & D)) + E +
        schedule[i] + 0x5a827999;
      E = D;
      D = C;
      C = (B << 30) | (B >>> 2);
      B = A;
      A = k;
    }
    for (int i = 20; i < 40; i++) {
      int k = ((A << 5) | (A >>> 27)) + (B ^ C ^ D) + E + schedule[i] +
        0x6ed9eba1;
      E = D;
      D = C;
      C = (B << 30) | (B >>> 2);
      B = A;
      A = k;
    }
    for (int i = 40; i < 60; i++) {
      int k = ((A << 5) | (A >>> 27)) + ((B & C) | (B & D) | (C & D)) + E +
        schedule[i] + 0x8f1bbcdc;
      E = D;
      D = C;
      C = (B << 30) | (B >>> 2);
      B = A;
      A = k;
    }
    for (int i = 60; i < 80; i++) {
      int k = ((A << 5) | (A >>> 27)) + (B ^ C ^ D) + E + schedule[i] +
        -0x359d3e2a;
      E = D;
      D = C;
      C = (B << 30) | (B >>> 2);
      B = A;
      A = k;
    }
    state0 += A;
    state1 += B;
    state2 += C;
    state3 += D;
    state4 += E;
  }

  /**
   * This makes it possible to clone the digest.
   *
   * @return a clone of this digest.
   */
  public Object clone() {
    return new Sha1Digest(this);
  }

  /**
   * This private constructor makes it possible to implement clone().
   *
   * @param that the digest to be cloned.
   */
  private Sha1Digest(Sha1Digest that) {
    this();
    this.byteCount = that.byteCount;
    this.state0 = that.state0;
    this.state1 = that.state1;
    this.state2 = that.state2;
    this.state3 = that.state3;
    this.state4 = that.state4;
    System.arraycopy(that.schedule, 0, this.schedule, 0, 80);
  }

  private long byteCount;
  private int state0;
  private int state1;
  private int state2;
  private int state3;
  private int state4;
  private final int[] schedule = new int[80];

  //
  // ENTRY POINTS
  //
  
  public static byte[] hashBytes(byte[] bytes) {
    Sha1Digest digest = new Sha1Digest();
    digest.engineUpdate(bytes, 0,bytes.length);
    return digest.engineDigest();
  }

  public static BigInteger hashBigInteger(BigInteger bigInteger) {
    byte[] bytes = hashBytes(bigInteger.toByteArray());
    return new BigInteger(bytes);
  }

  public static void main(String[] args) {
	String sample="<Object Id=\"register\"><Register><UserId>0000001</UserId><INITPIN Type=\"MDC4\">ArG8D8GjuzLr1hQo3zbyZw==</INITPIN></Register><Nonce Type=\"time\">10:34:34</Nonce><CodeBase><IP>localhost/127.0.0.1</IP><Host>localhost</Host></CodeBase><AddData>Hello examplecorp</AddData></Object>";
	Sha1Digest digest = new Sha1Digest();
    digest.engineUpdate(sample.getBytes(),0,sample.length());
    byte[] bytes = digest.engineDigest();
    System.out.println(HexDump.xdump(Base64.encode(bytes)));
    System.out.println("eJ1SWsCB1T7ZVUyW09p7lD1IGOw=");
}
  
  
}
