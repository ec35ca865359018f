/*
 * Runs a named command with arguments, writing to a PrintWriter; the companion holds one shared
 * handler.
 */
package commands

import java.io.PrintWriter

interface CommandHandler {
    fun execute(command: String, writer: PrintWriter, args: Array<String>): Boolean

    companion object Holder {
        var handler: CommandHandler? = null
            private set
    }
}
