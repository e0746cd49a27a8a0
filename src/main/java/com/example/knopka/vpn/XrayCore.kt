/*
 * Wraps one libv2ray CoreController for the VPN. init has to run first: it sets the Go context,
 * copies the geo data files from assets into an asset directory, sets up the core environment and
 * sets the log file paths. start runs under the object lock: it stops any previous core, builds a
 * callback handler that forwards shutdown and status messages, optionally switches the config to
 * file logging, and starts the loop on the given TUN descriptor. Both stop paths and the
 * failed-start path clear the controller and silence the shutdown callback when the stop should
 * not be reported. In verbose mode a daemon thread polls the log files and passes new lines to
 * onStatus.
 */
package com.example.knopka.vpn

import android.content.Context
import com.example.knopka.data.VpnConfigJson
import go.Seq
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

/** One-time Xray/libXray bootstrap plus a thin CoreController wrapper. */
object XrayCore {
    /**
     * compareAndSet on this flag lets the body of init run at most once per process, even when
     * callers race.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * The core's shutdown callback reads this flag; it is set true around stopLoop calls that must
     * not reach onShutdown and then reset to false.
     */
    private val suppressShutdownCallback = AtomicBoolean(false)
    private var controller: CoreController? = null

    fun init(context: Context) {
        if (!initialized.compareAndSet(false, true)) return
        val app = context.applicationContext
        Seq.setContext(app)
        // Falls back to a private app directory when external files storage is unavailable.
        val assetDir = app.getExternalFilesDir("xray") ?: app.getDir("xray", Context.MODE_PRIVATE)
        assetDir.mkdirs()
        copyGeoAssets(app, assetDir)
        // Runs after copyGeoAssets, so the geo files are already in the directory passed here.
        Libv2ray.initCoreEnv(assetDir.absolutePath, "")
        errorLogFile = File(app.filesDir, "xray_error.log")
        accessLogFile = File(app.filesDir, "xray_access.log")
    }

    /**
     * @param allow checked under the core lock before and after the loop starts;
     * returning false aborts the start.
     */
    @Synchronized
    fun start(
        configJson: String,
        tunFd: Int,
        onShutdown: () -> Unit,
        onStatus: (String) -> Unit = {},
        allow: () -> Boolean = { true },
    ): Boolean {
        if (!allow()) return false
        stopInternal(notifyShutdown = false)
        // allow is checked again after the old core has stopped, so a caller whose condition
        // turned false in the meantime still aborts before a new core is made.
        if (!allow()) return false
        var core: CoreController? = null
        return try {
            val handler: CoreCallbackHandler = object : CoreCallbackHandler {
                override fun startup(): Long = 0L
                override fun shutdown(): Long {
                    // onShutdown fires only while the flag is false, so silent stops and the
                    // cleanup of a failed start report no shutdown.
                    if (!suppressShutdownCallback.get()) onShutdown()
                    return 0L
                }

                override fun onEmitStatus(code: Long, message: String?): Long {
                    message?.let(onStatus)
                    return 0L
                }
            }
            core = Libv2ray.newCoreController(handler)
            // Logging is set up before startLoop, so the file-logging config and the tailer are
            // ready when the core starts.
            val configToUse = prepareLogging(configJson, onStatus)
            core.startLoop(configToUse, tunFd)
            // The core is stored before the final check so that stopInternal on the else branch
            // can find and stop it.
            controller = core
            if (allow() && core.isRunning) {
                true
            } else {
                stopInternal(notifyShutdown = false)
                false
            }
        } catch (_: Exception) {
            // After an exception the core may be half-started, so it is stopped directly with the
            // callback silenced, and the tailer started by prepareLogging is stopped too.
            controller = null
            suppressShutdownCallback.set(true)
            runCatching { core?.stopLoop() }
            suppressShutdownCallback.set(false)
            stopTailer()
            false
        }
    }

    @Synchronized
    fun stop() = stopInternal(notifyShutdown = true)

    /** Stop Xray without firing the shutdown callback. */
    @Synchronized
    fun stopSilently() = stopInternal(notifyShutdown = false)

    @Synchronized
    fun isRunning(): Boolean = controller?.isRunning == true

