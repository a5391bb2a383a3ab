package club.sydelix.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector

import club.sydelix.shared.CallManager
import club.sydelix.shared.ChatManager
import club.sydelix.shared.ChatMessage
import club.sydelix.shared.ChatStore
import club.sydelix.shared.Engine
import club.sydelix.shared.FriendManager
import club.sydelix.shared.GroupCallManager
import club.sydelix.shared.GroupCallSession
import club.sydelix.shared.GroupManager
import club.sydelix.shared.HistoryEvent
import club.sydelix.shared.HistoryKind
import club.sydelix.shared.HistoryStore
import club.sydelix.shared.Identity
import club.sydelix.shared.IncomingGroupCall
import club.sydelix.shared.PeersApi
import club.sydelix.shared.Wording

import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.awt.image.BufferedImage
import java.util.Base64
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * App UI state + thin access to the shared Peers engine.
 * Live mode is active whenever a profile is stored; otherwise the UI
 * stays in the unlinked/demo setup.
 */
object UiState {

    /**
     * SupervisorJob keeps one failing child (a document load, a report upload) from cancelling the
     * whole scope and every later launch. Dispatchers.Main keeps all Compose state writes on the
     * UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal var mirrors: Job? = null

    // ---- Navigation ----------------------------------------------------

    /** Whether a profile has been created yet (decides unlinked vs live). */
    var hasIdentity by mutableStateOf(false)

    /** Currently shown top-level screen. */
    var screen by mutableStateOf(Screen.FRIENDS)

    /** Non-null while a chat is open. */
    var activeChat by mutableStateOf<ChatTarget?>(null)

    var listView by mutableStateOf(true)
    var friendsSearch by mutableStateOf("")
    var friendsGroupsOnly by mutableStateOf(false)
    /** The Friends screen's names for the two above. */
    var search by this::friendsSearch
    var groupsOnly by this::friendsGroupsOnly
    var friendsLoaded by mutableStateOf(false)

    /** Transient popup text and optional icon. */
    var toast by mutableStateOf<String?>(null)
    var toastIcon by mutableStateOf<ImageVector?>(null)

    /** Incoming first message held until accepted. */
    var incoming by mutableStateOf<IncomingRequest?>(null)

    /** App-level modal dialog. */
    var dialog by mutableStateOf<Dialog?>(null)

    /** Screen to return to from Settings. */
    var screenBeforeSettings = Screen.FRIENDS

    /** Bumped when the theme changes so theme-token reads recompose. */
    var themeVersion by mutableStateOf(0)

    /** Bumped whenever the own profile (name or photo) changes. */
    var profileVersion by mutableStateOf(0)

    /** Cached "Use 'friend' instead of 'peer'" toggle (drives Wording). */
    var useFriendWording by mutableStateOf(false)

    /** Mirrors of the Settings toggles. */
    var audioBeforeVideo by mutableStateOf(false)
    /**
     * 1 = audio call, 2 = video call, 3 = profile dialog, and any other value opens the chat; see
     * friendNameAction.
     */
    var nameTapAction by mutableStateOf(0)
    var singleCardView by mutableStateOf(false)

    // ---- In-chat interactions (reply / edit) --------------------------

    /** Message being replied to in the open chat (demo mode). */
    var replyDraft by mutableStateOf<UiMessage?>(null)
    /** Message being edited in the open chat. */
    var editing by mutableStateOf<UiMessage?>(null)
    /** Raw engine messages for the open chat, for Reply/Edit operations. */
    internal var raw: Map<String, ChatMessage> = emptyMap()

    // ---- Call state mirrors (engine → Compose) --------------------------

    val pendingRequests = mutableStateListOf<IncomingRequest>()
    var outgoingCall by mutableStateOf<CallItem?>(null)
    var incomingCall by mutableStateOf<CallItem?>(null)
    var activeCall by mutableStateOf<CallItem?>(null)
    var callMuted by mutableStateOf(false)
    /** Call page shrunk to its mini-window (call keeps running). */
    var callMinimized by mutableStateOf(false)
    /** Our own camera is on for the active call. */
    var callCameraOn by mutableStateOf(false)
    /** The remote peer's camera is on for the active call. */
    var callRemoteCameraOn by mutableStateOf(false)
    /** The remote peer muted their microphone. */
    var callRemoteMuted by mutableStateOf(false)
    /** We're on hold. */
    var callOnHold by mutableStateOf(false)
    /** The remote peer is on hold. */
    var callRemoteOnHold by mutableStateOf(false)
    /** libwebrtc VideoTracks for the call page to render. */
    var localVideo by mutableStateOf<dev.onvoid.webrtc.media.video.VideoTrack?>(null)
    var remoteVideo by mutableStateOf<dev.onvoid.webrtc.media.video.VideoTrack?>(null)

