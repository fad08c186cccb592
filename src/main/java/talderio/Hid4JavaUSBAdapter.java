/*
 * Bridges USB HID devices, found through hid4java, to a stream-based communications interface. A
 * device is chosen by its product ID in uppercase hex, which the caller stores with setDeviceName.
 * connect then looks the device up, opens it and creates the private input and output streams.
 * Both streams read or write through the shared hidDevice, and reads use the shared timeOutMS.
 * getAttachedDevices lists the product IDs and registers a listener that posts attach, detach and
 * failure events into a static observable list, which other classes watch through
 * addDeviceListObserver. Set the name and timeout before connect, and fetch the streams only after
 * a successful connect.
 */
package talderio;

import com.microchip.scf.CommunicationsInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.event.EventType;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesListener;
import org.hid4java.event.HidServicesEvent;

public class Hid4JavaUSBAdapter implements CommunicationsInterface {

    InputStream inputPipe;
    OutputStream outputPipe;
    int toolIndex = -1;
    String deviceName;
    HidDevice hidDevice = null;
    boolean isDeviceConnected = false;
    /**
     * Stays 0 until setTimeOut is called, and is read on every input read.
     */
    int timeOutMS;
    /**
     * Static and overwritten by each getAttachedDevices call, so it holds the most recent listing
     * across all instances.
     */
    protected static String[] protNames = null;

    // used to notify other classes of device changes
    protected static ObservableList<Event> deviceListObserver
            = FXCollections.<Event>observableArrayList();

    private static final Logger LOGGER = Logger.getLogger(Hid4JavaUSBAdapter.class.getName());

    /**
     * Dereferences hidDevice, so it needs an earlier connect that found the device; before that it
     * throws NullPointerException.
     */
    public int getPid() {
        return hidDevice.getProductId();
    }
    
    public int getVid() {
        return hidDevice.getVendorId();
    }
    
    // register as a listener to be notified of device changes
    public void addDeviceListObserver(ListChangeListener<? super Event> event) {
        // The list is static, so a listener added through any instance receives events from every
        // adapter's attach listener.
        this.deviceListObserver.addListener(event);
    }
    
    // deregister device change notification
    public void removeDeviceListObserver(ListChangeListener<? super Event> event) {
        this.deviceListObserver.removeListener(event);
    }

    // sets hidDevice to the attached device whose PID is the device name, or null if none is
    private void lookUpDevice() {
        // Cleared first so that a device no longer attached is not kept from an earlier lookup.
        this.hidDevice = null;
        for (HidDevice dev : HidManager.getHidServices().getAttachedHidDevices()) {
            // "%02X" pads to at least two uppercase hex digits, so PID 0x0A gives "0A" and 0x1234
            // gives "1234"; the match is case-sensitive.
            if (String.format("%02X", dev.getProductId()).equals(deviceName)) {
                // There is no break, so if several attached devices share the PID, the last one
                // enumerated is used.
                this.hidDevice = dev;
            }
        }
    }
    
    
    /**
     * The counter belongs to this listener instance and gives each posted event type a numbered
     * name, such as "0 Attach" and then "1 Detach". The event source is the device's hex PID,
     * matching the format used for device names.
     */
    HidServicesListener listenAttach = new HidServicesListener() {
        int eventID = 0;

        @Override
        public void hidDeviceAttached(HidServicesEvent hse) {
            deviceListObserver.add(
                    new Event(
                            String.format("%02X" , hse.getHidDevice().getProductId()),
                            null, 
                            new EventType(eventID++ + " Attach")
                    )
            );
        }

        @Override
        public void hidDeviceDetached(HidServicesEvent hse) {
            deviceListObserver.add(
                    new Event(
                            String.format("%02X", hse.getHidDevice().getProductId()),
                            null, 
                            new EventType(eventID++ + " Detach")
                    )
            );
        }

        @Override
        public void hidFailure(HidServicesEvent hse) {
            Event event = new Event(
                            String.format("%02X", hse.getHidDevice().getProductId()),
                            null, 
                            new EventType(eventID++ + " Failure")
                    );
            deviceListObserver.add(event);
            // Failures are also printed to standard error, besides being posted to observers.
            System.err.println(hse.toString());
        }
    };

    // Registers the attach listener and returns the PIDs of the attached HID devices
    @Override
    public String[] getAttachedDevices() throws IOException {
        HidServices hidServices;

        // The listener is added on each call, before devices are enumerated.
        HidManager.getHidServices().addHidServicesListener(listenAttach);
        List<String> deviceList = new ArrayList<String>();
        hidServices = HidManager.getHidServices();
        for (HidDevice device : hidServices.getAttachedHidDevices()) {
                deviceList.add(String.format("%02X",device.getProductId()));
        }

        // The list is copied into an array so the same result can be both returned and kept in the
        // static field.
        String[] deviceListArray = new String[deviceList.size()]; 
        for (int i = 0; i < deviceListArray.length; i++) {
            deviceListArray[i] = deviceList.get(i);
       }

        protNames = deviceListArray;

        return deviceListArray;
    }

