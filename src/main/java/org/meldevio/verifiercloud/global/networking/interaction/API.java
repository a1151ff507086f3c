package org.meldevio.verifiercloud.global.networking.interaction;

/**
 * An API is a set of kind-of interfaces of a particular object.
 * They simply lack any method. A method will be provided by the application of
 * a {@link Command}.
 * The command chooses the right interface and calls a method on it.
 */
public interface API {
}
