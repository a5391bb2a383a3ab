package club.sydelix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.sydelix.shared.ChatManager
import club.sydelix.shared.Identity
import club.sydelix.shared.PeersApi
import club.sydelix.shared.PollData
import club.sydelix.shared.PollOptionData
import club.sydelix.shared.PollUpdates
import kotlinx.coroutines.launch

/** Interactive poll bubble: option rows with vote bars and counts.
 *  The voters list shows who voted for each option. */
@Composable
fun PollBubble(m: UiMessage, background: Color, shape: RoundedCornerShape, meta: @Composable () -> Unit) {
    // The peer id is read once for the life of this bubble. It is used to fetch the poll, to send
    // votes and to label the current user's own entry as "You".
    val myId = remember { Identity.peerId() }
    val pollId = m.pollId
    // A null value means the poll has not loaded yet. Until it loads, only the message text,
    // "Select one" and "No votes yet" are shown, with no option rows.
    val poll = remember(pollId) { mutableStateOf<PollData?>(null) }
    // fetchPoll only ever sets this to true, when the server reports that the poll does not exist.
    // It dims the bubble to 0.55 alpha and disables voting.
    val deleted = remember(pollId) { mutableStateOf(false) }
    // This flag is true from the moment vote launches a request until its reply is handled. It
    // disables every option row, so votes cannot overlap.
    val voting = remember(pollId) { mutableStateOf(false) }
    // This is a local show/hide toggle for the voter list and is not sent anywhere.
    val showVoters = remember(pollId) { mutableStateOf(false) }
    // The scope is cancelled when the bubble leaves composition, which also cancels any vote
    // request still in flight.
    val scope = rememberCoroutineScope()

    // The state above is remembered per pollId, so a new pollId starts from empty state and
    // refetches. collect never returns, so the fetch has to come before it.
    // A failed fetch still lets the updates through.
    LaunchedEffect(pollId) {
        runCatching { fetchPoll(m, myId, poll, deleted) }
        PollUpdates.flow.collect(PollBubbleCollector(m, myId, poll, deleted))
    }

    // The sender's colour is used when senderCode is present and non-empty; an empty code falls
    // back to yellow. The accent only tints the chart icon.
    val accent = m.senderCode?.takeIf { it.isNotEmpty() }?.let { Brand.senderColor(it) } ?: Brand.yellow
    // The poll is read once, so every branch below renders from the same snapshot.
    val p = poll.value
    val question = p?.question ?: m.text

    Column(
        modifier = Modifier.width(260.dp)
            .alpha(if (deleted.value) 0.55f else 1f)
            .clip(shape).background(background)
            .padding(start = 10.dp, top = 10.dp, end = 10.dp, bottom = 4.dp)
    ) {
        Row {
            Icon(Icons.Filled.BarChart, contentDescription = null, tint = accent,
                modifier = Modifier.padding(top = 1.dp).size(20.dp))
            Spacer(Modifier.width(8.dp))
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(question, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Deletion takes priority over the answer mode. An unloaded poll reads as "Select
                // one".
                Text(
                    if (deleted.value) "This poll was deleted"
                    else if (p?.multipleAnswers == true) "Select one or more" else "Select one",
                    color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp
                )
            }
        }

        if (p != null) {
            Column(verticalArrangement = Arrangement.spacedBy(15.dp), modifier = Modifier.padding(top = 11.dp)) {
                p.options.forEach { option ->
                    PollOptionRow(option, p, !voting.value && !deleted.value) {
                        vote(scope, poll, voting, deleted, myId, option)
                    }
                }
            }
            if (p.totalVoters > 0) {
                Text(
                    if (p.totalVoters == 1) "View vote" else "View votes", color = Brand.yellow, fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(top = 20.dp)
                        .plainClickable { showVoters.value = !showVoters.value }
                )
            }
            if (showVoters.value) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.padding(top = 6.dp)) {
                    // Options with no voters are skipped. In a multiple-answer poll, one person
                    // can appear under several options.
                    p.options.filter { it.voters.isNotEmpty() }.forEach { o ->
                        Text(o.text, color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        o.voters.forEach { v ->
                            Text("  " + if (v.uuid == myId) "You" else v.name,
                                color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
                        }
                    }
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = if ((p?.totalVoters ?: 0) > 0) 0.dp else 8.dp),
            verticalAlignment = Alignment.Bottom
        ) {
            Text(
                when (val n = p?.totalVoters) {
                    // null covers the not-yet-loaded case, so a missing poll and an empty poll
                    // read the same.
                    null, 0 -> "No votes yet"
                    1 -> "1 vote"
                    else -> "$n votes"
                }, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp
            )
            // The spacer takes the remaining width, pushing meta to the right edge.
            Spacer(Modifier.weight(1f))
            meta()
        }
    }
}

@Composable
private fun PollOptionRow(option: PollOptionData, poll: PollData, enabled: Boolean, onVote: () -> Unit) {
    val tick = 19.dp
    // The share is votes divided by voters, not by total votes. In a multiple-answer poll with 3
    // voters who all pick an option, that option gets 1.0, so bars can sum past 1. The zero check
    // avoids a division by zero.
    val fraction = if (poll.totalVoters > 0) option.votes.toFloat() / poll.totalVoters else 0f
    // The whole row, including its bar, is the click target.
    Column(verticalArrangement = Arrangement.spacedBy(3.dp), modifier = Modifier.fillMaxWidth().plainClickable(enabled, onVote)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(tick), contentAlignment = Alignment.Center) {
                if (option.mine) {
                    Box(Modifier.fillMaxSize().clip(CircleShape).background(Brand.yellow), contentAlignment = Alignment.Center) {
                        Icon(Icons.Filled.Check, contentDescription = "Voted", tint = Color.Black, modifier = Modifier.size(11.dp))
                    }
                } else {
                    Box(Modifier.fillMaxSize().border(1.5.dp, Color.White.copy(alpha = 0.45f), CircleShape))
                }
            }
            Spacer(Modifier.width(8.dp))
            Text(option.text, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(6.dp))
            Text(option.votes.toString(), color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
        // The start padding of tick + 8dp matches the 19dp tick box plus the 8dp spacer, so the
        // track lines up under the option text.
        Box(
            Modifier.padding(start = tick + 8.dp).fillMaxWidth().height(4.dp)
                .clip(RoundedCornerShape(2.dp)).background(Color.White.copy(alpha = 0.15f)),
            contentAlignment = Alignment.TopStart
        ) {
            // A zero share shows only the empty track. Any non-zero share is drawn at least 4%
            // wide, so 1 vote out of 100 voters is still visible.
            if (fraction > 0f) Box(
                Modifier.fillMaxHeight().fillMaxWidth(fraction.coerceAtLeast(0.04f))
                    .clip(RoundedCornerShape(2.dp)).background(Brand.yellow)
            )
        }
    }
}

@Composable
fun PollCreateDialog(groupSend: Boolean, onClose: () -> Unit) {
    val question = remember { mutableStateOf("") }
    // The dialog starts with two blank rows, the minimum a poll can be sent with.
    val options = remember { mutableStateListOf("", "") }
    val multiple = remember { mutableStateOf(true) }
    // This caps the rows that auto-grow can add.
    val maxOptions = 12
    val accent = if (groupSend) Brand.green else Brand.yellow
    // This is recomputed on every recomposition: rows are trimmed and blanks dropped, while
    // duplicates are kept. For example, ["Red ", "", "  "] becomes ["Red"], which is too few to
    // send.
    val filled = options.map { it.trim() }.filter { it.isNotEmpty() }
    val canSend = question.value.isNotBlank() && filled.size >= 2

    ModalPanel("New poll", onClose = onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(rememberScrollState())) {
            // The question is cut to 300 characters as it is typed.
            PanelField(question.value, { question.value = it.take(300) }, "Ask a question")
            Text("Options", color = accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            options.forEachIndexed { i, opt ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    PanelField(opt, {
                        // Each option is cut to 100 characters.
                        options[i] = it.take(100)
                        // Auto-grow: a blank row appears below once you type into the last one.
                        if (i == options.lastIndex && it.isNotBlank() && options.size < maxOptions) options.add("")
                    }, "Option ${i + 1}", Modifier.weight(1f))
                    // The remove icon only appears above two rows, so the list never drops below
                    // two.
                    if (options.size > 2) {
                        Icon(Icons.Filled.Close, contentDescription = "Remove",
                            tint = Color.White.copy(alpha = 0.5f),
                            modifier = Modifier.size(18.dp).plainClickable { options.removeAt(i) })
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Allow multiple answers", color = Color.White, fontSize = 15.sp, modifier = Modifier.weight(1f))
                Switch(multiple.value, { multiple.value = it },
                    colors = SwitchDefaults.colors(checkedTrackColor = accent))
            }
            PanelButton("Send poll", canSend, accent, Color.Black) {
                // The trimmed question and the filtered options are sent, not the raw rows. The
                // dialog closes right away without waiting for the send.
                ChatManager.sendPoll(question.value.trim(), filled, multiple.value)
                onClose()
            }
        }
    }
}

/**
 * fetchPoll loads a poll into the bubble's state and flags it deleted when the server says it is
 * gone. It does nothing for a message without a pollId.
 */
internal suspend fun fetchPoll(
    m: UiMessage, myId: String,
    poll: MutableState<PollData?>, deleted: MutableState<Boolean>,
) {
    val id = m.pollId ?: return
    val (p, exists) = PeersApi.getPoll(myId, id)
    // A null poll leaves any previously loaded poll on screen. A false exists flag marks the poll
    // deleted even when a poll was returned.
    if (p != null) poll.value = p
    if (!exists) deleted.value = true
}

private fun vote(
    scope: kotlinx.coroutines.CoroutineScope,
    poll: MutableState<PollData?>, voting: MutableState<Boolean>,
    deleted: MutableState<Boolean>, myId: String, option: PollOptionData
) {
    // These checks repeat the row's enabled guard using the state at call time, so a tap during
    // loading, an in-flight vote or after deletion is ignored.
    val p = poll.value ?: return
    if (voting.value || deleted.value) return
    // The selection starts from the user's current picks, and the full resulting set is sent, not
    // a change.
    val picks = p.options.filter { it.mine }.map { it.id }.toMutableSet()
    if (p.multipleAnswers) {
        // In multiple-answer mode a tap toggles: add returns false when the option is already
        // picked, so it is removed instead.
        if (!picks.add(option.id)) picks.remove(option.id)
    } else {
        // In single-answer mode, tapping the picked option withdraws the vote and tapping another
        // replaces it. For example, {a} with a tap on b becomes {b}, and {a} with a tap on a
        // becomes {}.
        val toggledOff = option.id in picks
        picks.clear()
        if (!toggledOff) picks.add(option.id)
    }
    // The flag is set before the launch, so a second tap arriving before the coroutine runs is
    // already rejected.
    voting.value = true
    scope.launch {
        // A null reply leaves the shown poll unchanged. Voting is still re-enabled below, so the
        // user can try again.
        // A failed request counts as a null reply.
        runCatching { PeersApi.answerPoll(myId, p.id, picks.toList()) }.getOrNull()?.let { poll.value = it }
        voting.value = false
    }
}
