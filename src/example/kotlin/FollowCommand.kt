import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rdserver.core.protocolModel
import java.lang.reflect.InvocationTargetException

// The host with guests NAME... that follow each other as WHO:WHOM says; the last guest then leaves.
fun followCommand(args: List<String>) {
  val (pairs, names) = args.partition { ':' in it }
  application.loadPlugin("META-INF/plugin.xml")
  try {
    application.invokeAndWait {
      val project = Project("follow")
      project.messageBus.connect().subscribe(Notifications.TOPIC, object : Notifications {
        override fun notify(notification: Notification) = println("notice to the host: ${notification.content}")
      })
      project.open()
      val manager = FollowMeManager.getInstance(project)
      val stays = names.map { name ->
        val clientId = ClientId(name)
        val session = ClientSessionsManager.openAppSession(clientId).openProjectSession(project)
        session.protocolModel.getOrCreateExtension(UserModel::class.java) { UserModel() }.followingRetarget.advise(project.lifetime) {
          println("notice to $name: ${it.fromUser.name} follows ${it.toUser.name}, so you follow ${it.toUser.name} now")
        }
        project.lifetime.createNested().also { manager.registerUser(it, clientId, name) }
      }
      fun printState() {
        manager.users.forEach { (id, user) -> println("user ${user.name} ($id): colour bucket ${user.colorBucket}") }
        println("followers: " + manager.followers.entries.joinToString { "${it.key} -> ${it.value}" })
      }
      printState()
      for (pair in pairs) {
        val (who, whom) = pair.split(':', limit = 2)
        println("$who asks to follow $whom")
        manager.registerFollower(ClientId(who), ClientId(whom))
      }
      printState()
      if (names.isNotEmpty()) {
        println("${names.last()} leaves")
        stays.last().terminate()
        printState()
      }
    }
  }
  catch (e: InvocationTargetException) {
    println("error: ${e.cause}")
  }
}
