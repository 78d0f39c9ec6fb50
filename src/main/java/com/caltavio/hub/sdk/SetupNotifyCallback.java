/*
 * Writes the reply for one asynchronous setupNotify request, using the frame buffer, process
 * function and sequence id the processor supplies. onComplete sends an empty setupNotify_result as
 * REPLY, and onError sends an INTERNAL_ERROR TApplicationException as EXCEPTION. If either write
 * throws, the frame buffer is closed.
 */
package com.caltavio.hub.sdk;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TSerializable;
import org.apache.thrift.async.AsyncMethodCallback;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.server.AbstractNonblockingServer;

class SetupNotifyCallback implements
        AsyncMethodCallback<Void> {
  private final AbstractNonblockingServer.AsyncFrameBuffer fb;
  /**
   * Sequence id of the setupNotify request, reused unchanged in the REPLY or EXCEPTION message.
   */
  private final int seqid;
  private final org.apache.thrift.AsyncProcessFunction fcall;

  final ControlService.AsyncProcessor.setupNotify owner;

  SetupNotifyCallback(ControlService.AsyncProcessor.setupNotify owner, org.apache.thrift.AsyncProcessFunction fcall,
                      AbstractNonblockingServer.AsyncFrameBuffer fb, int seqid) {
    this.owner = owner;
    this.fcall = fcall;
    this.fb = fb;
    this.seqid = seqid;
  }

  public void onComplete(Void o) {
    // setupNotify returns Void, so the result struct is sent with no fields set.
    ControlService.setupNotify_result result = new ControlService.setupNotify_result();
    try {
      fcall.sendResponse(fb, result, TMessageType.REPLY, seqid);
    } catch (Exception e) {
      ControlService.AsyncProcessor.LOGGER.error("Exception writing to internal frame buffer", e);
      fb.close();
    }
  }

  public void onError(Exception e) {
    byte msgType = TMessageType.REPLY;
    TSerializable msg;
    // every failure is reported to the client as an internal error
    msgType = TMessageType.EXCEPTION;
    msg = new TApplicationException(TApplicationException.INTERNAL_ERROR, e.getMessage());
    try {
      fcall.sendResponse(fb, msg, msgType, seqid);
    } catch (Exception ex) {
      ControlService.AsyncProcessor.LOGGER.error("Exception writing to internal frame buffer", ex);
      // No exception escapes onError; a failed write is logged and the frame buffer closed.
      fb.close();
    }
  }
}
