/*
 * The home screen once a wallet is loaded: a status area (busy text, the register button while the
 * key is not on chain, missed calls) over five tabs. Chats lists the conversations and answers
 * group invitations, Contacts saves and lists contacts, Groups holds the rooms and channels with
 * their editors and info dialogs, Wallet shows the address, balance, send form and recovery
 * phrase, and Calls holds the background ringing settings. Links MainActivity stored in
 * pendingTo and pendingChannel are consumed here.
 */
package network.unicrium.meet.ui

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import network.unicrium.meet.meet.AddressParser
import network.unicrium.meet.meet.MeetEngine

private val HOME_TABS = listOf("Chats", "Contacts", "Groups", "Wallet", "Calls")

@Composable
/**
 * The lobby: status lines and the tab bar over the chosen tab. [mnemonic] is the loaded recovery
 * phrase, which only the wallet tab reads, to show it after a confirmation.
 */
internal fun Home(engine: MeetEngine, s: MeetEngine.UiState, mnemonic: String) {
    var tab by remember { mutableIntStateOf(0) }
    // The subscribe dialog lives here rather than in a tab, so a tapped channel link can open it
    // whatever tab is showing.
    val subscribeLink = remember { mutableStateOf<String?>(null) }
    val pendingTo by engine.pendingTo.collectAsState()
    val pendingChannel by engine.pendingChannel.collectAsState()

    // An opened address link starts a chat with that address once the engine is ready; the value
    // is cleared so the same link is not opened again.
    LaunchedEffect(pendingTo, s.ready) {
        val to = pendingTo
        if (to != null && s.ready) {
            engine.pendingTo.value = null
            engine.openChat(to)
        }
    }
    // A tapped '#channel=' link prefills the subscribe dialog.
    LaunchedEffect(pendingChannel, s.ready) {
        val link = pendingChannel
        if (link != null && s.ready) {
            engine.pendingChannel.value = null
            subscribeLink.value = link
        }
    }

    Column(Modifier.fillMaxSize().background(Background)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp)) {
            Text(if (s.address.isEmpty()) "Unlocking…" else s.address.short(), color = Accent, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
            s.busy?.let { Text(it, color = Muted, fontSize = 12.sp) }
            // registered is null while unknown, so the button shows only once the key is known to
            // be missing, and hides while the registration itself is busy.
            if (s.registered == false) {
                Text("Your key is not registered yet", color = Flame, fontSize = 12.sp)
                chip("Register", { engine.register() }, enabled = s.busy == null)
            }
            if (s.missedCalls > 0) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Missed calls: ${s.missedCalls}" + if (s.missedLast.isNotEmpty()) " · ${s.missedLast}" else "",
                        color = Flame,
                        fontSize = 12.sp,
                        modifier = Modifier.weight(1f),
                    )
                    chip("Clear", { engine.clearMissed() })
                }
            }
        }
        ScrollableTabRow(selectedTabIndex = tab, edgePadding = 0.dp, containerColor = Background) {
            HOME_TABS.forEachIndexed { i, label ->
                Tab(selected = tab == i, onClick = { tab = i }, text = { Text(label) })
            }
        }
        Box(Modifier.weight(1f)) {
            when (tab) {
                0 -> ChatsTab(engine, s)
                1 -> ContactsTab(engine)
                2 -> GroupsTab(engine, s, subscribeLink)
                3 -> WalletTab(engine, s, mnemonic)
                else -> RingSettings()
            }
        }
    }

    subscribeLink.value?.let { link ->
        ChannelSubscribeDialog(engine, link) { subscribeLink.value = null }
    }
}

// ── Chats ────────────────────────────────────────────────────────────────

/**
 * The conversation list. A tap on a group the user has not joined yet opens the invite dialog,
 * which joins or declines it.
 */
