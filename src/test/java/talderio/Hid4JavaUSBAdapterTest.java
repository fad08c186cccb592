/*
 * Tests the adapter end to end through hid4java, with each test first writing the file named by
 * HIDAPI_STANDIN_DEVICES to choose which VID/PID pairs count as attached. Tests then connect by
 * PID name and check enumeration, packet round trips, read timeouts, device events and stream
 * limits. Every test but one works on the single static adapter, so its connection, timeout and
 * registered observers carry over to whichever test runs next; tests that add an observer remove
 * it again before they end.
 */
package talderio;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javafx.collections.ListChangeListener;
import javafx.event.Event;

import org.hid4java.HidManager;
import org.hid4java.event.HidServicesEvent;
import org.junit.Test;

// Runs through the real hid4java and the stand-in device of stubs/hidapi. JavaFX keeps one
// EventType per name, so the JVM holds one adapter whose listener is registered.
public class Hid4JavaUSBAdapterTest {

    /**
     * Shared by every test except streamsNeedAConnect, which builds its own unconnected adapter to
     * see the streams refused.
     */
    static final Hid4JavaUSBAdapter adapter = new Hid4JavaUSBAdapter();

    /**
     * Each line holds a hex VID and PID separated by a space; Files.write replaces the whole file,
     * so calling this with no lines leaves no device attached.
     */
    static void devices(String... lines) throws IOException {
        Files.write(Paths.get(System.getenv("HIDAPI_STANDIN_DEVICES")), Arrays.asList(lines));
    }

    /**
     * Fails the test at once if connect returns false, so callers can rely on an open adapter
     * afterwards.
     */
    static void connect(String name, String... lines) throws IOException {
        devices(lines);
        adapter.setDeviceName(name);
        assertTrue(adapter.connect());
    }

    /**
     * Polls up to 100 times, 50 ms apart (about 5 seconds), then checks once more so a condition
     * that turns true late still passes.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Records each added event as its source, a space and its event type name; callers pass
     * copy-on-write lists because they read them while events are still being added.
     */
    static ListChangeListener<Event> collect(List<String> seen) {
        return change -> {
            while (change.next()) {
                change.getAddedSubList().forEach(e -> seen.add(e.getSource() + " " + e.getEventType().getName()));
            }
        };
    }

    @Test
    public void listsAttachedPids() throws IOException {
        devices("04D8 003C", "04D8 00DD");
        // PIDs come back as uppercase hex without leading zeros: 003C gives "3C", 00DD gives "DD".
        assertArrayEquals(new String[] {"3C", "DD"}, adapter.getAttachedDevices());
        devices();
        assertEquals(0, adapter.getAttachedDevices().length);
    }

    @Test
    public void connectsToTheWholeName() throws IOException {
        // Both PIDs end in 3C, but only 003C may match, so the name has to equal the whole PID
        // rather than a suffix; getPid then gives 0x3C.
        connect("3C", "04D8 003C", "04D8 013C");
        assertTrue(adapter.isOpen());
        assertEquals(0x3C, adapter.getPid());
        assertEquals(0x04D8, adapter.getVid());
        adapter.setDeviceName("99");
        IOException e = assertThrows(IOException.class, adapter::connect);
        assertTrue(e.getMessage().contains("Port not enumerated"));
    }

    @Test
    public void packetComesBack() throws IOException {
        connect("3C", "04D8 003C");
        byte[] packet = new byte[64];
        Arrays.fill(packet, (byte) 7);
        adapter.getOutputStream().write(packet);
        byte[] answer = new byte[64];
        assertEquals(64, adapter.getInputStream().read(answer));
        assertArrayEquals(packet, answer);
    }

    @Test
    public void readWaitsTheTimeoutInSeconds() throws IOException {
        connect("3C", "04D8 003C");
        adapter.setTimeOut(1);
        long start = System.nanoTime();
        // Nothing is sent, so the read finds no answer and returns 0 after the one-second timeout;
        // the 950 ms bound leaves room for timer slack.
        assertEquals(0, adapter.getInputStream().read(new byte[64]));
        assertTrue((System.nanoTime() - start) / 1_000_000 >= 950);
    }

    @Test
    public void disconnectCloses() throws IOException {
        connect("3C", "04D8 003C");
        assertTrue(adapter.disconnect());
        assertFalse(adapter.isOpen());
    }

