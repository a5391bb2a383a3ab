/*
 * Sends group actions to the server one at a time through a single channel and applies each reply
 * to the group list, the history, PendingInvites and the chat cards. run() queues the call and its
 * then-step, and load() replaces the whole list. receive() handles events pushed by the system and
 * often ends by queueing load(), so the list follows each change in the order it arrived.
 */
package club.sydelix.shared

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * This peer's groups on the default system: creating them, invitations (they arrive as a card in
 * the chat with the inviter), members, the about text, leaving and deleting. Every change is
 * recorded in the history; invitees who have not joined yet are kept in [PendingInvites].
 */
object GroupManager {
    private const val TAG = "Groups"
    /**
     * Server calls run on the IO dispatcher, each off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _groups = MutableStateFlow<List<PeersApi.GroupProfile>>(emptyList())
    val groups: StateFlow<List<PeersApi.GroupProfile>> = _groups
    /**
     * There is no replay, so an id emitted while nobody collects is lost. Up to 16 unread ids wait
     * for slow collectors before tryEmit drops one.
     */
    private val _membersChanged = MutableSharedFlow<Int>(extraBufferCapacity = 16)
    /** The id of a group whose members changed. */
    val membersChanged: Flow<Int> = _membersChanged

    private fun me() = PeersClubSystems.myIdFor(null)
    private fun body(groupId: Int) = JSONObject().put("uuid", me()).put("group_id", groupId)
    /**
     * Returns "" for an unknown group. delete() and leave() read it before the call, because
     * gone() removes the group afterwards.
     */
    private fun nameOf(groupId: Int) = _groups.value.firstOrNull { it.id == groupId }?.name.orEmpty()

    /**
     * Each event gets a fresh random id and the current time, under the group key of the default
     * system.
     */
    private fun history(kind: HistoryKind, groupId: Int, name: String) = HistoryStore.add(
        HistoryEvent(UUID.randomUUID().toString(), ChatManager.groupKey(groupId, null), name, kind, System.currentTimeMillis(), groupId)
    )

    /** Server calls, one after another, so a list fetched earlier never overwrites what a later call changed. */
    private val calls = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    init {
        // A single consumer runs the queued calls strictly in the order they were sent.
        scope.launch { for (c in calls) c() }
    }

    private fun run(action: String, json: JSONObject, then: (JSONObject) -> Unit = {}) {
        calls.trySend {
            // then runs only when the call succeeds. mapCatching also catches errors thrown inside
            // then, such as a missing JSON field, so they are logged with the action name too.
            PeersApi.call(action, json).mapCatching(then).onFailure { Log.w(TAG, "$action: ${it.message}") }
        }
    }

    /** Reads this peer's groups from the system. */
    fun load() = run("group_list", JSONObject().put("uuid", me())) { r ->
        val a = r.getJSONArray("groups")
        // Replaces the whole list with the server's copy; it is queued behind any earlier call.
        _groups.value = (0 until a.length()).map { group(a.getJSONObject(it)) }
    }

    private fun group(o: JSONObject) = PeersApi.GroupProfile(
        o.getInt("id"), o.getString("name"), o.optString("image_base64").ifEmpty { null }, o.optString("admin_uuid"), o.optString("about_us"),
    )

    /** Creates group [name] with this peer as admin, invites [memberIds] and passes the new id on. */
    fun create(name: String, memberIds: List<String>, onCreated: (Int) -> Unit) =
        run("group_create", JSONObject().put("uuid", me()).put("name", name).put("members", JSONArray(memberIds))) { r ->
            val id = r.getInt("group_id")
            history(HistoryKind.GROUP_CREATED, id, name)
            // Invitees are looked up among the friends; an unknown id becomes a profile that uses
            // the id as its name.
            PendingInvites.add(id, null, memberIds.map { m -> FriendManager.friends.value.firstOrNull { it.uuid == m } ?: PeersApi.PeerProfile(m, m) })
            // This load is queued behind the current call, so onCreated runs before the list is
            // read again.
            load()
            onCreated(id)
        }

