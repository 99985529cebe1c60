/*
 * The file is a command-line driver: main picks one command by its first argument and hands it the
 * remaining arguments. Each command loads a plug-in descriptor or opens sockets, drives the
 * session, follow-me, tool window or widget code through its public entry points, and prints what
 * it observes to standard output. Most commands need a fixed order: the plug-in is loaded, then a
 * project is opened, then client sessions are opened on it. applyStep, shownControls and
 * printControl serve the widget command only, and walk the same control tree in the same preorder.
 */
import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.frontend.users.startThinClientUsers
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.platform.split.connection.controlCenterTab.FrontendConnectionConfigInternalWidgetTab
import com.intellij.platform.split.connection.core.storage.wire.Wire
import com.intellij.platform.split.connection.core.storage.wire.WireStorage
import com.intellij.platform.split.connection.network.UdpDatagramSocketWrapper
import com.intellij.platform.split.connection.network.quic.StunConnector
import com.intellij.platform.split.connection.network.quic.StunTurnUrl
import com.intellij.platform.split.connection.network.turn.TurnClient
import com.intellij.platform.split.connection.network.turn.TurnDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.TurnError
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserFollowingRetarget
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.ide.model.uiautomation.BeButton
import com.jetbrains.ide.model.uiautomation.BeCheckbox
import com.jetbrains.ide.model.uiautomation.BeCollapsiblePanel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.ice4j.Transport
import org.ice4j.TransportAddress

// The IDE's part: loads the plug-in and runs one command per job.
fun main(args: Array<String>) {
  // Set before any command runs, so that the AWT code reached below works without a display.
  System.setProperty("java.awt.headless", "true")
  // With no arguments at all, firstOrNull is null and the usage branch is taken.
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
      // An unknown or missing command exits with 2, so a script can tell it apart from a finished
      // command's 0.
      System.err.println("usage: stun|turn|follow|users|session-closed|toolwindows|widget ARGS...")
      exitProcess(2)
    }
  }
  // exitProcess ends the JVM even while threads started by a command or by the application are
  // still alive.
  exitProcess(0)
}

// stun URL...: opens a UDP socket on 127.0.0.1 and asks the STUN servers for its mapped address.
fun stunCommand(args: List<String>) {
  // A missing URL prints usage and returns normally, so main still exits with 0.
  if (args.isEmpty()) return println("usage: stun URL... (e.g. stun:127.0.0.1:3478)")
  // The lifetime owns the socket and the lookup; the finally block terminates it whether the
  // lookup returns, finds nothing or throws.
  val lifetime = LifetimeDefinition()
  try {
    // Port 0 lets the system pick a free port, which the next line prints.
    val socket = UdpDatagramSocketWrapper(lifetime, InetSocketAddress("127.0.0.1", 0))
    println("socket: ${socket.localAddress}")
    // Each argument goes through StunTurnUrl.parse; a null result means no server gave a mapped
    // address.
    val mapped = runBlocking { StunConnector.getStunnedAddress(lifetime, args.map(StunTurnUrl::parse), socket) }
    println(if (mapped != null) "mapped address: $mapped" else "no mapped address found")
  }
  finally {
    lifetime.terminate()
  }
}

