/*
 * Unit-tests pure parts of the meeting layer: the single active ring and missed list of
 * RingMachine, how ScreenShare picks a sharer, and FileCodec's chunk sizes and frame sealing. It
 * also covers RoomState and ChannelState round trips and signed text, Rooms on the owner's side
 * through a recording host, channel links, Protocol stamping, and sticker and emoji recognition.
 * Only the Rooms test suspends, run inside runBlocking.
 */
package network.unicrium.meet.meet

import network.unicrium.meet.meet.RingMachine.End
import network.unicrium.meet.meet.RingMachine.Kind
import network.unicrium.meet.meet.ScreenShare.Share
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test

class MeetRulesTest {
    @Test
    fun ringMachineKeepsOneRingAndRecordsOnlyMissedOnes() {
        val r = RingMachine(RingMachine.DEFAULT_TIMEOUT_MS)
        val first = r.start("s1", "0xAB", Kind.CALL, 1_000).started!!
        // A repeated start for the ringing session starts nothing and replaces nothing; s1 keeps
        // its first caller and start time.
        assertEquals(RingMachine.StartResult(null, null), r.start("s1", "0xcd", Kind.GROUP, 30_000))
        assertNull(r.timeout("s1", 45_999)); assertNull(r.cancel("s1", "0xcd")); assertNull(r.accept("s2"))
        // The ring started at 1,000 ends at exactly 46,000 and not at 45,999, so the default
        // timeout is 45,000 ms counted from the first start, not from the repeat at 30,000.
        assertEquals(first, r.timeout("s1", 46_000)); assertEquals(End.MISSED, r.lastEnd)
        r.start("s2", "0xAB", Kind.CALL, 50_000)
        // Starting another session while s2 rings replaces s2 and reports it.
        assertEquals("s2", r.start("s3", "0xEF", Kind.GROUP, 51_000).replaced!!.session)
        // Cancel matches the caller without regard to case ("0xEF" against "0xef").
        assertEquals("s3", r.cancel("s3", "0xef")!!.session); assertEquals(End.CANCELLED, r.lastEnd)
        r.start("s4", "0x1", Kind.CALL, 60_000); r.accept("s4")
        r.start("s5", "0x1", Kind.CALL, 61_000); r.reject("s5")
        // Only the timed-out s1 and the cancelled s3 are missed. Replaced s2, accepted s4 and
        // rejected s5 are not, and nothing rings afterwards.
        assertEquals(listOf("s1", "s3"), r.missed.map { it.session }); assertNull(r.active)
        assertEquals(End.REJECTED, r.lastEnd); r.clearMissed(); assertTrue(r.missed.isEmpty())
    }

    @Test
    fun screenShareEveryPeerPicksTheSameSharer() {
        val shares = listOf(Share("0xBB", 5), Share("0xaa", 5), Share("0xcc", 4))
        // The higher number wins, and a tie goes to the lower address regardless of case ("0xaa"
        // before "0xBB"), whatever the list order.
        assertEquals(Share("0xaa", 5), ScreenShare.winner(shares))
        assertEquals(Share("0xaa", 5), ScreenShare.winner(shares.reversed()))
        assertEquals(Share("0xcc", 9), ScreenShare.winner(shares + Share("0xcc", 9)))
        assertNull(ScreenShare.winner(emptyList()))
        // For distinct shares, exactly one side of each pair yields, so both peers agree on who
        // gives way.
        for (a in shares) for (b in shares) if (a != b)
            assertNotEquals(ScreenShare.yields(a, b), ScreenShare.yields(b, a))
        assertTrue(ScreenShare.yields(Share("0xBB", 5), Share("0xAA", 5)))
    }

