/*
 * Unbounded, lock-guarded container behind the blocking-queue interface, stored as a singly linked
 * stack so the most recently added element comes out first. One ReentrantLock guards the head
 * pointer and the count. Offer, put and timed offer push without ever blocking, and each push
 * signals the notEmpty condition that take and timed poll wait on. The iterator takes the lock
 * separately for each step and does not hold it between calls. drainTo detaches the whole chain
 * under the lock and copies it out after releasing it.
 */
package com.nordelor.coolsms.data;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class MessageBlockingQueue extends AbstractQueue implements
        BlockingQueue {

    /**
     * Guards head and count; every method that reads or changes either of them takes this lock
     * first.
     */
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Bound to the lock, so awaiting it releases the lock until a push signals.
     */
    private final Condition notEmpty;

    /**
     * Top of the stack and the newest element; null when the container is empty.
     */
    private Node2 head;

    /**
     * Kept equal to the number of linked nodes by insert, dequeue, remove, unlinkNode, clear and
     * drainTo.
     */
    private int count;

    public MessageBlockingQueue() {
        notEmpty = lock.newCondition();
    }

    /**
     * Caller must hold the lock; the new node becomes head, so the last element pushed is the
     * first handed out, and one waiting taker is woken.
     */
    private void insert(Object x) {
        head = new Node2(x, head);
        count++;
        notEmpty.signal();
    }

    /**
     * Caller must hold the lock and have checked count is above zero; with an empty list, head is
     * null and reading its item throws.
     */
    private Object dequeue() {
        Node2 node = head;
        Object item = node.item;
        head = node.next;
        count--;
        return item;
    }

    public int size() {
        lock.lock();
        try {
            return count;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Null is rejected before locking; there is no capacity limit, so this always stores the
     * element and returns true.
     */
    public boolean offer(Object o) {
        if (o == null)
            throw new NullPointerException();
        lock.lock();
        try {
            insert(o);
        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * Never waits, because the container is never full.
     */
    public void put(Object o) {
        offer(o);
    }

    /**
     * The timeout is ignored, since offer cannot fail for lack of room.
     */
    public boolean offer(Object o, long timeout, TimeUnit unit) {
        return offer(o);
    }

    public Object peek() {
        lock.lock();
        try {
            return (count == 0) ? null : head.item;
        } finally {
            lock.unlock();
        }
    }

    /**
     * The loop re-checks count after each wake-up, because another taker may have emptied the list
     * first; await gives up the lock while waiting.
     */
    public Object take() throws InterruptedException {
        lock.lock();
        try {
            while (count == 0)
                notEmpty.await();
            return dequeue();
        } finally {
            lock.unlock();
        }
    }

    public Object poll() {
        lock.lock();
        try {
            return (count == 0) ? null : dequeue();
        } finally {
            lock.unlock();
        }
    }

    /**
     * awaitNanos returns the time still left. For example, with a 1 second timeout and a wake-up
     * after 300 ms that finds nothing, nanos becomes about 700 ms and the loop waits again; once
     * it reaches zero or less, null is returned.
     */
    public Object poll(long timeout, TimeUnit unit) throws InterruptedException {
        long nanos = unit.toNanos(timeout);
        lock.lock();
        try {
            for (; ; ) {
                if (count != 0)
                    return dequeue();
                if (nanos <= 0)
                    return null;
                nanos = notEmpty.awaitNanos(nanos);
            }
        } finally {
            lock.unlock();
        }
    }

    public int remainingCapacity() {
        return Integer.MAX_VALUE;
    }

    /**
     * Calls equals on the argument, so a null argument throws NullPointerException.
     */
    public boolean contains(Object o) {
        lock.lock();
        try {
            for (Node2 p = head; p != null; p = p.next)
                if (o.equals(p.item))
                    return true;
            return false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Walks from head, so it removes the newest matching element; trail holds the predecessor so
     * it can be relinked past the match.
     */
    public boolean remove(Object o) {
        lock.lock();
        try {
            for (Node2 trail = null, p = head; p != null; trail = p, p = p.next) {
                if (o.equals(p.item)) {
                    if (trail == null)
                        head = p.next;
                    else
                        trail.next = p.next;
                    count--;
                    return true;
                }
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    public void clear() {
        lock.lock();
        try {
            head = null;
            count = 0;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Count and head are reset under the lock, and the copy runs after unlocking, so producers can
     * push meanwhile. Elements reach c newest first, and the return value is how many were moved.
     */
    public int drainTo(Collection c) {
        if (c == null)
            throw new NullPointerException();
        if (c == this)
            throw new IllegalArgumentException();

        final ReentrantLock lock = this.lock;
        Node2 first;
        lock.lock();
        try {
            first = head;
            head = null;
            count = 0;
        } finally {
            lock.unlock();
        }

        int n = 0;
        for (Node2 p = first; p != null; p = p.next) {
            c.add(p.item);
            ++n;
        }
        return n;
    }

    /**
     * Each poll locks on its own, so other threads may interleave; it stops at maxElements or when
     * empty, and a maxElements of zero or less moves nothing.
     */
    public int drainTo(Collection c, int maxElements) {
        if (c == null)
            throw new NullPointerException();
        if (c == this)
            throw new IllegalArgumentException();
        int n = 0;
        while (n < maxElements) {
            Object x = poll();
            if (x == null)
                break;
            c.add(x);
            ++n;
        }
        return n;
    }

    public Iterator iterator() {
        return new QueueIterator();
    }

    /**
     * Reads the link under the lock so the iterator sees a value written under the same lock.
     */
    Node2 successor(Node2 p) {
        lock.lock();
        try {
            return p.next;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Gets the first node, or null if empty.
     */
    Node2 firstNode() {
        lock.lock();
        try {
            return head;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Unlinks node p from the list.
     */
    boolean unlinkNode(Node2 p) {
        lock.lock();
        try {
            // Matches by identity rather than equals, so only the exact node the iterator returned
            // is unlinked even when equal items exist; returns false if it is already gone.
            for (Node2 trail = null, q = head; q != null; trail = q, q = q.next) {
                if (q == p) {
                    if (trail == null)
                        head = p.next;
                    else
                        trail.next = p.next;
                    count--;
                    return true;
                }
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Starts from the head read at construction, so elements pushed afterwards sit in front of it
     * and are not visited.
     */
    class QueueIterator implements Iterator {
        /**
         * Node fetched ahead by hasNext and not yet returned by next.
         */
        Node2 next;

        /**
         * Node to hand out after next; null at end of list
         */
        Node2 upcoming;

        /**
         * node last returned by next(), used by remove()
         */
        Node2 lastReturned;

        QueueIterator() {
            upcoming = firstNode();
        }

        /**
         * Moves upcoming into next and advances upcoming one step; while next is set, repeated
         * calls return true without advancing, so nothing is skipped.
         */
        public boolean hasNext() {
            if (next != null)
                return true;
            if ((next = upcoming) == null)
                return false;
            upcoming = successor(upcoming);
            return true;
        }

        /**
         * Clears next after handing it out, so the following hasNext fetches a fresh node.
         */
        public Object next() {
            if (next == null && !hasNext())
                throw new NoSuchElementException();
            lastReturned = next;
            next = null;
            return lastReturned.item;
        }

        public void remove() {
            if (lastReturned == null)
                throw new IllegalStateException();
            unlinkNode(lastReturned);
        }
    }

    /**
     * One stack cell holding an element and the link to the next older one.
     */
    static class Node2 {
        Object item;

        Node2 next;

        Node2(Object item, Node2 next) {
            this.item = item;
            this.next = next;
        }
    }
}
