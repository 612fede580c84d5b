package ca.rennevan.kickofflegends.tools;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Data nodes: a node holds one value, fetched through its Getter or derived from parent nodes,
 * and tells its listeners and its children whenever the value changes. Main thread only.
 */
public final class DataMgr {
    /** A fetch that has not answered after this long no longer blocks a new one. */
    private static final long FETCH_EXPIRY_MS = 30000;

    public interface OnChanged<T> {
        void onDataChanged(T data);
    }

    /**
     * Starts loading the node's data, which arrives later through node.set. Returns false when
     * nothing was started.
     */
    public interface Getter<T> {
        boolean get(Node<T> node);
    }

    /** Derives the child's data from the parent's; it may set the child, edit it, or do nothing. */
    public interface ParentToChildAssignment<P, C> {
        void assign(P parent, Node<C> child);
    }

    public interface ListenerHandler {
        void reset();
    }

    public interface NodeInterface {
        void releaseAllListeners();
        void reinit();
    }

    public static class Node<T> implements NodeInterface {
        protected T data;
        private final Getter<T> getter;
        // Children are held weakly, so a node built for one screen does not live as long as
        // its long-lived parents; a child holds its parents strongly.
        private final ArrayList<Child<T, ?>> children = new ArrayList<>();
        private final ArrayList<Node<?>> parents = new ArrayList<>();
        private final ArrayList<OnChanged<T>> listeners = new ArrayList<>();
        private boolean valid;
        private long fetchStartedAt = -1;

        /** A node without a source: its data counts as delivered from the start. */
        public Node(T initialData) {
            this(initialData, (Getter<T>) null);
            valid = true;
        }

        public Node(T initialData, Getter<T> getter) {
            data = initialData;
            this.getter = getter;
        }

        public <P> Node(T initialData, Node<P> parent, ParentToChildAssignment<P, T> assign) {
            this(initialData, (Getter<T>) null);
            parent.addChild(this, assign);
        }

        public <P1, P2> Node(T initialData, Node<P1> parent1, ParentToChildAssignment<P1, T> assign1,
                             Node<P2> parent2, ParentToChildAssignment<P2, T> assign2) {
            this(initialData, parent1, assign1);
            parent2.addChild(this, assign2);
        }

        private <C> void addChild(Node<C> child, ParentToChildAssignment<T, C> assign) {
            children.add(new Child<>(child, assign));
            child.parents.add(this);
        }

        /**
         * Data already delivered is passed to the listener at once; otherwise loading starts,
         * through the parents for a derived node.
         */
        public ListenerHandler addListener(final OnChanged<T> listener) {
            listeners.add(listener);
            if (valid) {
                listener.onDataChanged(data);
            } else {
                load();
            }
            return new ListenerHandler() {
                @Override
                public void reset() {
                    listeners.remove(listener);
                }
            };
        }

        /** Notifies even when newData is the current object, which is how in-place edits are told. */
        public void set(T newData) {
            data = newData;
            valid = true;
            fetchStartedAt = -1;
            for (OnChanged<T> l : new ArrayList<>(listeners)) {
                if (listeners.contains(l)) l.onDataChanged(data);
            }
            // Nothing can be derived from null; the children keep their data.
            if (data == null) return;
            for (Child<T, ?> c : new ArrayList<>(children)) {
                if (!c.assign(data)) children.remove(c);
            }
        }

        /** The data was changed in place. */
        public void onChanged() {
            set(data);
        }

        /** Loads again: a fetching node fetches now, a derived node invalidates its parents. */
        public void invalidate() {
            if (getter != null) {
                fetch();
            } else {
                for (Node<?> p : parents) p.invalidate();
            }
        }

        public void releaseAllListeners() {
            listeners.clear();
        }

        /**
         * A fetching node in use fetches again; a derived node is fed by its own parents, which
         * are reinitialised in their turn.
         */
        public void reinit() {
            if (getter != null && (valid || fetchStartedAt >= 0)) fetch();
        }

        private void load() {
            if (getter != null) {
                if (fetchStartedAt < 0 || System.currentTimeMillis() - fetchStartedAt > FETCH_EXPIRY_MS) fetch();
            } else {
                for (Node<?> p : parents) {
                    if (!p.valid) p.load();
                }
            }
        }

        private void fetch() {
            fetchStartedAt = System.currentTimeMillis();
            if (!getter.get(this)) fetchStartedAt = -1;
        }
    }

    private static class Child<P, C> {
        private final WeakReference<Node<C>> node;
        private final ParentToChildAssignment<P, C> assignment;

        Child(Node<C> node, ParentToChildAssignment<P, C> assignment) {
            this.node = new WeakReference<>(node);
            this.assignment = assignment;
        }

        /** Returns false once the child is gone. */
        boolean assign(P parentData) {
            Node<C> child = node.get();
            if (child == null) return false;
            assignment.assign(parentData, child);
            return true;
        }
    }

    /** The listeners of one screen, dropped together. Stays usable after reset. */
    public static class ListenerSet {
        private final ArrayList<ListenerHandler> handlers = new ArrayList<>();

        public void add(ListenerHandler handler) {
            handlers.add(handler);
        }

        public void reset() {
            ArrayList<ListenerHandler> all = new ArrayList<>(handlers);
            handlers.clear();
            for (ListenerHandler h : all) h.reset();
        }

        public void reset(ListenerHandler handler) {
            if (handler == null) return;
            handlers.remove(handler);
            handler.reset();
        }
    }

    /**
     * Waits for several nodes. Each node listener runs on every change; the gate has passed once
     * every node has delivered, and from then on its own listener runs after each change.
     */
    public static class ListenerGate implements ListenerHandler {
        private final ListenerSet handlers = new ListenerSet();
        private int waiting;
        private OnChanged<Boolean> gateListener;

        public <T> void add(Node<T> node, final OnChanged<T> listener) {
            waiting++;
            // A missing node never delivers, so the gate never passes.
            if (node == null) return;
            handlers.add(node.addListener(new OnChanged<T>() {
                private boolean delivered;

                @Override
                public void onDataChanged(T data) {
                    listener.onDataChanged(data);
                    if (!delivered) {
                        delivered = true;
                        waiting--;
                    }
                    if (gateListener != null && passed()) gateListener.onDataChanged(true);
                }
            }));
        }

        public void onChanged(OnChanged<Boolean> listener) {
            gateListener = listener;
            if (passed()) listener.onDataChanged(true);
        }

        public boolean passed() {
            return waiting == 0;
        }

        public void reset() {
            handlers.reset();
            gateListener = null;
        }
    }
}
