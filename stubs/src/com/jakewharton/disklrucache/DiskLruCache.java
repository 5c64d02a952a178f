package com.jakewharton.disklrucache;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small stand-in for the DiskLruCache library, written from the app's calls (manager/LocalCache,
 * db/DatabaseHandler). A size-bounded cache in one directory: each entry has valueCount value
 * files named "key.index", written through an Editor into "key.index.tmp" and renamed on commit.
 * The file "journal" records edits, removals and reads, so the least recently used order
 * survives a restart. When the values pass maxSize bytes, the least recently used entries are
 * removed and the trim callback hears each removed key.
 */
public final class DiskLruCache implements Closeable {

    public interface OnCacheTrimCallback {
        void onTrim(String key);
    }

    private static final String JOURNAL_FILE = "journal";
    private static final String JOURNAL_FILE_TMP = "journal.tmp";
    private static final String MAGIC = "DiskLruCache";
    private static final String VERSION = "1";
    private static final String CLEAN = "CLEAN";
    private static final String DIRTY = "DIRTY";
    private static final String REMOVE = "REMOVE";
    private static final String READ = "READ";
    private static final Pattern KEY = Pattern.compile("[a-zA-Z0-9_-]{1,120}");
    private static final Pattern VALUE_FILE = Pattern.compile("([a-zA-Z0-9_-]{1,120})\\.(\\d+)(\\.tmp)?");
    private static final long ANY_SEQUENCE_NUMBER = -1;
    private static final int REBUILD_THRESHOLD = 2000;

