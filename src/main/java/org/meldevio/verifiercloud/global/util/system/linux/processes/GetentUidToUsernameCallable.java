/*
 * Resolves a numeric user id to a user name for a Guava cache loader by running 'getent passwd
 * <uid>' and scanning its colon-separated output. load passes each missing key to the private
 * lookup, logs the result at FINER level and returns it, and lookup failures propagate as
 * SystemEnvironmentException.
 */
package org.meldevio.verifiercloud.global.util.system.linux.processes;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.cache.CacheLoader;

import java.io.IOException;
import java.util.logging.Level;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.global.processes.ProcessExecutionException;
import org.meldevio.verifiercloud.global.processes.ProcessExecutor;
import org.meldevio.verifiercloud.global.util.system.SystemEnvironmentException;

/**
 * Looks up a username on the system given a Uid, using 'getent passwd'.
 *
 */
public final class GetentUidToUsernameCallable extends CacheLoader<Integer, String>
{
    private final Logger logger;

    public GetentUidToUsernameCallable(Logger logger)
    {
        this.logger = Preconditions.checkNotNull(logger);
    }

    private String convertUidsToUsernames(int uid) throws IOException, SystemEnvironmentException
    {
        final String getentOutput;
        try
        {
            getentOutput = new ProcessExecutor(logger).executeProcess(
                "getent passwd " + uid);
        }
        catch (ProcessExecutionException e)
        {
            // Any process failure is reported as a missing uid, and the ProcessExecutionException
            // cause is not attached.
            throw new SystemEnvironmentException("Getent returned no uid " + uid + " ");
        }

        for (String line : Splitter.on('\n').split(getentOutput))
        {
            // A passwd line such as "user:x:1000:1000::/home/user:/bin/sh" holds the name in field
            // 0 and the uid in field 2.
            String[] lineParts = line.split(":");
            final Integer currentLineUid = Integer.valueOf(lineParts[2]);
            // The int uid is boxed for equals, so the numeric values are compared, not object
            // identity.
            if (currentLineUid.equals(uid))
            {
                return lineParts[0];
            }
        }

        // Reached when no output line carries the requested uid.
        throw new SystemEnvironmentException("Unable to determine user to uid " + uid);
    }

    @Override
    public String load(Integer uid) throws Exception
    {
        String username = convertUidsToUsernames(uid);
        logger.logf(Level.FINER, "Resolved uid '%d' to username '%s'.", uid, username);
        return username;
    }

}
