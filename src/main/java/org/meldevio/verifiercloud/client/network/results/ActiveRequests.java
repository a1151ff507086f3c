package org.meldevio.verifiercloud.client.network.results;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.CheckedFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import org.meldevio.verifiercloud.client.network.exceptions.MasterCommunicationException;

/**
 * This class allows to synchronize multiple requests over the master
 * communication interface.
 * <p>
 * Callers use {@link #createRequestFuture(Class, ExceptionFactory, UUID) createRequestFuture}
 * to receive a {@link CheckedFuture} that will be set when the request has been answered,
 * i.e. when {@link #setSuccess(Object, UUID) setSuccess} or
 * {@link #setFailure(String, UUID) setFailure} is called for the request.
 */
public class ActiveRequests {
  
  /**
   * Holds the currently active communication interactions with the master
   */
  private volatile Map<UUID, SettableFuture<?>> currentInteractions = Maps.newHashMap();
  /**
   * Kept in step with currentInteractions: a request id is in both maps or in neither, as
   * checkClassInvariant enforces.
   */
  private volatile Map<UUID, Class<?>> successTypes = Maps.newHashMap();

  /**
   * Create a new future that will be set when the request has been answered.
   * The given <code>requestId</code> is the id that will be used for identifying the request (key for internal data structures).
   */
  public synchronized <S, F extends MasterCommunicationException> CheckedFuture<S, F>
      createRequestFuture(Class<S> typeOfSuccessObject, ExceptionFactory<F> exceptionFactory, UUID requestId) {
    
    checkClassInvariant(requestId);
    // isInstance is always false for primitive classes, so setSuccess could never complete such a
    // request. Callers must use the boxed type.
    Preconditions.checkArgument(!typeOfSuccessObject.isPrimitive(), "Variable must not be of primitive type.");
    
    final SettableFuture<S> future = SettableFuture.create();

    // Reusing an id that is still pending replaces the earlier future, and that earlier future is
    // then never completed.
    currentInteractions.put(requestId, future);
    successTypes.put(requestId, typeOfSuccessObject);
    
    return Futures.makeChecked(future, new Function<Exception, F>() {
      @Override
      @Nullable
      public F apply(Exception input) {
        Preconditions.checkNotNull(input);
        // Only the failure's message reaches the factory, and no cause is attached to the created
        // exception. Guava passes the ExecutionException; the failure set by setFailure is its cause.
        Throwable failure = input.getCause() != null ? input.getCause() : input;
        return exceptionFactory.createException(failure.getMessage());
      }
    });
  }
  
  /**
   * Set a success object for the request with the given id.
   * <p>
   * If the request id is already finished, or the success object is of not the
   * right type, a {@link RequestException} exception will be thrown and no
   * action will be taken.
   */
  @SuppressWarnings("unchecked")
  public synchronized <S> void setSuccess(S successObject, UUID requestId) throws RequestException {
    
    checkClassInvariant(requestId);
    
    if (!currentInteractions.containsKey(requestId)) {
      throw new RequestException("No active interaction.");
    }
    
    // A null success object is rejected here because isInstance(null) is false. Formatting the
    // message then throws NullPointerException.
    if (!successTypes.get(requestId).isInstance(successObject)) {
      throw new RequestException(String.format("%s is not instance of %s", successObject
          .getClass()
          
          .getSimpleName(), successTypes.get(requestId)
          .getSimpleName()));
    }
    
    // The cast is unchecked, but the isInstance test above guarantees the value matches the type
    // registered for this id.
    SettableFuture<S> correctlyTypedFuture = (SettableFuture<S>) currentInteractions.get(requestId);
    // Cleared before the future completes, so listeners running on completion already see the
    // request as not pending.
    clear(requestId);
    correctlyTypedFuture.set(successObject);
  }
  
  /**
   * Set the given message as a failure on the request with the given id.
   * <p>
   * If there is no active request with the given id, an exception will be thrown.
   */
  public synchronized void setFailure(final String message, UUID requestId) {
    
    checkClassInvariant(requestId);
    // Unlike setSuccess, an unknown id fails with IllegalStateException rather than
    // RequestException.
    Preconditions.checkState(currentInteractions.containsKey(requestId));
    
    SettableFuture<?> untypedFuture = currentInteractions.get(requestId);
    clear(requestId);
    
    /*
     * Setting this exception to the future causes the {@link Future#get}
     * method to throw a {@link java.util.concurrent.ExecutionException} with
     * this exception as its cause.
     */
    untypedFuture.setException(new Exception() {
      private static final long serialVersionUID = 1L;

      @Override
      public String getMessage() {
        return message;
      }
    });
  }
  
  /**
   * Set the given message as failure for all currently registered request
   * futures.
   */
  public synchronized void setFailureToAll(String message) {
    // Iterates over a copy, because setFailure removes entries from currentInteractions during the
    // loop.
    for (UUID requestId : ImmutableMap.copyOf(currentInteractions).keySet()) {
      setFailure(message, requestId);
    }
  }
  
  /**
   * Check whether there is a request pending.
   */
  public synchronized boolean hasRequestPending(UUID requestId) {
    checkClassInvariant(requestId);
    return currentInteractions.containsKey(requestId);
  }
  
  private void clear(UUID requestId) {
    currentInteractions.remove(requestId);
    successTypes.remove(requestId);
  }
  
  private void checkClassInvariant(UUID requestId) {
    Preconditions.checkState(currentInteractions.containsKey(requestId) && successTypes.containsKey(requestId)
        || !currentInteractions.containsKey(requestId) && !successTypes.containsKey(requestId));
  }
}
