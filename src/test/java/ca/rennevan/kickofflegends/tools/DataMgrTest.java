/*
 * Tests DataMgr's nodes, derived nodes and listener gate without a device. CountingGetter never
 * delivers data itself: it only counts calls, and each test delivers data by calling set on the
 * node. into turns a list into a listener that records each value it is given. Tests therefore
 * assert on the exact sequence of deliveries and on how many fetches each step caused.
 */
package ca.rennevan.kickofflegends.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DataMgrTest {
    /** A getter that only counts its calls; the test delivers the data with set. */
    static class CountingGetter<T> implements DataMgr.Getter<T> {
        /**
         * Incremented on each get call; tests compare it with the number of fetches they expect.
         */
        int calls;

        @Override
        public boolean get(DataMgr.Node<T> node) {
            calls++;
            // No data is delivered here; the node only gets data when the test calls set.
            return true;
        }
    }

    static <T> DataMgr.OnChanged<T> into(final List<T> seen) {
        return new DataMgr.OnChanged<T>() {
            @Override
            public void onDataChanged(T data) {
                seen.add(data);
            }
        };
    }

    @Test
    public void fetchesOnceAndGivesLoadedDataToNewListenersAtOnce() {
        CountingGetter<String> getter = new CountingGetter<>();
        DataMgr.Node<String> node = new DataMgr.Node<>(null, getter);
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        List<String> late = new ArrayList<>();

        DataMgr.ListenerHandler firstHandler = node.addListener(into(first));
        node.addListener(into(second));
        // The second listener arrives while the first fetch has delivered nothing, and the count
        // stays at 1.
        assertEquals("a fetch in flight is not repeated", 1, getter.calls);
        assertTrue(first.isEmpty());

        node.set("loaded");
        assertEquals("[loaded]", first.toString());
        assertEquals("[loaded]", second.toString());

        node.addListener(into(late));
        assertEquals("loaded data is given at once, without a fetch", "[loaded]", late.toString());
        assertEquals(1, getter.calls);

        // Only the first listener is removed; invalidate then starts the second fetch while the
        // second listener is still attached.
        firstHandler.reset();
        node.invalidate();
        assertEquals(2, getter.calls);
        node.set("again");
        assertEquals("a reset listener hears nothing more", "[loaded]", first.toString());
        assertEquals("[loaded, again]", second.toString());
    }

    @Test
    public void derivedNodesFollowTheirParentsAndInvalidateReachesTheFetchingOnes() {
        CountingGetter<String> nameGetter = new CountingGetter<>();
        CountingGetter<String> suffixGetter = new CountingGetter<>();
        final DataMgr.Node<String> name = new DataMgr.Node<>(null, nameGetter);
        final DataMgr.Node<String> suffix = new DataMgr.Node<>(null, suffixGetter);
        DataMgr.ParentToChildAssignment<String, String> join = new DataMgr.ParentToChildAssignment<String, String>() {
            @Override
            public void assign(String parent, DataMgr.Node<String> child) {
                // Reads both sources directly instead of parent, so one assignment serves both of
                // joined's parents.
                child.set(name.data + suffix.data);
            }
        };
        // joined has two parents, name and suffix, each with the same assignment; length below has
        // joined as its only parent and starts at 0.
        DataMgr.Node<String> joined = new DataMgr.Node<>(null, name, join, suffix, join);
        DataMgr.Node<Integer> length = new DataMgr.Node<>(0, joined, new DataMgr.ParentToChildAssignment<String, Integer>() {
            @Override
            public void assign(String parent, DataMgr.Node<Integer> child) {
                child.set(parent.length());
            }
        });

        List<Integer> lengths = new ArrayList<>();
        length.addListener(into(lengths));
        assertEquals("a listener on a derived node loads its sources", 1, nameGetter.calls);
        assertEquals(1, suffixGetter.calls);

        name.set("ab");
        suffix.set("cde");
        assertEquals("abcde", joined.data);
        // Setting name first gives "ab" + null = "abnull", length 6, because suffix is still null;
        // setting suffix then gives "abcde", length 5.
        assertEquals("[6, 5]", lengths.toString());
        name.set(null);
        assertEquals("nothing is derived from null", "abcde", joined.data);

        // Invalidating the leaf reaches both fetching ancestors through joined, so each getter
        // count goes from 1 to 2.
        length.invalidate();
        assertEquals(2, nameGetter.calls);
        assertEquals(2, suffixGetter.calls);
    }

    @Test
    public void gatePassesOnceEveryNodeDeliveredAndFiresAfterEachChange() {
        // A node built with a value holds its data at once and has no getter.
        DataMgr.Node<String> loaded = new DataMgr.Node<>("here");
        DataMgr.Node<String> pending = new DataMgr.Node<>(null, new CountingGetter<String>());
        final DataMgr.ListenerGate gate = new DataMgr.ListenerGate();
        final List<String> order = new ArrayList<>();
        DataMgr.ListenerSet screen = new DataMgr.ListenerSet();
        screen.add(gate);

        gate.add(loaded, into(order));
        gate.add(pending, new DataMgr.OnChanged<String>() {
            @Override
            public void onDataChanged(String data) {
                // Records whether the gate has passed at the moment this listener runs, which
                // exposes the order of listener and gate callbacks.
                order.add(data + (gate.passed() ? " passed" : " waiting"));
            }
        });
        gate.onChanged(new DataMgr.OnChanged<Boolean>() {
            @Override
            public void onDataChanged(Boolean valid) {
                order.add("gate");
            }
        });
        assertFalse(gate.passed());

        pending.set("late");
        assertTrue(gate.passed());
        pending.set("later");
        // "here" comes on add, as the node is loaded; "late" reaches its listener before the gate
        // passes and the gate fires after it; "later" arrives with the gate already passed and
        // fires the gate again.
        assertEquals("[here, late waiting, gate, later passed, gate]", order.toString());

        screen.reset();
        pending.set("gone");
        // Resetting the set resets the gate it holds, so the "gone" delivery adds nothing and
        // order keeps its five entries.
        assertEquals(5, order.size());
    }
}
