/*
 * The project service that keeps the users of a session as reactive maps, sets and properties.
 * Subclasses fill the followers, the lead and the session flag and implement the following
 * actions. registerUser adds a user and its ConnectableUser for a given lifetime and makes it me
 * when its client id equals myClientId, so myClientId has to be set before the matching user is
 * registered.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.IViewableSet
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.ViewableSet

/**
 * The users of the project's session as this side sees them: who is there, who follows me, whom I follow.
 */
abstract class UserManager(val project: Project) {
  companion object {
    /**
     * The concrete subclass comes from the service registration.
     */
    fun getInstance(project: Project): UserManager = project.service()
  }

  /**
   * A child of the project lifetime, so it ends when the project's lifetime does.
   */
  val serviceLifetime: Lifetime = project.lifetime.createNested()

  /**
   * When a subclass returns false, createUserActions offers no actions.
   */
  open val cwmActionsAllowed: Boolean
    get() = true

  // the client this side works for: its user is `me`
  var myClientId: ClientId = ClientId.localId

  /**
   * Mutable behind the read-only views.
   */
  private val myUsers = ViewableMap<RdUserId, RdUserModel>()
  val users: IViewableMap<RdUserId, RdUserModel> get() = myUsers

  private val myConnectableUsers = ViewableMap<RdUserId, ConnectableUser>()
  val connectableUsers: IViewableMap<RdUserId, ConnectableUser> get() = myConnectableUsers

  // the users following me
  val followersList = ViewableSet<RdUserModel>()
  val followers: IViewableSet<RdUserModel> get() = followersList

  // the user I follow
  val leadProperty = Property<RdUserModel?>(null)
  val lead: IPropertyView<RdUserModel?> get() = leadProperty
  var recentLead: Property<RdUserModel?> = Property(null)

  private val meProperty = Property<RdUserModel?>(null)
  val me: IPropertyView<RdUserModel?> get() = meProperty

  val sessionEnabledProperty = Property(false)
  val sessionEnabled: IPropertyView<Boolean> get() = sessionEnabledProperty

  // Adds the user for the lifetime; the user of this side's client becomes `me`.
  fun registerUser(lifetime: Lifetime, user: RdUserModel) {
    // Both maps are keyed by user id; registering the same id again replaces the entries.
    myUsers[user.userId] = user
    // Each user starts out connected.
    myConnectableUsers[user.userId] = ConnectableUser(user, Property(true))
    // Computed once at registration; a later change to myClientId does not change it.
    val mine = user.userId.clientIdValue == myClientId.value
    if (mine) meProperty.value = user
    lifetime.onTermination {
      // Removes the entries only if they still hold this user, so a newer registration under the
      // same id survives when the older lifetime ends.
      if (myUsers[user.userId] == user) {
        myUsers.remove(user.userId)
        myConnectableUsers.remove(user.userId)
      }
      if (mine && meProperty.value == user) meProperty.value = null
    }
  }

  abstract fun jumpTo(user: RdUserModel)
  abstract fun startFollowing(user: RdUserModel)
  abstract fun stopFollowing()
  abstract fun requestFollowing(user: RdUserModel, force: Boolean)
  abstract fun requestStopFollowing(user: RdUserModel)
  abstract fun getUserById(id: RdUserId): RdUserModel?
  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

  // What I can do with another user: follow them or jump to them.
  open fun createUserActions(user: RdUserModel): List<AnAction> {
    // No actions for my own user or when actions are not allowed.
    if (!cwmActionsAllowed || user == me.value) return emptyList()
    return listOf(userAction("Follow ${user.name}") { startFollowing(user) },
                  userAction("Jump to ${user.name}") { jumpTo(user) })
  }

  private fun userAction(text: String, run: () -> Unit) = object : AnAction(text) {
    override fun actionPerformed(e: AnActionEvent) = run()
  }
}
