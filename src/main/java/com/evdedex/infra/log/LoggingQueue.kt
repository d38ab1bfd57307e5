package com.evdedex.infra.log

import java.util.concurrent.LinkedBlockingQueue

// Provides a wrapper for LinkedBlockingQueue that simplifies the interface for
// logging while enforcing that the queue is first in-first out and has fixed capacity
// that drops older entries to make room for newer entries
class LoggingQueue(maxSize: Int) {
    /**
     * LinkedBlockingQueue rejects a capacity below 1 with IllegalArgumentException, so maxSize
     * must be positive.
     */
    private val backingQueue: LinkedBlockingQueue<LogLine> = LinkedBlockingQueue(maxSize)

    val size: Int
        get() = backingQueue.size

    val isEmpty: Boolean
        get() = backingQueue.isEmpty()

    // Adds an entry to the queue if it is not already full, otherwise removes enough
    // old entries to make room then continues adding new entries
    fun add(line: LogLine): Boolean {
        // offer returns false only when the queue is full. The oldest line is then removed from
        // the head until the new one fits, so add never fails and always returns true.
        while (!backingQueue.offer(line)) {
            backingQueue.remove()
        }
        return true
    }

    fun clear() {
        backingQueue.clear()
    }

    fun getLogSnapshot(filter: LogLevel): List<LogLine> {
        // Builds a new list, so the caller can keep it while logging continues.
        return backingQueue.filter { it.level <= filter }
    }

    fun getLogSnapshotStrings(filter: LogLevel): List<String> {
        return getLogSnapshot(filter).map { it.toString() }
    }

    fun getLogSnapshotStringBlock(filter: LogLevel): String {
        return getLogSnapshotStrings(filter).joinToString("\n")
    }
}
