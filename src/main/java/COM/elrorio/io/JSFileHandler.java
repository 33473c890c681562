package COM.elrorio.io;

/**
 * File name helpers.
 */
public class JSFileHandler {

  /**
   * @return the part of the path after its last '/' or '\'
   */
  public static String getFilenameFromPath(String path) {
    // "C:\a/b.txt" gives "b.txt"; with no separator, -1 + 1 keeps the whole path.
    return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
  }
}
