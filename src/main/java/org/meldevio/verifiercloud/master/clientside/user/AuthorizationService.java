package org.meldevio.verifiercloud.master.clientside.user;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Map;

import org.meldevio.verifiercloud.global.logging.Logger;
import org.meldevio.verifiercloud.master.clientside.ClientAccessLevel;

public class AuthorizationService {

  private final Map<String, ClientAccessLevel> users = Maps.newHashMap();

  /**
  * Returns an object for unauthorized users.
  * */
  public static AuthorizedUser getUnauthorizedDefaultUser() {
    return new UnknownUnauthorizedUser();
  }

  public AuthorizationService(Logger logger) {
    //TODO: this is a dummy implementation which should be replaced by proper user and session management.
    users.put("admin", ClientAccessLevel.ADMIN);
    users.put("user", ClientAccessLevel.USER);

  }

  /**
  * Generates an authorized user with the given access level.
  *
  * Warning: this method is unsafe. It can generate an authorized user with arbitrary permission level.
  * */
  public AuthorizedUser authorizeUser(ClientAccessLevel desiredLevel, String name) {

    checkNotNull(desiredLevel);

    if (Strings.isNullOrEmpty(name)) {
      return getUnauthorizedDefaultUser();
    } else {
      //Always authorize a user.
      //TODO: Shortcut for authorization.
      return new DefaultAuthorizedUser(name, desiredLevel);
    }
  }
}