    /** Group call mirrors, kept apart from the 1:1 call state. */
    var groupSession by mutableStateOf<GroupCallSession?>(null)
    var groupIncoming by mutableStateOf<IncomingGroupCall?>(null)
    var groupParticipants by mutableStateOf<List<String>>(emptyList())
    var groupConnected by mutableStateOf<Set<String>>(emptySet())
    /** Remote camera tracks (participantId → track). */
    var groupRemoteVideos by mutableStateOf<Map<String, dev.onvoid.webrtc.media.video.VideoTrack>>(emptyMap())

    /**
     * Our own camera track + the `peerId → display name` /
     * `peerId → image URL` maps for naming / avataring remote group-call tiles.
     */
    var groupLocalVideo by mutableStateOf<dev.onvoid.webrtc.media.video.VideoTrack?>(null)
    var groupMemberNames by mutableStateOf<Map<String, String>>(emptyMap())
    var groupMemberImages by mutableStateOf<Map<String, String>>(emptyMap())
    var groupMuted by mutableStateOf(false)
    var groupMinimized by mutableStateOf(false)
    /** Our own camera is on for the active group call. */
    var groupCameraOn by mutableStateOf(false)
    /** Remote group-call participants' camera-on flags. */
    var groupRemoteCameras by mutableStateOf<Map<String, Boolean>>(emptyMap())
    /** Remote group-call participants who muted their microphone. */
    var groupRemoteMuted by mutableStateOf<Set<String>>(emptySet())

    // ---- Friends / groups ----------------------------------------------

    /** Friends shown by the Compose list. */
    val friends = mutableStateListOf<FriendItem>()
    /** Groups shown by the Compose list. */
    val groups = mutableStateListOf<GroupItem>()
    /** Messages per chat key. */
    internal val transcripts = mutableStateMapOf<String, List<UiMessage>>()

    /**
     * Holds the pending hide for the current toast so a newer toast can cancel it.
     */
    private var toastJob: Job? = null

    // ---- Derived -------------------------------------------------------

    val callInProgress: Boolean
        get() = outgoingCall != null || incomingCall != null || activeCall != null ||
            groupSession != null || groupIncoming != null

    /**
     * Sharing follows the stored profile, not hasIdentity; demo mode sets hasIdentity but still
     * cannot share.
     */
    val canShare: Boolean get() = live

    /**
     * Read on every access, so it changes as soon as Identity stores or clears a profile. Demo
     * mode never stores one, so there it stays false.
     */
    internal val live: Boolean get() = Identity.hasProfile()

    // ---- Lifecycle -----------------------------------------------------

    /** Open Settings (or close back to where we came from if already open). */
    fun toggleSettings() {
        if (screen == Screen.SETTINGS) leaveSettings()
        else { screenBeforeSettings = screen; screen = Screen.SETTINGS }
    }

    /** Leave Settings, returning to the screen we came from (default Friends). */
    fun leaveSettings() {
        // screenBeforeSettings could itself be Settings; falling back to Friends keeps the toggle
        // from getting stuck on Settings.
        screen = if (screenBeforeSettings == Screen.SETTINGS) Screen.FRIENDS else screenBeforeSettings
    }

    /** Load local state and, if linked, start the engine + mirror it into Compose. */
    fun start() {
        hasIdentity = Identity.hasProfile()
        // Pushes the same flag into the shared flow so engine-side observers agree with the UI.
        Identity.hasProfileFlow.value = hasIdentity
        listView = Identity.friendsListView()
        audioBeforeVideo = Identity.audioBeforeVideo()
        nameTapAction = Identity.friendNameTapAction()
        singleCardView = Identity.singleCardView()
        useFriendWording = Wording.useFriend
        // Without a stored profile the engine is never started and nothing is mirrored; the UI
        // stays in unlinked/demo mode.
        if (hasIdentity) {
            Engine.start()
            mirrorEngine()
        }
        BrandTheme.refresh()
    }

