/*
 * Holds a listener list for SDK objects that extend it, such as AudioDeviceManagerImpl. Adding
 * ignores null and any listener equal to one already held, and removing an absent listener does
 * nothing. Notifiers iterate over listeners(), which is a copy, so callbacks that add or remove
 * listeners never disturb the loop in progress.
 */
package com.mivotor.fcsdk.android.impl;

import com.mivotor.fcsdk.android.ListenerTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps listeners in the order they were added, without nulls or duplicates. Safe to use from
 * several threads, and a listener may remove itself while it is being notified.
 */
public class ListenerTargetImpl<ListenerType> implements ListenerTarget<ListenerType>
{
    private final CopyOnWriteArrayList<ListenerType> listenerList = new CopyOnWriteArrayList<>();

    @Override
    public void addListener(ListenerType listener) {
        if (listener != null) {
            listenerList.addIfAbsent(listener);
        }
    }

    @Override
    public void removeListener(ListenerType listener) {
        listenerList.remove(listener);
    }

    /**
     * A snapshot to iterate over; later additions and removals do not change it.
     */
    public List<ListenerType> listeners() {
        return Collections.unmodifiableList(new ArrayList<>(listenerList));
    }
}
