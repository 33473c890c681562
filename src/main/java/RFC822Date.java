import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * A date in the RFC 822 / 2822 form of mail headers, such as "Sat, 12 Dec 2026 14:30:00 +0000".
 */
public class RFC822Date {

  /**
   * Each month takes three characters, so "Apr" at index 9 is month 9 / 3 + 1 = 4.
   */
  static final String MONTHS = "JanFebMarAprMayJunJulAugSepOctNovDec";
  static final String[] ZONES = { "UT", "GMT", "EDT", "EST", "CDT", "CST", "MDT", "MST", "PDT", "PST" };
  /**
   * Kept in the same order as ZONES: ZONE_HOURS[i] is the UTC offset in hours of ZONES[i].
   */
  static final int[] ZONE_HOURS = { 0, 0, -4, -5, -5, -6, -6, -7, -7, -8 };

  OffsetDateTime date;

  /**
   * The current time.
   */
  public RFC822Date() {
    date = OffsetDateTime.now().withNano(0);
  }

  /**
   * Parses "[Day,] DD Mon YY[YY] HH:MM[:SS] zone"; a comment in parentheses is ignored.
   *
   * @exception IllegalArgumentException when the text is not such a date.
   */
  public RFC822Date(String text) {
    try {
      // Commas are separators, so a weekday written "Sat," comes out as "Sat".
      StringTokenizer parser = new StringTokenizer(text.replaceAll("\\([^)]*\\)", " "), " \t\r\n,");
      String token = parser.nextToken();
      // A leading weekday is skipped without checking its name.
      if (Character.isLetter(token.charAt(0))) token = parser.nextToken();
      int day = Integer.parseInt(token);
      String monthName = parser.nextToken();
      int monthIndex = MONTHS.indexOf(monthName);
      // An unknown name gives -1 and a slice such as "anF" gives 1, so neither is a multiple of 3.
      // Month names are case-sensitive.
      if (monthName.length() != 3 || monthIndex % 3 != 0) throw new IllegalArgumentException(monthName);
      token = parser.nextToken();
      int year = Integer.parseInt(token);
      // Two-digit years: 49 becomes 2049 and 50 becomes 1950.
      if (token.length() <= 2) year += (year < 50) ? 2000 : 1900;
      String[] time = parser.nextToken().split(":");
      int hour = Integer.parseInt(time[0]);
      int minute = Integer.parseInt(time[1]);
      int second = (time.length > 2) ? Integer.parseInt(time[2]) : 0;
      ZoneOffset offset = ZoneOffset.UTC;
      // A date with no zone is taken as UTC.
      if (parser.hasMoreTokens()) offset = parseZone(parser.nextToken());
      date = OffsetDateTime.of(LocalDateTime.of(year, monthIndex / 3 + 1, day, hour, minute, second), offset);
    } catch (Exception e) {
      // Any failure ends up as this exception, including null text, a missing token or an
      // out-of-range field.
      throw new IllegalArgumentException("Not an RFC 822 date: " + text);
    }
  }

  static ZoneOffset parseZone(String zone) {
    if (zone.startsWith("+") || zone.startsWith("-")) {
      int value = Integer.parseInt(zone.substring(1));
      // "+0530" gives 530, which is 5 * 60 + 30 = 330 minutes.
      int minutes = (value / 100) * 60 + value % 100;
      return ZoneOffset.ofTotalSeconds((zone.charAt(0) == '-' ? -60 : 60) * minutes);
    }
    for (int i = 0; i < ZONES.length; i++) {
      if (ZONES[i].equalsIgnoreCase(zone)) return ZoneOffset.ofHours(ZONE_HOURS[i]);
    }
    // Military and unknown zones count as UTC (RFC 2822, 4.3).
    return ZoneOffset.UTC;
  }

  public String toString() {
    // "xx" prints the offset without a colon, as in +0000.
    return date.format(DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss xx", Locale.US));
  }

  /**
   * The short form the mail servers list and parse, such as " 1/05/26  2:30 PM".
   */
  public String toShort() {
    // Hours 0 and 12 both show as 12.
    int hour = date.getHour() % 12;
    if (hour == 0) hour = 12;
    return String.format(Locale.US, "%2d/%02d/%02d %2d:%02d %s", date.getMonthValue(), date.getDayOfMonth(),
        date.getYear() % 100, hour, date.getMinute(), date.getHour() < 12 ? "AM" : "PM");
  }
}
