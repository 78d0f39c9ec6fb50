package com.caltavio.hub.sdk;

import org.apache.thrift.AsyncProcessFunction;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseAsyncProcessor;
import org.apache.thrift.TException;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.server.AbstractNonblockingServer;

/**
 * The hub's control service. Iface, AsyncIface, Client, AsyncClient and the argument and result
 * structs come from the Thrift definition (src/main/thrift/control.thrift); this class adds the
 * asynchronous processor that hands each call to a handler with the callback that replies to it.
 */
public class ControlService extends Control {

  /**
   * Serves an {@link AsyncIface} handler on a non-blocking server: reads each call's arguments,
   * starts the handler's method and lets the call's callback write the reply.
   */
  public static class AsyncProcessor<I extends AsyncIface> extends TBaseAsyncProcessor<I> {
    /**
     * LOGGER is not read anywhere in this class.
     */
    static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(AsyncProcessor.class.getName());

    /**
     * Each processor gets its own map. A call whose name is not a key in it is never handed to the
     * handler.
     */
    public AsyncProcessor(I iface) {
      super(iface, processMap());
    }

    /**
     * Keys must equal the method names the client writes into each message, which are also the
     * names passed to each function's super(...). A method added to the definition reaches the
     * handler only once it has an entry here.
     */
    private static <I extends AsyncIface> java.util.Map<String, AsyncProcessFunction<I, ? extends TBase, ?>> processMap() {
      java.util.Map<String, AsyncProcessFunction<I, ? extends TBase, ?>> map = new java.util.HashMap<>();
      map.put("startScan", new startScan<I>());
      map.put("stopScan", new stopScan<I>());
      map.put("connect", new connect<I>());
      map.put("disconnect", new disconnect<I>());
      map.put("discoverServices", new discoverServices<I>());
      map.put("readByHandle", new readByHandle<I>());
      map.put("writeByHandle", new writeByHandle<I>());
      map.put("setupNotify", new setupNotify<I>());
      map.put("getConnectedDevices", new getConnectedDevices<I>());
      map.put("heartbeat", new heartbeat<I>());
      return map;
    }

    /**
     * Hands a startScan call to the handler with the callback that writes its reply.
     */
    public static class startScan<I extends AsyncIface> extends AsyncProcessFunction<I, startScan_args, Void> {
      /**
       * The name must match the key in processMap and the name the client sends.
       */
      public startScan() {
        super("startScan");
      }

      @Override
      public startScan_args getEmptyArgsInstance() {
        return new startScan_args();
      }

      @Override
      public AsyncMethodCallback<Void> getResultHandler(AbstractNonblockingServer.AsyncFrameBuffer fb, int seqid) {
        return new StartScanCallback(this, this, fb, seqid);
      }

      @Override
      protected boolean isOneway() {
        return false;
      }

      @Override
      public void start(I iface, startScan_args args, AsyncMethodCallback<Void> resultHandler) throws TException {
        iface.startScan(resultHandler);
      }
    }

    /**
     * Hands a stopScan call to the handler with the callback that writes its reply.
     */
    public static class stopScan<I extends AsyncIface> extends AsyncProcessFunction<I, stopScan_args, Void> {
      public stopScan() {
        super("stopScan");
      }

      @Override
      public stopScan_args getEmptyArgsInstance() {
        return new stopScan_args();
      }

      @Override
      public AsyncMethodCallback<Void> getResultHandler(AbstractNonblockingServer.AsyncFrameBuffer fb, int seqid) {
        return new StopScanCallback(this, this, fb, seqid);
      }

      @Override
      protected boolean isOneway() {
        return false;
      }

      @Override
      public void start(I iface, stopScan_args args, AsyncMethodCallback<Void> resultHandler) throws TException {
        iface.stopScan(resultHandler);
      }
    }

    /**
     * Hands a connect call to the handler with the callback that writes its reply.
     */
    public static class connect<I extends AsyncIface> extends AsyncProcessFunction<I, connect_args, Void> {
      public connect() {
        super("connect");
      }

      @Override
      public connect_args getEmptyArgsInstance() {
        return new connect_args();
      }

      @Override
      public AsyncMethodCallback<Void> getResultHandler(AbstractNonblockingServer.AsyncFrameBuffer fb, int seqid) {
        return new ConnectCallback(this, this, fb, seqid);
      }

      @Override
      protected boolean isOneway() {
        return false;
      }

      @Override
      public void start(I iface, connect_args args, AsyncMethodCallback<Void> resultHandler) throws TException {
        // The address goes to the handler as read from the frame.
        iface.connect(args.address, resultHandler);
      }
    }

    /**
     * Hands a disconnect call to the handler with the callback that writes its reply.
     */
    public static class disconnect<I extends AsyncIface> extends AsyncProcessFunction<I, disconnect_args, Void> {
      public disconnect() {
        super("disconnect");
      }

      @Override
      public disconnect_args getEmptyArgsInstance() {
        return new disconnect_args();
      }

      @Override
      public AsyncMethodCallback<Void> getResultHandler(AbstractNonblockingServer.AsyncFrameBuffer fb, int seqid) {
        return new DisconnectCallback(this, this, fb, seqid);
      }

      @Override
      protected boolean isOneway() {
        return false;
      }

      @Override
      public void start(I iface, disconnect_args args, AsyncMethodCallback<Void> resultHandler) throws TException {
        // Same shape as connect: only the address is passed.
        iface.disconnect(args.address, resultHandler);
      }
    }

    /**
     * Hands a discoverServices call to the handler with the callback that writes its reply.
     */
    public static class discoverServices<I extends AsyncIface> extends AsyncProcessFunction<I, discoverServices_args, Void> {
      public discoverServices() {
        super("discoverServices");
      }

