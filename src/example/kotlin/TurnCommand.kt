import com.intellij.platform.split.connection.network.UdpDatagramSocketWrapper
import com.intellij.platform.split.connection.network.quic.StunTurnUrl
import com.intellij.platform.split.connection.network.turn.TurnClient
import com.intellij.platform.split.connection.network.turn.TurnDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.TurnError
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.InetSocketAddress
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.ice4j.Transport
import org.ice4j.TransportAddress

// turn URL USER PASSWORD PEER_HOST:PORT: allocates a relay with a short lifetime, binds channel 0x4000 to the peer
// and lets the keep-alive loop refresh both for a few rounds.
fun turnCommand(args: List<String>) {
  if (args.size != 4) return println("usage: turn URL USER PASSWORD PEER_HOST:PORT")
  val url = StunTurnUrl.parse(args[0])
  val peer = TransportAddress(args[3].substringBeforeLast(':'), args[3].substringAfterLast(':').toInt(), Transport.UDP)
  val lifetime = LifetimeDefinition()
  val short = 4.seconds
  try {
    val socket = TurnDatagramSocketWrapper(UdpDatagramSocketWrapper(lifetime, InetSocketAddress("127.0.0.1", 0)),
                                           InetSocketAddress(url.host, url.portNotNull))
    val client = TurnClient(lifetime, socket, args[1], args[2], short, short)
    runBlocking {
      val allocation = client.allocate()
      println("relayed address: ${allocation.relayedAddress}, lifetime ${allocation.grantedLifetime}")
      client.createPermission(peer)
      client.channelBind('\u4000', peer)
      val channel = socket.peersByChannel.getValue('\u4000')
      println("permission for ${peer.address}; channel 0x4000 to $peer: ${channel.state.value}")
      allocation.expiresAt.change.advise(lifetime) { println("allocation refreshed: lifetime ${allocation.grantedLifetime}") }
      channel.expiresAt.change.advise(lifetime) { println("channel 0x4000 refreshed: lifetime $short") }
      delay(short * 3)
    }
  }
  catch (e: TurnError) {
    println("TURN error: ${e.message}")
  }
  finally {
    lifetime.terminate()
  }
}
