package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.posprinter.service.PrinterBinder;
import application.MyApplication;
import callback.PrintCallback;
import net.posprinter.service.PosprinterService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app with its printer connection, for tests: Robolectric binds no service, so bind() does the host's part
 * (creates PosprinterService, takes its binder and hands it to the connection MyApplication bound at start).
 * Pair it with a stand-in printer, e.g. {@code standin.NetworkPrinter.start()}.
 */
public final class PrinterHost {
    private PrinterHost() {
    }

    /** Binds PosprinterService as Android would and returns MyApplication.binder. */
    public static PrinterBinder bind() {
        Application app = RuntimeEnvironment.getApplication();
        idleMain(); // Robolectric's own answer to the bind (no binder) comes first
        IBinder binder = Robolectric.setupService(PosprinterService.class).onBind(new Intent(app, PosprinterService.class));
        ComponentName name = new ComponentName(app, PosprinterService.class);
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(name, binder);
        }
        return MyApplication.binder;
    }

    /** Starts a job with a recording callback and returns its answers, e.g. ["success"] (see Outcome). */
    public static List<String> run(Consumer<PrintCallback> job) throws InterruptedException {
        Outcome outcome = new Outcome();
        job.accept(outcome);
        return outcome.await();
    }

    public static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A callback that records each answer: "success" or "failure", with " off the main thread" when it came
     * elsewhere. await() runs the main looper until the job has answered.
     */
    public static final class Outcome implements PrintCallback {
        private final List<String> answers = new ArrayList<>();

        @Override
        public void onSuccess() {
            record("success");
        }

        @Override
        public void onFailure() {
            record("failure");
        }

        private synchronized void record(String answer) {
            answers.add(Looper.myLooper() == Looper.getMainLooper() ? answer : answer + " off the main thread");
        }

        /** Waits (10 s at most) for the answer, then once more for any second one; returns all answers. */
        public List<String> await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10_000;
            while (answers().isEmpty() && System.currentTimeMillis() < end) {
                idleMain();
                Thread.sleep(5);
            }
            Thread.sleep(20);
            idleMain();
            return answers();
        }

        private synchronized List<String> answers() {
            return new ArrayList<>(answers);
        }
    }
}
