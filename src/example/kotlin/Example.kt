import kotlin.system.exitProcess

// The IDE's part: loads the plug-in and runs one command per job.
fun main(args: Array<String>) {
  val rest = args.drop(1)
  when (args.firstOrNull()) {
    else -> {
      System.err.println("usage: stun|turn|follow|users|session-closed|toolwindows|widget ARGS...")
      exitProcess(2)
    }
  }
  exitProcess(0)
}
