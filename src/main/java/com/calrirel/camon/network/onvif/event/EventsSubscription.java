/*
 * Holds the state of one subscription: its id, its expiry time, the filters it was created with,
 * and a queue of notifications waiting to be pulled. The expiry and the queue use concurrent
 * types, so code adding messages and code polling or renewing can run on different threads.
 */
package com.calrirel.camon.network.onvif.event;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Subscription instances.
 */

public class EventsSubscription {
    private final long mId;
    private final AtomicLong mTerminationTime;
    private final List<String> mTopicFilters;
    private final List<String> mContentFilters;
    private final ConcurrentLinkedQueue<NotificationMessage> mNotifications;

    public EventsSubscription(long id, long terminationTime, List<String> topicFilters, List<String> contentFilters) {
        mId = id;
        mTerminationTime = new AtomicLong(terminationTime);
        // The filter lists are stored as passed, including null.
        mTopicFilters = topicFilters;
        mContentFilters = contentFilters;
        mNotifications = new ConcurrentLinkedQueue<>();
    }

    public long getId() { return mId; }

    public long getTerminationTime() {
        return mTerminationTime.get();
    }

    public void setTerminationTime(long time) {
        mTerminationTime.set(time);
    }

    public List<String> getTopicFilters() { return mTopicFilters; }

    public List<String> getContentFilters() { return mContentFilters; }

    public void addMessage(NotificationMessage message) {
        mNotifications.add(message);
    }

    public NotificationMessage pollMessage() {
        // Returns null once the queue is empty.
        return mNotifications.poll();
    }

    public boolean isEmpty() {
        return mNotifications.isEmpty();
    }
}