    @Override
    public boolean connect() throws IOException {
        // A failed lookup leaves hidDevice null and is reported as an IOException.
        lookUpDevice();
        if(hidDevice == null){
            LOGGER.log(Level.SEVERE, "__rawConnect : Port not enumerated");
            throw new IOException("__rawConnect : Port not enumerated");
        }
        // The streams are created only when open succeeds, so after a failed open getInputStream
        // and getOutputStream still throw.
        boolean success = hidDevice.open();
        if(success) {
            isDeviceConnected = true;
            inputPipe = new USBInputStream();
            outputPipe = new USBOutputStream();
        }
        else{
            isDeviceConnected = false;
        }
        return success;
    }

    @Override
    public boolean disconnect() throws IOException {
        // Closing the streams does nothing; they are dropped so the getters report the device as
        // not opened, and the device itself is released below. Always reports success.
        if (inputPipe != null) {
            inputPipe.close();
            inputPipe = null;
        }
        if (outputPipe != null) {
            outputPipe.close();
            outputPipe = null;
        }
        if (hidDevice != null) {
            // hidDevice is closed but not cleared; the next connect repeats the lookup anyway.
            hidDevice.close();
        }
        isDeviceConnected = false;
        return true;
    }

    @Override
    public InputStream getInputStream() throws IOException {
       if (inputPipe != null) {
            return inputPipe;
        } else {
            LOGGER.log(Level.SEVERE, "Device not opened. Please initialize the device.");
            throw new IOException("Device not opened. Please initialize the device.");
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
       if (outputPipe != null) {
            return (outputPipe);
        } else {
            LOGGER.log(Level.SEVERE, "Device not opened. Please initialize the device.");
            throw new IOException("Device not opened. Please initialize the device.");
        }
    }

    // Get and Set methods for Device Name
    @Override
    public void setDeviceName(String name) {
        this.deviceName = name;
    }

    @Override
    public String getDeviceName() {
        return this.deviceName;
    }

    @Override
    public void setTimeOut(int timeOutinSeconds) {
        // hidDevice.read takes the timeout in milliseconds
        timeOutMS = timeOutinSeconds * 1000;
    }

    @Override
    public boolean isOpen(){
        return isDeviceConnected;
    }

    private class USBInputStream extends InputStream {

        @Override
        public int read() throws IOException {
            // Single-byte reads are rejected because data moves only as whole HID reports.
            LOGGER.log(Level.SEVERE, "Not supported yet. Each HID packet should be 64 bytes.");
            throw new UnsupportedOperationException("Not supported yet. Each HID packet should be 64 bytes.");
        }

        @Override
        public int read(byte[] b) throws IOException {
            if (b == null) {
                throw new NullPointerException();
            }
            int dataReceived;
            // hidDevice.read fills the caller's buffer, and its count is passed to the caller
            // unchanged.
            dataReceived = hidDevice.read(b, timeOutMS);
            LOGGER.log(Level.FINE, "Bytes received for transaction" + dataReceived, dataReceived);
            return dataReceived;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            LOGGER.log(Level.SEVERE, "Not supported yet.");
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public long skip(long n) throws IOException {
            LOGGER.log(Level.SEVERE, "Not supported yet.");
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void close() throws IOException {
        }
    }

    private class USBOutputStream extends OutputStream {

        @Override
        public void write(int i) throws IOException {
            LOGGER.log(Level.SEVERE, "Not supported yet.");
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void write(byte[] ba) throws IOException {
            int success;
            // The platform is checked on every write rather than once.
            if(System.getProperty("os.name").contains("Windows")){
                // on Windows the 64-byte packet is sent with a leading zero byte
                byte[] windowsGrossFix = new byte[65];
                windowsGrossFix[0] = (byte) 0x00;
                // Exactly 64 bytes are copied after the zero byte, so ba must hold at least 64
                // bytes or arraycopy throws IndexOutOfBoundsException. Any bytes past 64 are
                // ignored.
                System.arraycopy(ba, 0, windowsGrossFix, 1, 64);
                // The 65-byte buffer is written with report ID 0.
                success = hidDevice.write(windowsGrossFix, 65, (byte) 0);
                // A zero or negative count means the write failed; the IOException message carries
                // the device name, and hid4java's error text is logged only at FINE level.
                if(success <= 0) {
                    LOGGER.log(Level.FINE, "Error Message reportted by hid4java: " + hidDevice.getLastErrorMessage(), hidDevice.getLastErrorMessage());
                    throw new IOException(deviceName);
                }
            }
            
            else{
                // A fixed length of 64 is passed, so callers must supply full 64-byte packets here
                // too.
                success = hidDevice.write(ba, 64, (byte) 0);
                if (success <= 0) {
                    LOGGER.log(Level.FINE, "Error Message reportted by hid4java: " + hidDevice.getLastErrorMessage(), hidDevice.getLastErrorMessage());
                    throw new IOException(deviceName);
                }
            }
        }

        @Override
        public void write(byte[] ba, int off, int len) throws IOException {
            LOGGER.log(Level.SEVERE, "Not supported yet.");
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * Closing does nothing here; disconnect releases the device.
         */
        @Override
        public void close() throws IOException {
        }
    }
}
