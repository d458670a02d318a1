/*
 * Wraps a list of events and looks them up by id: the match itself, its neighbour before or after
 * it, or the last entry. Each lookup returns null when the list is null or nothing fits.
 */
package com.belnetix.livebox.entity;

import java.io.Serializable;
import java.util.List;

public class EventListEntity implements Serializable {
    public List<EventEntity> eventEntityList;

    /**
     * Keeps the caller's list by reference, so later changes to it show here.
     */
    public EventListEntity(List<EventEntity> eventEntityList) {
        this.eventEntityList = eventEntityList;
    }

    @Override
    public String toString() {
        return "EventListEntity{" +
                "eventEntityList=" + eventEntityList +
                '}';
    }

    /**
     * Returns the first entry whose id equals the argument. Every stored entry needs a non-null
     * id, since equals is called on it.
     */
    public EventEntity getEventEntity(String id) {
        if (eventEntityList != null) {
            for (int i = 0; i < eventEntityList.size(); i ++) {
                if (eventEntityList.get(i).id.equals(id)) {
                    return eventEntityList.get(i);
                }
            }
        }

        return null;
    }

    /**
     * Returns the entry just before a match. A match at index 0 is skipped and the scan goes on,
     * so for [A, B, C], id B gives A and id A gives null unless A occurs again later.
     */
    public EventEntity getBeforeEventEntity(String id) {
        if (eventEntityList != null) {
            for (int i = 0; i < eventEntityList.size(); i ++) {
                if (eventEntityList.get(i).id.equals(id) && i != 0) {
                    return eventEntityList.get(i - 1);
                }
            }
        }

        return null;
    }

    /**
     * Null when the list is null or empty, otherwise the entry at index size − 1.
     */
    public EventEntity getLastEventEntity() {
        if (eventEntityList == null || eventEntityList.size() == 0) {
            return null;
        } else {
            return eventEntityList.get(eventEntityList.size() - 1);
        }
    }

    /**
     * Returns the entry just after a match. For [A, B, C], id B gives C, and id C gives null
     * because it is the last entry.
     */
    public EventEntity getNextEventEntity(String id) {
        if (eventEntityList != null) {
            for (int i = 0; i < eventEntityList.size(); i ++) {
                if (eventEntityList.get(i).id.equals(id) && i != eventEntityList.size() - 1) {
                    return eventEntityList.get(i + 1);
                }
            }
        }

        return null;
    }
}
