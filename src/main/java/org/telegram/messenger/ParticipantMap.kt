/*
 * Keys a hash map by peers, wrapping each TLRPC.Peer in a Key whose equality and hash follow the
 * companion rules. StringPeer values compare by their text, other peers by
 * MessageObject.getPeerId. KeyCache hands out one shared Key per string or peer id.
 */
package org.telegram.messenger

import androidx.collection.LongSparseArray
import org.telegram.tgnet.TLRPC

class ParticipantMap<T> : MutableMap<ParticipantMap.Key, T> by HashMap() {

    class Key(private val peer: TLRPC.Peer) {

        override fun equals(other: Any?) = other is Key && equals(other.peer, peer)

        override fun hashCode() = hashCode(peer)
    }

    class KeyCache {
        private val longKeys = LongSparseArray<Key>()
        private val stringKeys = HashMap<StringPeer, Key>()

        fun from(peer: TLRPC.Peer) = if (peer is StringPeer)
            stringKeys.getOrPut(peer) { Key(peer) } else {
                val peerId = MessageObject.getPeerId(peer)

                // On a miss the new Key is stored under the peer id, so a later peer with the same
                // id gets this first Key back.
                longKeys.get(peerId) ?: Key(peer).also { longKeys.put(peerId, it) }
            }
    }

    companion object {
        // String peers compare by value, all other peers by their peer id
        fun equals(a: TLRPC.Peer?, b: TLRPC.Peer?) = if (a is StringPeer || b is StringPeer)
            a == b else MessageObject.getPeerId(a) == MessageObject.getPeerId(b)

        fun hashCode(peer: TLRPC.Peer?) = if (peer == null)
            /**
             * A non-string peer with only user_id 5 set sums to 5 and hashes that sum.
             */
            0 else (if (peer is StringPeer)
                peer.hashCode() else with(peer) { user_id + chat_id + channel_id }.hashCode())
    }

    class StringPeer(val value: String) : TLRPC.Peer() {

        override fun toString() = value

        override fun equals(other: Any?) = other is StringPeer && other.value == value

        override fun hashCode() = value.hashCode()
    }
}
