/*
 * Checks KetamaHash, a consistent-hash ring over HashNode objects whose hash() string is the
 * node's name. The first test checks that lookups are stable and that 300 keys reach all three
 * nodes. It then checks that removing a node moves only that node's keys while findOriginal still
 * reports the node, and that adding it back restores the first mapping. The second test checks
 * FNV1A_32_HASH values.
 */
package com.h3c.oasis.o2oserver.hash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class KetamaHashTest {

    static HashNode node(final String name) {
        return new HashNode() {
            public String hash() {
                return name;
            }
        };
    }

    @Test
    public void keysStayUntilTheirNodeIsRemovedAndReturnWhenAdded() {
        List<HashNode> nodes = new ArrayList<HashNode>();
        for (String name : new String[] { "n1", "n2", "n3" }) {
            nodes.add(node(name));
        }
        KetamaHash hash = new KetamaHash(160, nodes);
        Map<String, HashNode> first = new HashMap<String, HashNode>();
        for (int i = 0; i < 300; i++) {
            first.put("key" + i, hash.find("key" + i));
            // Calling find twice for the same key gives the same node object.
            assertSame(first.get("key" + i), hash.find("key" + i));
        }
        // the keys spread over all nodes
        assertEquals(3, new HashSet<HashNode>(first.values()).size());

        HashNode removed = nodes.get(0);
        hash.remove(removed);
        for (Map.Entry<String, HashNode> e : first.entrySet()) {
            HashNode now = hash.find(e.getKey());
            // Keys of the removed node now go to another node, yet findOriginal still returns the
            // node they had before the removal.
            if (e.getValue() == removed) {
                assertNotSame(removed, now);
                assertSame(removed, hash.findOriginal(e.getKey()));
            } else {
                // only the removed node's keys move
                assertSame(e.getValue(), now);
            }
        }

        // The same node object is added back, and every key returns to exactly the node it had in
        // first.
        hash.add(removed);
        for (Map.Entry<String, HashNode> e : first.entrySet()) {
            assertSame(e.getValue(), hash.find(e.getKey()));
        }
    }

    @Test
    public void fnv1aHashesUtf8Bytes() {
        // published FNV-1a 32 test vectors
        assertEquals(0x811c9dc5L, HashAlgorithm.FNV1A_32_HASH.hash(""));
        assertEquals(0xe40c292cL, HashAlgorithm.FNV1A_32_HASH.hash("a"));
        assertEquals(0xbf9cf968L, HashAlgorithm.FNV1A_32_HASH.hash("foobar"));
    }
}
