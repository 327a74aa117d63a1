/*
 * Holds the platform default charset and Shift_JIS, which stays null when the runtime lacks it.
 * The static block also looks up GB2312 and EUC_JP, catching unsupported-charset errors, but
 * stores neither.
 */
package common.codec;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

public abstract class CharacterSets {

  public static final Charset DEFAULT_CHARSET = Charset.defaultCharset();
  public static final Charset SHIFT_JIS;

  static {
    Charset shiftJis;
    try {
      shiftJis = Charset.forName("SJIS");
    } catch (UnsupportedCharsetException ignored) {
      shiftJis = null;
    }
    SHIFT_JIS = shiftJis;

    try {
      Charset.forName("GB2312");
    } catch (UnsupportedCharsetException ignored) {

    }

    Charset eucJp = null;
    try {
      eucJp = Charset.forName("EUC_JP");
    } catch (UnsupportedCharsetException cce) {
    }

    if ((SHIFT_JIS == null || !SHIFT_JIS.equals(DEFAULT_CHARSET)) && eucJp != null) {
      eucJp.equals(DEFAULT_CHARSET);
    }
  }


}
