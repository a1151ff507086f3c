/*
 * Holds the settings needed to start a worker on one host: a hostname that is never null or empty,
 * an optional path, a user-login-check flag and a reverse-tunnel flag. Instances can only be made
 * through the nested builder, which starts from forHost, takes optional setter calls and ends with
 * build(). The object never changes after construction and can be serialized. Equality, hashing
 * and toString look only at the hostname, so the path and both flags never affect comparison.
 */
package org.meldevio.verifiercloud.transportable.workerstart;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.Serializable;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * The information needed to start a worker on a host.
 */
@Immutable
public final class WorkerStartInformation implements Serializable {

    /**
     * Fixed stream version for Java serialization; changing it makes instances serialized under
     * the old value unreadable.
     */
    private static final long serialVersionUID = 2000908280295219507L;

    /**
     * The hostname of the server the Worker is started on.
     */
    private final String hostname;

    /**
     * The path to the Worker, if any.
     */
    private final @Nullable
    String path;

    /**
     * Whether the user login check is enabled.
     */
    private final boolean userLoginCheck;

    /**
     * A reverse tunnel will be established if set to true.
     */
    private final boolean useReverseTunnel;

    /**
     * Private, so build() is the only caller. A null or empty hostname fails here with
     * IllegalArgumentException, and an absent path is stored as null.
     */
    private WorkerStartInformation(String hostname, Optional<String> path, boolean userLoginCheck, boolean useReverseTunnel) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(hostname));
        this.hostname = hostname;
        this.path = path.orNull();
        this.userLoginCheck = userLoginCheck;
        this.useReverseTunnel = useReverseTunnel;
    }

    public String getHostname() {
        return hostname;
    }

    /**
     * Wraps the nullable field on each call; it is absent unless setPath was called on the
     * builder.
     */
    public Optional<String> getPath() {
        return Optional.fromNullable(path);
    }

    public boolean enableUserLoginCheck() {
        return userLoginCheck;
    }

    public boolean useReverseTunnel() {
        return useReverseTunnel;
    }

    @Override
    public int hashCode() {
        // Uses only the hostname, which keeps it consistent with equals.
        return hostname.hashCode();
    }

    @Override
    public boolean equals(final Object other) {
        if (other == null) {
            return false;
        }
        if (WorkerStartInformation.class != other.getClass()) {
            return false;
        }
        final WorkerStartInformation that = (WorkerStartInformation) other;
        // Only the hostname is compared, so two instances for the same host that differ in path or
        // flags are equal, and a hash set keeps just one of them.
        return hostname.equals(that.hostname);
    }

    @Override
    public String toString() {
        // For hostname "node1" this gives "WorkerStartInformation[node1]"; path and flags are left
        // out.
        return String.format("%s[%s]", getClass().getSimpleName().toString(), hostname);
    }

    /**
     * Builder for the WorkerStartInformation class.
     */
    public static final class WorkerStartInformationBuilder {
        private final String hostname;
        /**
         * Defaults when no setter is called: no path, login check on, no reverse tunnel.
         */
        private Optional<String> path = Optional.absent();
        private boolean userLoginCheck = true;
        private boolean useReverseTunnel = false;

        private WorkerStartInformationBuilder(String hostname) {
            // A null hostname fails here with NullPointerException, but an empty one is only
            // rejected later, in build().
            this.hostname = Preconditions.checkNotNull(hostname);
        }

        public static WorkerStartInformationBuilder forHost(String hostname) {
            return new WorkerStartInformationBuilder(hostname);
        }

        public WorkerStartInformationBuilder setPath(String path) {
            // Guava's Optional.of throws NullPointerException for null, so a null path is rejected
            // at this point; a second call replaces the first value.
            this.path = Optional.of(path);
            return this;
        }

        public WorkerStartInformationBuilder setUserLoginCheck(boolean active) {
            this.userLoginCheck = active;
            return this;
        }

        public WorkerStartInformationBuilder enableUserLoginCheck() {
            this.userLoginCheck = true;
            return this;
        }

        public WorkerStartInformationBuilder disableUserLoginCheck() {
            this.userLoginCheck = false;
            return this;
        }

        public WorkerStartInformationBuilder setUseReverseTunnel(boolean active) {
            this.useReverseTunnel = active;
            return this;
        }


        /**
         * May be called repeatedly; each call creates a new instance from the builder's current
         * settings.
         */
        public WorkerStartInformation build() {
            return new WorkerStartInformation(hostname, path, userLoginCheck, useReverseTunnel);
        }

    }
}