    @Test
    fun fileFramesCountChunksAndOpenOnlyUnderTheirIdAndIndex() {
        // Chunks are 16,000 bytes: 0 bytes make 0 chunks, 16,001 make 2, and 32,001 make 3.
        assertEquals(listOf(0L, 1L, 1L, 2L, 3L), listOf(0L, 1L, 16_000L, 16_001L, 32_001L).map(FileCodec::chunkCount))
        // Every chunk but the last is full, and the last holds the remainder: for 32,001 bytes
        // that is 16,000, 16,000 and 1.
        assertEquals(listOf(16_000, 16_000, 1), (0L..2L).map { FileCodec.expectedLen(32_001, it) })
        assertEquals(16_000, FileCodec.expectedLen(32_000, 1))
        val id = FileCodec.transferId("0xAB", "0xCD", "FF", 3, "a.txt")
        // Address and hex fields are compared without case, but the file name keeps its case.
        assertArrayEquals(id, FileCodec.transferId("0xab", "0xcd", "ff", 3, "a.txt"))
        assertFalse(id.contentEquals(FileCodec.transferId("0xab", "0xcd", "ff", 3, "A.txt")))
        val key = ByteArray(32) { it.toByte() }
        val frame = FileCodec.seal(id, 7, key, "hello".toByteArray())
        val f = FileCodec.parse(frame)!!
        assertEquals(7, f.index); assertEquals("hello", String(FileCodec.open(f, key)))
        // Opening under another index or another id fails, so each sealed chunk is bound to its
        // transfer and position.
        assertTrue(runCatching { FileCodec.open(FileCodec.Frame(f.id, 8, f.sealed), key) }.isFailure)
        assertTrue(runCatching { FileCodec.open(FileCodec.Frame(ByteArray(16), 7, f.sealed), key) }.isFailure)
        // A frame cut to HEADER + 15 bytes and one with a changed first byte both parse to null
        // instead of throwing.
        assertNull(FileCodec.parse(frame.copyOf(FileCodec.HEADER + 15)))
        assertNull(FileCodec.parse(byteArrayOf(0x47) + frame.copyOfRange(1, frame.size)))
        // cleanName keeps the last segment for both / and \ separators. A name that ends in a
        // slash yields "dosya".
        assertEquals(listOf("x.png", "y", "dosya"), listOf("a/b/x.png", "c:\\d\\y", "dir/").map(FileCodec::cleanName))
    }

    @Test
    fun roomAndChannelStatesRoundTripAndSignDistinctText() {
        val room = RoomState("0xg", "n", 2, "Team \"A\"", "0xo", listOf("0xo", "0xb"), listOf("0xc"), 9)
        assertEquals(room, RoomState.from(room.json()))
        // The signed text is a JSON array led by the "g-state" tag, with the fields in constructor
        // order and quotes escaped.
        assertEquals("""["g-state","0xg","n",2,"Team \"A\"","0xo",["0xo","0xb"],["0xc"],9]""", room.signedText())
        // A non-string member or a missing "past" key makes from return null.
        assertNull(RoomState.from(room.json().put("members", JSONArray().put(1))))
        assertNull(RoomState.from(room.json().apply { remove("past") }))
        val ch = ChannelState("0xc", "n", 1, "News", "about", "0xo", listOf("0xm"), 5)
        assertEquals(ch, ChannelState.from(ch.json()))
        assertNull(ChannelState.from(ch.json().put("name", 3)))
        assertTrue(ch.signedText().startsWith("[\"c-state\""))
        assertEquals("\"a\\n\\\\\\u0001\\ud83d\"", RoomText.quote("a\n\\\u0001\uD83D"))
        assertEquals("\"\uD83D\uDE00\"", RoomText.quote("\uD83D\uDE00"))
        // A non-integer number is refused when building signed text.
        assertTrue(runCatching { RoomText.arr("x", 1.5) }.isFailure)
        assertNotEquals(RoomText.gid("0xo", "1"), RoomText.gid("0xo", "2"))
    }

    /** An owner's side of Rooms: open peers get frames at once, others on onOpen. */
    private class OwnerHost(override val me: String) : Rooms.Host {
        /**
         * now() returns this field, so the test sets the time stamped on edits.
         */
        var clock = 1_000L
        val open = mutableSetOf<String>()
        val sent = mutableListOf<Pair<String, JSONObject>>()
        private val saved = mutableMapOf<String, String>()
        override fun now() = clock
        override fun isOpen(peer: String) = peer in open
        override suspend fun verify(addr: String, text: String, sig: String) = true
        override fun sign(text: String) = "sig"
        override suspend fun send(peer: String, frame: JSONObject) { sent += peer to frame }
        override suspend fun dial(peer: String) {}
        override suspend fun requireRegistered(addr: String) {}
        override fun messages(gid: String) = emptyList<Rooms.RoomMsg>()
        override fun message(gid: String, id: String): Rooms.RoomMsg? = null
        override fun idKnown(id: String) = false
        override fun store(gid: String, m: Rooms.RoomMsg) {}
        override fun saveRoom(gid: String, json: String) { saved[gid] = json }
        override fun deleteRoom(gid: String) { saved.remove(gid) }
        override fun loadRooms() = saved.values.toList()
        override suspend fun markDeleted(gid: String, id: String, del: String) {}
        override suspend fun wipeRoom(gid: String) {}
        override fun changed(gid: String, incoming: Boolean, note: String?) {}
    }

