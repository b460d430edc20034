/*
 * Provides log calls that do nothing, plus a tag trimmer.
 */
package app.preload.pool;

/** Logging hooks whose bodies are empty. */
public final class Logger {
  public static final int MAX_TAG_LENGTH = 127;

  public static final boolean DEBUG = false;

  public static void log() {}

  public static void log(String tag) {}

  public static void log(String tag, Object arg) {}

  public static void log(String tag, Object arg1, Object arg2) {}

  public static void log(String tag, Object arg1, Object arg2, Object arg3) {}

  public static String truncateTag(String tag) {
    // Tags longer than 127 characters are cut to their first 126. A 200-character tag returns 126
    // characters, while one of exactly 127 is returned unchanged.
    return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH - 1) : tag;
  }
}
