package COM.elrorio.util.encoder;

import java.io.IOException;

/**
 * Turns encoded message data into its decoded form, one char per byte.
 */
public interface JSEncoderDecoderInterface {

  /**
   * One char per byte, so ISO-8859-1 turns the result back into the bytes.
   */
  public String processData(String data) throws IOException;
}