    private final File directory;
    private final File journalFile;
    private final File journalFileTmp;
    private final int appVersion;
    private final int valueCount;
    private final long maxSize;
    private final OnCacheTrimCallback trimCallback;
    // Access order: the first entry is the least recently used.
    private final LinkedHashMap<String, Entry> lruEntries = new LinkedHashMap<String, Entry>(0, 0.75f, true);
    private long size;
    private Writer journalWriter;
    private int redundantOpCount;
    private long nextSequenceNumber;

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize, OnCacheTrimCallback trimCallback) {
        this.directory = directory;
        this.journalFile = new File(directory, JOURNAL_FILE);
        this.journalFileTmp = new File(directory, JOURNAL_FILE_TMP);
        this.appVersion = appVersion;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
        this.trimCallback = trimCallback;
    }

    /**
     * Opens the cache in directory, creating it if needed. Without a readable journal the index is
     * rebuilt from the value files found, oldest modified first. A journal of another appVersion
     * or valueCount drops all entries.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize, OnCacheTrimCallback trimCallback)
            throws IOException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize, trimCallback);
        if (!cache.readJournal()) {
            cache.readValueFiles();
        }
        cache.rebuildJournal();
        cache.trimToSize();
        return cache;
    }

    private boolean readJournal() throws IOException {
        if (!journalFile.exists()) {
            return false;
        }
        Set<String> editing = new HashSet<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(journalFile), StandardCharsets.US_ASCII));
        try {
            String magic = reader.readLine();
            String version = reader.readLine();
            String journalAppVersion = reader.readLine();
            String journalValueCount = reader.readLine();
            String blank = reader.readLine();
            if (!MAGIC.equals(magic) || !VERSION.equals(version) || !"".equals(blank)) {
                return false;
            }
            if (!String.valueOf(appVersion).equals(journalAppVersion) || !String.valueOf(valueCount).equals(journalValueCount)) {
                // Written for another cache schema: its files are deleted.
                deleteValueFiles();
                return true;
            }
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split(" ");
                if (parts.length < 2) {
                    return false;
                }
                String key = parts[1];
                if (CLEAN.equals(parts[0]) && parts.length == 2 + valueCount) {
                    Entry entry = getOrCreateEntry(key);
                    for (int i = 0; i < valueCount; i++) {
                        entry.lengths[i] = Long.parseLong(parts[2 + i]);
                    }
                    entry.readable = true;
                    editing.remove(key);
                } else if (DIRTY.equals(parts[0]) && parts.length == 2) {
                    getOrCreateEntry(key);
                    editing.add(key);
                } else if (REMOVE.equals(parts[0]) && parts.length == 2) {
                    lruEntries.remove(key);
                    editing.remove(key);
                } else if (READ.equals(parts[0]) && parts.length == 2) {
                    lruEntries.get(key);
                } else {
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        } finally {
            reader.close();
        }
        // An edit that never ended leaves its entry in doubt: the entry and its files go.
        for (String key : editing) {
            Entry entry = lruEntries.remove(key);
            for (int i = 0; i < valueCount; i++) {
                entry.getCleanFile(i).delete();
                entry.getDirtyFile(i).delete();
            }
        }
        for (Entry entry : lruEntries.values()) {
            for (int i = 0; i < valueCount; i++) {
                size += entry.lengths[i];
            }
        }
        return true;
    }

    private void readValueFiles() {
        lruEntries.clear();
        size = 0;
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : files) {
            Matcher m = VALUE_FILE.matcher(file.getName());
            if (!m.matches()) {
                continue;
            }
            if (m.group(3) != null) {
                file.delete();
                continue;
            }
            int index = Integer.parseInt(m.group(2));
            if (index < valueCount) {
                getOrCreateEntry(m.group(1)).lengths[index] = file.length();
            }
        }
        for (Entry entry : new ArrayList<Entry>(lruEntries.values())) {
            boolean complete = true;
            for (int i = 0; i < valueCount; i++) {
                complete &= entry.getCleanFile(i).exists();
            }
            if (complete) {
                entry.readable = true;
                for (int i = 0; i < valueCount; i++) {
                    size += entry.lengths[i];
                }
            } else {
                lruEntries.remove(entry.key);
                for (int i = 0; i < valueCount; i++) {
                    entry.getCleanFile(i).delete();
                }
            }
        }
    }

    private void deleteValueFiles() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (VALUE_FILE.matcher(file.getName()).matches()) {
                file.delete();
            }
        }
    }

    private Entry getOrCreateEntry(String key) {
        Entry entry = lruEntries.get(key);
        if (entry == null) {
            entry = new Entry(key);
            lruEntries.put(key, entry);
        }
        return entry;
    }

    /** Writes a compact journal of the current entries, least recently used first. */
    private synchronized void rebuildJournal() throws IOException {
        if (journalWriter != null) {
            journalWriter.close();
        }
        Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(journalFileTmp), StandardCharsets.US_ASCII));
        try {
            writer.write(MAGIC + "\n" + VERSION + "\n" + appVersion + "\n" + valueCount + "\n\n");
            for (Entry entry : lruEntries.values()) {
                if (entry.currentEditor != null) {
                    writer.write(DIRTY + " " + entry.key + "\n");
                } else {
                    writer.write(CLEAN + " " + entry.key + entry.getLengths() + "\n");
                }
            }
        } finally {
            writer.close();
        }
        if (!journalFileTmp.renameTo(journalFile)) {
            throw new IOException("Cannot rename " + journalFileTmp + " to " + journalFile);
        }
        journalWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(journalFile, true), StandardCharsets.US_ASCII));
        redundantOpCount = 0;
    }

    private void rebuildJournalIfRequired() throws IOException {
        if (redundantOpCount >= REBUILD_THRESHOLD && redundantOpCount >= lruEntries.size()) {
            rebuildJournal();
        }
    }

    /**
     * Returns a snapshot of the entry, with its value files open, or null if there is no readable
     * entry. An entry whose value file has gone from the disk is dropped.
     */
    public synchronized Snapshot get(String key) throws IOException {
        checkNotClosed();
        Entry entry = lruEntries.get(key);
        if (entry == null || !entry.readable) {
            return null;
        }
        InputStream[] ins = new InputStream[valueCount];
        try {
            for (int i = 0; i < valueCount; i++) {
                ins[i] = new FileInputStream(entry.getCleanFile(i));
            }
        } catch (FileNotFoundException e) {
            for (InputStream in : ins) {
                closeQuietly(in);
            }
            if (entry.currentEditor == null) {
                remove(key);
            }
            return null;
        }
        redundantOpCount++;
        journalWriter.write(READ + " " + key + "\n");
        rebuildJournalIfRequired();
        return new Snapshot(key, entry.sequenceNumber, ins);
    }

    /** Returns an editor for the entry, or null while another edit of it is open. */
    public Editor edit(String key) throws IOException {
        return edit(key, ANY_SEQUENCE_NUMBER);
    }

    private synchronized Editor edit(String key, long expectedSequenceNumber) throws IOException {
        checkNotClosed();
        if (!KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Keys must match [a-zA-Z0-9_-]{1,120}: \"" + key + "\"");
        }
        Entry entry = lruEntries.get(key);
        if (expectedSequenceNumber != ANY_SEQUENCE_NUMBER && (entry == null || entry.sequenceNumber != expectedSequenceNumber)) {
            return null;
        }
        if (entry == null) {
            entry = new Entry(key);
            lruEntries.put(key, entry);
        } else if (entry.currentEditor != null) {
            return null;
        }
        Editor editor = new Editor(entry);
        entry.currentEditor = editor;
        journalWriter.write(DIRTY + " " + key + "\n");
        journalWriter.flush();
        return editor;
    }

    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        Entry entry = editor.entry;
        if (entry.currentEditor != editor) {
            throw new IllegalStateException("Edit of " + entry.key + " already ended");
        }
        boolean missing = false;
        if (success && !entry.readable) {
            for (int i = 0; i < valueCount; i++) {
                missing |= !entry.getDirtyFile(i).exists();
            }
        }
        for (int i = 0; i < valueCount; i++) {
            File dirty = entry.getDirtyFile(i);
            if (success && !missing) {
                if (dirty.exists()) {
                    File clean = entry.getCleanFile(i);
                    clean.delete();
                    if (!dirty.renameTo(clean)) {
                        throw new IOException("Cannot rename " + dirty + " to " + clean);
                    }
                    long length = clean.length();
                    size += length - entry.lengths[i];
                    entry.lengths[i] = length;
                }
            } else {
                dirty.delete();
            }
        }
        redundantOpCount++;
        entry.currentEditor = null;
        if (entry.readable || (success && !missing)) {
            entry.readable = true;
            journalWriter.write(CLEAN + " " + entry.key + entry.getLengths() + "\n");
            if (success && !missing) {
                entry.sequenceNumber = nextSequenceNumber++;
            }
        } else {
            lruEntries.remove(entry.key);
            journalWriter.write(REMOVE + " " + entry.key + "\n");
        }
        journalWriter.flush();
        rebuildJournalIfRequired();
        if (missing) {
            throw new IllegalStateException("New entry " + entry.key + " was committed without all its values");
        }
    }

    /** Deletes the entry and its files. Returns false if there is none or it is being edited. */
    public synchronized boolean remove(String key) throws IOException {
        checkNotClosed();
        Entry entry = lruEntries.get(key);
        if (entry == null || entry.currentEditor != null) {
            return false;
        }
        for (int i = 0; i < valueCount; i++) {
            File file = entry.getCleanFile(i);
            if (file.exists() && !file.delete()) {
                throw new IOException("Cannot delete " + file);
            }
            size -= entry.lengths[i];
            entry.lengths[i] = 0;
        }
        redundantOpCount++;
        journalWriter.write(REMOVE + " " + key + "\n");
        lruEntries.remove(key);
        rebuildJournalIfRequired();
        return true;
    }

    /**
     * Removes least recently used entries until the values fit in maxSize, then tells the trim
     * callback, outside the cache's lock, each key removed.
     */
    private void trimToSize() throws IOException {
        List<String> trimmed = new ArrayList<String>();
        synchronized (this) {
            while (size > maxSize && journalWriter != null) {
                Entry eldest = null;
                for (Entry entry : lruEntries.values()) {
                    if (entry.readable && entry.currentEditor == null) {
                        eldest = entry;
                        break;
                    }
                }
                if (eldest == null || !remove(eldest.key)) {
                    break;
                }
                trimmed.add(eldest.key);
            }
            if (!trimmed.isEmpty()) {
                journalWriter.flush();
            }
        }
        if (trimCallback != null) {
            for (String key : trimmed) {
                trimCallback.onTrim(key);
            }
        }
    }

    public void flush() throws IOException {
        synchronized (this) {
            checkNotClosed();
        }
        trimToSize();
        synchronized (this) {
            checkNotClosed();
            journalWriter.flush();
        }
    }

    /** Aborts the open edits and closes the journal. */
    @Override
    public synchronized void close() throws IOException {
        if (journalWriter == null) {
            return;
        }
        for (Entry entry : new ArrayList<Entry>(lruEntries.values())) {
            if (entry.currentEditor != null) {
                completeEdit(entry.currentEditor, false);
            }
        }
        journalWriter.close();
        journalWriter = null;
    }

    public synchronized boolean isClosed() {
        return journalWriter == null;
    }

    public long getMaxSize() {
        return maxSize;
    }

    private void checkNotClosed() {
        if (journalWriter == null) {
            throw new IllegalStateException("Cache is closed");
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The value files of an entry, open for reading, as they were when get() was called. */
    public final class Snapshot implements Closeable {
        private final String key;
        private final long sequenceNumber;
        private final InputStream[] ins;

        private Snapshot(String key, long sequenceNumber, InputStream[] ins) {
            this.key = key;
            this.sequenceNumber = sequenceNumber;
            this.ins = ins;
        }

        /** Returns an editor of the entry, or null if it changed since this snapshot or is being edited. */
        public Editor edit() throws IOException {
            return DiskLruCache.this.edit(key, sequenceNumber);
        }

        @Override
        public void close() {
            for (InputStream in : ins) {
                closeQuietly(in);
            }
        }
    }

    /** Edits the values of an entry; ends with commit() or abort(). */
    public final class Editor {
        private final Entry entry;

        private Editor(Entry entry) {
            this.entry = entry;
        }

        /** The value file of the entry at index, which holds its committed value. */
        public File getFile(int index) {
            return entry.getCleanFile(index);
        }

        /** A stream writing the new value at index; it replaces the old one on commit(). */
        public OutputStream newOutputStream(int index) throws IOException {
            synchronized (DiskLruCache.this) {
                if (entry.currentEditor != this) {
                    throw new IllegalStateException("Edit of " + entry.key + " already ended");
                }
                return new FileOutputStream(entry.getDirtyFile(index));
            }
        }

        public void commit() throws IOException {
            completeEdit(this, true);
            trimToSize();
        }

        public void abort() throws IOException {
            completeEdit(this, false);
        }
    }

    private final class Entry {
        private final String key;
        private final long[] lengths;
        private boolean readable;
        private Editor currentEditor;
        private long sequenceNumber;

        private Entry(String key) {
            this.key = key;
            this.lengths = new long[valueCount];
        }

        private String getLengths() {
            StringBuilder result = new StringBuilder();
            for (long length : lengths) {
                result.append(' ').append(length);
            }
            return result.toString();
        }

        private File getCleanFile(int index) {
            return new File(directory, key + "." + index);
        }

        private File getDirtyFile(int index) {
            return new File(directory, key + "." + index + ".tmp");
        }
    }
}