    /** Called right after a profile becomes available. */
    fun identityArrived() {
        hasIdentity = true
        Identity.hasProfileFlow.value = true
        friendsLoaded = false
        listView = Identity.friendsListView()
        audioBeforeVideo = Identity.audioBeforeVideo()
        nameTapAction = Identity.friendNameTapAction()
        singleCardView = Identity.singleCardView()
        useFriendWording = Wording.useFriend
        Engine.start()
        mirrorEngine()
        BrandTheme.refresh()
    }

    /** Copies engine state into the Compose state above, replacing any earlier mirror job. */
    private fun mirrorEngine() {
        // start() and identityArrived() can both reach here; cancelling first keeps two sets of
        // collectors from writing the same state.
        mirrors?.cancel()
        mirrors = scope.launch {
            // Each mirror suspends for as long as its flow emits, so each runs in its own child.
            // Chat.
            launch { mirrorActiveChat() }
            launch { mirrorActiveChatEditing() }
            launch { mirrorChatMessages() }
            launch { incomingChatLoop() }
            launch { collectNotices() }
            // In live mode the reply draft lives in ChatManager. This collector is the only path
            // that sets replyDraft, converted to the UI model.
            launch { mirrorReplyDraft() }
            // Friends and groups.
            launch { mirrorFriends() }
            launch { collectGroups() }
            launch { collectFriendsLoaded() }
            launch { mirrorIncomingChatRequests() }
            // 1:1 calls.
            launch { outgoingCallLoop() }
            launch { incomingCallLoop() }
            launch { activeCallLoop() }
            launch { collectMuted() }
            launch { collectCameraOn() }
            launch { collectRemoteCameraOn() }
            launch { collectRemoteMuted() }
            launch { collectOnHold() }
            launch { collectRemoteOnHold() }
            launch { collectLocalVideo() }
            launch { collectRemoteVideo() }
            launch { collectMinimized() }
            // Group calls.
            launch { collectSession() }
            launch { mirrorEngineIncoming() }
            launch { mirrorEngineParticipants() }
            launch { mirrorEngineConnected() }
            launch { mirrorEngineRemoteVideos() }
            launch { mirrorEngineLocalVideo() }
            launch { mirrorEngineMemberNames() }
            launch { mirrorEngineMemberImages() }
            launch { mirrorEngineMuted() }
            launch { collectRemoteCameras() }
            launch { collectGroupCameraOn() }
            launch { collectGroupRemoteMuted() }
            launch { mirrorMinimizedState() }
            // Systems, wording and theme.
            launch { watchThemeVersion() }
            launch { defaultChangedLoop() }
            // After a switch of system the engine reloads the friends from there; the mirror of
            // loadedOnce starts over, so the new load shows however fast it came.
            launch { club.sydelix.shared.PeersClubSystems.defaultChanged.collectLatest { FriendsReloadCollector.emit(it); collectFriendsLoaded() } }
            launch { identityProfileLoop() }
            launch { useFriendWordingLoop() }
        }
    }

    internal fun toUi(m: ChatMessage): UiMessage = UiMessage(
        m.id, m.text, m.mine, m.at, m.system, m.alert,
        m.senderName, m.senderCode, m.imageBase64, m.sent, m.read, m.edited,
        m.reaction, m.peerReaction, m.groupReactions, m.friendRequest, m.groupInvite,
        m.groupId, m.groupName, m.quotedAuthorName, m.quotedText, m.quotedForward,
        m.quotedImageBase64, m.docId, m.docName, m.docSize, m.videoId, m.pollId,
        m.audioBase64, m.audioDuration, m.latitude, m.longitude, m.liveUntil,
        m.locationEnded, m.contactName, m.pending
    )

    // ---- Message actions -----------------------------------------------

    fun reply(m: UiMessage) {
        // Live mode stores the raw engine message. If the id is not in raw (a different chat), the
        // draft becomes null.
        if (live) ChatManager.replyDraft.value = raw[m.id] else replyDraft = m
    }

    fun cancelReply() {
        if (live) ChatManager.replyDraft.value = null else replyDraft = null
    }

    /** Only own messages can be edited. */
    fun edit(m: UiMessage) {
        if (m.mine) editing = m
    }

    fun commitEdit(text: String) {
        // A second commit with nothing being edited does nothing.
        val m = editing ?: return
        // Edit mode is cleared before the engine call, so it ends even when the message is no
        // longer in raw and nothing is sent.
        editing = null
        raw[m.id]?.let { ChatManager.editMessage(it, text) }
    }

