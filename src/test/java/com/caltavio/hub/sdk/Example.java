/*
 * Starts a Hub handler behind ControlService.AsyncProcessor on a loopback TNonblockingServer, then
 * plays the app side through a blocking ControlService.Client in the same process. Hub keeps an
 * in-memory list of connected devices: connect adds to it, disconnect removes from it, and every
 * other call on an address first checks the list and fails when the device is absent. main
 * connects each given address, exercises the first one, disconnects the last one, and ends with a
 * call on an address that was never connected, to show how a handler failure reaches the app.
 */
package com.caltavio.hub.sdk;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TNonblockingServer;
import org.apache.thrift.transport.TNonblockingServerSocket;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.layered.TFramedTransport;

/**
 * A hub and an app talking through ControlService on this machine. The hub's handler stands in for
 * a hub's radio: it only keeps the list of connected devices and moves no data.
 *
 * <p>Run: {@code mvn -q test-compile exec:java -Dexec.args="<address> ..."}; two made-up addresses
 * when none are given.
 */
public class Example {

  /**
   * The hub side: prints each call it receives; connect and disconnect keep the devices in the
   * order connected, and a call on a device that is not connected fails.
   */
  static class Hub implements ControlService.AsyncIface {
    /**
     * Kept in connection order; connect does not check for duplicates, so connecting an address
     * twice lists it twice, and one disconnect removes only the first entry.
     */
    private final List<Device> connected = new ArrayList<>();

    /**
     * Used by the calls that cannot fail: prints the call, then completes it with no result.
     */
    private static void complete(String call, AsyncMethodCallback<Void> resultHandler) {
      System.out.println("hub: " + call);
      resultHandler.onComplete(null);
    }

    /** Prints the call and, when the device is not connected, fails it. */
    private boolean isConnected(String call, String address, AsyncMethodCallback<Void> resultHandler) {
      System.out.println("hub: " + call);
      // Membership is tested with a new Device built from the address, so the lookup depends on
      // how Device compares instances.
      if (connected.contains(new Device(address))) {
        return true;
      }
      // On failure the callback has already been answered with onError; the false return tells the
      // caller not to call onComplete as well, so each call gets exactly one reply.
      resultHandler.onError(new IllegalStateException(address + " is not connected"));
      return false;
    }

    public void startScan(AsyncMethodCallback<Void> resultHandler) {
      complete("startScan", resultHandler);
    }

    public void stopScan(AsyncMethodCallback<Void> resultHandler) {
      complete("stopScan", resultHandler);
    }

    public void connect(String address, AsyncMethodCallback<Void> resultHandler) {
      connected.add(new Device(address));
      complete("connect " + address, resultHandler);
    }

    public void disconnect(String address, AsyncMethodCallback<Void> resultHandler) {
      if (isConnected("disconnect " + address, address, resultHandler)) {
        connected.remove(new Device(address));
        resultHandler.onComplete(null);
      }
    }

    public void discoverServices(String address, AsyncMethodCallback<Void> resultHandler) {
      if (isConnected("discoverServices " + address, address, resultHandler)) {
        resultHandler.onComplete(null);
      }
    }

    public void readByHandle(String address, int handle, AsyncMethodCallback<Void> resultHandler) {
      if (isConnected("readByHandle " + address + " handle " + handle, address, resultHandler)) {
        resultHandler.onComplete(null);
      }
    }

    public void writeByHandle(String address, int handle, ByteBuffer value, AsyncMethodCallback<Void> resultHandler) {
      // The size comes from remaining(), so the two-byte value that main writes prints as 2 bytes.
      String call = "writeByHandle " + address + " handle " + handle + ", " + value.remaining() + " bytes";
      if (isConnected(call, address, resultHandler)) {
        resultHandler.onComplete(null);
      }
    }

    public void setupNotify(String address, int handle, AsyncMethodCallback<Void> resultHandler) {
      if (isConnected("setupNotify " + address + " handle " + handle, address, resultHandler)) {
        resultHandler.onComplete(null);
      }
    }

    public void getConnectedDevices(AsyncMethodCallback<List<Device>> resultHandler) {
      System.out.println("hub: getConnectedDevices");
      // Replies with a copy, so the list sent to the app is not affected by later connects or
      // disconnects.
      resultHandler.onComplete(new ArrayList<>(connected));
    }

    public void heartbeat(AsyncMethodCallback<Void> resultHandler) {
      complete("heartbeat", resultHandler);
    }
  }

  public static void main(String[] args) throws Exception {
    // With no arguments, two sample addresses are used; at least one address is needed, because
    // the first and last are read below.
    List<String> addresses = args.length > 0 ? List.of(args) : List.of("C0:FF:EE:00:00:01", "C0:FF:EE:00:00:02");
    TNonblockingServerSocket socket = new TNonblockingServerSocket(new InetSocketAddress("localhost", 0));
    TNonblockingServer server = new TNonblockingServer(new TNonblockingServer.Args(socket)
        .processor(new ControlService.AsyncProcessor<>(new Hub())));
    new Thread(server::serve).start();
    // Waits for the serving thread before the app opens its connection.
    while (!server.isServing()) {
      Thread.sleep(10);
    }

    // The app side.
    try (TTransport transport = new TFramedTransport(new TSocket("localhost", socket.getPort()))) {
      // The try-with-resources closes the connection, and the finally block stops the server even
      // when a call throws, so serve returns and its thread can end.
      transport.open();
      ControlService.Client app = new ControlService.Client(new TBinaryProtocol(transport));
      app.startScan();
      for (String address : addresses) {
        app.connect(address);
      }
      String first = addresses.get(0);
      app.discoverServices(first);
      app.setupNotify(first, 0x2a);
      app.writeByHandle(first, 0x2a, ByteBuffer.wrap(new byte[] {0x01, 0x00}));
      app.readByHandle(first, 0x2a);
      System.out.println("app: connected devices " + app.getConnectedDevices());
      // With one address, the first and last are the same device, so the second printed list is
      // empty; with the two defaults, only the first device remains.
      app.disconnect(addresses.get(addresses.size() - 1));
      System.out.println("app: connected devices " + app.getConnectedDevices());
      app.stopScan();
      app.heartbeat();
      try {
        // This address was never connected, so the hub fails the call and the client throws
        // TApplicationException; if the same address had been passed as an argument, it would be
        // connected and the call would return normally.
        app.readByHandle("00:00:00:00:00:00", 0x2a);
      } catch (TApplicationException e) {
        String type = e.getType() == TApplicationException.INTERNAL_ERROR ? "INTERNAL_ERROR" : "type " + e.getType();
        System.out.println("app: readByHandle failed with " + type + ": " + e.getMessage());
      }
    } finally {
      server.stop();
    }
  }
}
