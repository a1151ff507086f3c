/*
 * Checks that DefaultWorkerAPI.requestResultFile, when the requested file is not available, asks
 * for the file once and then rejects the run, calling nothing else on any collaborator. Every
 * collaborator is a dynamic proxy over one shared handler, so the calls list records method names
 * from all of them in call order, and the assertion fails on any extra or reordered call.
 */
package org.meldevio.verifiercloud.worker.network;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;
import com.google.common.util.concurrent.Futures;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Test;
import org.meldevio.verifiercloud.global.application.ApplicationService;
import org.meldevio.verifiercloud.global.file_storage.FileNotAvailableException;
import org.meldevio.verifiercloud.global.logging.LoggerBuilder;
import org.meldevio.verifiercloud.transportable.run.RunBuilder;
import org.meldevio.verifiercloud.worker.files.WorkerFileStorage;
import org.meldevio.verifiercloud.worker.info.MasterStateUpdate;
import org.meldevio.verifiercloud.worker.run.WorkerModel;

public class DefaultWorkerAPITest {

  private final List<String> calls = Lists.newArrayList();

  /** Records the name of each method called; the worker model has no file of the given hash. */
  private final InvocationHandler handler = new InvocationHandler() {
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
      calls.add(method.getName());
      if (method.getName().equals("requestFile")) {
        // The handler casts the second argument to HashCode, and the failed checked future makes
        // the API see that file as missing.
        return Futures.immediateFailedCheckedFuture(
            new FileNotAvailableException((HashCode) args[1], "not there"));
      }
      // Null serves void and object returns; a method with a primitive return type would make the
      // proxy throw NullPointerException.
      return null;
    }
  };

  private <T> T recording(Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
  }

  @Test
  public void missingResultFileRejectsOnlyItsRun() {
    DefaultWorkerAPI api = new DefaultWorkerAPI(recording(ApplicationService.class),
        recording(WorkerModel.class), recording(WorkerFileStorage.class),
        recording(MasterStateUpdate.class), recording(MasterConnection.class),
        LoggerBuilder.create().build());
    api.requestResultFile(null, RunBuilder.forCommand(ImmutableList.of("true")).build(),
        HashCode.fromInt(1));
    assertEquals(ImmutableList.of("requestFile", "rejectRun"), calls);
  }
}
