/*
 * Base of the media model: keeps a list of observers and notifies them of changes. ListModel wraps
 * an ArrayList so that each add and set first passes through the onAdd hook and list changes end
 * in notifyModelChanged(true).
 */
package com.nordelor.coolsms.media;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Base of the MMS media model: keeps observers and tells them of changes.
 */
public abstract class Model {
    private final ArrayList<ModelObserver> observers = new ArrayList<ModelObserver>();

    public void addObserver(ModelObserver observer) {
        // Null and repeated observers are ignored, so each is notified at most once per change.
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void removeObserver(ModelObserver observer) {
        observers.remove(observer);
    }

    public void removeAllObservers() {
        observers.clear();
    }

    protected void notifyModelChanged(boolean dataChanged) {
        // Iterates over a copy so an observer may add or remove observers from inside its
        // callback.
        for (ModelObserver observer : new ArrayList<ModelObserver>(observers)) {
            observer.onModelChanged(this, dataChanged);
        }
    }

    /** A model that is a list of child models and tells its observers when the list changes. */
    abstract static class ListModel<E> extends Model implements List<E> {
        protected final ArrayList<E> items = new ArrayList<E>();

        /** Called before an element joins the list; may refuse it with an exception. */
        protected void onAdd(E element) {
        }

        @Override
        public int size() {
            return items.size();
        }

        @Override
        public boolean isEmpty() {
            return items.isEmpty();
        }

        @Override
        public boolean contains(Object o) {
            return items.contains(o);
        }

        @Override
        public Iterator<E> iterator() {
            return items.iterator();
        }

        @Override
        public Object[] toArray() {
            return items.toArray();
        }

        @Override
        public <T> T[] toArray(T[] a) {
            return items.toArray(a);
        }

        @Override
        public boolean add(E e) {
            // onAdd runs first so a subclass can reshape the list or throw before the element goes
            // in; a throw keeps only what onAdd already removed.
            onAdd(e);
            boolean result = items.add(e);
            notifyModelChanged(true);
            return result;
        }

        @Override
        public void add(int index, E element) {
            // onAdd may remove items and shift indexes, so the element at index is remembered and
            // the new one goes before it afterward. Example: [image, text, audio], add(2, video)
            // anchors on audio; onAdd drops the image; audio is now at 1, giving [text, video,
            // audio]. If the anchor was removed, the original index is used; an index at or past
            // the end appends.
            E anchor = index < items.size() ? items.get(index) : null;
            onAdd(element);
            int at = anchor == null ? items.size() : items.indexOf(anchor);
            items.add(at >= 0 ? at : index, element);
            notifyModelChanged(true);
        }

        @Override
        public boolean remove(Object o) {
            boolean result = items.remove(o);
            // Notifies only when something was removed; removeAll and retainAll below notify even
            // when nothing changed.
            if (result) {
                notifyModelChanged(true);
            }
            return result;
        }

        @Override
        public E remove(int index) {
            E result = items.remove(index);
            notifyModelChanged(true);
            return result;
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            return items.containsAll(c);
        }

        @Override
        public boolean addAll(Collection<? extends E> c) {
            // Each element is checked against the list as it was before the batch, not against
            // earlier elements of the same batch.
            for (E e : c) {
                onAdd(e);
            }
            boolean result = items.addAll(c);
            notifyModelChanged(true);
            return result;
        }

        @Override
        public boolean addAll(int index, Collection<? extends E> c) {
            for (E e : c) {
                onAdd(e);
            }
            boolean result = items.addAll(index, c);
            notifyModelChanged(true);
            return result;
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            boolean result = items.removeAll(c);
            notifyModelChanged(true);
            return result;
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            boolean result = items.retainAll(c);
            notifyModelChanged(true);
            return result;
        }

        @Override
        public void clear() {
            items.clear();
            notifyModelChanged(true);
        }

        @Override
        public E get(int index) {
            // Out-of-range indexes give null instead of throwing.
            return index >= 0 && index < items.size() ? items.get(index) : null;
        }

        @Override
        public E set(int index, E element) {
            E result = items.get(index);
            // onAdd may remove the old element; then the new one is inserted at index instead.
            // Example: [image, text], set(0, video) removes the image and yields [video, text],
            // returning the image.
            onAdd(element);
            int at = items.indexOf(result);
            if (at >= 0) {
                items.set(at, element);
            } else {
                items.add(index, element);
            }
            notifyModelChanged(true);
            return result;
        }

        @Override
        public int indexOf(Object o) {
            return items.indexOf(o);
        }

        @Override
        public int lastIndexOf(Object o) {
            return items.lastIndexOf(o);
        }

        @Override
        public ListIterator<E> listIterator() {
            // Iterators and subList are views of the backing list, so changes through them skip
            // onAdd and send no notification.
            return items.listIterator();
        }

        @Override
        public ListIterator<E> listIterator(int index) {
            return items.listIterator(index);
        }

        @Override
        public List<E> subList(int fromIndex, int toIndex) {
            return items.subList(fromIndex, toIndex);
        }
    }
}
