package io.pellatro.testing;

import android.os.Looper;

import io.pellatro.mapwizeformapbox.AccountManager;
import io.pellatro.mapwizeformapbox.api.ApiCallback;
import io.pellatro.stubserver.StubServer;

import java.lang.reflect.Field;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the Robolectric tests. Each test gets a new ManagerApplication (the manifest's), whose
 * onCreate starts the process-wide AccountManager; the replacement server runs once per JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @BeforeClass
    public static void startServer() {
        StubServer.ensureStarted();
    }

    /**
     * The next test's application starts the account again, as a new process would, and no
     * sign-in session carries over (the SDK's client keeps its cookies for the whole JVM).
     */
    @After
    public void forgetAccount() throws Exception {
        Field instance = AccountManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        StubServer.endSessions();
    }

    /** Runs the main looper until the condition holds (network callbacks arrive on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One Api call, given the callback. */
    public interface Request<T> {
        void send(ApiCallback<T> callback);
    }

    /** What reached the callback: the value, or the Throwable of onFailure. */
    public static <T> Object answer(Request<T> request) throws InterruptedException {
        final BlockingQueue<Object> answers = new ArrayBlockingQueue<>(1);
        request.send(new ApiCallback<T>() {
            @Override
            public void onFailure(Throwable t) {
                answers.add(t);
            }

            @Override
            public void onSuccess(T object) {
                answers.add(object);
            }
        });
        Object answer = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer", answer);
        return answer;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Request<T> request) throws InterruptedException {
        Object answer = answer(request);
        assertFalse(answer.toString(), answer instanceof Throwable);
        return (T) answer;
    }

    public static <T> Throwable failure(Request<T> request) throws InterruptedException {
        Object answer = answer(request);
        assertTrue(answer.toString(), answer instanceof Throwable);
        return (Throwable) answer;
    }
}
