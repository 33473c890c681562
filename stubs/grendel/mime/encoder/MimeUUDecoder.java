/*
 * A small stand-in for MimeUUDecoder of Mozilla's Grendel library, which no package registry
 * serves. It holds only what this project calls.
 */
package grendel.mime.encoder;

import calypso.util.ByteBuf;

/**
 * Decodes uuencoded data.
 */
public class MimeUUDecoder {

  public MimeUUDecoder() {}

  /**
   * Appends to out the bytes encoded in the lines between "begin mode name" and "end".
   */
  public void translate(ByteBuf in, ByteBuf out) {
    String[] lines = in.toString().split("\r?\n");
    boolean inside = false;
    for (int l = 0; l < lines.length; l++) {
      String line = lines[l];
      if (!inside) {
        inside = line.startsWith("begin");
        continue;
      }
      if (line.startsWith("end"))
        break;
      if (line.length() == 0)
        continue;
      // The first char gives the line's byte count; each further char carries six bits.
      int count = sixBits(line, 0);
      for (int i = 1; count > 0; i += 4) {
        int group = (sixBits(line, i) << 18) | (sixBits(line, i + 1) << 12) | (sixBits(line, i + 2) << 6) | sixBits(line, i + 3);
        for (int shift = 16; shift >= 0 && count > 0; shift -= 8, count--)
          out.append((byte) (group >> shift));
      }
    }
  }

  private static int sixBits(String line, int index) {
    return (index < line.length()) ? (line.charAt(index) - ' ') & 63 : 0;
  }
}
