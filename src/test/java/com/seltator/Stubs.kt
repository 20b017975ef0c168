package com.seltator

import com.seltator.desktop.App
import com.seltator.desktop.Screen
import com.seltator.player.data.Remote
import com.seltator.player.data.SourceConfig
import com.seltator.player.data.SourceType
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * Test fixture: starts the stand-ins of stubs/ once per JVM on 127.0.0.1 (provider 18091, device
 * 18092, update 18093); a shutdown hook ends them. Provider and device data are temp copies that
 * the stand-ins re-read on every request, so tests rewrite them.
 */
object Stubs {
    const val PROVIDER = "http://127.0.0.1:18091"
    const val UPDATE = "http://127.0.0.1:18093"
    val xtream = SourceConfig(SourceType.XTREAM, server = PROVIDER, user = "demo", pass = "demo")
    val m3u = SourceConfig(SourceType.M3U, m3uUrl = "$PROVIDER/get.php?username=demo&password=demo&type=m3u_plus",
        epgUrl = "$PROVIDER/xmltv.php?username=demo&password=demo")

    private val logs = File("target/stubs").apply { mkdirs() }
    val deviceLog = File(logs, "device.log")
    private val providerJson = File("stubs/provider.json").readText()
    private val providerData = temp("provider", providerJson)
    private val deviceData = temp("device", """{"*": {"rev": 0, "playlists": []}}""")
    private val procs = HashMap<String, Process>()

    init {
        Runtime.getRuntime().addShutdownHook(Thread { synchronized(procs) { procs.values.forEach { it.destroy() } } })
        start("provider", 18091, "--data", providerData.absolutePath)
        start("device", 18092, "--data", deviceData.absolutePath)
        start("update", 18093, "--code", "1")
    }

    private fun temp(name: String, text: String) =
        File.createTempFile(name, ".json").apply { deleteOnExit(); writeText(text) }

    /** Makes sure the stand-ins run. */
    fun up() = Unit

    /** Restarts the update stand-in offering version [code], serving files from [dir] (default stubs/update). */
    fun update(code: Int, dir: File? = null) =
        start("update", 18093, "--code", "$code", *(dir?.let { arrayOf("--dir", it.absolutePath) } ?: emptyArray()))

    @Synchronized
    private fun start(name: String, port: Int, vararg args: String) {
        procs.remove(name)?.let { it.destroy(); it.waitFor() }
        val log = File(logs, "$name.log")
        val p = ProcessBuilder(listOf("python3", "-u", "stubs/$name.py", "--port", "$port") + args)
            .redirectErrorStream(true).redirectOutput(log).start()
        procs[name] = p
        waitFor(15_000, "$name stand-in on port $port") {
            check(p.isAlive) { "$name stand-in exited: ${log.readText()}" }
            log.readText().contains("stand-in on") &&
                runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 500) } }.isSuccess
        }
    }

    /** Runs [block] with the provider's data changed by [change], then restores it. */
    fun provider(change: (JSONObject) -> Unit, block: () -> Unit) {
        providerData.writeText(JSONObject(providerJson).also(change).toString())
        try { block() } finally { providerData.writeText(providerJson) }
    }

    fun list(id: String, name: String, c: SourceConfig): JSONObject = JSONObject().put("id", id).put("name", name)
        .put("config", JSONObject().put("type", c.type.name).put("server", c.server).put("user", c.user)
            .put("pass", c.pass).put("m3uUrl", c.m3uUrl).put("epgUrl", c.epgUrl).put("backups", JSONArray(c.backups)))

    /** What the device server answers this process's device code; [lic] null = no licence in the reply. */
    fun assign(rev: Int, vararg lists: JSONObject, lic: JSONObject? = JSONObject().put("exp", JSONObject.NULL),
               cmd: JSONObject? = null) {
        val e = JSONObject().put("rev", rev).put("playlists", JSONArray(lists.toList()))
        lic?.let { e.put("lic", it) }
        cmd?.let { e.put("cmd", it) }
        deviceData.writeText(JSONObject().put("*", JSONObject().put("rev", 0).put("playlists", JSONArray()))
            .put(Remote.identity(App.ctx).code, e).toString())
    }

    /** App.load as the program calls it, waited for. */
    fun load(cfg: SourceConfig) = runBlocking { App.load(cfg).join() }

    /** The current screen, read on the UI thread, where App changes its screen stack. */
    fun screen(): Screen = runBlocking(Dispatchers.Main) { App.screen }

    /** Waits (bounded) until [cond] holds. */
    fun waitFor(ms: Long = 20_000, what: String = "condition", cond: () -> Boolean) {
        val until = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }
}
