/*
 * Tests the soundex key and the eqscore word similarity used by the spell index.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class j_utilTest {

  @Test
  void soundexFollowsTheAmericanRules() {
    assertEquals("R163", j_util.soundex("robert"));
    assertEquals("A261", j_util.soundex("Ashcraft"));   // H does not separate S and C
    assertEquals("T522", j_util.soundex("Tymczak"));    // a vowel separates C and K
    assertEquals("P236", j_util.soundex("Pfister"));    // F codes like the first letter P
    assertEquals("L000", j_util.soundex("Lee"));
    // With no letters the key is empty rather than padded.
    assertEquals("", j_util.soundex("1984"));
  }

  @Test
  void everyDictionaryWordGetsAKeyTheIndexAccepts() throws Exception {
    for (String word : Files.readAllLines(Paths.get("server", "dict.txt"))) {
      // The key must be one capital letter then three digits from 0 to 6 for every line of the
      // dictionary.
      assertTrue(j_util.soundex(word).matches("[A-Z][0-6]{3}"), word);
    }
  }

  @Test
  void eqscoreIsOneForEqualWordsAndFallsWithEdits() {
    // Case is ignored.
    assertEquals(1.0, j_util.eqscore("Hello", "hELLO"));
    // One letter dropped from a five-letter word scores 0.8.
    assertEquals(0.8, j_util.eqscore("hello", "helo"), 1e-9);
    assertEquals(0.0, j_util.eqscore("abc", "xyz"));
  }
}
