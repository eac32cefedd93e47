/*
 * Gives every Robolectric test one start-up path and shared helpers around it. start() resets the
 * backend secret and the shared callback list, registers a LayaCallback that records each reply,
 * creates the manifest's providers and drains the main looper. The lazy backend starts on first
 * use and stays up for the JVM, so anything a test sets on it carries into later tests unless put
 * back. await() and callback() poll by idling the looper and sleeping, so main-thread work queued
 * by background threads gets to run between checks. httpLog() collects what is logged to the
 * OkHttpClient logger while a block runs.
 */
package com.bravinex

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import backend.BackendServer
import example.ExampleHostActivity
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/**
 * Starts the SDK as Android does at process start: every content provider the manifest declares
 * is created, then the main looper runs what start-up posted. Robolectric reads the manifest but
 * creates no providers itself. The backend stand-in runs once per test JVM, on the manifest's port
 * and on 443 for the IP-info host.
 */
object Boot {
    const val SECRET = "laya-test-secret"
    /**
     * Built on first access and never stopped here, so one server serves every test in the JVM.
     */
    val backend: BackendServer by lazy { BackendServer(SECRET).start("target/backend.p12", 18443, 443) }

    /** What reached the game's LayaCallback (this one, or the example host's): name and JSON. */
    val callbacks = ExampleHostActivity.received

    fun start() {
        // Tests set another secret to make uploads fail; restoring it first keeps that refusal
        // from reaching the next test.
        backend.secret = SECRET
        // The same list object as the example host's, so this also clears what the host recorded.
        callbacks.clear()
        LayaSdk.addCallback(object : LayaCallback {
            override fun callback(method: String, args: String) {
                // Args arrive URL-encoded; they are decoded as UTF-8 and parsed, so a payload that
                // is not JSON throws inside the callback.
                callbacks += method to JSONObject(URLDecoder.decode(args, "UTF-8"))
            }
        })
        val app = RuntimeEnvironment.getApplication()
        // GET_PROVIDERS makes the package info list the manifest's providers; each class is loaded
        // by name and created with its ProviderInfo, in the order listed.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        // Runs what the providers posted to the main looper while they were created.
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the condition holds, for work that crosses threads. */
    fun await(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // The deadline is wall-clock time. With the default 10 000 ms and a condition that never
        // holds, this makes roughly 500 passes of idle, check and 20 ms sleep before it fails with
        // the given name.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** What the HTTP clients' logging wrote while the block ran. */
    fun httpLog(block: () -> Unit): List<String> {
        // Copy-on-write, because logging can come from OkHttp's own threads while the block runs.
        val logged = CopyOnWriteArrayList<String>()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        val log = Logger.getLogger(OkHttpClient::class.java.name)
        log.addHandler(handler)
        // The handler is removed even when the block throws, so later logging never lands in a
        // list no one reads.
        try { block() } finally { log.removeHandler(handler) }
        return logged
    }

    /** The first callback of that name, once it has come. */
    fun callback(name: String): JSONObject {
        // Any recorded callback of that name counts, including one from earlier in the same test,
        // because only start() or the test itself clears the list.
        await(name) { callbacks.any { it.first == name } }
        return callbacks.first { it.first == name }.second
    }
}
