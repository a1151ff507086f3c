/*
 * Holds the static texts of the help mode, namely its option string, a two-column option table and
 * a help text listing the option name of each mode. HelpFactory returns these unchanged, and the
 * private constructor keeps the class from being instantiated.
 */
package org.meldevio.verifiercloud.help;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

import org.meldevio.verifiercloud.Modes;
import org.meldevio.verifiercloud.global.util.TableFormatter;

public class HelpCommandLineOptions {

  /**
   * Used as the command word in the examples inside getHelpText.
   */
  public static final String HELP_MODE_OPTION = "help";

  private HelpCommandLineOptions() {}

  public static String getOptions() {
    // A fixed string; unlike getHelpText it does not read Modes.values().
    return "[--master|--benchmark|--client|--worker|--cpachecker|--help]"
        + " [--default-config (master|benchmark|client|worker|cpachecker)]";
  }

  public static String getOptionDescription() {
    TableFormatter formater = new TableFormatter(2, 0);
    formater.addRow("--default-config", "Prints the default configuration for the selected mode on std out.");
    formater.addRow("--<mode>", "Prints the possible command line options and its descriptions on std out.");
    return formater.buildTable();
  }

  /**
   * Builds two usage hints and then the mode names, joined with ", " and no trailing separator:
   * modes with option names "master" and "worker" give "master, worker".
   */
  public static String getHelpText() {
    StringBuilder result = new StringBuilder();
    result.append("To get detailed information about a mode use ");
    result.append("'" + HELP_MODE_OPTION + " --<mode>',");
    result.append(" to see the defaulted configuration use ");
    result.append("'" + HELP_MODE_OPTION  + " --default-config <mode>'. \n");
    result.append("Available modes: \n");
    List<String> availableModes = Lists.newArrayList();
    for (Modes mode : Modes.values()) {
      availableModes.add(mode.getOptionName());
    }
    Joiner.on(", ").appendTo(result, availableModes);
    return result.toString();
  }
}
