package COM.elrorio.util.encoder;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes base64 text (RFC 2045) into one char per byte.
 */
public class JSBase64Decoder implements JSEncoderDecoderInterface, Serializable {

  private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

  public JSBase64Decoder() {}

  /**
   * Characters outside the base64 alphabet, such as line breaks, are skipped; '=' ends the data.
   */
  public String processData(String base64) {
    StringBuffer clean = new StringBuffer();
    // Example: "TWE=\r\n" keeps "TWE", which decodes to "Ma"; Java's decoder needs no padding.
    for (int i = 0; i < base64.length() && base64.charAt(i) != '='; i++) {
      if (ALPHABET.indexOf(base64.charAt(i)) != -1)
        clean.append(base64.charAt(i));
    }
    // A single character left over after the last group of four carries no whole byte.
    if (clean.length() % 4 == 1)
      clean.setLength(clean.length() - 1);
    // ISO-8859-1 maps each byte from 0 to 255 to the char of that value.
    return new String(Base64.getDecoder().decode(clean.toString()), StandardCharsets.ISO_8859_1);
  }
}
