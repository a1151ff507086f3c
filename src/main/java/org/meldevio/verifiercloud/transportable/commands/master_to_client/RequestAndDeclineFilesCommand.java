package org.meldevio.verifiercloud.transportable.commands.master_to_client;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.hash.HashCode;

import java.util.Collection;
import java.util.Set;

import javax.annotation.concurrent.Immutable;

import org.meldevio.verifiercloud.client.network.ClientAPI;
import org.meldevio.verifiercloud.client.network.MasterAbstraction;

/**
 * A Command informing the client which files the master needs and which
 * need not to be sent if requested by the client.
 * Either set may be empty, but not both.
 * Both may not contain the same file hash.
 */
@Immutable
public class RequestAndDeclineFilesCommand implements MasterToClientCommand {

    private static final long serialVersionUID = 4L;

    private final ImmutableSet<HashCode> requestedFiles;
    private final ImmutableSet<HashCode> declinedFiles;

    public RequestAndDeclineFilesCommand(Collection<HashCode> requestedFiles, Collection<HashCode> declinedFiles) {
        Preconditions.checkNotNull(requestedFiles);
        Preconditions.checkNotNull(declinedFiles);
        // At least one side must be non-empty, since a command with nothing requested or declined
        // carries no information. This is checked on the caller's collections before copying.
        Preconditions.checkArgument(requestedFiles.size() > 0 || declinedFiles.size() > 0);

        // Copying detaches the command from later changes by the caller and collapses duplicates
        // within each collection.
        this.requestedFiles = ImmutableSet.copyOf(requestedFiles);
        this.declinedFiles  = ImmutableSet.copyOf(declinedFiles);

        // Checked on the copies. A hash listed in both collections is rejected with
        // IllegalArgumentException.
        Preconditions.checkArgument(isEmptyIntersection(this.requestedFiles, this.declinedFiles));
    }

    private <T> boolean isEmptyIntersection(Set<T> set1, Set<T> set2) {
        return Sets.intersection(set1, set2).isEmpty();
    }

    @Override
    public void acceptAPI(MasterAbstraction sender, ClientAPI api) {
        // Declined hashes reach the client before requested ones. Because the sets are disjoint,
        // no hash gets both calls.
        for (HashCode fileHash : declinedFiles) {
            api.declineFile(fileHash);
        }

        for (HashCode fileHash : requestedFiles) {
            api.requestFile(fileHash);
        }
    }

}
