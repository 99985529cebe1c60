/*
 * Checks FollowMeManager's record of who follows whom, on the UI thread. Following someone who
 * already follows a third user is expected to be retargeted to that third user, and the follower
 * is told through its own protocol model. Ending a user's lifetime is expected to remove that user
 * and every follow aimed at it. The second test checks that colour buckets never repeat while free
 * ones remain, and that following by an unknown client fails.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRetarget
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rdserver.core.protocolModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FollowMeManagerTest {
  @Test
  fun `following a follower is retargeted and a leaving user drops its followers`() {
    application.loadPlugin("META-INF/plugin.xml")
    application.invokeAndWait {
      val project = Project("follow-test").open()
      val manager = FollowMeManager.getInstance(project)
      val (a, b, c) = listOf("a", "b", "c").map { ClientId("follow-test-$it") }
      val told = ArrayList<RdUserFollowingRetarget>()
      // The retarget notice for client a is expected on the UserModel extension of a's project
      // session, so that extension is created here and advised.
      ClientSessionsManager.openAppSession(a).openProjectSession(project).protocolModel
        .getOrCreateExtension(UserModel::class.java) { UserModel() }.followingRetarget.advise(project.lifetime) { told.add(it) }
      // Each user gets its own nested lifetime, so one user can be ended alone.
      val stays = listOf(a, b, c).map { id -> project.lifetime.createNested().also { manager.registerUser(it, id, id.value) } }

      manager.registerFollower(b, c)
      // Worked case: b already follows c, so a following b should end up following c. Exactly one
      // retarget, from b to c, is sent to a.
      manager.registerFollower(a, b)
      assertEquals(mapOf(b to c, a to c), manager.followers.toMap())
      assertEquals(listOf(RdUserFollowingRetarget(manager.getUser(b), manager.getUser(c))), told)

      stays[2].terminate()
      assertEquals(emptyMap<ClientId, ClientId>(), manager.followers.toMap())
      // The local user is expected first, since the manager registers it before the test's users,
      // and c is gone.
      assertEquals(listOf(ClientId.localId, a, b), manager.users.keys.toList())
      project.close()
    }
  }

  @Test
  fun `colour buckets stay distinct while free ones exist, unknown followers are refused`() {
    application.loadPlugin("META-INF/plugin.xml")
    application.invokeAndWait {
      val project = Project("colours-test").open()
      val manager = FollowMeManager.getInstance(project)
      (1 until CodeWithMeColors.COLOR_BUCKETS).forEach { manager.registerUser(project.lifetime, ClientId("guest-$it"), "guest") }
      assertEquals(CodeWithMeColors.COLOR_BUCKETS, manager.users.values.map { it.colorBucket }.toSet().size)
      assertThrows<IllegalStateException> { manager.registerFollower(ClientId("nobody"), ClientId.localId) }
      project.close()
    }
  }
}