// turn URL USER PASSWORD PEER_HOST:PORT: allocates a relay with a short lifetime, binds channel 0x4000 to the peer
// and lets the keep-alive loop refresh both for a few rounds.
fun turnCommand(args: List<String>) {
  if (args.size != 4) return println("usage: turn URL USER PASSWORD PEER_HOST:PORT")
  val url = StunTurnUrl.parse(args[0])
  // Splitting at the last colon keeps colons inside the host, so "::1:3478" gives host "::1" and
  // port 3478; a port that is not a number throws before any socket is opened.
  val peer = TransportAddress(args[3].substringBeforeLast(':'), args[3].substringAfterLast(':').toInt(), Transport.UDP)
  val lifetime = LifetimeDefinition()
  // The same value goes to TurnClient twice and is also the lifetime the channel refresh message
  // prints.
  val short = 4.seconds
  try {
    // Datagrams go out through the local UDP socket to the server host and port taken from the
    // URL.
    val socket = TurnDatagramSocketWrapper(UdpDatagramSocketWrapper(lifetime, InetSocketAddress("127.0.0.1", 0)),
                                           InetSocketAddress(url.host, url.portNotNull))
    val client = TurnClient(lifetime, socket, args[1], args[2], short, short)
    runBlocking {
      // The allocation comes first because permissions and channels are made on it; the permission
      // is created before the channel is bound.
      val allocation = client.allocate()
      println("relayed address: ${allocation.relayedAddress}, lifetime ${allocation.grantedLifetime}")
      client.createPermission(peer)
      client.channelBind('\u4000', peer)
      // getValue throws if channelBind left no entry for 0x4000 in peersByChannel.
      val channel = socket.peersByChannel.getValue('\u4000')
      println("permission for ${peer.address}; channel 0x4000 to $peer: ${channel.state.value}")
      // Both listeners stop when the lifetime is terminated in the finally block.
      allocation.expiresAt.change.advise(lifetime) { println("allocation refreshed: lifetime ${allocation.grantedLifetime}") }
      channel.expiresAt.change.advise(lifetime) { println("channel 0x4000 refreshed: lifetime $short") }
      // Waits 12 seconds (3 × 4 s), which leaves room for several refreshes of a 4-second
      // lifetime.
      delay(short * 3)
    }
  }
  catch (e: TurnError) {
    // Only TurnError is caught here; any other failure propagates after the finally block has run.
    println("TURN error: ${e.message}")
  }
  finally {
    lifetime.terminate()
  }
}

// The host with guests NAME... that follow each other as WHO:WHOM says; the last guest then leaves.
fun followCommand(args: List<String>) {
  // For "a b a:b", names is [a, b] and pairs is [a:b].
  val (pairs, names) = args.partition { ':' in it }
  application.loadPlugin("META-INF/plugin.xml")
  try {
    // Everything runs on the dispatch thread; an exception thrown inside arrives wrapped, which
    // the catch below unwraps.
    application.invokeAndWait {
      val project = Project("follow")
      // Subscribed before the project opens, so host notices raised while opening are printed too.
      project.messageBus.connect().subscribe(Notifications.TOPIC, object : Notifications {
        override fun notify(notification: Notification) = println("notice to the host: ${notification.content}")
      })
      project.open()
      val manager = FollowMeManager.getInstance(project)
      // For each name, an app session and a project session are opened, then the guest is
      // registered; stays keeps each guest's lifetime in argument order.
      val stays = names.map { name ->
        val clientId = ClientId(name)
        val session = ClientSessionsManager.openAppSession(clientId).openProjectSession(project)
        session.protocolModel.getOrCreateExtension(UserModel::class.java) { UserModel() }.followingRetarget.advise(project.lifetime) {
          println("notice to $name: ${it.fromUser.name} follows ${it.toUser.name}, so you follow ${it.toUser.name} now")
        }
        // A nested lifetime per guest lets one guest leave without closing the project.
        project.lifetime.createNested().also { manager.registerUser(it, clientId, name) }
      }
      fun printState() {
        manager.users.forEach { (id, user) -> println("user ${user.name} ($id): colour bucket ${user.colorBucket}") }
        println("followers: " + manager.followers.entries.joinToString { "${it.key} -> ${it.value}" })
      }
      printState()
      for (pair in pairs) {
        // limit = 2 splits only at the first colon, so "a:b:c" gives who "a" and whom "b:c".
        val (who, whom) = pair.split(':', limit = 2)
        println("$who asks to follow $whom")
        manager.registerFollower(ClientId(who), ClientId(whom))
      }
      printState()
      // The guard keeps names.last() and stays.last() from throwing when no names were given.
      if (names.isNotEmpty()) {
        println("${names.last()} leaves")
        // Ending this lifetime unregisters the guest, and the state printed next shows what the
        // follow-me manager did about it.
        stays.last().terminate()
        printState()
      }
    }
  }
  catch (e: InvocationTargetException) {
    // Prints the wrapped exception rather than the wrapper.
    println("error: ${e.cause}")
  }
}

