package ca.rennevan.kickofflegends;

import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import ca.rennevan.kickofflegends.custom_views.ImageWithIndicatorView;
import device.Device;

import static org.junit.Assert.assertTrue;

/** The start the job tests share: the app launched on a phone, to its main screen, and what they look at there. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class SignedInTest {
    protected Device device;
    protected KolMainActivity main;

    @After
    public void close() throws Exception {
        device.close();
    }

    /** Launches the app (on a signed-in phone, unless the test made its device) and returns the main screen it opens. */
    protected KolMainActivity start() throws IOException {
        if (device == null) {
            device = Device.signedIn();
        }
        device.launch();
        return main = (KolMainActivity) device.next(10000);
    }

    /** The same, once the main screen is ready. */
    protected KolMainActivity start(BooleanSupplier ready) throws IOException {
        start();
        assertTrue(device.waitFor(ready, 10000));
        return main;
    }

    /** The screen in the main content. */
    protected Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /** Whether that screen is shown and resumed. */
    protected boolean showing(Class<?> screen) {
        return screen.isInstance(shown()) && shown().isResumed();
    }

    protected void openDrawerItem(int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
    }

    /** The toolbar's badge of that menu item, once the menu is built. */
    protected ImageWithIndicatorView badge(int item) {
        MenuItem m = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(item);
        return m == null ? null : (ImageWithIndicatorView) m.getActionView();
    }

    /**
     * Whether the right drawer is open. A screen's frames draw the DrawerLayout, and each draw moves its slide on
     * (computeScroll); Robolectric draws nothing, so the check does that step itself.
     */
    protected boolean rightOpen() {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.computeScroll();
        return drawer.isDrawerOpen(main.findViewById(R.id.rightDrawer));
    }

    /** How many times the game server stand-in got that request. */
    protected int count(String request) {
        return (int) device.server.requests().stream().filter(request::equals).count();
    }
}
