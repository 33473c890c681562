/*
 * A small stand-in for MimeQuotedPrintableDecoder of Mozilla's Grendel library, which no package
 * registry serves. It holds only what this project calls.
 */
package grendel.mime.encoder;

import calypso.util.ByteBuf;

/**
 * Decodes quoted-printable data (RFC 2045, 6.7).
 */
public class MimeQuotedPrintableDecoder {

  public MimeQuotedPrintableDecoder() {}

  /**
   * Appends the decoded bytes of in to out: "=XX" gives the byte XX, and a soft line break ("="
   * at the end of a line) is dropped. Anything else passes unchanged.
   */
  public void translate(ByteBuf in, ByteBuf out) {
    byte[] data = in.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    int i = 0;
    while (i < data.length) {
      if (data[i] != '=') {
        out.append(data[i++]);
      } else if (i + 1 < data.length && data[i + 1] == '\n') {
        i += 2;
      } else if (i + 2 < data.length && data[i + 1] == '\r' && data[i + 2] == '\n') {
        i += 3;
      } else if (i + 2 < data.length && hex(data[i + 1]) >= 0 && hex(data[i + 2]) >= 0) {
        out.append((byte) (hex(data[i + 1]) * 16 + hex(data[i + 2])));
        i += 3;
      } else {
        out.append(data[i++]);
      }
    }
  }

  private static int hex(byte b) {
    return Character.digit((char) b, 16);
  }
}