// A thin client working as the first of the guests NAME...; the example plays the host through the session's user model.
// A +NAME is only put among the followers, not among the users.
fun usersCommand(args: List<String>) {
  // Loads the frontend descriptor, not the backend one.
  application.loadPlugin("META-INF/frontend.xml")
  val project = Project("users").open()
  // Each notice is printed and its first action is run at once, so a request that asks to be
  // accepted is accepted.
  project.messageBus.connect().subscribe(Notifications.TOPIC, object : Notifications {
    override fun notify(notification: Notification) {
      println("notice: ${notification.content}")
      notification.actions.firstOrNull()?.let { println("accepting: ${it.text}"); it.perform() }
    }
  })
  // The client id "guest-0" equals the id given below to the first guest, so through
  // startThinClientUsers that guest's user becomes the manager's me.
  val session = ClientSessionsManager.openAppSession(ClientId("guest-0")).openProjectSession(project)
  val model = session.protocolModel.getOrCreateExtension(UserModel::class.java) { UserModel() }
  // Binds the manager to the model before any host data is put in, so it sees every change made
  // below.
  startThinClientUsers(session)
  val manager = UserManager.getInstance(project)
  model.jumpTo.advise(project.lifetime) { println("jump fired to $it") }

  // The host's part: its users, the guests after the first following the first, then its requests.
  val host = RdUserModel(RdUserId(ClientId.localId.value), "host", 0)
  // For "a b +c", names is [a, b] and strays is [+c].
  val (strays, names) = args.partition { it.startsWith("+") }
  // Ids are guest-0, guest-1 and so on in argument order.
  val guests = names.mapIndexed { i, name -> RdUserModel(RdUserId("guest-$i"), name, i + 1) }
  for (user in listOf(host) + guests) {
    // Each user's properties are put in before the user itself.
    model.userProperties[user.userId] = RdUserProperties()
    model.users[user.userId] = user
  }
  // For "a b +c" this gives [guest-1, c]; c has no entry among the users.
  val followerIds = guests.drop(1).map { it.userId } + strays.map { RdUserId(it.drop(1)) }
  try {
    // Keys are 0, 1 and so on; after the first IllegalStateException, the followers after it are
    // not put in.
    followerIds.forEachIndexed { i, id -> model.followers[i] = id }
  }
  catch (e: IllegalStateException) {
    println("error: $e")
  }
  // An empty task waits until the work already queued on the dispatch thread has run, before the
  // manager is read.
  application.invokeAndWait {}
  // Looks up the manager's own entry for the user, and gives null when the manager does not have
  // it.
  fun name(user: RdUserModel?) = user?.let { manager.users[it.userId]?.name }
  println("users: " + manager.users.values.joinToString { "${it.name} (${it.userId.clientIdValue})" })
  println("me: ${name(manager.me.value)}, followers: " + manager.followers.joinToString { name(it)!! })
  println("session enabled: ${manager.sessionEnabled.value}")
  fun printLead() = println("lead: ${name(manager.lead.value)}")
  // Follow is set, then cleared, and the lead is printed after each request.
  model.follow.value = guests.last().userId
  printLead()
  model.follow.value = null
  // Not forced, so askForFollowOtherUser raises a notice with an action, which the subscriber
  // above runs.
  model.followingRequest.fire(RdUserFollowingRequest(host.userId, false))
  printLead()
  model.stopFollowingRequest.fire(guests.first().userId)
  printLead()
  model.followingRetarget.fire(RdUserFollowingRetarget(guests.last(), host))
  manager.jumpTo(host)
}

