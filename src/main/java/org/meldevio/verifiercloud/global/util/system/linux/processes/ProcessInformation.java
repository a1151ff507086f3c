/*
 * Extracts a process's program name and user id from the lines of its '/proc/<PID>/status' file.
 * The static parser scans for a Name line and the first Uid line, then builds an immutable
 * instance through the private constructor, or throws UnexpectedFileFormatException when either
 * value is missing.
 */
package org.meldevio.verifiercloud.global.util.system.linux.processes;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.meldevio.verifiercloud.global.util.system.UnexpectedFileFormatException;

/**
 * Contains all information of a process extracted from '/proc/&lt;PID&gt;/status'.
 */
public class ProcessInformation
{
    /**
     * \S+ allows a single token only, so a Name value containing a space does not match and counts
     * as missing.
     */
    private static final Pattern PROGRAM_NAME_PATTERN = Pattern.compile("Name:\\s*(\\S+)\\s*$");
    /**
     * Only the first number after "Uid:" is captured; the remaining uid columns are ignored.
     */
    private static final Pattern UID_PATTERN = Pattern.compile("Uid:\\s*(\\d+)\\s*.*");
    private final String programName;
    private final int userId;

    /** Parses the '/proc/&lt;PID&gt;/status' file and returns a {@code ProcessInformation} object
     * if the parsing succeeded.
     */
    public static ProcessInformation parseProcStatusFile(List<String> statusLines)
        throws UnexpectedFileFormatException
    {
        String programName = null;
        Integer uid = null;

        // parsing stops at the first Uid line
        for (String line : statusLines)
        {
            Matcher matcher = PROGRAM_NAME_PATTERN.matcher(line);
            if (matcher.matches())
            {
                programName = matcher.group(1);
                // A later Name line overwrites an earlier one, as long as it comes before the
                // first Uid line.
                continue;
            }
            matcher = UID_PATTERN.matcher(line);
            if (matcher.matches())
            {
                uid = Integer.valueOf(matcher.group(1));
                // Any Name line after the first Uid line is never seen, so a file with the Uid
                // line first fails with the exception below.
                break;
            }
        }

        if (programName == null || uid == null)
        {
            throw new UnexpectedFileFormatException("Program name or UID not found.");
        }

        return new ProcessInformation(programName, uid);
    }

    private ProcessInformation(String programName, int userId)
    {
        this.programName = Preconditions.checkNotNull(programName);
        this.userId = userId;
    }

    public String getProgramName()
    {
        return this.programName;
    }

    public int getUserId()
    {
        return this.userId;
    }
}
