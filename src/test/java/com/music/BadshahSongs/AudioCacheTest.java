/*
 * Runs AudioCacheService against a local HTTP server started for each test, checking downloads,
 * cache saving and loading, cancellation, merge loads and deletion. Each test queues work on the
 * cache service, and that service starts further services. startNext takes the next started intent
 * off the application and runs it as a real service. runNext also drains every worker looper and
 * then the main looper, so posted results land. Work may still finish on other threads, so await
 * polls a condition while idling the main looper, and the assertions after it decide the outcome.
 * setUp and tearDown own the server and the cache service controller.
 */
package com.music.BadshahSongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Downloads through AudioCacheService and its services from an HTTP server of the test.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Served as the body of the song endpoint; tests compare the downloaded file against it byte
     * for byte.
     */
    private static final byte[] SONG = "ID3 not really a song".getBytes();
    private HttpServer server;
    /**
     * Built from the port the server actually bound, because it listens on port 0.
     */
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        AppHost.resetBroadcasts();
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", e -> reply(e, "audio/mpeg", SONG));
        // Answers 200 but with an HTML content type, which the tests expect to end in ERROR.
        server.createContext("/page.mp3", e -> reply(e, "text/html; charset=utf-8", "<html>".getBytes()));
        server.createContext("/slow.mp3", e -> {
            // A response length of 0 makes the server send a chunked body of unknown size.
            e.sendResponseHeaders(200, 0);
            try (OutputStream out = e.getResponseBody()) {
                // 250 writes of 100 zero bytes, 20 ms apart, give 25,000 bytes over at least 5
                // seconds, long enough for the cancel test to act mid-download.
                for (int i = 0; i < 250; i++) {
                    out.write(new byte[100]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException ex) {
                // the client went away
            }
        });
        // A pooled executor gives each exchange its own thread, so the slow handler does not hold
        // up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        // A delay of 0 stops the server at once, cutting off any slow body still being written.
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The declared length equals the body size, so the client sees a fixed-length response.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Starts the next service the cache service started; its onHandleIntent runs on its own looper. */
    private ServiceController<? extends Service> startNext() throws Exception {
        // getNextStartedService removes the oldest intent the application recorded as started.
        Intent intent = shadowOf(service.getApplication()).getNextStartedService();
        ServiceController<? extends Service> controller = Robolectric.buildService(
            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
        // Flags 0 and start id 1, as for a first start.
        controller.create().startCommand(0, 1);
        return controller;
    }

    private void runNext() throws Exception {
        startNext();
        // Worker loopers are drained before the main looper, so results they post to the main
        // thread are delivered by the final idle.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // At most 500 tries, 10 ms apart, about 5 seconds. The condition is checked first, so
        // there is no wait when it already holds, and a timeout simply returns.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadIsCachedSavedLoadedAndDeleted() throws Exception {
        final String uri = base + "/song.mp3";
        assertTrue(service.queueDownload(uri));
        runNext();
        // The download may finish on another thread after runNext returns, hence the poll.
        await(() -> service.getItem(uri).status == CacheItem.CacheStatus.DOWNLOADED);
        final File file = new File(service.getItemPath(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.getItem(uri).merged);
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // Asked again, the cached file is not downloaded and the service stays out of the foreground.
        assertTrue(service.queueDownload(uri));
        assertTrue(shadowOf(service).isForegroundStopped());

        // saveCache works through a started service, which runNext then runs.
        service.saveCache("saved.dat");
        runNext();
        // With no map registered under this name, the item is absent right after switchToFile and
        // appears only after the next started service runs.
        AudioCacheService.registerCache("saved.dat", null);
        service.switchToFile("saved.dat", false);
        assertFalse(service.hasItem(uri));
        runNext();
        await(() -> service.hasItem(uri));
        // The reloaded item keeps the same path and merged flag it had before the save.
        assertEquals(file.getPath(), service.getItemPath(uri));
        assertTrue(service.getItem(uri).merged);

        // The service may end before the file is deleted; the map that holds the item learns of it.
        final AudioCacheMap map = AudioCacheService.getCache("saved.dat");
        assertTrue(service.deleteCachedFile(uri));
        controller.destroy();
        // The poll watches the captured map, not the destroyed service, for the merged flag to
        // drop.
        await(() -> !map.getItem(uri).merged);
        assertFalse(file.exists());
        // After deletion the item stays in the map with status READY rather than being removed.
        assertEquals(CacheItem.CacheStatus.READY, map.getItem(uri).status);
    }

    @Test
    public void missingOrRefusedResponseEndsInError() throws Exception {
        // A path with no context gets a 404 from the server, and the page path gets 200 with an
        // HTML type. Both must end in ERROR with no file left behind.
        for (String path : new String[] {"/missing.mp3", "/page.mp3"}) {
            final String uri = base + path;
            service.queueDownload(uri);
            runNext();
            await(() -> service.getItem(uri).status == CacheItem.CacheStatus.ERROR);
            // The path is the assertion message, so a failure names its case.
            assertEquals(path, CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        final String uri = base + "/slow.mp3";
        service.queueDownload(uri);
        // Unlike runNext, no looper is drained here; the poll below waits until the file has
        // grown, which shows the download is under way.
        ServiceController<? extends Service> downloader = startNext();
        final File file = new File(service.getItemPath(uri));
        await(() -> file.length() > 0);
        // The cancel goes to the same downloader instance as a second start command with start id
        // 2, and EXTRA_FROM_URI names the download.
        Intent cancel = new Intent("com.music.BadshahSongs.FileDownloader.action.CANCEL", null,
            service, FileDownloader.class);
        cancel.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
        downloader.withIntent(cancel).startCommand(0, 2);
        await(() -> service.getItem(uri).status == CacheItem.CacheStatus.CANCELLED);
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(uri).status);
        // Cancelling also removes the partial file.
        assertFalse(file.exists());
    }

    @Test
    public void mergeLoadTakesInExtraCacheAndMarksItNotFound() throws Exception {
        final String onlyThere = base + "/a.mp3";
        final String mergedHere = base + "/b.mp3";
        // Before the load, the service's own map already holds mergedHere as merged.
        service.setItemMerged(mergedHere, true);
        // In the extra map, onlyThere exists only there and is merged, while mergedHere is there
        // with ERROR status.
        AudioCacheMap extra = new AudioCacheMap(8, null);
        extra.setMerged(onlyThere, true);
        extra.setStatus(mergedHere, CacheItem.CacheStatus.ERROR);
        extra.save(service, "extra.dat");
        Intent intent = new Intent(service, AudioCacheLoader.class);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, "extra.dat");
        // Asks the loader to merge the file into the service's cache and then delete it.
        intent.putExtra("com.music.BadshahSongs.extra.MERGE_AND_DELETE", true);
        service.startService(intent);
        runNext();
        // The file's disappearance is taken as the sign that the load has finished.
        await(() -> !service.getFileStreamPath("extra.dat").exists());
        assertFalse(service.getFileStreamPath("extra.dat").exists());
        assertTrue(service.getItem(onlyThere).merged);
        // mergedHere stays merged even though the extra map held it in ERROR.
        assertTrue(service.getItem(mergedHere).merged);
        // The consumed file name is left with a not-found marker.
        assertTrue(AudioCacheService.hasNotFoundMarker(service, "extra.dat"));
    }

    @Test
    public void cacheAndPlayFromMenuPlaysCachedFileThenDeleteRemovesIt() throws Exception {
        // Only the app's cache service may answer the downloader.
        controller.destroy();
        final List<DataSource> sources = new ArrayList<>();
        // Records every data source handed to the player; each one lasts 200,000 ms and prepares
        // with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(200000, 0);
        });
        final AppHost host = new AppHost(RuntimeEnvironment.getApplication());
        final Audio501878 activity = Robolectric.buildActivity(Audio501878.class).setup().get();
        host.settle();
        final String uri = base + "/song.mp3";
        ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(3).uri = uri;
        final AudioCacheService cache = host.service(AudioCacheService.class);
        final AudioService audio = host.service(AudioService.class);

        // After the group 11 entry, the wait below settles the host each round until audio plays.
        choose(activity, 11);
        await(() -> {
            host.settle();
            return audio.isPlaying();
        });
        final File file = new File(cache.getItemPath(uri));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertEquals("Track Four playing", audio.getNowPlayingText() + (audio.isPlaying() ? " playing" : ""));
        // The last data source given to the player is the cached file's path, not the web URI.
        assertEquals(DataSource.toDataSource(file.getPath()), sources.get(sources.size() - 1));

        // After the group 19 entry, the wait runs until the cached file is gone.
        choose(activity, 19);
        await(() -> {
            host.settle();
            return !file.exists();
        });
        assertFalse(file.exists());
        // Once deleted, the item no longer counts as merged.
        assertFalse(cache.getItem(uri).merged);
    }

    /** Chooses a context-menu entry of the given group on the link row, Track Four. */
    private static void choose(final Audio501878 activity, final int group) {
        final RoboMenuItem item = new RoboMenuItem(3);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }
}