// The host's part: remote clients a and b with their project sessions, each listing both as active; then the given ones close.
fun sessionClosedCommand(args: List<String>) {
  application.loadPlugin("META-INF/plugin.xml")
  // The project is opened on the dispatch thread.
  val project = Project("demo").also { application.invokeAndWait { it.open() } }
  for (id in listOf("a", "b")) ClientSessionsManager.openAppSession(ClientId(id)).openProjectSession(project)
  // Recomputed on each call, so a closed session drops out of later prints.
  fun sessions() = ClientSessionsManager.getAppSessions(ClientKind.REMOTE).flatMap { it.getProjectSessions() }
  sessions().forEach { it.protocolModel.cwmActiveClientsModel.activeClients.putAll(mapOf("a" to "user a", "b" to "user b")) }
  fun print(step: String) = sessions().forEach { println("$step: session ${it.clientId}: active clients ${it.protocolModel.cwmActiveClientsModel.activeClients.keys}") }
  print("before")
  for (id in args) {
    // Only a remote session is closed; a local or unknown id gets a message instead.
    val session = ClientSessionsManager.getAppSession(ClientId(id))?.takeIf { it.kind == ClientKind.REMOTE }
    if (session == null) println("no remote session of $id") else ClientSessionsManager.closeAppSession(session)
  }
  application.invokeAndWait {} // lets the queued updates run
  print("after")
  // Closed on the dispatch thread, as it was opened.
  application.invokeAndWait { project.close() }
}

// The IDE's part: tool windows (ids ending in '!' unsupported for followers) shown, the last one later; a guest follows the host and stops.
fun toolWindowsCommand(args: List<String>) = application.invokeAndWait {
  // The whole command runs inside one invokeAndWait, the plug-in load included.
  application.loadPlugin("META-INF/plugin.xml")
  val project = Project("demo").open()
  val manager = ToolWindowManager.getInstance(project)
  // For "a! b", ids is [a, b] and only a is marked unsupported.
  val ids = args.map { it.removeSuffix("!") }
  args.filter { it.endsWith("!") }.forEach { BackendToolWindowModeProvider.markUnsupported(project, it.removeSuffix("!")) }
  // Every window but the last is shown before anyone follows; the last one is shown only after the
  // guest starts following.
  ids.dropLast(1).forEach { manager.registerToolWindow(it).show() }
  // The header is null unless it is an EditorNotificationPanel.
  fun header(id: String) = (manager.getToolWindow(id) as ToolWindowEx).decorator.headerComponent as? EditorNotificationPanel
  fun print(step: String) = println("$step: " + manager.toolWindowIds.joinToString { id ->
    "$id " + (header(id)?.let { "[${it.text} | ${it.toolTipText}]" } ?: "[]") })
  val followMe = FollowMeManager.getInstance(project)
  val guest = ClientId("guest")
  // Registers the guest under a fresh lifetime, makes it follow the local client and returns that
  // lifetime so the caller can end it.
  fun follow() = LifetimeDefinition().also { followMe.registerUser(it, guest, "Guest"); followMe.registerFollower(guest, ClientId.localId) }
  val session = follow()
  print("guest follows")
  ids.lastOrNull()?.let { manager.registerToolWindow(it).show(); print("$it shown") }
  // Takes the first window that has a warning header, runs the warning's close action and shows
  // the window again.
  ids.firstOrNull { header(it) != null }?.let { header(it)!!.closeAction!!.run(); manager.getToolWindow(it)!!.show(); print("$it warning closed, shown again") }
  // The guest stops following while its lifetime is still alive.
  followMe.unregisterFollower(guest)
  print("guest stops following")
  session.terminate() // the session ends: closed warnings may come back
  // A second session starts and ends right after its state is printed.
  follow().also { print("new session, guest follows") }.terminate()
  project.close()
}

