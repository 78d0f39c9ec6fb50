/*
 * Runs ControlService.AsyncProcessor on a TNonblockingServer on a loopback port, with a reflection
 * proxy as the handler, and drives it through a blocking ControlService.Client. Each test gets a
 * fresh server and connection from serve, and stop closes them. The proxy appends each call's
 * method name and arguments to calls, so a test can compare what reached the handler, in order.
 * Setting failure makes every call fail instead, which checks how handler errors cross the wire.
 */
package com.caltavio.hub.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TNonblockingServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.layered.TFramedTransport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Serves a recording handler through ControlService.AsyncProcessor on a non-blocking server and
 * calls it with ControlService.Client, as a hub and an app would.
 */
public class ControlServiceTest {
  /**
   * The handler writes this on the server's thread and the test reads it on its own thread, hence
   * the synchronized list; each entry is the method name followed by the call's arguments, without
   * the callback.
   */
  private final List<List<Object>> calls = Collections.synchronizedList(new ArrayList<>());
  private final List<Device> devices = List.of(new Device("AA:01"), new Device("AA:02"));
  /** When set, the handler fails every call with this message. */
  private volatile String failure;
  private TNonblockingServer server;
  private TTransport transport;
  private ControlService.Client client;

  @Before
  public void serve() throws Exception {
    // Records each call with its arguments and completes it with the devices, or null, unless it
    // is to fail.
    ControlService.AsyncIface handler = (ControlService.AsyncIface) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[] {ControlService.AsyncIface.class}, (proxy, method, args) -> {
          // Each AsyncIface method takes its callback last, so removing the last argument leaves
          // only the wire arguments; for readByHandle("AA:04", 4) the entry becomes [readByHandle,
          // AA:04, 4].
          List<Object> call = new ArrayList<>(Arrays.asList(args));
          @SuppressWarnings("unchecked")
          AsyncMethodCallback<Object> resultHandler = (AsyncMethodCallback<Object>) call.remove(call.size() - 1);
          call.add(0, method.getName());
          calls.add(call);
          if (failure != null) {
            resultHandler.onError(new IllegalStateException(failure));
          } else {
            // Only getConnectedDevices has a result; the Void methods complete with null.
            resultHandler.onComplete(method.getName().equals("getConnectedDevices") ? devices : null);
          }
          return null;
        });
    // Port 0 lets the system pick a free port, and socket.getPort() reads it back for the client.
    TNonblockingServerSocket socket = new TNonblockingServerSocket(new InetSocketAddress("localhost", 0));
    server = new TNonblockingServer(new TNonblockingServer.Args(socket)
        .processor(new ControlService.AsyncProcessor<>(handler)));
    new Thread(server::serve).start();
    // Polls until the server is serving, so the client's open does not race the start of the
    // serving thread.
    while (!server.isServing()) {
      Thread.sleep(10);
    }
    // The non-blocking server reads framed messages, so the client must frame its messages too;
    // the 5000 ms socket timeout bounds a call that never gets a reply.
    transport = new TFramedTransport(new TSocket("localhost", socket.getPort(), 5000));
    transport.open();
    client = new ControlService.Client(new TBinaryProtocol(transport));
  }

  @After
  public void stop() {
    transport.close();
    server.stop();
  }

  @Test
  public void eachCallReachesTheHandlerWithItsArgumentsAndReturns() throws Exception {
    client.startScan();
    client.stopScan();
    client.connect("AA:01");
    client.disconnect("AA:02");
    client.discoverServices("AA:03");
    client.readByHandle("AA:04", 4);
    client.writeByHandle("AA:05", 5, ByteBuffer.wrap(new byte[] {1, 2, 3}));
    client.setupNotify("AA:06", 6);
    assertEquals(devices, client.getConnectedDevices());
    client.heartbeat();

    // The blocking client waits for each reply before the next call, so entries arrive in call
    // order; the buffers compare equal because ByteBuffer equality looks at the remaining bytes.
    assertEquals(List.of(
        List.of("startScan"),
        List.of("stopScan"),
        List.of("connect", "AA:01"),
        List.of("disconnect", "AA:02"),
        List.of("discoverServices", "AA:03"),
        List.of("readByHandle", "AA:04", 4),
        List.of("writeByHandle", "AA:05", 5, ByteBuffer.wrap(new byte[] {1, 2, 3})),
        List.of("setupNotify", "AA:06", 6),
        List.of("getConnectedDevices"),
        List.of("heartbeat")), calls);
  }

  /** One call made through the client. */
  private interface Call {
    void run() throws TException;
  }

  @Test
  public void eachFailureReachesTheClientAsInternalErrorAndTheConnectionAnswersOn() throws Exception {
    failure = "not connected";
    // One call per service method, so every method's failure path is checked.
    List<Call> all = List.of(client::startScan, client::stopScan, () -> client.connect("AA:01"),
        () -> client.disconnect("AA:01"), () -> client.discoverServices("AA:01"),
        () -> client.readByHandle("AA:01", 1), () -> client.writeByHandle("AA:01", 1, ByteBuffer.allocate(1)),
        () -> client.setupNotify("AA:01", 1), client::getConnectedDevices, client::heartbeat);
    for (int i = 0; i < all.size(); i++) {
      try {
        all.get(i).run();
        fail("call " + i + " returned");
      } catch (TApplicationException e) {
        assertEquals(TApplicationException.INTERNAL_ERROR, e.getType());
        assertEquals("not connected", e.getMessage());
      }
    }
    // All ten calls reached the handler before failing; the final heartbeat, made with failure
    // cleared, shows the same connection still answers after the errors.
    assertEquals(10, calls.size());
    failure = null;
    client.heartbeat();
  }
}
