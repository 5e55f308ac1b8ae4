/*
 * Accepts files whose names begin with the stored prefix, for use with File.list or
 * File.listFiles.
 */
package app.filter;

import java.io.File;
import java.io.FilenameFilter;
import app.chat.client.db.ApiHelper;

public class PrefixFilter implements FilenameFilter {
  public final String prefix;

  public PrefixFilter(ApiHelper apiHelper, String prefix) {
    this.prefix = prefix;
  }

  @Override
  public boolean accept(File dir, String name) {
    // Case-sensitive, and dir is ignored: prefix "log" accepts "log_1.txt" but not "Log_1.txt".
    return name.startsWith(prefix);
  }
}