// The client's part: the control center shows the connection tab of a client whose wire runs to an in-process peer
// playing the host (it answers every ping on a loopback socket). Steps act on the shown controls as a user would.
fun widgetCommand(args: List<String>) {
  application.loadPlugin("META-INF/frontend.xml")
  val project = Project("widget").open()
  // Port 0, backlog 50, loopback only.
  val peer = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
  // Accept loop: each connection gets its own daemon thread that echoes its input back until the
  // stream ends; runCatching drops that thread's failures.
  thread(isDaemon = true) {
    while (true) peer.accept().let { socket -> thread(isDaemon = true) { runCatching { socket.getInputStream().transferTo(socket.getOutputStream()) } } }
  }
  val lifetime = LifetimeDefinition()
  // The wire connects by opening a new socket to the echo peer each time the lambda is called.
  val wire = Wire("client wire") { Socket(peer.inetAddress, peer.localPort) }
  // The wire is registered under the local client id.
  service<WireStorage>().register(ClientId.localId, wire)
  wire.state().connectionState().advise(lifetime) { println("(the wire is $it)") }
  // lateinit because the control is assigned inside a lambda on the dispatch thread.
  lateinit var control: BeControl
  application.invokeAndWait { control = FrontendConnectionConfigInternalWidgetTab().getControl(lifetime, project) }
  // The leading empty step only prints the initial state.
  for (step in listOf("") + args) {
    if (step.isNotEmpty()) {
      println("> $step")
      // A failing step prints its message, and the loop goes on to the next step.
      application.invokeAndWait { runCatching { applyStep(control, step) }.onFailure { println("failed: ${it.message}") } }
    }
    // 1.5 s is one or two pings at the default interval of 1 s.
    Thread.sleep(1500) // a ping or two
    application.invokeAndWait { printControl(control, "") }
  }
  lifetime.terminate()
  project.close()
}

/**
 * A step is NAME or NAME=VALUE; "direct=200" gives name "direct" and value "200". Indexes count
 * only the controls shown at that moment, in tree order.
 */
private fun applyStep(root: BeControl, step: String) {
  val value = step.substringAfter('=')
  val shown = shownControls(root)
  // Index 0 is the direct ping delay, 1 the UI delay and 2 the idle timeout.
  fun textBox(index: Int) = shown.filterIsInstance<BeTextBox>().getOrNull(index)?.textProperty ?: error("the text box is not shown")
  // Links are left out, so indexes 0 and 1 count plain buttons only.
  fun button(index: Int) = shown.filterIsInstance<BeButton>().filter { it !is BeLink }.getOrNull(index) ?: error("the button is not shown")
  // "enable" uses single(), which throws unless exactly one checkbox is shown.
  when (step.substringBefore('=')) {
    "enable" -> shown.filterIsInstance<BeCheckbox>().single().checked.set(true)
    "direct" -> textBox(0).set(value)
    "ui" -> textBox(1).set(value)
    "idle" -> textBox(2).set(value)
    "reset" -> (shown.filterIsInstance<BeLink>().singleOrNull() ?: error("the reset link is not shown")).click()
    "drop-transport" -> button(0).click()
    "drop-wire" -> button(1).click()
    else -> error("unknown step (enable, direct=MS, ui=MS, idle=N, reset, drop-wire, drop-transport)")
  }
}

/**
 * Preorder: a hidden control drops together with its subtree, and a collapsed panel stays in the
 * list without its children.
 */
private fun shownControls(control: BeControl): List<BeControl> = when {
  !control.visible.value -> emptyList()
  control is BeCollapsiblePanel && !control.isExpanded().value -> listOf(control)
  else -> listOf(control) + control.children.flatMap { shownControls(it) }
}

/**
 * Prints hidden controls too, each marked as hidden, with two more spaces of indent per level.
 */
private fun printControl(control: BeControl, indent: String) {
  val state = when (control) {
    is BeCheckbox -> if (control.checked.value) " [x]" else " [ ]"
    is BeTextBox -> control.validationMessage.value?.let { " ! $it" } ?: ""
    is BeCollapsiblePanel -> if (control.isExpanded().value) "" else " (collapsed)"
    else -> ""
  }
  // Text is quoted when present and followed by the state suffix.
  println("$indent${control.kind}${control.text?.let { " \"$it\"" } ?: ""}$state${if (control.visible.value) "" else " (hidden)"}")
  // True whenever the control itself is visible, collapsed panels included, so only the children
  // of hidden controls are skipped.
  if (control in shownControls(control)) control.children.forEach { printControl(it, "$indent  ") }
}