    @Test
    public void observersSeeAttachAndDetachUntilRemoved() throws Exception {
        devices("04D8 003C");
        // Enumerates once before the observer is added, so 003C is already known and the later
        // list change reports only 0077.
        adapter.getAttachedDevices();
        List<String> seen = new CopyOnWriteArrayList<>(), later = new CopyOnWriteArrayList<>();
        ListChangeListener<Event> observer = collect(seen), other = collect(later);
        adapter.addDeviceListObserver(observer);
        devices("04D8 003C", "04D8 0077");
        // The middle number in an event string varies, so the pattern accepts any digits there.
        await(() -> seen.stream().anyMatch(s -> s.matches("77 \\d+ Attach")));
        devices("04D8 003C");
        await(() -> seen.stream().anyMatch(s -> s.matches("77 \\d+ Detach")));
        adapter.removeDeviceListObserver(observer);
        adapter.addDeviceListObserver(other);
        // After the first observer is removed its list must stop growing, which the final
        // assertion checks against this count.
        int count = seen.size();
        devices("04D8 003C", "04D8 0077");
        await(() -> later.stream().anyMatch(s -> s.matches("77 \\d+ Attach")));
        adapter.removeDeviceListObserver(other);
        assertEquals(count, seen.size());
    }

    @Test
    public void failuresInARowAllReachObservers() throws IOException {
        devices("04D8 003C");
        List<String> seen = new CopyOnWriteArrayList<>();
        ListChangeListener<Event> observer = collect(seen);
        adapter.addDeviceListObserver(observer);
        HidServicesEvent event = new HidServicesEvent(HidManager.getHidServices().getAttachedHidDevices().get(0));
        try {
            // The same failure is delivered twice and both must reach the observer, so repeated
            // events are not merged.
            adapter.listenAttach.hidFailure(event);
            adapter.listenAttach.hidFailure(event);
        } finally {
            adapter.removeDeviceListObserver(observer);
        }
        assertEquals(2, seen.stream().filter(s -> s.matches("3C \\d+ Failure")).count());
    }

    @Test
    public void streamsNeedAConnect() {
        Hid4JavaUSBAdapter unconnected = new Hid4JavaUSBAdapter();
        assertThrows(IOException.class, unconnected::getInputStream);
        assertThrows(IOException.class, unconnected::getOutputStream);
    }

    @Test
    public void onlyWholePacketsAreSupported() throws IOException {
        connect("3C", "04D8 003C");
        InputStream in = adapter.getInputStream();
        OutputStream out = adapter.getOutputStream();
        byte[] buffer = new byte[64];
        // Only the whole-array read and write forms work; single-byte, offset-range and skip calls
        // all throw.
        assertThrows(UnsupportedOperationException.class, in::read);
        assertThrows(UnsupportedOperationException.class, () -> in.read(buffer, 0, 64));
        assertThrows(UnsupportedOperationException.class, () -> in.skip(1));
        assertThrows(UnsupportedOperationException.class, () -> out.write(1));
        assertThrows(UnsupportedOperationException.class, () -> out.write(buffer, 0, 64));
    }

    @Test
    public void refusedWriteCarriesTheDeviceName() throws IOException {
        connect("3C", "04D8 003C");
        // An empty packet is refused, and the exception message is the device name.
        IOException e = assertThrows(IOException.class, () -> adapter.getOutputStream().write(new byte[0]));
        assertEquals("3C", e.getMessage());
    }

    @Test
    public void windowsSendsALeadingZero() throws IOException {
        connect("3C", "04D8 003C");
        String os = System.getProperty("os.name");
        System.setProperty("os.name", "Windows 10");
        byte[] packet = new byte[64];
        Arrays.fill(packet, (byte) 9);
        try {
            adapter.getOutputStream().write(packet);
        } finally {
            // Restored in finally so later tests see the real OS name even when the write throws.
            System.setProperty("os.name", os);
        }
        // With the Windows name set, 65 bytes come back: a leading zero followed by the 64 bytes
        // sent.
        byte[] answer = new byte[65];
        assertEquals(65, adapter.getInputStream().read(answer));
        assertEquals(0, answer[0]);
        assertArrayEquals(packet, Arrays.copyOfRange(answer, 1, 65));
    }
}
