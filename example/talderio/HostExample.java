package talderio;

import java.io.IOException;
import java.util.Arrays;

import javafx.collections.ListChangeListener;
import javafx.event.Event;

import org.hid4java.HidManager;

/**
 * Does the host program's part: lists the devices, connects to the one named by the first
 * argument, sends the second argument in one 64-byte packet, reads the answer and disconnects,
 * then prints device events until Enter is pressed.
 */
public class HostExample {

    public static void main(String[] args) throws IOException {
        Hid4JavaUSBAdapter adapter = new Hid4JavaUSBAdapter();
        ListChangeListener<Event> observer = change -> {
            while (change.next()) {
                for (Event event : change.getAddedSubList()) {
                    System.out.println("event: " + event.getSource() + " " + event.getEventType().getName());
                }
            }
        };
        adapter.addDeviceListObserver(observer);
        System.out.println("attached: " + Arrays.toString(adapter.getAttachedDevices()));

        adapter.setDeviceName(args[0]);
        // The timeout is in seconds, so if the device stays silent the read below returns 0 after
        // about one second.
        adapter.setTimeOut(1);
        try {
            adapter.connect();
        } catch (IOException e) {
            System.out.println("error: " + e.getMessage());
            // The streams throw IOException until a connect succeeds, so nothing after this point
            // can run.
            System.exit(1);
        }
        System.out.printf("open: %b, VID %04X, PID %04X%n", adapter.isOpen(), adapter.getVid(), adapter.getPid());

        // The streams take only whole 64-byte packets, so the text is padded with zero bytes or
        // cut to 64; "hi" becomes h, i and 62 zeros.
        adapter.getOutputStream().write(Arrays.copyOf(args[1].getBytes(), 64));
        byte[] answer = new byte[64];
        int count = adapter.getInputStream().read(answer);
        // trim also strips the zero padding, since it removes every char up to a space.
        System.out.println("received " + count + " bytes: " + new String(answer).trim());

        adapter.disconnect();
        System.out.println("open: " + adapter.isOpen());

        System.out.println("waiting for device events; press Enter to end");
        System.in.read();
        adapter.removeDeviceListObserver(observer);
        HidManager.getHidServices().shutdown();
    }
}
