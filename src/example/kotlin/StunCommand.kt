import com.intellij.platform.split.connection.network.UdpDatagramSocketWrapper
import com.intellij.platform.split.connection.network.quic.StunConnector
import com.intellij.platform.split.connection.network.quic.StunTurnUrl
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking

// stun URL...: opens a UDP socket on 127.0.0.1 and asks the STUN servers for its mapped address.
fun stunCommand(args: List<String>) {
  if (args.isEmpty()) return println("usage: stun URL... (e.g. stun:127.0.0.1:3478)")
  val lifetime = LifetimeDefinition()
  try {
    val socket = UdpDatagramSocketWrapper(lifetime, InetSocketAddress("127.0.0.1", 0))
    println("socket: ${socket.localAddress}")
    val mapped = runBlocking { StunConnector.getStunnedAddress(lifetime, args.map(StunTurnUrl::parse), socket) }
    println(if (mapped != null) "mapped address: $mapped" else "no mapped address found")
  }
  finally {
    lifetime.terminate()
  }
}