    fun delete(m: UiMessage) {
        raw[m.id]?.let { ChatManager.deleteMessage(it) }
    }

    fun react(m: UiMessage, emoji: String) {
        raw[m.id]?.let { ChatManager.setReaction(it, emoji) }
    }

    fun forward(m: UiMessage, targets: List<String>, added: String) {
        raw[m.id]?.let { ChatManager.forwardMessage(it, targets, added) }
    }

    /** Copy a message to the clipboard: photo, document, video or plain text. */
    fun copy(m: UiMessage) {
        // Every branch ends with one toast; failures show the branch-specific text.
        fun done(ok: Boolean, failed: String) = showToast(if (ok) "Copied" else failed)

        val decoder = Base64.getDecoder()
        // Poll messages never take the photo, document or video branches. A photo that fails to
        // decode falls through to the later branches.
        val image: BufferedImage? = if (m.pollId == null) m.imageBase64?.let { Media.decodeImage(it) } else null
        if (image != null) {
            done(Media.copyImageToClipboard(image), "Could not copy the photo")
        } else if (m.pollId == null && m.docId != null && !m.pending) {
            scope.launch {
                val b64 = ChatManager.loadDocument(m.docId)
                // A missing document name is passed on as an empty file name.
                done(b64 != null && Media.copyFileToClipboard(decoder.decode(b64), m.docName ?: ""),
                    "Could not copy the document")
            }
        } else if (m.pollId == null && m.videoId != null && m.videoId != "pending") {
            scope.launch {
                val b64 = ChatManager.loadVideo(m.videoId)
                done(b64 != null && Media.copyFileToClipboard(decoder.decode(b64), "video.mp4"),
                    "Could not copy the video")
            }
        } else {
            // Clipboard errors are swallowed, and "Copied" is shown either way.
            runCatching {
                Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(m.text), null)
            }
            showToast("Copied")
        }
    }

    /** The toast that ends a copy: "Copied", or the branch's failure text. */
    internal fun copyDone(ok: Boolean, failed: String) = showToast(if (ok) "Copied" else failed)

    fun saveMedia(m: UiMessage) {
        scope.launch { club.sydelix.desktop.saveMedia(m) }
    }

    fun sendImages(images: List<String>, caption: String = "") {
        if (live) ChatManager.sendImages(images, caption)
    }

    fun sendDocument(b64: String, name: String, size: Int) {
        if (live) ChatManager.sendDocument(b64, name, size)
    }

    /** Send several images to one chat; only the first carries the caption. */
    fun sendImagesTo(key: String, images: List<String>, caption: String) {
        if (!live) return
        // Each image goes out as its own share. With 3 images and caption "hi", the captions sent
        // are "hi", "", "".
        images.forEachIndexed { i, b64 ->
            ChatManager.shareImage(listOf(key), b64, if (i == 0) caption else "")
        }
    }

    fun shareImage(targets: List<String>, b64: String, caption: String) {
        if (live) ChatManager.shareImage(targets, b64, caption)
    }

    fun shareVideo(targets: List<String>, b64: String, cover: String, caption: String) {
        if (live) ChatManager.shareVideo(targets, b64, cover, caption)
    }

    fun shareDocument(targets: List<String>, b64: String, name: String, size: Int, caption: String) {
        if (live) ChatManager.shareDocument(targets, b64, name, size, caption)
    }

    /** Show a toast, replacing any earlier one and its pending hide. */
    fun showToast(text: String, icon: ImageVector? = null) {
        toast = text
        toastIcon = icon
        // Cancelling the earlier hide keeps it from clearing this newer toast early. Each toast
        // stays 2000 ms after its last showToast.
        toastJob?.cancel()
        toastJob = scope.launch {
            delay(2000)
            toast = null
            toastIcon = null
        }
    }

    /** On-demand refresh: ask the engine for fresh data. */
    fun refresh() {
        if (!live) return
        FriendManager.refresh()
        GroupManager.load()
    }

    fun messages(key: String): List<UiMessage> = transcripts[key].orEmpty()

    fun openChat(target: ChatTarget) {
        if (live) {
            if (target.groupId != null) {
                // Group chats are opened by group id; the system id is derived from the chat key.
                ChatManager.startGroupChat(target.groupId, target.name, ChatManager.groupSystemIdFrom(target.key))
            } else {
                ChatManager.startChat(target.key, target.name)
            }
            // In live mode activeChat and unread counts come from the engine, so the demo
            // bookkeeping below is skipped.
            return
        }
        activeChat = target
        // Demo mode: opening a chat clears its unread count on the list item.
        val friendIdx = friends.indexOfFirst { it.id == target.key }
        if (friendIdx >= 0) {
            friends[friendIdx] = friends[friendIdx].copy(unread = 0)
        }
        // Demo group chat keys are "group-<id>", so group 7 matches key "group-7".
        val groupIdx = groups.indexOfFirst { "group-${it.id}" == target.key }
        if (groupIdx >= 0) {
            groups[groupIdx] = groups[groupIdx].copy(unread = 0)
        }
    }

    fun closeChat() {
        if (live) ChatManager.closeChat() else activeChat = null
    }

    fun send(key: String, text: String) {
        if (live) {
            ChatManager.sendMessage(text)
            return
        }
        val msg = UiMessage(id = UUID.randomUUID().toString(), text = text, mine = true,
            at = System.currentTimeMillis(), sent = true)
        // Builds a new list and replaces the map entry instead of mutating it; only the
        // replacement is seen by the state map, so the open chat recomposes.
        transcripts[key] = messages(key) + msg
    }

    // ---- Calls -------------------------------------------------------------

    /** Start a 1:1 call to [peerId] (audio or video). */
    fun startCall(peerId: String, name: String, video: Boolean) {
        if (!live) { showToast("Calls need a linked identity"); return }
        CallManager.startCall(peerId, name, video)
    }

    /** Hide/restore the in-call page (both 1:1 and group share the flag). */
    fun minimizeCall(minimized: Boolean) { CallManager.minimized.value = minimized; GroupCallManager.minimized.value = minimized }

    /** Add friends to the active call; shows the error if one comes back. */
    fun addToCall(ids: List<String>) {
        // Ids that are not known friends are dropped. If none match, nothing is called and no
        // toast is shown.
        val people = FriendManager.friends.value.filter { it.uuid in ids }
        if (people.isEmpty()) return
        // An active group session takes the add; otherwise it goes to the 1:1 call. A non-null
        // result is an error text shown as a toast.
        val err = if (groupSession != null) GroupCallManager.addParticipants(people, emptySet()) else CallManager.addParticipants(people)
        if (err != null) showToast(err)
    }

    /** Start a group call via the shared engine. */
    fun startGroupCall(groupId: Int, name: String, video: Boolean) {
        if (!live) { showToast("Calls need a linked identity"); return }
        // Refuses while any 1:1 or group call is outgoing, ringing or active.
        if (callInProgress) { showToast("You are already in a call"); return }
        GroupCallManager.start(groupId, name, video)
    }

    /** Which action a friend-name tap performs, per the Settings cycle. */
    fun friendNameAction(f: FriendItem) {
        when (nameTapAction) {
            1 -> startCall(f.id, f.name, video = false)
            2 -> startCall(f.id, f.name, video = true)
            3 -> dialog = Dialog.Profile(f.id)
            else -> openChat(ChatTarget(key = f.id, name = f.name))
        }
    }

    // ---- Requests ----------------------------------------------------------

    fun acceptIncoming() {
        ChatManager.acceptIncoming()
    }

    fun rejectIncoming() {
        ChatManager.rejectIncoming()
    }

    fun acceptFriendRequest(peerId: String, name: String) {
        FriendManager.acceptChatRequest(peerId, name)
    }

    fun declineFriendRequest(peerId: String, name: String) {
        FriendManager.declineChatRequest(peerId, name)
    }

    fun blockFriendRequest(peerId: String, name: String, permanent: Boolean) {
        FriendManager.blockChatRequest(peerId, name, permanent)
    }

    // ---- Group invites -----------------------------------------------------

    fun acceptGroupInvite(inviterId: String, inviterName: String, groupId: Int, groupName: String) {
        GroupManager.acceptInvite(inviterId, inviterName, groupId, groupName)
    }

    fun rejectGroupInvite(inviterId: String, groupId: Int, groupName: String) {
        GroupManager.rejectInvite(inviterId, groupId, groupName)
    }
    // ---- Report / block / me ---------------------------------------------

    fun reportPeer(peerId: String, reason: String) {
        // The thank-you toast is shown before the request is sent; the top-level reportPeer
        // (ReportPeer.kt) replaces it with an error toast if the upload fails.
        showToast("Thank you \u2014 your report has been received and will be reviewed")
        scope.launch { club.sydelix.desktop.reportPeer(peerId, reason) }
    }

    /** Stop the engine and wipe all local state. */
    fun unlink() {
        // Stops the engine and its mirrors before wiping the stores, so nothing writes fresh data
        // into them mid-clear.
        Engine.stop()
        mirrors?.cancel()
        ChatStore.clearAll()
        Identity.clearAll()
        Identity.hasProfileFlow.value = false
        friends.clear()
        groups.clear()
        transcripts.clear()
        pendingRequests.clear()
        activeChat = null
        dialog = null
        screen = Screen.FRIENDS
        hasIdentity = false
        friendsLoaded = false
    }

    /** Delete this account through DeleteMe.kt; [onDone] gets null on success, else the error. */
    fun deleteMe(onDone: (String?) -> Unit) {
        // The peer id is read before launching, while the profile is still present.
        val me = Identity.peerId()
        scope.launch { club.sydelix.desktop.deleteMe(me, onDone) }
    }

    /** Fill the UI with sample friends, groups, chats and history. */
    fun loadDemo() {
        // Demo timestamps are offsets from now: 86400000 ms = 1 day and 3600000 ms = 1 hour, so m1
        // is 25 hours old.
        val now = System.currentTimeMillis()
        friends.clear()
        groups.clear()
        transcripts.clear()
        friends.add(FriendItem("f-anna", "Anna", "Cycling, coffee and good conversations.", null, true, 2))
        friends.add(FriendItem("f-bram", "Bram", "Photographer. Ask me about Lisbon."))
        friends.add(FriendItem("f-chen", "Chen Wei", "Chess player looking for opponents.", null, true))
        friends.add(FriendItem("f-dani", "Dani\u00eblle van der Berg", ""))
        groups.add(GroupItem(7, "Cycling club", null, true, 1))
        groups.add(GroupItem(9, "Chess Thursday"))
        transcripts["f-anna"] = listOf(
            UiMessage("m1", "Hi! Are you coming to the ride on Sunday?", false, now - 86400000L - 3600000L),
            UiMessage("m2", "Yes \u2014 9:00 at the bridge?", true, now - 86400000L - 3000000L, sent = true, read = true),
            UiMessage("m3", "Perfect. I'll bring the route.", false, now - 7200000L),
            UiMessage("m4", "See you there \ud83d\udeb4", false, now - 3600000L)
        )
        // Key "group-7" matches GroupItem 7 through the "group-<id>" rule in openChat.
        transcripts["group-7"] = listOf(
            UiMessage("g1", "Route for Sunday is 62 km, coffee stop at km 35.", false, now - 5400000L,
                senderName = "Anna", senderCode = "ANNA01"),
            UiMessage("g2", "Sounds good!", true, now - 5000000L, sent = true),
            UiMessage("g3", "I'll join from km 20.", false, now - 1800000L,
                senderName = "Bram", senderCode = "BRAM02")
        )
        friendsLoaded = true
        // Shows the populated UI without a stored profile, so live stays false and every action
        // takes its demo path.
        hasIdentity = true
        HistoryStore.ensureLoaded()
        HistoryStore.events.value = listOf(
            HistoryEvent("h1", "group-7", "Cycling club", HistoryKind.MISSED_GROUP, now - 600000L, 7),
            HistoryEvent("h2", "f-bram", "Bram", HistoryKind.MISSED_VIDEO, now - 3600000L, null),
            HistoryEvent("h3", "f-anna", "Anna", HistoryKind.CHAT, now - 86400000L, null),
            HistoryEvent("h4", "f-chen", "Chen Wei", HistoryKind.AUDIO_OUT, now - 259200000L, null)
        )
    }

}

/** Opens [d] (null closes the open dialog); the call form of `UiState.dialog = d`. */
fun UiState.setDialog(d: Dialog?) { dialog = d }

/** Shows [s]; the call form of `UiState.screen = s`. */
fun UiState.setScreen(s: Screen) { screen = s }

/** The call form of `UiState.friendsGroupsOnly = v`. */
fun UiState.setFriendsGroupsOnly(v: Boolean) { friendsGroupsOnly = v }
