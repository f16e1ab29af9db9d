package app.audio

/** The usbfs transfer handle that libtunewellusb gave for an open stream; 0 once it is closed. */
class UsbDeviceHandle {
    @Volatile
    var nativeHandle = 0L
}
