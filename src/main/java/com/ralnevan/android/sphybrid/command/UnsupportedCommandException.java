package com.ralnevan.android.sphybrid.command;

/**
 * Thrown for a sphybrid:// URL whose path names no registered command.
 */
public class UnsupportedCommandException extends Exception {
  /**
   * The message carries the whole URL, not only its path.
   */
  public UnsupportedCommandException(String url) {
    super("Unsupported command: " + url);
  }
}
