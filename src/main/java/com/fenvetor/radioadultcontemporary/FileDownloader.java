/*
 * Queues download requests from started intents, runs them one at a time on a background thread,
 * and reports over LocalBroadcastManager. Each request is keyed by its cache file name and URI in
 * the cancelled map. The map stops duplicate requests, carries cancel flags to the worker, and
 * tells stopIfIdle when the service may stop. Every broadcast copies the request's extras, so
 * receivers can match results to their request.
 */
package com.fenvetor.radioadultcontemporary;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one file per request, in the order asked, and ends every request with exactly one of
 * the DOWNLOADED, CANCELLED or ERROR broadcasts, which echo the request's extras. A CANCEL request
 * takes effect at once, also during a transfer.
 */
public class FileDownloader extends Service {
  static final String ACTION_CANCEL = "com.fenvetor.radioadultcontemporary.FileDownloader.action.CANCEL";
  static final String BROADCAST = "com.fenvetor.radioadultcontemporary.FileDownloader.broadcast.";
  static final String EXTRA = "com.fenvetor.radioadultcontemporary.extra.";
  private static final long PROGRESS_INTERVAL_MS = 250;

  /** Requests not yet ended, by cache file name and URI; the value is set to true to cancel. */
  private final Map<String, Boolean> cancelled = new ConcurrentHashMap<>();
  /**
   * A single thread, so transfers never overlap and run in the order they were queued.
   */
  private ExecutorService executor;
  /**
   * stopSelf(lastStartId) does nothing if a newer start arrived after this id, so a late request
   * keeps the service alive.
   */
  private int lastStartId;

  @Override
  public void onCreate() {
    super.onCreate();
    executor = Executors.newSingleThreadExecutor();
  }

  @Override
  public synchronized int onStartCommand(Intent intent, int flags, int startId) {
    lastStartId = startId;
    final String id = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME") + "\n"
        + intent.getStringExtra(EXTRA + "FROM_URI");
    if (ACTION_CANCEL.equals(intent.getAction())) {
      // A cancel for a key with no pending request has nothing to flag, so it only gives the
      // service a chance to stop.
      if (cancelled.containsKey(id))
        cancelled.put(id, true);
      else
        stopIfIdle();
    } else if (!cancelled.containsKey(id)) {
      cancelled.put(id, false);
      // A copy, because error() adds ERROR_MESSAGE to it and its extras go into every broadcast
      // for this request.
      final Intent request = new Intent(intent);
      executor.execute(new Runnable() {
        @Override
        public void run() {
          String result = download(request, id);
          // The key is removed before stopIfIdle, so the emptiness check counts this request as
          // finished.
          cancelled.remove(id);
          broadcast(result, request, null);
          stopIfIdle();
        }
      });
    }
    return START_NOT_STICKY;
  }

  /**
   * This shares the service lock with onStartCommand, so a request cannot be added between the
   * empty check and stopSelf.
   */
  private synchronized void stopIfIdle() {
    if (cancelled.isEmpty())
      stopSelf(lastStartId);
  }

  /** Returns the result broadcast's name; ERROR has its message sent here. */
  private String download(Intent request, String id) {
    String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
    String toPath = request.getStringExtra(EXTRA + "TO_PATH");
    // A request cancelled while still queued ends here, before any connection or file is made.
    if (cancelled.get(id))
      return "CANCELLED";
    File file = new File(toPath);
    HttpURLConnection connection = null;
    boolean complete = false;
    try {
      // A URL that is not HTTP fails the cast with a RuntimeException, which the catch turns into
      // ERROR.
      connection = (HttpURLConnection) new URL(fromUri).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
      if (accept != null)
        connection.setRequestProperty("Accept", accept);
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK)
        return error(request, "HTTP " + code + " " + connection.getResponseMessage());
      String type = connection.getContentType();
      // This drops parameters, so "audio/mpeg; charset=x" is compared as "audio/mpeg".
      type = type == null ? "" : type.split(";")[0].trim();
      ArrayList<String> unacceptable = request.getStringArrayListExtra(
          EXTRA + "UNACCEPTABLE_MIME_TYPES");
      if (unacceptable != null) {
        for (String mime : unacceptable) {
          if (mime.equalsIgnoreCase(type))
            return error(request, "Unacceptable content type " + type);
        }
      }
      // This is -1 when the server sends no length, so done == total never holds and the length
      // check below is skipped.
      long total = connection.getContentLength();
      broadcast("DOWNLOADING", request, null);
      long done = 0;
      long lastProgress = 0;
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(file);
      try {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
          // This return still passes through both finally blocks, which close the streams and
          // delete the partial file.
          if (cancelled.get(id))
            return "CANCELLED";
          out.write(buffer, 0, n);
          done += n;
          long now = System.currentTimeMillis();
          // lastProgress starts at 0, so the first chunk is always reported. After that, reports
          // come at most every 250 ms, plus the chunk that reaches total.
          if (now - lastProgress >= PROGRESS_INTERVAL_MS || done == total) {
            lastProgress = now;
            Intent progress = new Intent();
            progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
            broadcast("PROGRESS", request, progress);
          }
        }
      } finally {
        out.close();
        in.close();
      }
      if (total >= 0 && done != total)
        return error(request, "Incomplete download: " + done + " of " + total + " bytes");
      complete = true;
      return "DOWNLOADED";
    } catch (IOException | RuntimeException e) {
      return error(request, e.toString());
    } finally {
      if (connection != null)
        connection.disconnect();
      // No partial file is kept.
      if (!complete)
        file.delete();
    }
  }

  private String error(Intent request, String message) {
    request.putExtra(EXTRA + "ERROR_MESSAGE", message);
    return "ERROR";
  }

  private void broadcast(String name, Intent request, Intent extras) {
    Intent intent = new Intent(BROADCAST + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtras(request);
    if (extras != null)
      intent.putExtras(extras);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  @Override
  public void onDestroy() {
    // Running transfers end as cancelled.
    for (String id : cancelled.keySet())
      cancelled.put(id, true);
    executor.shutdown();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
