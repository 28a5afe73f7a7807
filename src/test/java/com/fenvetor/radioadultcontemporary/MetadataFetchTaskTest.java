/*
 * Runs MetadataFetchTask as a station does, against local servers: a StreamServer for a live
 * stream, or a JDK HttpServer whose /7.html gives a chosen status and body. newTask's listener
 * appends each call to calls and stores the result; fetch executes a task on a stream URL and
 * await idles the main looper until the task finishes. The tests expect one result on success, an
 * error with the URL and a code followed by a null result on failure, and no call at all for a
 * cancelled task.
 */
package com.fenvetor.radioadultcontemporary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stream status task as a station runs it: executed on the UI thread, reporting through its looper. */
@RunWith(RobolectricTestRunner.class)
public class MetadataFetchTaskTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * Last info passed to onResult; stays null when the task reports null.
     */
    private TrackInfo2 result;
    private StreamServer streamServer;
    private HttpServer pageServer;

    @After
    public void tearDown() {
        // Each test starts at most one of the two servers, so both are checked.
        if (streamServer != null) {
            streamServer.stop();
        }
        if (pageServer != null) {
            pageServer.stop(0);
        }
    }

    private MetadataFetchTask newTask() {
        return new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
            @Override
            public void onResult(TrackInfo2 info) {
                result = info;
                calls.add("result");
            }

            @Override
            public void onError(String url, int code) {
                calls.add(url + " " + code);
            }
        });
    }

    /**
     * The background work runs on a real thread while onPostExecute is posted to the main looper,
     * which Robolectric runs only when idled; the status becomes FINISHED only after that call, so
     * the loop idles while it waits, giving up after 15 seconds.
     */
    private static void await(TrackInfoTask<?, ?> task) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private List<String> fetch(String streamUrl) throws InterruptedException {
        MetadataFetchTask task = newTask();
        task.execute(streamUrl);
        await(task);
        return calls;
    }

    /** A server whose /7.html answers with the given status and body. */
    private String pageServer(final int status, String body) throws Exception {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port, read back when the URL is built.
        pageServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pageServer.createContext("/7.html", exchange -> {
            // The body length is sent as the content length, then the exchange is closed.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        pageServer.start();
        // Only /7.html is served here, so the codes the tests expect come from that page's answer,
        // not from the stream path in this URL.
        return "http://127.0.0.1:" + pageServer.getAddress().getPort() + "/;stream.mp3";
    }

    @Test
    public void liveStreamReportsTheServersFigures() throws Exception {
        streamServer = new StreamServer(0).start();
        String stream = "http://127.0.0.1:" + streamServer.getPort() + "/Radio158693";
        // Holding a listener connection open and reading from it makes the server count one
        // listener while the task fetches.
        HttpURLConnection listener = (HttpURLConnection) new URL(stream).openConnection();
        try (InputStream audio = listener.getInputStream()) {
            audio.read(new byte[1024]);

            assertEquals(Arrays.asList("result"), fetch(stream));
        } finally {
            listener.disconnect();
        }
        assertEquals(1, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(1, result.peakListeners);
        assertEquals(32, result.maxListeners);
        assertEquals(1, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals(streamServer.getSongTitle(), result.getSongTitle());
    }

    @Test
    public void serverDownIsANetworkFailureThenNull() throws Exception {
        int port;
        // Binding port 0 and closing the socket leaves a port with nothing listening, so the
        // task's connection is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String stream = "http://127.0.0.1:" + port + "/Radio158693";

        // A network failure reports code -2, then a null result.
        assertEquals(Arrays.asList(stream + " -2", "result"), fetch(stream));
        assertNull(result);
    }

    @Test
    public void pageThatIsNotAStatusLineIsRemembered() throws Exception {
        String stream = pageServer(200, "<html><body>SHOUTcast D.N.A.S. Status</body></html>");

        // A page that answers 200 but is not a status line is reported with -3.
        assertEquals(Arrays.asList(stream + " -3", "result"), fetch(stream));
        assertNull(result);
    }

    @Test
    public void httpErrorIsABadAnswer() throws Exception {
        String stream = pageServer(404, "Not Found");

        // An HTTP error status is reported with -1.
        assertEquals(Arrays.asList(stream + " -1", "result"), fetch(stream));
        assertNull(result);
    }

    @Test
    public void cancelledTaskDeliversNothing() throws Exception {
        streamServer = new StreamServer(0).start();
        MetadataFetchTask task = newTask();
        task.execute("http://127.0.0.1:" + streamServer.getPort() + "/Radio158693");
        // Cancelling right after execute makes AsyncTask call onCancelled instead of
        // onPostExecute; the status still reaches FINISHED, so await returns.
        task.cancel(true);
        await(task);

        assertEquals(new ArrayList<String>(), calls);
    }
}
