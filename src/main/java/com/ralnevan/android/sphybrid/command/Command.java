package com.ralnevan.android.sphybrid.command;

import java.util.Map;

import jp.obtarel.dot.Dot;

/**
 * A command the page calls through a sphybrid:// URL: its path (getName), the script that defines
 * its page-side function (getJSInterface), and what it does with the URL's parameters (execute).
 */
public interface Command {
  public String getName();

  /**
   * The executor gathers this script from each registered command.
   */
  public String getJSInterface();

  public void execute(Dot activity, Map<String, String> params);
}
