/*
 * The README's start command: the app on the device stand-in (Robolectric) against the game server stand-in.
 * mvn -q test -Dtest=StartApp [-Dport=8080] [-Dscreen=target/screen.png] [-Dwait=3000]
 */
package device;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Device device = new Device(Integer.getInteger("port", 0));
        try {
            device.launch();
            long wait = Long.getLong("wait", 3000);
            // Each screen the app opens by itself (a stored sign-in, say) is followed, as the phone would.
            Activity next;
            do {
                device.waitFor(() -> false, wait);
                next = device.follow();
            } while (next != null);
            String screen = System.getProperty("screen", "target/screen.png");
            device.screenshot(screen, 1080, 1920);
            System.out.println("Screen: " + device.activity().getClass().getSimpleName() + ", picture in " + screen);
            for (String text : device.visibleTexts()) {
                System.out.println("  " + text);
            }
        } finally {
            device.close();
        }
    }
}
