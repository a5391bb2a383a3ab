/*
 * Lets a call test run a second peer in its own JVM and talk to it over stdin and stdout. The
 * class starts the child with this JVM's java command and class path, collects each stdout line on
 * a daemon thread, and lets the test wait for lines in order. main, run in the child, saves an
 * identity, starts the engine and prints every value of the call flows as key=value. It then maps
 * each stdin command to a call action until stdin closes.
 */
package club.sydelix.shared

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.system.exitProcess
import kotlin.test.fail

/**
 * Another peer of the call tests: the engine in a JVM of its own (the engine is one user per
 * process), started as [uuid] against [server] with data in [dir]. It takes commands on stdin
 * and prints its call state as `key=value` lines.
 */
class CallPeerProcess(uuid: String, name: String, server: String, dir: File) : AutoCloseable {
    /**
     * The class path comes from surefire's property when it is set, else from java.class.path;
     * stderr goes to this process's stderr.
     */
    private val process = ProcessBuilder(
        ProcessHandle.current().info().command().get(),
        "-cp", System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path"),
        "-Dpeers.data.dir=${dir.path}", "-Dpeers.server=$server",
        "club.sydelix.shared.CallPeerProcessKt", uuid, name,
    ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    private val lines = mutableListOf<String>()
    /**
     * Index just past the last line matched by await.
     */
    private var seen = 0

    init {
        Thread {
            // Each new line wakes any await that is blocked on the list.
            process.inputStream.bufferedReader().forEachLine { synchronized(lines) { lines += it; (lines as Object).notifyAll() } }
        }.apply { isDaemon = true }.start()
    }

    fun tell(command: String) = process.outputStream.run { write("$command\n".toByteArray()); flush() }

    /** Waits for the line [line] after the last one waited for. */
    fun await(line: String, timeoutMs: Long = 15_000) {
        val end = System.currentTimeMillis() + timeoutMs
        synchronized(lines) {
            while (true) {
                val i = lines.subList(seen, lines.size).indexOf(line)
                // A match moves seen past the line. With lines a, b, a, a first await("a") matches
                // at index 0, and a second one needs the later a, leaving seen at 3.
                if (i >= 0) return run { seen += i + 1 }
                val left = end - System.currentTimeMillis()
                if (left <= 0) fail("timed out waiting for \"$line\"; got ${lines.drop(seen)}")
                (lines as Object).wait(left)
            }
        }
    }

    override fun close() {
        runCatching { process.outputStream.close() }
        // Closing stdin ends main's read loop, so the child stops its engine and exits; after ten
        // seconds it is killed instead.
        if (!process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly()
    }
}

fun main(args: Array<String>) {
    // The child's pairing code is its uuid in upper case.
    Identity.save(args[0], args[1], args[0].uppercase())
    Engine.start()
    val scope = CoroutineScope(Dispatchers.Default)
    fun say(line: String) = synchronized(System.out) { println(line); System.out.flush() }
    fun <T> show(key: String, flow: Flow<T>, text: (T) -> Any?) = scope.launch { flow.collect { say("$key=${text(it)}") } }
    show("incoming", CallManager.incoming) { it?.peerId }
    show("active", CallManager.active) { it?.connected }
    show("remoteMuted", CallManager.remoteMuted) { it }
    show("gincoming", GroupCallManager.incoming) { it?.callerId }
    // Ids are sorted so the lines are stable; an empty set prints "gconnected=" with nothing after
    // it.
    show("gconnected", GroupCallManager.connectedIds) { it.sorted().joinToString(",") }
    generateSequence(::readLine).forEach { line ->
        val words = line.split(" ")
        // Any other command is ignored.
        when (words[0]) {
            "call" -> CallManager.startCall(words[1], words[2], false)
            "accept" -> CallManager.accept()
            "decline" -> CallManager.decline()
            "cancel" -> CallManager.cancelOutgoing()
            "mute" -> CallManager.toggleMute()
            "gaccept" -> GroupCallManager.accept()
            "gleave" -> GroupCallManager.leaveCall()
            "rtp" -> say("rtp=" + (runBlocking { Rtc.scope.async { CallManager.packetsReceived() }.await() } > 0))
        }
    }
    Engine.stop()
    Thread.sleep(500)
    // exitProcess ends the JVM whatever threads are still running.
    exitProcess(0)
}