    @Synchronized
    private fun stopInternal(notifyShutdown: Boolean) {
        val c = controller ?: return
        controller = null
        // With notifyShutdown false the flag makes the shutdown callback skip onShutdown; the flag
        // is reset afterwards so the next core reports normally.
        suppressShutdownCallback.set(!notifyShutdown)
        // Errors from stopLoop are dropped so that the flag reset and the tailer stop still run.
        runCatching { c.stopLoop() }
        suppressShutdownCallback.set(false)
        stopTailer()
    }

    /** Measure latency through the currently running core; -1 if none or on error. */
    fun measureDelay(url: String): Long {
        // Only reading the controller is locked; the probe runs outside the lock, so a slow
        // request does not hold up start or stop.
        val c = synchronized(this) { controller } ?: return -1L
        return try {
            c.measureDelay(url)
        } catch (_: Exception) {
            -1L
        }
    }

    private var accessLogFile: File? = null
    private var errorLogFile: File? = null
    private var tailerThread: Thread? = null
    private val tailerStop = AtomicBoolean(false)

    private fun prepareLogging(configJson: String, onStatus: (String) -> Unit): String {
        return if (VpnSessionLog.verbose.value) {
            startTailer(onStatus)
            withFileLogging(configJson)
        } else {
            stopTailer()
            configJson
        }
    }

    private fun withFileLogging(configJson: String): String {
        // When init has not set the log paths, the config is returned unchanged.
        val err = errorLogFile ?: return configJson
        val acc = accessLogFile ?: return configJson
        // Каждый запуск — с чистого листа.
        runCatching { err.writeText("") }
        runCatching { acc.writeText("") }
        return VpnConfigJson.withFileLogging(configJson, err.absolutePath, acc.absolutePath)
    }

    private fun startTailer(onStatus: (String) -> Unit) {
        stopTailer()
        val files = listOfNotNull(
            errorLogFile?.let { it to "E" },
            accessLogFile?.let { it to "A" },
        )
        if (files.isEmpty()) return
        tailerStop.set(false)
        val thread = Thread({
            // Read offsets are keyed by tag and live only in this thread, so each new tailer reads
            // both files from their start.
            val positions = HashMap<String, Long>()
            while (!tailerStop.get()) {
                for ((file, tag) in files) {
                    runCatching {
                        if (!file.exists()) return@runCatching
                        var pos = positions[tag] ?: 0L
                        // A file shorter than its saved offset has been truncated: for example,
                        // offset 500 with length 120 resets to 0 and the file is read again from
                        // the top.
                        if (file.length() < pos) pos = 0L
                        if (file.length() <= pos) return@runCatching
                        RandomAccessFile(file, "r").use { raf ->
                            raf.seek(pos)
                            var line = raf.readLine()
                            while (line != null) {
                                if (line.isNotBlank()) onStatus("[$tag] $line")
                                line = raf.readLine()
                            }
                            // The new offset is saved only after all complete lines are read, so
                            // the next pass continues where this one stopped.
                            positions[tag] = raf.filePointer
                        }
                    }
                }
                try {
                    // Polls every 400 ms; an interrupt from stopTailer ends the sleep and breaks
                    // the loop, otherwise the stop flag is seen on the next pass.
                    Thread.sleep(400)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }, "knopka-xray-log")
        // As a daemon, the thread does not keep the process alive.
        thread.isDaemon = true
        thread.start()
        tailerThread = thread
    }

    private fun stopTailer() {
        tailerStop.set(true)
        tailerThread?.interrupt()
        tailerThread = null
    }

    /**
     * Asset names copied into the directory that is passed to initCoreEnv.
     */
    private val geoFiles = listOf("geoip.dat", "geosite.dat", "geoip-only-cn-private.dat")

    private fun copyGeoAssets(context: Context, targetDir: File) {
        for (name in geoFiles) {
            val target = File(targetDir, name)
            // Existing non-empty files are kept; a failed copy is deleted, so it is written again
            // on the next init.
            if (target.exists() && target.length() > 0) continue
            runCatching {
                context.assets.open(name).use { input ->
                    target.outputStream().use { out -> input.copyTo(out) }
                }
            }.onFailure { target.delete() }
        }
    }
}
