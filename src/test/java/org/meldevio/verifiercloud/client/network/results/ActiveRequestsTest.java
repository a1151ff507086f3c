/*
 * Checks that ActiveRequests, a registry of pending requests keyed by UUID, completes each
 * request's future at most once. A request accepts only a value of the type it was created with,
 * and failures reach the caller as the checked exception made by the factory given at creation. A
 * future has to be created for an id before setSuccess or setFailure can address that id.
 * Answering a request removes it from the pending set and leaves the other ids untouched.
 */
package org.meldevio.verifiercloud.client.network.results;

import com.google.common.util.concurrent.CheckedFuture;

import java.util.UUID;

import org.junit.Assert;
import org.junit.Test;
import org.meldevio.verifiercloud.client.network.exceptions.RequestFailureException;
import org.meldevio.verifiercloud.client.network.exceptions.RequestFailureException.RequestFailureExceptionFactory;

public class ActiveRequestsTest {

  /**
   * JUnit 4 builds a new test instance for each test method, so every test starts with an empty
   * registry.
   */
  private final ActiveRequests requests = new ActiveRequests();

  /**
   * Registers a pending request that expects a String. Its future's checkedGet returns that String
   * or throws RequestFailureException.
   */
  private CheckedFuture<String, RequestFailureException> request(UUID id) {
    return requests.createRequestFuture(String.class, new RequestFailureExceptionFactory(), id);
  }

  @Test
  public void successOfTheRightTypeAnswersOnlyItsRequest() throws Exception {
    UUID first = UUID.randomUUID();
    UUID second = UUID.randomUUID();
    CheckedFuture<String, RequestFailureException> future = request(first);
    request(second);

    try {
      // An Integer answer to a String request throws RequestException and leaves the request
      // pending, so the correct answer can still arrive afterwards.
      requests.setSuccess(42, first);
      Assert.fail("wrong type");
    } catch (RequestException expected) {
      Assert.assertTrue(requests.hasRequestPending(first));
    }
    requests.setSuccess("answer", first);
    Assert.assertEquals("answer", future.checkedGet());
    Assert.assertFalse(requests.hasRequestPending(first));
    Assert.assertTrue(requests.hasRequestPending(second));

    try {
      // After a successful answer the id is no longer pending, so a second answer is refused and
      // cannot overwrite the first.
      requests.setSuccess("again", first);
      Assert.fail("answered twice");
    } catch (RequestException expected) {
    }
  }

  @Test
  public void failuresReachTheCallerAsCheckedException() {
    CheckedFuture<String, RequestFailureException> one = request(UUID.randomUUID());
    CheckedFuture<String, RequestFailureException> two = request(UUID.randomUUID());
    // One call fails every pending future with the same message, so both futures throw
    // RequestFailureException with "master gone".
    requests.setFailureToAll("master gone");
    for (CheckedFuture<String, RequestFailureException> future : new CheckedFuture[] {one, two}) {
      try {
        future.checkedGet();
        Assert.fail();
      } catch (RequestFailureException e) {
        Assert.assertEquals("master gone", e.getMessage());
      }
    }
  }

  @Test
  public void misuseIsRejected() {
    try {
      // A primitive result type is refused up front with IllegalArgumentException.
      requests.createRequestFuture(int.class, new RequestFailureExceptionFactory(), UUID.randomUUID());
      Assert.fail("primitive type");
    } catch (IllegalArgumentException expected) {
    }
    try {
      // Addressing an id that was never registered throws IllegalStateException. A wrong-typed
      // answer to a known id throws RequestException instead.
      requests.setFailure("unknown", UUID.randomUUID());
      Assert.fail("unknown request");
    } catch (IllegalStateException expected) {
    }
  }
}
