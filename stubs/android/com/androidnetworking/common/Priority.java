/*
 * Stand-in for the Fast Android Networking library's request priority (see AndroidNetworking):
 * the priority of the thread that makes the request.
 */
package com.androidnetworking.common;

public enum Priority {
    /**
     * The library also has MEDIUM, HIGH and IMMEDIATE.
     */
    LOW(Thread.MIN_PRIORITY);

    final int threadPriority;

    Priority(int threadPriority) {
        this.threadPriority = threadPriority;
    }
}
