package com.ralnevan.android.sphybrid.command;

/**
 * Runs the command registered under a sphybrid:// URL's path, and gives the page-side script of
 * all registered commands.
 */
public interface CommandExecutor {
  /**
   * Maps a path to its command; execute looks up the URL's path here.
   */
  public void register(String path, Command command);

  public void execute(String url) throws UnsupportedCommandException;

  public String getJSInterfaces();
}