      @Override
      public discoverServices_args getEmptyArgsInstance() {
        return new discoverServices_args();
      }

      @Override
      public AsyncMethodCallback<Void> getResultHandler(AbstractNonblockingServer.AsyncFrameBuffer fb, int seqid) {
        return new DiscoverServicesCallback(this, this, fb, seqid);
      }

      @Override
      protected boolean isOneway() {
        return false;
      }

      @Override
      public void start(I iface, discoverServices_args args, AsyncMethodCallback<Void> resultHandler) throws TException {
        // The handler reports its outcome only through the callback, since the result type is
        // Void.
        iface.discoverServices(args.address, resultHandler);
      }
    }

    /**
     * Hands a readByHandle call to the handler with the callback that writes its reply.
     */
    public static class readByHandle<I extends AsyncIface> extends AsyncProcessFunction<I, readByHandle_args, Void> {
      public readByHandle() {
        super("readByHandle");
      }

      @Override
      public readByHandle_args getEmptyArgsInstance() {
        return new readByHandle_args();
      }

      @Override
      public AsyncMethodCallback<Void> getResultHandler(AbstractNonblockingServer.AsyncFrameBuffer fb, int seqid) {
        return new ReadByHandleCallback(this, this, fb, seqid);
      }

      @Override
      protected boolean isOneway() {
        return false;
      }

      @Override
      public void start(I iface, readByHandle_args args, AsyncMethodCallback<Void> resultHandler) throws TException {
        // Arguments go in the order of the AsyncIface method: address, then handle.
        iface.readByHandle(args.address, args.handle, resultHandler);
      }
    }

    /**
     * Hands a writeByHandle call to the handler with the callback that writes its reply.
     */
    public static class writeByHandle<I extends AsyncIface> extends AsyncProcessFunction<I, writeByHandle_args, Void> {
      public writeByHandle() {
        super("writeByHandle");
      }

      @Override
      public writeByHandle_args getEmptyArgsInstance() {
        return new writeByHandle_args();
      }

      @Override
      public AsyncMethodCallback<Void> getResultHandler(AbstractNonblockingServer.AsyncFrameBuffer fb, int seqid) {
        return new WriteByHandleCallback(this, this, fb, seqid);
      }

      @Override
      protected boolean isOneway() {
        return false;
      }

      @Override
      public void start(I iface, writeByHandle_args args, AsyncMethodCallback<Void> resultHandler) throws TException {
        // value is the ByteBuffer read from the frame. The handler sees its bytes from position to
        // limit, e.g. three bytes for {1, 2, 3}.
        iface.writeByHandle(args.address, args.handle, args.value, resultHandler);
      }
    }

    /**
     * Hands a setupNotify call to the handler with the callback that writes its reply.
     */
    public static class setupNotify<I extends AsyncIface> extends AsyncProcessFunction<I, setupNotify_args, Void> {
      public setupNotify() {
        super("setupNotify");
      }

      @Override
      public setupNotify_args getEmptyArgsInstance() {
        return new setupNotify_args();
      }

      @Override
      public AsyncMethodCallback<Void> getResultHandler(AbstractNonblockingServer.AsyncFrameBuffer fb, int seqid) {
        return new SetupNotifyCallback(this, this, fb, seqid);
      }

      @Override
      protected boolean isOneway() {
        return false;
      }

      @Override
      public void start(I iface, setupNotify_args args, AsyncMethodCallback<Void> resultHandler) throws TException {
        // Same argument order as readByHandle.
        iface.setupNotify(args.address, args.handle, resultHandler);
      }
    }

    /**
     * Hands a getConnectedDevices call to the handler with the callback that writes its reply.
     */
    public static class getConnectedDevices<I extends AsyncIface> extends AsyncProcessFunction<I, getConnectedDevices_args, java.util.List<Device>> {
      public getConnectedDevices() {
        super("getConnectedDevices");
      }

      @Override
      public getConnectedDevices_args getEmptyArgsInstance() {
        return new getConnectedDevices_args();
      }

      @Override
      public AsyncMethodCallback<java.util.List<Device>> getResultHandler(AbstractNonblockingServer.AsyncFrameBuffer fb, int seqid) {
        // This is the only function whose callback carries a value: the List<Device> becomes the
        // reply. All the others complete with null.
        return new GetConnectedDevicesCallback(this, this, fb, seqid);
      }

      @Override
      protected boolean isOneway() {
        return false;
      }

      @Override
      public void start(I iface, getConnectedDevices_args args, AsyncMethodCallback<java.util.List<Device>> resultHandler) throws TException {
        // No arguments are read. The list comes only from the handler's callback.
        iface.getConnectedDevices(resultHandler);
      }
    }

    /**
     * Hands a heartbeat call to the handler with the callback that writes its reply.
     */
    public static class heartbeat<I extends AsyncIface> extends AsyncProcessFunction<I, heartbeat_args, Void> {
      public heartbeat() {
        super("heartbeat");
      }

      @Override
      public heartbeat_args getEmptyArgsInstance() {
        return new heartbeat_args();
      }

      @Override
      public AsyncMethodCallback<Void> getResultHandler(AbstractNonblockingServer.AsyncFrameBuffer fb, int seqid) {
        return new HeartbeatCallback(this, this, fb, seqid);
      }

      @Override
      protected boolean isOneway() {
        return false;
      }

      @Override
      public void start(I iface, heartbeat_args args, AsyncMethodCallback<Void> resultHandler) throws TException {
        // The reply to a heartbeat carries no value. It only shows the call reached the handler
        // and was completed.
        iface.heartbeat(resultHandler);
      }
    }
  }
}
