/*
 * Tests AudioCacheService under Robolectric by sending it intents, calling its methods, and
 * checking the local broadcasts it emits and the cache files it writes. setUp starts recording the
 * AudioCache broadcasts and then starts the service. Tests move queued work forward by starting,
 * with run, the services the app asked to start, and they consume broadcasts in order with await.
 * Both helpers idle the main looper while they poll. Downloads are served by a loopback HTTP
 * server that url creates on first use and tearDown stops.
 */
package com.velsafen.french.lessons;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The audio cache and its downloads, driven as Android drives AudioCacheService. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every action, broadcast and extra name is this prefix plus a kind and a name, as action and
     * await build them.
     */
    private static final String PREFIX = "com.velsafen.french.lessons.";
    private static final String EXTRA = PREFIX + "extra.";
    /**
     * Used as a cache key and a source for item paths; no test fetches it, since downloads use
     * addresses from url.
     */
    private static final String KEY = "http://lessons.example/unit1/bonjour.mp3";

    /**
     * Broadcasts recorded since setUp. await removes each one it returns, so a second await for
     * the same action waits for the next broadcast of that action.
     */
    private List<Intent> received;
    private Application app;
    private AudioCacheService service;
    /**
     * Null until a test calls url. One server is shared by every path that test registers.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Recording starts before the service is built, so anything it broadcasts while being
        // created or started can still be awaited.
        received = LocalBroadcasts.record(app, PREFIX + "AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADING",
                "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR");
        // Started with id 1, so the tests pass ids from 2 upward to their later onStartCommand
        // calls.
        service = Robolectric.buildService(AudioCacheService.class, new Intent(PREFIX + "AudioCache.action.START"))
                .create().startCommand(0, 1).get();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Each round first runs pending main-looper work, so posted callbacks and broadcasts get
     * delivered, then checks done. At most 1000 rounds with 10 ms sleeps give roughly ten seconds
     * before the test fails.
     */
    private void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Waits for the AudioCache broadcast *action* and takes it. */
    private Intent await(String action) throws InterruptedException {
        // A one-slot array, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        until(() -> {
            for (Intent intent : received) {
                if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action)) {
                    // Removing during the loop is harmless only because the method returns at
                    // once. A later broadcast of the same action stays in the list for the next
                    // await.
                    received.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits until the app starts a service of *type*, and starts it as Android would. */
    private <T extends Service> ServiceController<T> run(Class<T> type) throws InterruptedException {
        Intent[] next = new Intent[1];
        until(() -> {
            // getNextStartedService pops the queue, so an intent for another service type is
            // dropped here and is not kept for a later run.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent().getClassName().equals(type.getName())) {
                    next[0] = intent;
                    return true;
                }
            }
            return false;
        });
        // A fresh instance is given the captured intent and taken through create and startCommand.
        // The controller is returned so a test can destroy it.
        return Robolectric.buildService(type, next[0]).create().startCommand(0, 1);
    }

    private Intent action(String action, String extra, String value) {
        return new Intent(PREFIX + "AudioCache.action." + action).putExtra(EXTRA + extra, value);
    }

    /**
     * Writes a small file at the service's path for key and sets the key's flag, so the key counts
     * as cached. The parent directory is created first in case the cache directory does not exist
     * yet.
     */
    private File cachedFile(String key) throws IOException {
        File file = new File(service.getItemPath(key));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "audio".getBytes(UTF_8));
        service.setItemFlag(key, true);
        return file;
    }

    /**
     * Reads a cache file with a fresh map, bypassing the service, to check what was actually
     * written to disk.
     */
    private AudioCacheMap savedMap(String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.load(app.getFileStreamPath(filename));
        return map;
    }

    /**
     * Writes a cache file holding one flagged key, which the loader tests then read.
     */
    private void saveMapWith(String key, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemFlag(key, true);
        map.save(app.getFileStreamPath(filename));
    }

    private String url(String name, String type, HttpHandler body) throws IOException {
        if (server == null) {
            // Port 0 takes any free port; the returned address reads the real port back from
            // getAddress.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // Each name gets its own context, and createContext rejects a path that is already
        // registered, so names must differ within one test.
        server.createContext("/" + name, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // A length of 0 makes the body chunked, so it can be of any size and, in the slow
            // test, can be written in parts.
            exchange.sendResponseHeaders(200, 0);
            body.handle(exchange);
            // Closing the exchange ends the chunked body; until then the client keeps waiting for
            // more bytes.
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private String url(String name, String type, String body) throws IOException {
        return url(name, type, exchange -> exchange.getResponseBody().write(body.getBytes(UTF_8)));
    }

    // ---------------------------------- items, deletes, saves and loads ----------------------------------

    @Test
    public void boundServiceReadsAndSetsItemsAndBroadcastsStatusChanges() throws Exception {
        // The cast holds only while onBind returns a ServiceBinder.
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        bound.setItem(KEY, 10, CacheItem.Status.QUEUED);
        bound.setItemSize(KEY, 20);
        bound.setItemFlag(KEY, true);
        bound.setItemStatus(KEY, CacheItem.Status.READY);

        assertTrue(bound.hasItem(KEY) && bound.isCached(KEY));
        assertEquals(20, bound.getItem(KEY).size);
        // Item files live directly in the cache directory.
        assertEquals(bound.getCacheDirectory(), new File(bound.getItemPath(KEY)).getParent());
        // The first STATUS_CHANGE must carry QUEUED and the next one READY, so the size and flag
        // calls in between must not broadcast a status change of their own.
        Intent change = await("STATUS_CHANGE");
        assertEquals(KEY, change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("READY", await("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        File file = cachedFile(KEY);
        service.onStartCommand(action("DELETE", "FROM_URI", KEY), 0, 2);

        assertEquals(file.getPath(), await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(KEY));
    }

    @Test
    public void evictionPastTheCacheSizeDeletesTheLeastRecentlyUsedFile() throws Exception {
        File file = cachedFile(KEY);
        // KEY plus defaultCacheSize new entries is one entry past the limit, so KEY, the least
        // recently used, is the one evicted.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItem(KEY + i, 1, CacheItem.Status.READY);
        }

        assertEquals(KEY, await("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.hasItem(KEY));
    }

    @Test
    public void aFileThatCannotBeDeletedIsAnErrorWhetherDeletedOrEvicted() throws Exception {
        // A folder that holds a file cannot be deleted as a file.
        File folder = new File(service.getItemPath(KEY));
        new File(folder, "inside").mkdirs();
        service.setItemFlag(KEY, true);
        // Built from the same string resource and path the service formats its message with.
        String message = app.getString(R.string.unable_to_delete_file, folder.getPath());

        // deleteItem reports true because the delete was attempted. The failure arrives only as an
        // ERROR broadcast, and KEY stays cached.
        assertTrue(service.deleteItem(KEY));
        assertEquals(message, await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isCached(KEY));

        // Pushing the same undeletable file out by eviction reports the same message.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItem(KEY + i, 1, CacheItem.Status.READY);
        }
        assertEquals(message, await("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void deleteNeedsACachedKeyAndANetwork() throws Exception {
        // An unknown key is refused. Once the key is cached, removing the active network makes the
        // delete refused as well.
        assertFalse(service.deleteItem(KEY));
        cachedFile(KEY);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.deleteItem(KEY));
    }

    @Test
    public void saveCacheWritesTheMapAndOnlyIfChangedWaitsForAChange() throws Exception {
        service.setItemFlag(KEY, true);
        service.setItemStatus(KEY, CacheItem.Status.DOWNLOADED);
        service.onStartCommand(action("SAVE_CACHE", "FILENAME", "save.cache"), 0, 2);
        // SAVE_CACHE does its work through a separately started AudioCacheSaver, which the test
        // must start with run.
        run(AudioCacheSaver.class);
        assertEquals("save.cache", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(savedMap("save.cache").isCached(KEY));

        Intent onlyIfChanged = action("SAVE_CACHE", "FILENAME", "save.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.onStartCommand(onlyIfChanged, 0, 3);
        // Nothing has changed since the last save, so no saver is started.
        assertNull(shadowOf(app).getNextStartedService());

        // The short sleeps keep each change from landing in the same clock millisecond as the save
        // it must follow.
        Thread.sleep(5);
        service.setItemStatus(KEY, CacheItem.Status.READY);
        service.onStartCommand(onlyIfChanged, 0, 4);
        // A change made after the save has written the map, before its reply, is saved by the next.
        Intent save = shadowOf(app).getNextStartedService();
        // onHandleIntent is called directly, so the map is written at once while its SAVED reply
        // is still pending, and the QUEUED change falls between the write and the reply.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        assertEquals(CacheItem.Status.READY, savedMap("save.cache").getItem(KEY).status);
        Thread.sleep(5);
        service.setItemStatus(KEY, CacheItem.Status.QUEUED);
        await("SAVED");
        // The QUEUED change came before the reply yet after the write, and it still counts as
        // unsaved, so this call starts another saver.
        service.onStartCommand(onlyIfChanged, 0, 5);
        run(AudioCacheSaver.class);
        await("SAVED");
        assertEquals(CacheItem.Status.QUEUED, savedMap("save.cache").getItem(KEY).status);
    }

    @Test
    public void aFailedSaveIsAnErrorAndLeavesTheChangesUnsaved() throws Exception {
        // A directory sitting where bad.cache should go makes writing that file fail.
        new File(app.getFileStreamPath("bad.cache"), "inside").mkdirs();
        service.setItemStatus(KEY, CacheItem.Status.READY);
        service.onStartCommand(action("SAVE_CACHE", "FILENAME", "bad.cache"), 0, 2);
        run(AudioCacheSaver.class);
        await("ERROR");

        // The failed save left the READY change unsaved, so an only-if-changed save to another
        // file still runs.
        service.onStartCommand(action("SAVE_CACHE", "FILENAME", "good.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 3);
        run(AudioCacheSaver.class);
        assertEquals("good.cache", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void switchCacheAndLoadCacheLoadTheChosenFileAndAMissingOneIsAnError() throws Exception {
        saveMapWith(KEY, "load.cache");
        // switchCache asks for an AudioCacheLoader to be started for the named file; run starts
        // it.
        service.switchCache("load.cache", false);
        run(AudioCacheLoader.class);
        assertEquals("load.cache", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(KEY));

        // The file is rewritten under the same name, and LOAD_CACHE without a filename reloads it,
        // so the new key appears.
        saveMapWith(KEY + "2", "load.cache");
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE"), 0, 2);
        run(AudioCacheLoader.class);
        await("LOADED");
        assertTrue(service.isCached(KEY + "2"));

        // Loading a missing file is an ERROR, and it also leaves the service without the items it
        // held before.
        service.switchCache("missing.cache", false);
        run(AudioCacheLoader.class);
        await("ERROR");
        assertFalse(service.hasItem(KEY));
    }

    @Test
    public void aCacheFileThatCannotBeParsedIsAnError() throws Exception {
        Files.write(app.getFileStreamPath("broken.cache").toPath(), "not json".getBytes(UTF_8));
        service.switchCache("broken.cache", false);
        run(AudioCacheLoader.class);
        await("ERROR");
    }

    @Test
    public void mergingAnOlderCacheFileTakesItsItemsAndDeletesIt() throws Exception {
        service.setItemFlag(KEY, true);
        saveMapWith(KEY + "old", "old.cache");
        // With MERGE_AND_DELETE the loader adds the file's items to the current ones instead of
        // replacing them.
        Intent merge = new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        Robolectric.buildService(AudioCacheLoader.class, merge).create().startCommand(0, 1);

        assertEquals("old.cache", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(KEY) && service.isCached(KEY + "old"));
        // The file may still exist when LOADED is handled, so the test polls for its deletion.
        until(() -> !app.getFileStreamPath("old.cache").exists());
        // After the merge, a notfound_ preference is set for the file name, and getCache holds
        // nothing for that name.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.cache", false));
        assertNull(AudioCacheService.getCache("old.cache"));
    }

    // ---------------------------------- downloads ----------------------------------

    @Test
    public void downloadsFetchTheFilesRelayTheirResultsAndSaveTheCacheAfterTheLast() throws Exception {
        String first = url("first.mp3", "audio/mpeg", "first bytes");
        String second = url("second.mp3", "audio/mpeg", "second bytes");
        service.switchCache("downloads.cache", false);
        // The autoplay broadcast's action is not an AudioCache one, so it is looked for later
        // among all the app's broadcasts, not in received.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(action("DOWNLOAD", "FROM_URI", first)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 2);
        assertTrue(service.requestDownload(second));
        // Each of the two requests starts its own FileDownloader.
        run(FileDownloader.class);
        run(FileDownloader.class);

        // await matches by action only, so the two files' DOWNLOADING and DOWNLOADED broadcasts
        // may arrive interleaved in any order.
        await("DOWNLOADING");
        await("DOWNLOADING");
        await("DOWNLOADED");
        await("DOWNLOADED");
        assertEquals("first bytes", new String(Files.readAllBytes(new File(service.getItemPath(first)).toPath()), UTF_8));
        assertEquals("second bytes", new String(Files.readAllBytes(new File(service.getItemPath(second)).toPath()), UTF_8));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
        // A save is started once both downloads have finished.
        run(AudioCacheSaver.class);
        await("SAVED");
        assertTrue(savedMap("downloads.cache").isCached(first) && savedMap("downloads.cache").isCached(second));
    }

    @Test
    public void aCachedKeyIsAlreadyInCacheAndTheNextDownloadStillSavesTheCache() throws Exception {
        service.switchCache("cached.cache", false);
        // Drops the loader that switchCache asked for, so the assertion below sees only what
        // requestDownload starts.
        shadowOf(app).clearStartedServices();
        cachedFile(KEY);
        assertTrue(service.requestDownload(KEY));
        assertEquals(KEY, await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertNull(shadowOf(app).getNextStartedService());

        // The cached key caused no download, yet the next finished download still leads to a save.
        service.requestDownload(url("next.mp3", "audio/mpeg", "next"));
        run(FileDownloader.class);
        await("DOWNLOADED");
        run(AudioCacheSaver.class);
        await("SAVED");
    }

    @Test
    public void noNetworkQueuesNothingAndAnHtmlAnswerIsAnError() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The current network is kept first so it can be restored below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.requestDownload(KEY));
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        String page = url("page.html", "text/html; charset=utf-8", "<html></html>");
        assertTrue(service.requestDownload(page));
        run(FileDownloader.class);
        // An answer typed text/html is rejected. Its content type appears in the error's FILE
        // extra, the item is marked ERROR, and no file is left behind.
        assertTrue(await("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(page).status);
        assertFalse(new File(service.getItemPath(page)).exists());
    }

    @Test
    public void aDownloadStoppedMidwayIsCancelled() throws Exception {
        // The latch holds the server after the first 100 bytes, so the download is still running
        // when the downloader is destroyed.
        CountDownLatch stopped = new CountDownLatch(1);
        String slow = url("slow.mp3", "audio/mpeg", exchange -> {
            exchange.getResponseBody().write(new byte[100]);
            exchange.getResponseBody().flush();
            try {
                stopped.await();
            } catch (InterruptedException e) {
                // Wrapped because HttpHandler.handle may throw only IOException.
                throw new IOException(e);
            }
            exchange.getResponseBody().write(new byte[100]);
        });
        service.requestDownload(slow);
        ServiceController<FileDownloader> downloader = run(FileDownloader.class);
        until(() -> service.getItem(slow).status == CacheItem.Status.DOWNLOADING);
        // The downloader is destroyed before the server is released, so the stop is noticed
        // mid-download. The item becomes CANCELLED and its partial file is removed.
        downloader.destroy();
        stopped.countDown();

        until(() -> service.getItem(slow).status == CacheItem.Status.CANCELLED);
        assertFalse(new File(service.getItemPath(slow)).exists());
    }

    @Test
    public void aDownloadThatFinishesForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String audio = url("other.mp3", "audio/mpeg", "other bytes");
        service.switchCache("one.cache", false);
        service.requestDownload(audio);
        // The download was queued under one.cache, and the service moves to two.cache before the
        // downloader runs.
        service.switchCache("two.cache", false);
        run(FileDownloader.class);
        // A download that finishes for a cache file that is no longer current is written into that
        // file through an AudioCacheUpdater.
        run(AudioCacheUpdater.class);

        assertEquals(audio, await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(savedMap("one.cache").isCached(audio));
        // The current map, switched to two.cache, does not get the item.
        assertFalse(service.hasItem(audio));
    }
}
