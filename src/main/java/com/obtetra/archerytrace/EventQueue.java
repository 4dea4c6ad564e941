/*
 * Keeps an ordered queue of string payloads, each tagged with an increasing id, and rewrites the
 * whole queue to storage on every change. offer appends and ackThrough removes from the front. If
 * the write fails, either call restores the in-memory state and throws, so memory matches the last
 * successful write. The constructor reloads the saved text.
 */
package com.obtetra.archerytrace;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

final class EventQueue {
    interface Disk { String read(); boolean write(String value); }

    static final class Entry {
        final long id; final String payload;
        Entry(long id, String payload) { this.id = id; this.payload = payload; }
    }

    private final List<Entry> entries = new ArrayList<>();
    private final Disk disk; private long next = 1;

    EventQueue(Disk disk) {
        // Stored text is the next id on the first line, then one line per entry of id, tab and
        // Base64 payload; empty text starts a fresh queue at id 1.
        this.disk = disk; String data = disk.read(); if (data.isEmpty()) return;
        String[] lines = data.split("\n"); next = Long.parseLong(lines[0]);
        for (int i = 1; i < lines.length; i++) {
            String[] parts = lines[i].split("\t", 2);
            entries.add(new Entry(Long.parseLong(parts[0]), new String(
                    Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8)));
        }
    }

    synchronized List<Entry> batch(int limit) {
        // Returns a copy of up to limit entries from the front, so later changes to the queue do
        // not alter it.
        return new ArrayList<>(entries.subList(0, Math.min(limit, entries.size()))); }
    synchronized int size() { return entries.size(); }

    synchronized void offer(String payload) {
        Entry entry = new Entry(next++, payload); entries.add(entry);
        if (!save()) { entries.remove(entries.size() - 1); next--;
            throw new IllegalStateException("No se pudo guardar el evento"); }
    }

    synchronized void ackThrough(long id) {
        // Ids only ascend, so this counts the leading entries whose id is at or below the given
        // one.
        int count = 0; while (count < entries.size() && entries.get(count).id <= id) count++;
        if (count == 0) return;
        List<Entry> removed = new ArrayList<>(entries.subList(0, count)); entries.subList(0, count).clear();
        if (!save()) { entries.addAll(0, removed); throw new IllegalStateException("No se pudo confirmar el evento"); }
    }

    private boolean save() {
        StringBuilder out = new StringBuilder().append(next);
        // Base64 keeps newlines and tabs inside payloads from breaking the line format.
        for (Entry entry : entries)
            out.append('\n').append(entry.id).append('\t').append(Base64.getEncoder().encodeToString(
                    entry.payload.getBytes(StandardCharsets.UTF_8)));
        return disk.write(out.toString());
    }
}
