/*
 * Prints log lines to standard error as level/tag: message, adding the throwable's class and
 * message when one is given.
 */
package android.util

/** Android Log'un stderr'e yazan masaüstü karşılığı. */
object Log {
    private fun out(l: String, tag: String, msg: String, t: Throwable?) {
        // Only the simple class name and message are printed, never the stack trace.
        val suffix = if (t != null) " · ${t.javaClass.simpleName}: ${t.message}" else ""
        System.err.println("$l/$tag: $msg$suffix")
    }
    /**
     * The methods print first, then return 0 via let, matching Android Log's Int result.
     */
    fun d(tag: String, msg: String, t: Throwable? = null) = out("D", tag, msg, t).let { 0 }
    fun i(tag: String, msg: String, t: Throwable? = null) = out("I", tag, msg, t).let { 0 }
    fun w(tag: String, msg: String, t: Throwable? = null) = out("W", tag, msg, t).let { 0 }
    fun e(tag: String, msg: String, t: Throwable? = null) = out("E", tag, msg, t).let { 0 }
}
