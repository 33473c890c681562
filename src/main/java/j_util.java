/**
 * Word helpers of the spell server: the Soundex key a word is indexed under, and the similarity
 * score that picks suggestions.
 */
public class j_util {

  //                                      ABCDEFGHIJKLMNOPQRSTUVWXYZ
  private static final String CODES = "01230120022455012623010202";

  /**
   * American Soundex of the word's ASCII letters, upper-cased: the first letter, then up to three
   * digits 1..6, padded with '0' to four characters. A word with no letter A-Z gives "".
   */
  public static String soundex(String word) {
    StringBuffer key = new StringBuffer();
    char last = '0';
    String upper = word.toUpperCase();
    // Stops at four characters. Characters outside A-Z are skipped, so "O'Brien" gets the same key
    // as "OBrien".
    for (int i = 0; i < upper.length() && key.length() < 4; i++) {
      char c = upper.charAt(i);
      if (c < 'A' || c > 'Z') continue;
      char code = CODES.charAt(c - 'A');
      // The first letter stays a letter but still sets last, so "Pfister" gives P236, not P123.
      if (key.length() == 0) {
        key.append(c);
      } else if (code != '0' && code != last) {
        key.append(code);
      }
      // H and W do not separate letters of the same code; vowels do.
      if (c != 'H' && c != 'W') last = code;
    }
    // A word with no letter A-Z returns "" without padding.
    if (key.length() == 0) return "";
    while (key.length() < 4) key.append('0');
    return key.toString();
  }

  /**
   * Case-insensitive similarity in [0,1]: 1 minus the edit distance over the longer length.
   */
  public static double eqscore(String a, String b) {
    String s = a.toUpperCase();
    String t = b.toUpperCase();
    int longer = Math.max(s.length(), t.length());
    // Two empty words count as equal, and this also avoids dividing by zero.
    if (longer == 0) return 1.0;
    // Only two rows of the edit-distance table are kept, each one longer than t.
    int[] previous = new int[t.length() + 1];
    int[] current = new int[t.length() + 1];
    for (int j = 0; j <= t.length(); j++) previous[j] = j;
    for (int i = 1; i <= s.length(); i++) {
      current[0] = i;
      for (int j = 1; j <= t.length(); j++) {
        int cost = (s.charAt(i - 1) == t.charAt(j - 1)) ? 0 : 1;
        // Takes the cheapest of insertion, deletion and substitution.
        current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
      }
      // After the swap, previous holds the row just filled. That also holds when s is empty and
      // the loop never runs.
      int[] swap = previous;
      previous = current;
      current = swap;
    }
    // "KITTEN" against "SITTING": a distance of 3 over a length of 7 gives about 0.571.
    return 1.0 - (double)previous[t.length()] / longer;
  }
}
