package org.meldevio.verifiercloud.global.networking.interaction;

import java.io.Serializable;

/**
 * An instance of this class can be applied to a particular API.
 * This will perform some operation with the methods of the given object.
 *
 * A command is always tied to a particular {@link NetworkAbstraction},
 * which helps the command to ensure the structure of the surrounding system.
 *
 * The first type is the concrete {@code NetworkAbstraction} the command can be applied to,
 * the second type is the generic (more general) API supertype the command is applied to.
 *
 * This class acts as instance of the Command Pattern.
 */
public interface Command<Abstraction extends NetworkAbstraction<?, ?, ?>, GeneralAPI extends API> extends Serializable {

  /**
   * Perform an operation by using an API.
   *
   * @param sender the sender of the command, required to maintain the structure of the system
   * @param api the object which provides methods that are required by the command.
   */
	void acceptAPI(Abstraction sender, GeneralAPI api);
}
