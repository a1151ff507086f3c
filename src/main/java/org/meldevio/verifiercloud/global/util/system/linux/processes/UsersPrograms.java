/*
 * Holds two immutable sets of user names and program names, passed in by the caller and returned
 * unchanged by the getters.
 */
package org.meldevio.verifiercloud.global.util.system.linux.processes;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

/**
 * Aggregates a list of users and programs of interest.
 */
public class UsersPrograms
{
    private final ImmutableSet<String> users;
    private final ImmutableSet<String> programs;

    public UsersPrograms(ImmutableSet<String> users, ImmutableSet<String> programs)
    {
        // A null set makes the isEmpty calls throw NullPointerException before anything is stored.
        Preconditions.checkArgument(
            users.isEmpty() && programs.isEmpty()
            || !users.isEmpty() || !programs.isEmpty());
        this.users = users;
        this.programs = programs;
    }

    public ImmutableSet<String> getUsers()
    {
        return this.users;
    }

    public ImmutableSet<String> getPrograms()
    {
        return this.programs;
    }
}
