package org.meldevio.verifiercloud.master.configuration.workers;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.io.CharSource;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.meldevio.verifiercloud.global.application.CommandLineArguments;
import org.meldevio.verifiercloud.global.permanent_storage.ConfigurationHandler;
import org.meldevio.verifiercloud.global.permanent_storage.exceptions.InvalidOptionException;
import org.meldevio.verifiercloud.global.util.StringBooleanConverter;
import org.meldevio.verifiercloud.transportable.workerstart.WorkerStartInformation;
import org.meldevio.verifiercloud.transportable.workerstart.WorkerStartInformation.WorkerStartInformationBuilder;

/**
 * Builds the worker host list from a worker file or from the --hosts option. When both are given
 * the command line wins, whichever is processed first: claimParameters clears hosts already read,
 * and its flag makes later parse calls return early.
 */
public class WorkerInformationHandler implements
    ConfigurationHandler<Collection<WorkerStartInformation>>
{
  /**
   * Trims entries and drops empty ones, so "a, ,b," yields a and b.
   */
  private final static Splitter CMD_LINE_SPLITTER = Splitter.on(',').trimResults().omitEmptyStrings();
  
  public final static String WORKER_INFORMATION_CMDLINE_POSSIBLE_OPTIONS = "h1,h2";
  public final static String WORKER_INFORMATION_CMDLINE_OPTION_DESCRIPTION =
      "Sets the initial set of worker hosts as a comma separated list.";
  public final static String WORKER_INFORMATION_CMDLINE_OPTION_NAME = "hosts";

  /**
   * Returned as is by getParseResult and emptied by claimParameters, so callers holding it see
   * later changes.
   */
  Collection<WorkerStartInformation> workerList;
  private boolean workerCommandlineOptionHasBeenParsed = false;

  public WorkerInformationHandler()
  {
    workerList = Lists.newArrayList();
  }
  
  /**
   * Appends to workerList, so parsing the same source twice adds its hosts twice.
   */
  @Override
  public void parse(CharSource source, String sourceName) throws ParseException, IOException
  {
    // Parsing the worker file does not happen if a list of worker hosts
    // was given at the commandline
    if (workerCommandlineOptionHasBeenParsed)
    {
      return;
    }
    // Counter used to identify lines in worker file that do contain errors
    int lineCounter = 0;
    // Counts every physical line, including comments and blanks, so the number stored as the
    // ParseException offset is the 1-based line in the file.
    for (String line : source.readLines())
    {
      lineCounter++;
      line = line.trim();
      if (line.startsWith("#") || line.isEmpty())
      {
        // Lines starting with '#' and empty lines are ignored
      }
      else
      {
        workerList.add(parseLine(line, lineCounter));
      }
    }
  }

  /**
   * Reads hostname:userLoginCheck:path:reverseTunnel. Empty components are kept, so "h1::/work"
   * gives host h1, no login-check value and path /work. Components after the fourth are ignored.
   */
  private WorkerStartInformation parseLine(String nextLine, int lineCounter)
      throws ParseException
  {
    // Split line into its colon separated components
    Iterable<String> tokens = Splitter.on(':').split(nextLine);
    Iterator<String> tokenIt = tokens.iterator();
    // The hostname is the first component
    if (tokenIt.hasNext())
    {
      WorkerStartInformationBuilder builder = WorkerStartInformation.WorkerStartInformationBuilder.forHost(tokenIt
          .next());
      // The second component might not be given
      // We do not set the user login check if the second component is not given
      if (tokenIt.hasNext())
      {
        Optional<Boolean> usercheck;
        try
        {
          usercheck = StringBooleanConverter.stringToOptionalBoolean(tokenIt.next());
        }
        catch (InvalidOptionException e)
        {
          throw new ParseException(nextLine, lineCounter);
        }
        // An absent value keeps the builder's default.
        if (usercheck.isPresent())
        {
          builder.setUserLoginCheck(usercheck.get());
        }
      }
      if (tokenIt.hasNext())
      {
        String path = tokenIt.next();
        // An empty path keeps the builder's default path.
        if (!path.isEmpty())
        {
          builder.setPath(path);
        }
      }
      if (tokenIt.hasNext())
      {
        Optional<Boolean> reverseTunnel;
        try
        {
          reverseTunnel = StringBooleanConverter.stringToOptionalBoolean(tokenIt.next());
        }
        catch (InvalidOptionException e)
        {
          throw new ParseException(nextLine, lineCounter);
        }
        if (reverseTunnel.isPresent())
        {
          builder.setUseReverseTunnel(reverseTunnel.get());
        }
      }
      return builder.build();
    }
    // If there is no hostname given, we don't know how to handle this line
    throw new ParseException(nextLine, lineCounter);
  }

  @Override
  public Collection<WorkerStartInformation> getParseResult()
  {
    return workerList;
  }

  @Override
  public void write(OutputStream outputStream) throws IOException
  {
    write(outputStream, workerList);
  }

  /**
   * Writes the fields in the order parseLine reads them. A hostname or path containing ':' would
   * be split differently when read back. The stream is not closed here; the caller owns it.
   */
  @Override
  public void write(OutputStream outputStream, Collection<WorkerStartInformation> workerList)
      throws IOException
  {
    // If the file is empty, add a description to the file
    if (workerList.size() == 0)
    {
      String helptext =
          "# This file contains the description of worker hosts, you may edit it to contain\n"
              + "# all hosts on which the master ist to start workers via ssh-bootstrapping.\n"
              + "#\n"
              + "# One host can be specified on one line, each host must be specified in the following\n"
              + "# format:\n"
              + "# hostname:userLoginCheck:path:reverseTunnel\n"
              + "#\n"
              + "# Where\n"
              + "#  - 'hostname' is the hostname on which to start the worker.\n"
              + "#  - 'userLoginCheck' describes whether the worker is to be stopped if a user other\n"
              + "#     than the worker logs in. Valid values are either 'on'/'off' or\n"
              + "#     'enabled'/'disabled'. Giving a value here is optional.\n"
              + "#  - 'path' is the path of the working directory where files are stored and\n"
              + "#     runs are executed. This is optional, by default '/tmp' is used.\n"
              + "#  - 'reverseTunnel' indicates whether the worker should connect via SSH-tunnel\n"
              + "#     to the master. This option should be used when connecting workers in\n"
              + "#     unsecure environments (e.g. via the internet). This option allows workers\n"
              + "#     to connect even if there is no host name resolution or if there are firewalls\n"
              + "#     blocking the way from the worker host to the master.\n" + "#\n"
              + "# Empty line and lines starting with '#' are ignored.\n";
      outputStream.write(helptext.getBytes(Charsets.UTF_8));
    }
    for (WorkerStartInformation workerStartInformation : workerList)
    {
      String line = String.format("%s:%s:%s:%s\n", workerStartInformation.getHostname(),
          workerStartInformation.enableUserLoginCheck(),
          workerStartInformation.getPath().or(""),
          workerStartInformation.useReverseTunnel());
      outputStream.write(line.getBytes(Charsets.UTF_8));
    }
  }

  @Override
  public CommandLineArguments claimParameters(CommandLineArguments commandlineParameters)
      throws InvalidOptionException
  {
    Map<String, String> namedArguments = commandlineParameters.getNamedArguments();
    // If the option "--hosts" is present,
    // create the given set of worker hosts
    if (namedArguments.containsKey(WORKER_INFORMATION_CMDLINE_OPTION_NAME))
    {
      // Clear all hosts read from worker hosts file
      workerList.clear();
      
      // Now this option has already been parsed (i.e. the set of worker hosts is already set)
      workerCommandlineOptionHasBeenParsed = true;
      
      // Read hostnames from commandline
      String hostString = namedArguments.get(WORKER_INFORMATION_CMDLINE_OPTION_NAME);
      // For "a, b,,c" this yields hosts a, b and c, each with builder defaults only.
      Iterable<String> hostIt = CMD_LINE_SPLITTER.split(hostString);
      
      // Generate WorkerStartInformations from the list of worker hosts
      for (String workerHostname : hostIt) {
        workerList.add(WorkerStartInformationBuilder.forHost(workerHostname).build());
      }
    }
    // Removes the hosts option whether or not it was present, so later handlers never see it.
    return commandlineParameters.removeNamedArguments(ImmutableSet.<String>of(WORKER_INFORMATION_CMDLINE_OPTION_NAME));
  }

  /**
   * Ends with a space so usage fragments can be concatenated directly.
   */
  public static String getOptions()
  {
    return "[--" + WORKER_INFORMATION_CMDLINE_OPTION_NAME + " "
        + WORKER_INFORMATION_CMDLINE_POSSIBLE_OPTIONS + "] ";
  }



}
