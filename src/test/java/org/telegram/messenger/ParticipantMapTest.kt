/*
 * Checks that ParticipantMap tells peers apart by kind and id, or by name, and that KeyCache hands
 * out the same key object for equal peers.
 */
package org.telegram.messenger

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.telegram.messenger.ParticipantMap.Key
import org.telegram.messenger.ParticipantMap.StringPeer
import org.telegram.tgnet.TLRPC

@RunWith(RobolectricTestRunner::class)
class ParticipantMapTest {
    /**
     * These helpers build fresh TL peer objects on every call, so any match between keys must come
     * from the key's equality and not from object identity.
     */
    private fun user(id: Long) = TLRPC.TL_peerUser().apply { user_id = id }
    private fun chat(id: Long) = TLRPC.TL_peerChat().apply { chat_id = id }

    @Test
    fun peersAreKeyedByIdOrName() {
        val cache = ParticipantMap.KeyCache()
        val map = ParticipantMap<String>()
        map[cache.from(user(5))] = "user"
        map[cache.from(chat(5))] = "chat"
        map[cache.from(StringPeer("5"))] = "name"
        // A Key built directly for user 5 equals the cached one, so it replaces "user" instead of
        // adding a fourth entry. That leaves a size of 3: user 5, chat 5 and the name "5".
        map[Key(user(5))] = "user again"
        assertEquals(3, map.size)
        assertEquals("user again", map[Key(user(5))])
        assertEquals("chat", map[Key(chat(5))])
        assertEquals("name", map[Key(StringPeer("5"))])
        assertNull(map[Key(user(6))])
        // Equal peers built separately get back the identical cached key, for ids and names alike.
        assertSame(cache.from(user(7)), cache.from(user(7)))
        assertSame(cache.from(StringPeer("a")), cache.from(StringPeer("a")))
    }
}
