import kotlin.system.exitProcess

// The IDE's part: loads the plug-in and runs one command per job.
fun main(args: Array<String>) {
  System.setProperty("java.awt.headless", "true")
  val rest = args.drop(1)
  when (args.firstOrNull()) {
    "stun" -> stunCommand(rest)
    "turn" -> turnCommand(rest)
    "follow" -> followCommand(rest)
    "users" -> usersCommand(rest)
    "session-closed" -> sessionClosedCommand(rest)
    "toolwindows" -> toolWindowsCommand(rest)
    "widget" -> widgetCommand(rest)
    else -> {
      System.err.println("usage: stun|turn|follow|users|session-closed|toolwindows|widget ARGS...")
      exitProcess(2)
    }
  }
  exitProcess(0)
}
