package cn.obdador.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/**
 * Shared test support: makes sure the API stand-in (stubs/StubServer.java) listens on 127.0.0.1:443.
 * When nothing listens there yet it starts the stub as a separate process from the project
 * directory (an HTTPS server inside the Robolectric sandbox resets connections), waits until the
 * port accepts, and leaves it running until the JVM ends, when a shutdown hook stops it. Its output
 * goes to target/stub-server.log. Use as {@code @ClassRule public static final StubServerRule STUB
 * = new StubServerRule();} or call {@link #ensureStarted()}.
 */
public final class StubServerRule extends ExternalResource {
    private static final long START_TIMEOUT_MS = 90_000;
    private static Process process;

    @Override
    protected void before() throws Throwable {
        ensureStarted();
    }

    public static synchronized void ensureStarted() throws IOException, InterruptedException {
        if (listening()) return;
        if (process == null || !process.isAlive()) {
            File dir = new File(System.getProperty("user.dir"));
            File log = new File(dir, "target/stub-server.log");
            log.getParentFile().mkdirs();
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            process = new ProcessBuilder(java, "stubs/StubServer.java")
                    .directory(dir)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
                    .start();
            Process started = process;
            Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        }
        long deadline = System.currentTimeMillis() + START_TIMEOUT_MS;
        while (!listening()) {
            if (!process.isAlive()) {
                throw new IllegalStateException("stub server exited with " + process.exitValue()
                        + ", see target/stub-server.log");
            }
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("stub server did not listen on 127.0.0.1:443 in time");
            }
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Runs the main looper until the condition holds (OkHttp calls finish on their own threads and
     * post their results to it); fails after timeoutMs.
     */
    public static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not met in " + timeoutMs + " ms");
            Thread.sleep(20);
        }
    }
}
