/*
 * Keeps a registry of Command objects keyed by URL path and dispatches sphybrid URLs to them.
 * execute parses the URL, looks up its path, and hands the decoded fragment parameters to the
 * matching command along with the stored activity. getJSInterfaces joins every registered
 * command's script for injection into the page.
 */
package com.ralnevan.android.sphybrid.command;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import jp.obtarel.dot.Dot;

/**
 * This class implements CommandExecutor to execute commands(defined in Command)
 * by parsing sphybrid://-formatted-URLs
 */
public class CommandExecutorImpl implements CommandExecutor {
  private Dot activity;
  /**
   * Keyed by URI path; registering a path again replaces the earlier command.
   */
  private Map<String, Command> map = new HashMap<String, Command>();  
  
  public CommandExecutorImpl(Dot activity) {
    this.activity = activity;
  }

  public void register(String path, Command command) {
    map.put(path, command);
  }

  public void execute(String url) throws UnsupportedCommandException {
    Uri uri = Uri.parse(url);
    String path = uri.getPath();
    Map<String, String> params = parseFragment(uri.getEncodedFragment());
    Command command = map.get(path);
    if (command != null) {
      command.execute(activity, params);
    } else {
      throw new UnsupportedCommandException(url);
    }
  }

  protected Map<String, String> parseFragment(String encodedFragment) {
    Map<String, String> hash = new HashMap<String, String>();
    if (encodedFragment == null || encodedFragment.length() <= 0) {
      return hash;
    }
    String[] pairStrings = encodedFragment.split("&");
    for (String pair : pairStrings) {
      // Splitting happens before decoding, so an encoded & or = inside a value survives. A later
      // duplicate key overwrites an earlier one.
      String[] keyValue = pair.split("=");
      // Drops malformed pairs. "cbid=" splits to just ["cbid"], and "a=b=c" splits to three parts.
      if (keyValue.length != 2) {
        continue;
      }
      
      // FIXME: deal with where 'value' is null string (cbid)
      hash.put(Uri.decode(keyValue[0]), Uri.decode(keyValue[1]));
    }
    return hash;
  }

  public String getJSInterfaces() {
    StringBuilder verboseJSInterface = new StringBuilder();
    // HashMap order is unspecified, so the order of the snippets in the joined script can vary.
    for (String key : map.keySet()) {
      verboseJSInterface.append(map.get(key).getJSInterface());
    }
    return verboseJSInterface.toString();
  }

}
