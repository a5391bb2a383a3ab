package club.sydelix.desktop

import club.sydelix.shared.DesktopPlatform
import club.sydelix.shared.Log

import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID

/** Ensures one running instance per install on desktop. A later launch hands its args to the running instance
 * over a loopback socket, whose port and a random token are kept in a port file in the data dir. */
object SingleInstance {

    private const val TAG = "SingleInstance"

    private val portFile: File get() = File(DesktopPlatform.dataDir, "instance.port")

    /** Call first in main. Returns true if this is the primary instance and startup may continue; false if
     * another is already running and was handed [args]. */
    fun acquire(args: Array<String>): Boolean {
        // A live instance that confirms delivery ends this launch. A stale or missing port file
        // makes the hand-off fail, so this launch becomes primary.
        if (handOff(args)) return false
        runCatching {
            // Port 0 takes any free port. Binding to loopback keeps the listener off other hosts.
            val server = ServerSocket(0, 20, InetAddress.getLoopbackAddress())
            val token = UUID.randomUUID().toString()
            // Line one holds the port and line two the token, the layout handOff parses. Each
            // primary overwrites any stale file.
            portFile.writeText("${server.localPort}\n$token")
            // Daemon accept loop; each connection is handled inline with a short read timeout.
            Thread({ serve(server, token) }, "single-instance").apply { isDaemon = true }.start()
        }.onFailure { Log.w(TAG, "listen failed: ${it.message}") }
        return true // continue startup either way
    }

    /** Try to hand [args] to a running instance. True iff one confirmed delivery. */
    private fun handOff(args: Array<String>): Boolean = runCatching {
        // A missing file, fewer than two lines or a non-numeric port throws, and getOrDefault
        // turns that into false.
        val (port, token) = portFile.readLines().let { it[0].trim().toInt() to it[1].trim() }
        Socket().use { s ->
            s.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 700)
            s.soTimeout = 2000
            s.getOutputStream().apply {
                write((listOf(token) + args.toList()).joinToString("\n").toByteArray())
                flush()
            }
            // Closing the output ends the server's readBytes. Without it the server would wait for
            // its 2 s timeout.
            s.shutdownOutput()
            // A wrong token closes the socket without a reply, so this reads empty and returns
            // false.
            s.getInputStream().readBytes().decodeToString().trim() == "OK"
        }
    }.getOrDefault(false)

    private fun serve(server: ServerSocket, token: String) {
        while (true) {
            // Failures are caught per connection, so one bad client never stops the accept loop.
            runCatching {
                server.accept().use { s ->
                    s.soTimeout = 2000
                    val lines = s.getInputStream().readBytes().decodeToString().split("\n")
                    // The first line must equal this instance's token, otherwise nothing is
                    // delivered.
                    if (lines.firstOrNull() == token) {
                        s.getOutputStream().apply { write("OK".toByteArray()); flush() }
                        // The lines after the token are the other launch's args.
                        SendTo.receive(lines.drop(1))
                    }
                }
            }.onFailure { Log.w(TAG, "accept: ${it.message}") }
        }
    }
}
