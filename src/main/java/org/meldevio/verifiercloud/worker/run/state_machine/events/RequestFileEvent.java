/*
 * Event asking for the file content identified by a hash; accept dispatches to the State overload
 * for this type. The caller-supplied SettableFuture lets the handling state deliver the content or
 * an exception to the requester on another thread. Both values must be non-null.
 */
package org.meldevio.verifiercloud.worker.run.state_machine.events;

import com.google.common.base.Preconditions;
import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.SettableFuture;

import org.meldevio.verifiercloud.transportable.filecontent.FileContent;
import org.meldevio.verifiercloud.worker.run.state_machine.states.State;

public class RequestFileEvent implements Event {

  private final HashCode fileHash;
  private final SettableFuture<FileContent> future;

  public RequestFileEvent(HashCode fileHash, SettableFuture<FileContent> future) {
    this.future = Preconditions.checkNotNull(future);
    this.fileHash = Preconditions.checkNotNull(fileHash);
  }

  @Override
  public State accept(State state) {
    return state.process(this);
  }

  public HashCode getFileHash() {
    return fileHash;
  }

  public SettableFuture<FileContent> getFuture() {
    return future;
  }
}