    /** Joins group [groupId]; its card leaves the chat with the inviter. */
    fun acceptInvite(inviterId: String, inviterName: String, groupId: Int, groupName: String) =
        run("group_accept", body(groupId)) { r ->
            ChatManager.inviteCard(inviterId, inviterName, groupId, groupName, show = false)
            history(HistoryKind.GROUP_JOINED, groupId, groupName)
            // Any old entry for the group is dropped and the server's copy is appended at the end.
            _groups.update { list -> list.filter { it.id != groupId } + group(r.getJSONObject("group")) }
        }

    fun rejectInvite(inviterId: String, groupId: Int, groupName: String) =
        run("group_reject", body(groupId)) { ChatManager.inviteCard(inviterId, "", groupId, groupName, show = false) }

    fun inviteMore(groupId: Int, groupName: String, people: List<PeersApi.PeerProfile>) =
        run("group_invite", body(groupId).put("members", JSONArray(people.map { it.uuid }))) {
            PendingInvites.add(groupId, null, people)
            history(HistoryKind.GROUP_INVITED, groupId, groupName)
            _membersChanged.tryEmit(groupId)
        }

    /** Takes back the open invitation of [uuid] to group [groupId]; [PendingInvites.remove] calls it. */
    internal fun revokeInvite(groupId: Int, uuid: String) = run("group_revoke_invite", body(groupId).put("member", uuid))

    /**
     * The same action as inviteMore, but it records no history and adds nothing to PendingInvites.
     */
    fun resendInvite(profile: PeersApi.GroupProfile, uuid: String) =
        run("group_invite", body(profile.id).put("members", JSONArray(listOf(uuid))))

    fun updateAbout(groupId: Int, text: String) =
        run("group_update_about", body(groupId).put("about", text)) { r ->
            _groups.update { list -> list.map { if (it.id == groupId) group(r.getJSONObject("group")) else it } }
        }

    fun removeMember(groupId: Int, groupName: String, uuid: String, memberName: String) =
        run("group_remove_member", body(groupId).put("member", uuid)) {
            history(HistoryKind.GROUP_MEMBER_REMOVED, groupId, groupName)
            ChatManager.system(ChatManager.groupKey(groupId, null), "$memberName was removed")
            _membersChanged.tryEmit(groupId)
        }

    fun delete(groupId: Int) {
        val name = nameOf(groupId)
        run("group_delete", body(groupId)) { gone(groupId, name, HistoryKind.GROUP_DELETED) }
    }

    fun leave(groupId: Int) {
        val name = nameOf(groupId)
        run("group_leave", body(groupId)) { gone(groupId, name, HistoryKind.GROUP_LEFT) }
    }

    private fun gone(groupId: Int, name: String, kind: HistoryKind) {
        _groups.update { list -> list.filter { it.id != groupId } }
        history(kind, groupId, name)
        ChatManager.groupGone(groupId)
        // Only a deleted group loses its chat history; leaving or being removed keeps it.
        if (kind == HistoryKind.GROUP_DELETED) ChatManager.clearGroupHistory(groupId, name)
    }

    /** A group event pushed by the system. */
    internal fun receive(j: JSONObject) {
        // optInt yields 0 and optString yields "" when a field is missing.
        val groupId = j.optInt("group_id")
        val groupName = j.optString("group_name")
        val from = j.optString("from")
        when (j.optString("type")) {
            "GROUP_INVITE" -> {
                ChatManager.inviteArrived(from, j.optString("from_name"), groupId, groupName)
                history(HistoryKind.GROUP_INVITE_RECEIVED, groupId, groupName)
            }
            "GROUP_MEMBERS_CHANGED" -> {
                val key = ChatManager.groupKey(groupId, null)
                if (j.has("joined")) {
                    // The member who joined is removed from the pending invitees before the chat
                    // notice.
                    PendingInvites.prune(groupId, null, setOf(j.getString("joined")))
                    ChatManager.system(key, "${j.optString("from_name")} joined")
                }
                // A leave notice appears only when the leaver is the sender himself; a removal
                // done by someone else posts nothing here.
                if (j.has("left") && j.getString("left") == from) ChatManager.system(key, "${j.optString("from_name")} left")
                _membersChanged.tryEmit(groupId)
                load()
            }
            "GROUP_UPDATED" -> load()
            "GROUP_REMOVED" -> gone(groupId, groupName, HistoryKind.GROUP_REMOVED_ME)
            "GROUP_DELETED" -> gone(groupId, groupName, HistoryKind.GROUP_DELETED)
        }
    }
}
