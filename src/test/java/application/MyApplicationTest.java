/*
 * Checks what the application does when the process starts: it sets the storage root, starts
 * PosprinterService and binds a printer binder. It also checks that a second low-memory signal
 * does not unbind the service a second time.
 */
package application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import net.posprinter.service.PosprinterService;
import net.posprinter.service.PrinterBinder;
import storage.AppStorage;
import testsupport.PrinterHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void startSetsTheStorageRootAndBindsThePrinterService() {
        Application app = RuntimeEnvironment.getApplication();
        // The expected root is the parent of the external files directory.
        String root = app.getExternalFilesDir(null).getParent();
        assertEquals(root, AppStorage.rootDir);
        assertEquals(root, AppStorage.basePath);

        assertEquals(PosprinterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(PrinterBinder.class, PrinterHost.bind().getClass());
    }

    @Test
    public void aSecondLowMemorySignalDoesNotUnbindTheServiceAgain() {
        Application app = RuntimeEnvironment.getApplication();
        app.onLowMemory();
        // With this set, the test passes only if the second onLowMemory makes no unbindService
        // call or keeps its IllegalArgumentException from escaping.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true); // as Android does for a connection no longer bound
        app.onLowMemory();
    }
}
