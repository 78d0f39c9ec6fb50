// The hub's control service. Java is generated from this file at build time; ControlService.java
// extends the generated Control with the processor that the callbacks complete.
namespace java com.caltavio.hub.sdk

struct Device {
  1: string address
}

service Control {
  void startScan()
  void stopScan()
  void connect(1: string address)
  void disconnect(1: string address)
  void discoverServices(1: string address)
  void readByHandle(1: string address, 2: i32 handle)
  void writeByHandle(1: string address, 2: i32 handle, 3: binary value)
  void setupNotify(1: string address, 2: i32 handle)
  list<Device> getConnectedDevices()
  void heartbeat()
}