@Composable
private fun ChatsTab(engine: MeetEngine, s: MeetEngine.UiState) {
    val allRooms by engine.roomViews.collectAsState()
    val channels by engine.channelViews.collectAsState()
    // Invited rooms are left out of the map ChatsTabRow checks, so a tap on one goes to the
    // invite state instead of opening its chat.
    val rooms = allRooms.filterValues { it.state != "invited" }
    val invite = remember { mutableStateOf<String?>(null) }

    LazyColumn(
        Modifier.fillMaxSize().background(Background).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (s.conversations.isEmpty()) item { Text("No conversations yet", color = Muted, fontSize = 12.sp) }
        else items(s.conversations, key = { it.peer }) { row ->
            ChatsTabRow(row, engine, rooms, invite, channels)
        }
    }

    invite.value?.let { peer ->
        val gid = peer.drop(2)
        val room = allRooms[gid]
        AlertDialog(
            onDismissRequest = { invite.value = null },
            title = { Text("Group invitation") },
            text = {
                Column {
                    Text(room?.name ?: "Group", color = Accent)
                    room?.let {
                        Text("From ${nameOf(engine, it.owner)}", color = Muted, fontSize = 12.sp)
                        Text("${it.members.size} members", color = Muted, fontSize = 12.sp)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { invite.value = null; engine.joinRoom(gid) }) { Text("Join", color = Accent) }
            },
            dismissButton = {
                // Declining leaves the group, which tells its owner.
                TextButton(onClick = { invite.value = null; engine.leaveRoom(gid) }) { Text("Decline", color = Flame) }
            },
        )
    }
}

// ── Contacts ─────────────────────────────────────────────────────────────

/** A one-field dialog for a name, starting from [initial]. */
@Composable
internal fun NameDialog(initial: String, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    val name = remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Name") },
        text = { Field("Name", name.value, onChange = NameDialogNameChange(name)) },
        confirmButton = { TextButton(onClick = NameDialogSave(onSave, name), enabled = name.value.isNotBlank()) { Text("Save", color = Accent) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

// ── Groups and channels ──────────────────────────────────────────────────

/**
 * Lists the rooms and channels with entry points to create a group or a channel and to subscribe
 * by link. A tap on a room or channel opens its info dialog.
 */
@Composable
private fun GroupsTab(engine: MeetEngine, s: MeetEngine.UiState, subscribeLink: MutableState<String?>) {
    val rooms by engine.roomViews.collectAsState()
    val channels by engine.channelViews.collectAsState()
    val error by engine.roomError.collectAsState()
    // A set newRoom/newChannel opens its editor to create; a set editRoom/editChannel opens it on that item.
    var editRoom by remember { mutableStateOf<MeetEngine.RoomView?>(null) }
    var newRoom by remember { mutableStateOf(false) }
    var editChannel by remember { mutableStateOf<MeetEngine.ChannelView?>(null) }
    var newChannel by remember { mutableStateOf(false) }
    var infoRoom by remember { mutableStateOf<String?>(null) }
    var infoChannel by remember { mutableStateOf<String?>(null) }

    LazyColumn(
        Modifier.fillMaxSize().background(Background).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                chip("New group", { newRoom = true }, enabled = s.ready); Spacer(Modifier.width(6.dp))
                chip("New channel", { newChannel = true }, enabled = s.ready); Spacer(Modifier.width(6.dp))
                chip("Subscribe", { subscribeLink.value = "" }, enabled = s.ready)
            }
        }
        error?.let { e -> item { Text(e, color = Flame, fontSize = 12.sp) } }
        item { Text("Groups", color = Accent, fontSize = 13.sp) }
        if (rooms.isEmpty()) item { Text("No groups yet", color = Muted, fontSize = 12.sp) }
        else items(rooms.values.toList(), key = { "g:" + it.gid }) { r ->
            HomeListRow("👥 " + r.name, "${r.members.size} members · ${r.state}") { infoRoom = r.gid }
        }
        item { Text("Channels", color = Accent, fontSize = 13.sp) }
        if (channels.isEmpty()) item { Text("No channels yet", color = Muted, fontSize = 12.sp) }
        else items(channels.values.toList(), key = { "c:" + it.cid }) { c ->
            HomeListRow("📢 " + c.name, if (c.mine) "Yours" else nameOf(engine, c.owner)) { infoChannel = c.cid }
        }
    }

    if (newRoom || editRoom != null) RoomEditor(engine, editRoom) { newRoom = false; editRoom = null }
    if (newChannel || editChannel != null) ChannelEditor(engine, editChannel) { newChannel = false; editChannel = null }
    // Info dialogs look their item up again, so they follow updates and close once it is gone.
    infoRoom?.let { gid ->
        val r = rooms[gid]
        if (r == null) infoRoom = null
        else RoomInfo(engine, r, onEdit = { infoRoom = null; editRoom = r }) { infoRoom = null }
    }
    infoChannel?.let { cid ->
        val c = channels[cid]
        if (c == null) infoChannel = null
        else ChannelInfo(engine, c, onEdit = { infoChannel = null; editChannel = c }) { infoChannel = null }
    }
}

/** A tappable two-line row in the style of the chat rows. */
@Composable
private fun HomeListRow(title: String, sub: String, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Elevated)
            .border(1.dp, Border, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(12.dp)
    ) {
        Text(title, color = Accent, fontSize = 13.sp)
        Text(sub, color = Muted, fontSize = 11.sp)
    }
}

/**
 * The group create/edit dialog: a name, the member addresses (typed, scanned or added from the
 * contacts) and the confirm button. [room] null means create.
 */
@Composable
internal fun RoomEditor(engine: MeetEngine, room: MeetEngine.RoomView?, onDone: () -> Unit) {
    val ctx = LocalContext.current
    val st by engine.state.collectAsState()
    val nameState = remember { mutableStateOf(room?.name ?: "") }
    // The own address is left out; editRoom adds it back.
    val listState = remember {
        mutableStateOf(room?.members?.filter { !it.equals(st.address, ignoreCase = true) }?.joinToString("\n") ?: "")
    }
    // Scanning goes to an installed QR scanner app; its result is parsed as an address.
    val scanner = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val a = AddressParser.parse(res.data?.getStringExtra("SCAN_RESULT"))
        if (a != null) roomEditorAdd(listState, a)
        else if (res.data != null) Toast.makeText(ctx, "Not an address", Toast.LENGTH_SHORT).show()
    }
    val scan = {
        try {
            scanner.launch(Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_MODE", "QR_CODE_MODE"))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(ctx, "No QR scanner app found", Toast.LENGTH_SHORT).show()
        }
    }
    val listed = listState.value.split(Regex("[\\s,;]+")).map { it.lowercase() }.toSet()
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(if (room == null) "New group" else "Edit group") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Field("Name", nameState.value, onChange = RoomEditorNameChange(nameState))
                OutlinedTextField(
                    listState.value,
                    RoomEditorListChange(listState),
                    Modifier.fillMaxWidth(),
                    label = { Text("Member addresses") },
                    minLines = 3,
                )
                RoomEditorScanButton(scan)()
                // Contacts not yet in the list, as quick-add buttons.
                val add = st.contacts.entries.sortedWith(ContactsTabSortComparator()).filter { it.key.lowercase() !in listed }
                if (add.isNotEmpty()) Row(Modifier.horizontalScroll(rememberScrollState())) {
                    for (c in add) TextButton(onClick = RoomEditorAddAction(c.key, listState), content = { RoomEditorPlusText(c.value)(this) })
                }
            }
        },
        confirmButton = {
            TextButton(onClick = RoomEditorSaveAction(room, engine, onDone, listState, nameState), enabled = nameState.value.isNotBlank()) {
                with(RoomEditorButtonLabel(room)) { invoke() }
            }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("Cancel") } },
    )
}

