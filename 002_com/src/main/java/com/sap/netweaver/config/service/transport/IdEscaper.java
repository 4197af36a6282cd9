/*
 * Rewrites ids so they hold none of the escaped characters, and restores them. encode asks
 * shouldBeEncoded whether any such character occurs, then copies the id character by character,
 * swapping each one shouldEscape matches for the tilde-wrapped decimal code built by escape;
 * decode asks shouldBeDecoded whether a tilde occurs and turns each tilde-delimited number back
 * into one character. Both return the id itself when there is nothing to do, null and empty ids
 * included. All members are static, and the only state is the constant tables and the log
 * location.
 */
package com.sap.netweaver.config.service.transport;

import com.sap.tc.logging.Location;

/**
 * Escapes the characters of TO_ESCAPE in ids as "~code~" sequences, where code is the decimal character value.
 */

class IdEscaper {

  private static Location LOC = Location.getLocation(IdEscaper.class);
  private static final char TILDA = '~';
  /**
   * The tilde is escaped too, so every tilde in an encoded id opens or closes an escape, which is
   * what lets decode read them without ambiguity.
   */
  private static final char[] TO_ESCAPE = { ' ', '/', '%', TILDA, ',', '\\' };
  private static final int ESCAPE_SIZE = TO_ESCAPE.length;
  /**
   * Char code of the digit zero; subtracting it from a digit character gives that digit's value.
   */
  private static final int ZERO = '0';

  private static boolean shouldBeEncoded(String id) {
    final String METHOD = "shouldBeEncoded";
    LOC.entering(METHOD, new Object[] { id });

    if (((id == null) || (id.length() == 0))) {
      LOC.debugT(METHOD, "The specified id is invalid: " + id + ".");
      if (LOC.bePath()) {
        LOC.exiting(METHOD, new Object[] { Boolean.FALSE });
      }
      return false;
    }

    for (int i = 0; i < TO_ESCAPE.length; i++) {
      if (id.indexOf(TO_ESCAPE[i]) != -1) {
        LOC.infoT(METHOD, "found sign to escape.");
        if (LOC.bePath()) {
          LOC.exiting(METHOD, new Object[] { Boolean.TRUE });
        }
        return true;
      }
    }

    if (LOC.bePath()) {
      LOC.exiting(METHOD, new Object[] { Boolean.FALSE });
    }
    return false;

  }

  private static boolean shouldBeDecoded(String id) {
    final String METHOD = "shouldBeDecoded";
    LOC.entering(METHOD, new Object[] { id });

    if (((id == null) || (id.length() == 0))) {
      LOC.debugT(METHOD, "The specified id is invalid: " + id + ".");
      if (LOC.bePath()) {
        LOC.exiting(METHOD, new Object[] { Boolean.FALSE });
      }
      return false;
    }

    boolean result = id.indexOf(TILDA) != -1;
    if (LOC.bePath()) {
      LOC.exiting(METHOD, new Object[] { new Boolean(result) });
    }
    return result;
  }

  protected static String encode(String id) {
    final String METHOD = "encode";
    LOC.entering(METHOD, new Object[] { id });

    if (shouldBeEncoded(id)) {
      LOC.infoT(METHOD, "The specified id [ " + id + "] should be encoded.");
      int size = id.length();
      // Capacity is only a starting size; each escape is at least three characters, e.g. '/'
      // becomes ~47~, and the buffer grows if needed.
      StringBuffer buf = new StringBuffer(size * 2);
      char[] data = id.toCharArray();

      for (int i = 0; i < size; i++) {
        char c = data[i];
        if (shouldEscape(c)) {
          buf.append(escape(c));
        } else {
          buf.append(c);
        }
      }

      LOC.exiting(METHOD, new Object[] { buf.toString() });
      return buf.toString();
    } else {
      LOC.infoT(METHOD, "No encoding is needed.");
      LOC.exiting(METHOD, new Object[] { id });
      return id;
    }
  }

  private static boolean shouldEscape(char c) {
    final String METHOD = "shouldEscape";
    if (LOC.bePath()) {
      LOC.entering(METHOD, new Object[] { new Character(c) });
    }

    for (int i = 0; i < ESCAPE_SIZE; i++)
      if (c == TO_ESCAPE[i]) {
        if (LOC.bePath()) {
          LOC.exiting(METHOD, new Object[] { Boolean.TRUE });
        }
        return true;
      }

    if (LOC.bePath()) {
      LOC.exiting(METHOD, new Object[] { Boolean.FALSE });
    }
    return false;
  }

  private static String escape(char c) {
    final String METHOD = "escape";
    if (LOC.bePath()) {
      LOC.entering(METHOD, new Object[] { new Character(c) });
    }

    StringBuffer buf = new StringBuffer(10);
    buf.append(TILDA);
    // Widening the char to int makes Integer.toString write its decimal code, e.g. ' ' gives ~32~
    // and '~' gives ~126~.
    int val = c;
    buf.append(Integer.toString(val));
    buf.append(TILDA);
    LOC.exiting(METHOD, new Object[] { buf.toString() });
    return buf.toString();
  }

  protected static String decode(String id) {
    final String METHOD = "decode";
    LOC.entering(METHOD, new Object[] { id });

    if (shouldBeDecoded(id)) {
      LOC.infoT(METHOD, "The specified id [ " + id + "] should be encoded.");
      int size = id.length();
      StringBuffer result = new StringBuffer(size);
      char[] data = id.toCharArray();
      int val = 0;
      // Expects input produced by encode: each opening tilde is followed by digits and a closing
      // tilde. E.g. "a~47~b" skips the first tilde, reads 4 then 7 into val = 47, stops at the
      // closing tilde and appends '/'.
      for (int i = 0; i < size; i++) {
        char c = data[i];
        if (c == TILDA) {
          val = 0;
          i++;
          c = data[i];
          while (c != TILDA) {
            val *= 10;
            val += (c - ZERO);
            i++;
            c = data[i];
          }
          // The cast keeps the low 16 bits of val, matching the char codes that encode writes.
          result.append((char) val);
        } else
          result.append(c);
      }

      LOC.exiting(METHOD, new Object[] { result.toString() });
      return result.toString();
    } else {
      LOC.infoT(METHOD, "No encoding is needed.");
      LOC.exiting(METHOD, new Object[] { id });
      return id;

    }

  }
}
