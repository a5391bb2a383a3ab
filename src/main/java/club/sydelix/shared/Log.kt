package club.sydelix.shared

/** The engine's log: one line per call on standard error. */
object Log {
    fun i(tag: String, msg: String) = System.err.println("I/$tag: $msg")
    fun w(tag: String, msg: String) = System.err.println("W/$tag: $msg")
}