/**
 * Group info: name, owner, state and members with who is online, and the group actions. Edit is
 * offered to the owner, who cannot leave.
 */
@Composable
internal fun RoomInfo(engine: MeetEngine, room: MeetEngine.RoomView, onEdit: () -> Unit, onDone: () -> Unit) {
    val joined = room.state == "joined"
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("👥 " + room.name) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text("Owner: " + if (room.mine) "you" else nameOf(engine, room.owner), color = Muted, fontSize = 12.sp)
                Text("State: ${room.state} · ${room.online.size} of ${room.members.size} online", color = Muted, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                for (m in room.members) {
                    val on = m in room.online
                    Text((if (on) "● " else "○ ") + nameOf(engine, m), color = if (on) Accent else Muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
                Spacer(Modifier.height(6.dp))
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    chip("Group call", RoomInfoStartGroup(onDone, engine, room), enabled = joined); Spacer(Modifier.width(6.dp))
                    if (room.mine) { chip("Edit", onEdit); Spacer(Modifier.width(6.dp)) }
                    else if (joined) { chip("Leave", RoomInfoLeaveRoom(onDone, engine, room)); Spacer(Modifier.width(6.dp)) }
                    chip("Forget", RoomInfoForgetRoom(onDone, engine, room))
                }
            }
        },
        confirmButton = { TextButton(onClick = onDone) { Text("Close") } },
    )
}

