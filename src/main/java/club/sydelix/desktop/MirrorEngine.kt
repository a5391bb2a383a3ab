package club.sydelix.desktop

import club.sydelix.shared.ChatManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Forwards flows → Compose state, one collector per flow.
 */
internal fun CoroutineScope.mirrorEngine() {
    // Each collect suspends for as long as its flow keeps emitting, so every flow gets its own
    // launch. Chained in one coroutine, a later collect would wait for the earlier flow to finish.
    // All collectors stop when this scope is cancelled.
    launch { PulseSocket.connected.collect(ConnectedCollector) }
    launch { PulseSocket.connectionState.collect(ConnectionStateCollector) }
    launch { PulseSocket.pairingEvent.collect(PairingEventCollector) }
    launch { ChatManager.peers.collect(PeersCollector) }
    launch { ChatManager.request.collect(RequestCollector) }
    launch { ChatManager.accepted.collect(AcceptedCollector) }
    launch { ChatManager.rejected.collect(RejectedCollector) }
    // Notices and the theme version go through helper functions, but each still runs as its own
    // child coroutine of this scope.
    launch { collectNotices() }
    launch { watchThemeVersion() }
    // Separate coroutines give no ordering between events from different flows.
    launch { ChatManager.inbox.collect(InboxCollector) }
    launch { ChatManager.callState.collect(CallStateCollector) }
    launch { ChatManager.callQuality.collect(CallQualityCollector) }
    launch { ChatManager.groupUpdated.collect(GroupUpdatedCollector) }
    launch { ChatManager.groupEnded.collect(GroupEndedCollector) }
    launch { ChatManager.groupMessage.collect(GroupMessageCollector) }
    launch { ChatManager.groupMessageDeleted.collect(GroupMessageDeletedCollector) }
    launch { ChatManager.groupMessageEdited.collect(GroupMessageEditedCollector) }
    launch { ChatManager.groupEvent.collect(GroupEventCollector) }
    launch { ChatManager.groupList.collect(GroupListCollector) }
    launch { ChatManager.groupInvite.collect(GroupInviteCollector) }
    launch { ChatManager.groupBanState.collect(GroupBanStateCollector) }
    launch { ChatManager.groupTyping.collect(GroupTypingCollector) }
    launch { ChatManager.mediaReady.collect(MediaReadyCollector) }
    launch { ChatManager.grantIssued.collect(GrantIssuedCollector) }
    launch { ChatManager.meta.collect(MetaCollector) }
    launch { ChatManager.presence.collect(PresenceCollector) }
    launch { ChatManager.profile.collect(ProfileCollector) }
    launch { ChatManager.storyList.collect(StoryListCollector) }
    launch { ChatManager.story.collect(StoryCollector) }
    launch { ChatManager.feedEvent.collect(FeedEventCollector) }
    launch { ChatManager.distribution.collect(DistributionCollector) }
    launch { ChatManager.directReaction.collect(DirectReactionCollector) }
    launch { ChatManager.deliveryUpdate.collect(DeliveryUpdateCollector) }
    launch { ChatManager.groupReaction.collect(GroupReactionCollector) }
    launch { ChatManager.groupRead.collect(GroupReadCollector) }
    launch { ChatManager.directLink.collect(DirectLinkCollector) }
    launch { ChatManager.rekey.collect(RekeyCollector) }
    launch { ChatManager.groupRekeyed.collect(GroupRekeyedCollector) }
    launch { ChatManager.groupLinkFinal.collect(GroupLinkFinalCollector) }
}
