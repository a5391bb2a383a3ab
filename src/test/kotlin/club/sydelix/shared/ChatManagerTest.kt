/*
 * Drives ChatManager for the local user ann and checks three things after each step: its flows
 * (messages, unread, activeChat, incoming, replyDraft), the conversations saved in ChatStore, and
 * the JSON messages that reach peers. The helpers inherited from StandIn do the plumbing.
 * say(from, to, json) feeds an incoming message, next(peer, type) reads what was sent to a peer
 * and gets reports whether such a message came. check and until wait on results that land
 * asynchronously.
 */
package club.sydelix.shared

import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ChatManagerTest : StandIn() {
    /**
     * Returns the newest of ann's own messages with exactly this text. If none matches, last()
     * throws NoSuchElementException, which fails the calling test.
     */
    private fun mine(text: String) = ChatManager.messages.value.last { it.mine && it.text == text }

    /** Ann writes first, so Bo is someone she knows. */
    private fun openWithBo() {
        ChatManager.startChat("bo", "Bo")
        ChatManager.sendMessage("hi Bo")
        // The CHAT must reach bo before the test goes on; its content is not checked here.
        next("bo", "CHAT")
    }

    @Test
    fun `a chat counts unread while closed, rings and banners, marks read and sent, and a reply quotes`() {
        val banners = mutableListOf<String>()
        val rings = mutableListOf<Boolean>()
        // Both hooks are replaced so that each banner is recorded as a key|title|body|sender_id
        // string and each ring switch as a Boolean.
        ChatNotifier.postBanner = { key, title, body, extras -> banners += "$key|$title|$body|${extras["sender_id"]}" }
        Sounds.setChatRing { rings += it }
        openWithBo()
        check("sent mark") { mine("hi Bo").sent }
        // With the chat closed, Bo's next two messages count as unread instead of being read at
        // once.
        ChatManager.closeChat()

        say("bo", "ann", chat("b1", "hello"))
        say("bo", "ann", chat("b2", "how are you?"))
        check("two unread, a banner, history") {
            // Expected: 2 unread for bo (b1 and b2), a banner carrying the latest body, and a CHAT
            // as the newest history event, which is first in the list.
            ChatManager.unread.value["bo"] == 2 && banners.lastOrNull() == "bo|Bo|how are you?|bo" && HistoryStore.events.value.firstOrNull()?.kind == HistoryKind.CHAT
        }
        // rings keeps every switch, so take(2) checks only the first on/off pair, whatever
        // follows.
        check("ring on, then off") { rings.take(2) == listOf(true, false) }

        // Reopening the chat removes bo's unread entry instead of setting it to 0. It also sends
        // one CHAT_READ that lists both ids in arrival order.
        ChatManager.startChat("bo", "Bo")
        assertEquals(ChatStatus.ACTIVE, ChatManager.activeChat.value?.status)
        assertNull(ChatManager.unread.value["bo"])
        assertEquals(listOf("b1", "b2"), next("bo", "CHAT_READ").getJSONArray("ids").strings())

        // Setting replyDraft before sendMessage makes the next message quote b1. The quote goes
        // out with Bo's display name as its author, and the draft is cleared after sending.
        ChatManager.replyDraft.value = ChatManager.messages.value.first { it.id == "b1" }
        ChatManager.sendMessage("fine")
        val quote = next("bo", "CHAT").getJSONObject("quote")
        assertEquals(listOf("Bo", "hello"), listOf(quote.getString("author"), quote.getString("text")))
        assertEquals("hello", mine("fine").quotedText)
        assertNull(ChatManager.replyDraft.value)

        // A CHAT_READ from the peer that names ann's message sets that message's read flag.
        say("bo", "ann", JSONObject().put("type", "CHAT_READ").put("ids", JSONArray(listOf(mine("fine").id))))
        check("read mark") { mine("fine").read }
        // In the open chat, but the window is not in the foreground: unread until it is.
        AppFocus.setForeground(false)
        say("bo", "ann", chat("b3", "still there?"))
        check("unread in the open chat, a banner") { ChatManager.unread.value["bo"] == 1 && banners.lastOrNull() == "bo|Bo|still there?|bo" }
        // Back in the foreground, the count clears at once and CHAT_READ names only b3, because b1
        // and b2 were already reported.
        AppFocus.setForeground(true)
        assertNull(ChatManager.unread.value["bo"])
        assertEquals(listOf("b3"), next("bo", "CHAT_READ").getJSONArray("ids").strings())
        // The store keeps both sides in the order they were sent: ann's two messages and Bo's
        // three, five in all.
        assertEquals(listOf("hi Bo", "hello", "how are you?", "fine", "still there?"), ChatStore.load("bo").map { it.text })
        ChatManager.clearChatHistory("bo")
        assertTrue(ChatManager.messages.value.isEmpty() && ChatStore.load("bo").isEmpty())
    }

    @Test
    fun `after a restart the unread counts come from the stored chats`() {
        // cy has one ordinary message and one friend-request card with empty text. Only c1 counts,
        // so cy's expected count is 1, not 2.
        ChatStore.save("cy", listOf(ChatMessage("c1", "hi", false, 1L), ChatMessage("c2", "", false, 2L, friendRequest = true)))
        // bo's stored messages are either already read or ann's own, so bo gets no unread entry at
        // all.
        ChatStore.save("bo", listOf(ChatMessage("b1", "seen", false, 1L, read = true), ChatMessage("b2", "mine", true, 2L)))
        // Stopping the engine, rereading the store from disk and starting again mimics a restart,
        // so the counts must be rebuilt from ChatStore.
        Engine.stop()
        ChatStore.reload()
        Engine.start()
        assertEquals(mapOf("cy" to 1), ChatManager.unread.value)
    }

    @Test
    fun `only own messages are edited or deleted, and reactions go both ways`() {
        openWithBo()
        say("bo", "ann", chat("b1", "hello"))
        check("Bo's message") { ChatManager.messages.value.any { it.id == "b1" } }
        val bos = ChatManager.messages.value.first { it.id == "b1" }

        // ann tries to edit and delete Bo's b1. Neither attempt sends anything, so the first
        // CHAT_EDIT bo receives carries ann's edit of her own message, and no CHAT_DELETE arrives.
        ChatManager.editMessage(bos, "changed by Ann")
        ChatManager.deleteMessage(bos)
        ChatManager.editMessage(mine("hi Bo"), "hi there")
        assertEquals("hi there", next("bo", "CHAT_EDIT").getString("text"))
        assertFalse(gets("bo", "CHAT_DELETE"))

        // Bo's edit and delete aimed at ann's message change nothing, so the first message still
        // reads "hi there". Bo's edit of his own b1 applies and sets edited.
        say("bo", "ann", JSONObject().put("type", "CHAT_EDIT").put("id", mine("hi there").id).put("text", "by Bo"))
        say("bo", "ann", JSONObject().put("type", "CHAT_DELETE").put("id", mine("hi there").id))
        say("bo", "ann", JSONObject().put("type", "CHAT_EDIT").put("id", "b1").put("text", "hello!"))
        check("Bo's own edit") { ChatManager.messages.value.any { it.id == "b1" && it.text == "hello!" && it.edited } }
        assertEquals("hi there", ChatManager.messages.value.first().text)

        ChatManager.setReaction(bos, "👍")
        assertEquals("👍", next("bo", "CHAT_REACTION").getString("emoji"))
        say("bo", "ann", JSONObject().put("type", "CHAT_REACTION").put("id", mine("hi there").id).put("emoji", "❤"))
        check("peer reaction") { mine("hi there").peerReaction == "❤" }

        // The id is kept first because mine() can no longer find the message once it is deleted.
        val id = mine("hi there").id
        ChatManager.deleteMessage(mine("hi there"))
        assertEquals(id, next("bo", "CHAT_DELETE").getString("id"))
        assertTrue(ChatManager.messages.value.none { it.id == id })
    }

    @Test
    fun `a first message from someone new waits to be accepted, and a new chat waits for the peer`() {
        // cy has no chat with ann yet, so cy's first CHAT is held in incoming: nothing is stored
        // and no unread is counted.
        say("cy", "ann", chat("c1", "hi, I'm Cy", "Cy"))
        check("held") { ChatManager.incoming.value == IncomingChat("cy", "Cy") }
        assertTrue(ChatStore.load("cy").isEmpty())
        assertNull(ChatManager.unread.value["cy"])
        ChatManager.rejectIncoming()
        // The rejection carries ann's own name and clears the held chat.
        assertEquals("Ann", next("cy", "CHAT_REJECT").getString("name"))
        assertNull(ChatManager.incoming.value)

        say("cy", "ann", chat("c2", "please?", "Cy"))
        check("held again") { ChatManager.incoming.value != null }
        // Accepting stores only the message held now, "please?". The rejected c1 does not come
        // back.
        ChatManager.acceptIncoming()
        next("cy", "CHAT_ACCEPT")
        assertEquals(listOf("please?"), ChatStore.load("cy").map { it.text })
        assertEquals(ChatStatus.ACTIVE, ChatManager.activeChat.value?.status)

        ChatManager.startChat("bo", "Bo")
        // A chat started with a peer who has not yet accepted stays WAITING until that peer's
        // CHAT_ACCEPT arrives.
        assertEquals(ChatStatus.WAITING, ChatManager.activeChat.value?.status)
        say("bo", "ann", JSONObject().put("type", "CHAT_ACCEPT").put("name", "Bo"))
        check("accepted") { ChatManager.activeChat.value?.status == ChatStatus.ACTIVE }
    }

    @Test
    fun `documents, videos and photos go to several chats and load back`() {
        openWithBo()
        // One call sends a CHAT with the same doc_id to each listed peer; 3 is passed as the
        // document's size.
        ChatManager.shareDocument(listOf("bo", "cy"), "ZG9j", "a.txt", 3, "the doc")
        val doc = next("bo", "CHAT")
        assertEquals(doc.getString("doc_id"), next("cy", "CHAT").getString("doc_id"))
        // The document comes back by its id in two ways: PeersApi returns the content with the
        // file name, and ChatManager.loadDocument returns the content alone.
        assertEquals("ZG9j" to "a.txt", runBlocking { PeersApi.getChatDoc(doc.getString("doc_id"), "bo") }.getOrThrow())
        assertEquals("ZG9j", runBlocking { ChatManager.loadDocument(doc.getString("doc_id")) })
        // ann's own message starts as a pending placeholder and is replaced by one that carries
        // the doc_id.
        check("placeholder replaced") { mine("the doc").let { !it.pending && it.docId == doc.getString("doc_id") } }

        ChatManager.shareVideo(listOf("bo"), "dmlk", "Y292", "clip")
        val video = next("bo", "CHAT").getString("video_id")
        assertEquals("Y292", runBlocking { PeersApi.getChatVideoCover(video, "bo") })
        assertEquals("dmlk", runBlocking { ChatManager.loadVideo(video) })
        // An unknown video id yields a failed Result, not an exception.
        assertTrue(runBlocking { PeersApi.getChatVideo("nope", "bo") }.isFailure)

        ChatManager.sendImages(listOf("AQI="), "pic")
        assertEquals("AQI=", next("bo", "CHAT").getString("image_base64"))
        // Forwarding replaces the text with "look" and marks the quote with forward = true.
        ChatManager.forwardMessage(mine("pic"), listOf("cy"), "look")
        val fwd = next("cy", "CHAT")
        assertEquals("look", fwd.getString("text"))
        assertTrue(fwd.getJSONObject("quote").getBoolean("forward"))
        ChatManager.sendAudio("bXAz", 1.5)
        assertEquals(1.5, next("bo", "CHAT").getDouble("audio_duration"))
    }

    @Test
    fun `a live location moves with the device until it is stopped`() {
        // The live share reads its position from locationProvider, so the live message carries
        // 52.0, while the one-off sendLocation sends the 51.0 it is given.
        ChatManager.locationProvider = { 52.0 to 4.0 }
        openWithBo()
        ChatManager.sendLocation("bo", 51.0, 3.0)
        assertEquals(51.0, next("bo", "CHAT").getDouble("latitude"))

        ChatManager.shareLiveLocation("bo", 15)
        val live = next("bo", "CHAT")
        assertEquals(52.0, live.getDouble("latitude"))
        // live_until is in seconds. With 15 minutes asked, it must lie more than 14 minutes past
        // now, which leaves a minute of slack for timing.
        assertTrue(live.getDouble("live_until") > System.currentTimeMillis() / 1000.0 + 14 * 60)
        ChatManager.stopLiveLocation()
        assertTrue(next("bo", "CHAT_LOCATION").getBoolean("ended"))
        check("ended here") { ChatManager.messages.value.last().locationEnded }

        // A live_until of 9e9 seconds lies far in the future, so Bo's b9 stays live and his
        // CHAT_LOCATION update moves it to latitude 1.5.
        say("bo", "ann", chat("b9", "", "Bo").put("latitude", 1.0).put("longitude", 2.0).put("live_until", 9e9))
        say("bo", "ann", JSONObject().put("type", "CHAT_LOCATION").put("id", "b9").put("latitude", 1.5).put("longitude", 2.5))
        check("moved") { ChatManager.messages.value.any { it.id == "b9" && it.latitude == 1.5 } }
    }

    @Test
    fun `a poll is sent, a vote is pushed, and a changed vote replaces the old one`() {
        openWithBo()
        ChatManager.sendPoll("Where?", listOf("Park", "Pub"), multipleAnswers = false)
        // The local poll message gets the same poll_id that went out to bo.
        val pollId = next("bo", "CHAT").getInt("poll_id")
        assertEquals(pollId, until("poll message") { ChatManager.messages.value.last().pollId })

        runBlocking {
            // The waiter for the pushed update is created before the vote is posted, and
            // withTimeout ends the wait after 5 s.
            val pushed = async { withTimeout(5_000) { PollUpdates.flow.first { it.pollId == pollId } } }
            post("poll_answer", JSONObject().put("uuid", "bo").put("poll_id", pollId).put("option_ids", JSONArray(listOf(0))))
            val seen = pushed.await().poll!!
            // Bo voted for option 0 only, so the votes are [1, 0] and Bo is option 0's one voter.
            assertEquals(listOf(1, 0), seen.options.map { it.votes })
            assertEquals(listOf("Bo"), seen.options[0].voters.map { it.name })
        }

        // ann's vote for option 0 sets mine on it. Changing to option 1 moves her vote, which
        // leaves one vote per option from two voters.
        assertEquals(true, runBlocking { PeersApi.answerPoll("ann", pollId, listOf(0)) }?.options?.get(0)?.mine)
        val changed = runBlocking { PeersApi.answerPoll("ann", pollId, listOf(1)) }!!
        assertEquals(listOf(1, 1), changed.options.map { it.votes })
        assertEquals(listOf(false, true), changed.options.map { it.mine })
        assertEquals(2, changed.totalVoters)
        // Two options in a poll created with multipleAnswers = false are refused, and answerPoll
        // returns null.
        assertNull(runBlocking { PeersApi.answerPoll("ann", pollId, listOf(0, 1)) })

        ChatManager.deleteMessage(ChatManager.messages.value.last())
        // Deleting the poll's message removes the poll: getPoll then returns the pair (null,
        // false).
        check("poll deleted") { runBlocking { PeersApi.getPoll("bo", pollId) } == null to false }
    }
}