    @Test
    fun ownerDropsAMemberWhoLeftBeforeAnEditAndTellsOfflineMembersOfAForgottenRoom() = runBlocking {
        // Three 42-character addresses, "0x" followed by 40 repeats of one letter.
        val (a, b, c) = listOf("a", "b", "c").map { "0x" + it.repeat(40) }
        val host = OwnerHost(a); val rooms = Rooms(host)
        val gid = rooms.create("Team", listOf(b, c)).st.gid
        // The edit is stamped 3,000 and b's leave 2,000. The owner still drops b even though the
        // leave came before the edit.
        host.clock = 3_000; rooms.edit(gid, "Crew", listOf(b, c))
        rooms.onFrame(b, JSONObject().put("t", "g-leave").put("gid", gid).put("ts", 2_000))
        assertEquals(listOf(a, c), rooms.get(gid)!!.st.members)
        rooms.forget(gid)
        // c was offline when the room was forgotten. When c opens, exactly one frame goes to it,
        // and the state it carries lists only the owner.
        host.open += c; rooms.onOpen(c)
        val told = host.sent.single { it.first == c }.second
        assertEquals(listOf(a), RoomState.from(told.getJSONObject("st"))!!.members)
    }

    @Test
    fun channelLinksParseBackToCidAndOwner() {
        val cid = "0x" + "Ab".repeat(32); val owner = "0x" + "Cd".repeat(20)
        val link = "https://meet.example/meet.html#channel=$cid.$owner"
        // parse trims trailing whitespace, lowercases both parts, and also accepts a bare
        // "cid.owner".
        assertEquals(cid.lowercase() to owner.lowercase(), Channels.parse("$link \n"))
        assertEquals(cid.lowercase() to owner.lowercase(), Channels.parse("$cid.$owner"))
        // A trailing path, null, and a cid one character short all give null.
        assertNull(Channels.parse("$link/x")); assertNull(Channels.parse(null))
        assertNull(Channels.parse("${cid.dropLast(1)}.$owner"))
        assertEquals(66, Channels.cid("0xo", "n").length)
    }

    @Test
    fun protocolSignalsStampCopiesAndRelayTextIsFixed() {
        val body = Protocol.offer("call", Protocol.sdp("offer", "x"))
        assertFalse(body.has("group"))
        // signal adds v and ts to a copy; the body passed in stays without them.
        val sent = JSONObject(Protocol.signal(body, 42))
        assertEquals(Protocol.VERSION, sent.getInt("v")); assertEquals(42L, sent.getLong("ts")); assertFalse(body.has("v"))
        val relay = JSONObject(body.toString()).put("gid", "g1").put("session", "s1").put("from", "Ab").put("to", "Cd")
        // The relay text joins its fields with "|" and lowercases from and to.
        assertEquals("offer|g1|s1|ab|cd|offer|x", Protocol.relaySigText(relay))
        // A relay without a session throws instead of signing a shorter text.
        assertTrue(runCatching { Protocol.relaySigText(relay.apply { remove("session") }) }.isFailure)
        // stringList lowercases its entries and turns null into an empty list.
        assertEquals(listOf("0xab"), Protocol.stringList(JSONArray().put("0xAB"))); assertEquals(emptyList<String>(), Protocol.stringList(null))
    }

    @Test
    fun stickersAndBigEmojiAreRecognised() {
        val wow = Emotes.text("wow")
        // id matches only the exact sticker text. Extra text before or after it, or a hand-built
        // text naming the id "abc", gives null.
        assertEquals("wow", Emotes.id(wow)); assertNull(Emotes.id("hi $wow")); assertNull(Emotes.id("$wow ")); assertNull(Emotes.id("\uD83D\uDE2E${Emotes.SEP}sticker:abc"))
        // plain turns a sticker into its emoji plus " Sticker" and leaves other text unchanged.
        assertEquals("\uD83D\uDE2E Sticker", Emotes.plain(wow)); assertEquals("hi", Emotes.plain("hi"))
        // big counts emoji in text made only of emoji: a skin-tone modifier joins its base, and a
        // ZWJ family counts as one. A letter, blank text, or six emoji in a row give 0.
        assertEquals(2, Emotes.big("\uD83D\uDE00 \uD83D\uDC4D\uD83C\uDFFD"))
        assertEquals(1, Emotes.big("\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67"))
        assertEquals(listOf(0, 0, 0), listOf("\uD83D\uDE00a", " ", "\uD83D\uDE00".repeat(6)).map(Emotes::big))
    }
}