/** The channel create/edit dialog: name, about and mirrors. [channel] null means create. */
@Composable
internal fun ChannelEditor(engine: MeetEngine, channel: MeetEngine.ChannelView?, onDone: () -> Unit) {
    val name = remember { mutableStateOf(channel?.name ?: "") }
    val about = remember { mutableStateOf(channel?.about ?: "") }
    val mirrors = remember { mutableStateOf(channel?.mirrors?.joinToString("\n") ?: "") }
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(if (channel == null) "New channel" else "Edit channel") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Field("Name", name.value, onChange = ChannelNameLimit(name))
                OutlinedTextField(about.value, ChannelAboutLimit(about), Modifier.fillMaxWidth(), label = { Text("About") }, minLines = 2)
                OutlinedTextField(mirrors.value, ChannelMirrorsUpdate(mirrors), Modifier.fillMaxWidth(), label = { Text("Mirror addresses") }, minLines = 2)
            }
        },
        confirmButton = {
            TextButton(onClick = ChannelSaveAction(channel, engine, onDone, mirrors, name, about), enabled = name.value.isNotBlank()) {
                ChannelButtonLabel(channel)
            }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("Cancel") } },
    )
}

/** Channel info: about, owner and link, with copy link, edit for the owner and unsubscribe. */
@Composable
internal fun ChannelInfo(engine: MeetEngine, channel: MeetEngine.ChannelView, onEdit: () -> Unit, onDone: () -> Unit) {
    val ctx = LocalContext.current
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("📢 " + channel.name) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (channel.about.isNotBlank()) Text(channel.about)
                Text("Owner: " + if (channel.mine) "you" else nameOf(engine, channel.owner), color = Muted, fontSize = 12.sp)
                if (channel.mirrors.isNotEmpty()) Text("Mirrors: " + channel.mirrors.joinToString { it.short() }, color = Muted, fontSize = 12.sp)
                Text(channel.link, color = Muted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                Spacer(Modifier.height(6.dp))
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    chip("Copy link", ChannelLinkCopy(ctx, channel)); Spacer(Modifier.width(6.dp))
                    if (channel.mine) { chip("Edit", onEdit); Spacer(Modifier.width(6.dp)) }
                    chip("Unsubscribe", ChannelUnsubscribe(onDone, engine, channel))
                }
            }
        },
        confirmButton = { TextButton(onClick = onDone) { Text("Close") } },
    )
}

/** Subscribe to a channel by its link, starting from [initial] (a tapped link, or empty). */
@Composable
internal fun ChannelSubscribeDialog(engine: MeetEngine, initial: String, onDone: () -> Unit) {
    val link = remember(initial) { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("Subscribe to a channel") },
        text = { Field("Channel link", link.value, onChange = ChannelLinkUpdate(link)) },
        confirmButton = {
            TextButton(onClick = ChannelSubscribe(engine, onDone, link), enabled = link.value.isNotBlank()) { Text("Subscribe", color = Accent) }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("Cancel") } },
    )
}

// ── Wallet ───────────────────────────────────────────────────────────────

/**
 * The wallet: address with copy and share, balance with refresh and faucet, the send form, and
 * the recovery phrase behind a confirmation.
 */
