import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.frontend.users.startThinClientUsers
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserFollowingRetarget
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rdserver.core.protocolModel

// A thin client working as the first of the guests NAME...; the example plays the host through the session's user model.
// A +NAME is only put among the followers, not among the users.
fun usersCommand(args: List<String>) {
  application.loadPlugin("META-INF/frontend.xml")
  val project = Project("users").open()
  project.messageBus.connect().subscribe(Notifications.TOPIC, object : Notifications {
    override fun notify(notification: Notification) {
      println("notice: ${notification.content}")
      notification.actions.firstOrNull()?.let { println("accepting: ${it.text}"); it.perform() }
    }
  })
  val session = ClientSessionsManager.openAppSession(ClientId("guest-0")).openProjectSession(project)
  val model = session.protocolModel.getOrCreateExtension(UserModel::class.java) { UserModel() }
  startThinClientUsers(session)
  val manager = UserManager.getInstance(project)
  model.jumpTo.advise(project.lifetime) { println("jump fired to $it") }

  // The host's part: its users, the guests after the first following the first, then its requests.
  val host = RdUserModel(RdUserId(ClientId.localId.value), "host", 0)
  val (strays, names) = args.partition { it.startsWith("+") }
  val guests = names.mapIndexed { i, name -> RdUserModel(RdUserId("guest-$i"), name, i + 1) }
  for (user in listOf(host) + guests) {
    model.userProperties[user.userId] = RdUserProperties()
    model.users[user.userId] = user
  }
  val followerIds = guests.drop(1).map { it.userId } + strays.map { RdUserId(it.drop(1)) }
  try {
    followerIds.forEachIndexed { i, id -> model.followers[i] = id }
  }
  catch (e: IllegalStateException) {
    println("error: $e")
  }
  application.invokeAndWait {}
  fun name(user: RdUserModel?) = user?.let { manager.users[it.userId]?.name }
  println("users: " + manager.users.values.joinToString { "${it.name} (${it.userId.clientIdValue})" })
  println("me: ${name(manager.me.value)}, followers: " + manager.followers.joinToString { name(it)!! })
  println("session enabled: ${manager.sessionEnabled.value}")
  fun printLead() = println("lead: ${name(manager.lead.value)}")
  model.follow.value = guests.last().userId
  printLead()
  model.follow.value = null
  model.followingRequest.fire(RdUserFollowingRequest(host.userId, false))
  printLead()
  model.stopFollowingRequest.fire(guests.first().userId)
  printLead()
  model.followingRetarget.fire(RdUserFollowingRetarget(guests.last(), host))
  manager.jumpTo(host)
}
