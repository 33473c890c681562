/*
 * A small stand-in for ByteBuf of Mozilla's Grendel/Calypso library, which no package registry
 * serves. It holds only what this project's decoders use.
 */
package calypso.util;

import java.io.ByteArrayOutputStream;

/**
 * A growable buffer of bytes.
 */
public class ByteBuf {

  private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

  public ByteBuf() {}

  /**
   * Holds the string's chars as bytes, one byte per char.
   */
  public ByteBuf(String s) {
    for (int i = 0; i < s.length(); i++)
      bytes.write(s.charAt(i));
  }

  public void append(byte b) {
    bytes.write(b);
  }

  /**
   * The bytes, one char per byte.
   */
  public String toString() {
    return new String(bytes.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1);
  }
}