@Composable
private fun WalletTab(engine: MeetEngine, s: MeetEngine.UiState, mnemonic: String) {
    val ctx = LocalContext.current
    val to = remember { mutableStateOf("") }
    val amount = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val confirmPhrase = remember { mutableStateOf(false) }
    val showPhrase = remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().background(Background).verticalScroll(rememberScrollState()).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Address", color = Accent, fontSize = 13.sp)
        Text(s.address, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        Row {
            chip("Copy", { copy(ctx, s.address) }, enabled = s.address.isNotEmpty()); Spacer(Modifier.width(6.dp))
            chip("Share", {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, AddressParser.shareText(s.address))
                ctx.startActivity(Intent.createChooser(send, null))
            }, enabled = s.address.isNotEmpty())
        }
        Text("Balance", color = Accent, fontSize = 13.sp)
        Text("${s.balance} UNM")
        Row {
            chip("Refresh", { engine.refreshBalance() }, enabled = s.address.isNotEmpty()); Spacer(Modifier.width(6.dp))
            chip("Faucet", { engine.claimFaucet() }, enabled = s.address.isNotEmpty())
        }
        Spacer(Modifier.height(8.dp))
        Text("Send UNM", color = Accent, fontSize = 13.sp)
        Field("To address", to.value) { to.value = it }
        Field("Amount", amount.value) { amount.value = it }
        chip(
            if (sending.value) "Sending…" else "Send",
            {
                sending.value = true
                val result = WalletSendResult(sending, to, amount)
                engine.transfer(to.value.trim(), amount.value.trim()) { err ->
                    result(err)
                    Toast.makeText(ctx, err ?: "Sent", Toast.LENGTH_SHORT).show()
                }
            },
            enabled = !sending.value && to.value.isNotBlank() && amount.value.isNotBlank(),
        )
        Spacer(Modifier.height(8.dp))
        Text("Recovery phrase", color = Accent, fontSize = 13.sp)
        if (showPhrase.value) {
            val words = engine.mnemonicWords(mnemonic)
            Text(
                words.mapIndexed { i, w -> "${i + 1}. $w" }.joinToString("\n"),
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
            )
            chip("Hide", { showPhrase.value = false })
        } else {
            chip("Show recovery phrase", { confirmPhrase.value = true })
        }
    }

    if (confirmPhrase.value) {
        AlertDialog(
            onDismissRequest = WalletPhraseConfirmReset(confirmPhrase),
            title = { Text("Show recovery phrase?") },
            text = { Text("Anyone who sees these words can take this wallet. Make sure no one is watching.") },
            confirmButton = { TextButton(onClick = WalletPhraseReveal(confirmPhrase, showPhrase)) { Text("Show", color = Flame) } },
            dismissButton = { TextButton(onClick = WalletPhraseConfirmReset(confirmPhrase)) { Text("Cancel") } },
        )
    }
}

// ── Ring settings ────────────────────────────────────────────────────────

/**
 * Background listening and the two system permissions a ringing call needs. The statuses are read
 * again each time the app resumes, since both are changed on system settings pages.
 */
@Composable
private fun RingSettings() {
    val ctx = LocalContext.current
    // MeetService keeps the switch in its own preferences; the same key is read for the start
    // state.
    val listen = remember {
        mutableStateOf(ctx.getSharedPreferences("meet_service", Context.MODE_PRIVATE).getBoolean("listen", false))
    }
    var batteryOk by remember { mutableStateOf(batteryExempt(ctx)) }
    var fullScreenOk by remember { mutableStateOf(fullScreenAllowed(ctx)) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) {
                batteryOk = batteryExempt(ctx)
                fullScreenOk = fullScreenAllowed(ctx)
            }
        }
        lifecycle.addObserver(observer)
        RingSettingsDisposable(lifecycle, observer)
    }

    Column(
        Modifier.fillMaxSize().background(Background).verticalScroll(rememberScrollState()).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Listen in the background", color = Accent, fontSize = 13.sp)
                Text("Keeps a notification so calls and messages arrive while the app is closed", color = Muted, fontSize = 12.sp)
            }
            Switch(checked = listen.value, onCheckedChange = RingSettingsListenToggle(ctx, listen))
        }
        Text("Battery optimisation", color = Accent, fontSize = 13.sp)
        Text(if (batteryOk) "Exempt" else "Restricted: the system may stop background listening", color = Muted, fontSize = 12.sp)
        chip("Exempt from battery optimisation", RingSettingsBatteryAction(this, ctx), enabled = !batteryOk)
        Text("Full-screen call alerts", color = Accent, fontSize = 13.sp)
        Text(if (fullScreenOk) "Allowed" else "Not allowed: calls ring only as a notification", color = Muted, fontSize = 12.sp)
        chip("Allow full-screen alerts", RingSettingsFullScreenAction(this, ctx), enabled = !fullScreenOk)
    }
}

private fun batteryExempt(ctx: Context): Boolean =
    (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(ctx.packageName)

// Before Android 14 the full-screen permission is granted at install.
private fun fullScreenAllowed(ctx: Context): Boolean =
    Build.VERSION.SDK_INT < 34 ||
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).canUseFullScreenIntent()
