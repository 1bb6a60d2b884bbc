/*
 * Keeps every record of a store in memory as byte arrays and rewrites the whole private file after
 * each change. load reads the file once; getters copy data out and setters copy it in, so callers
 * never share an array with the store. Ids are list positions plus one.
 */
package com.bribetec.android.CrazyHippoPro.game;

import android.content.Context;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A record store kept in one of the app's private files ("rs-" + name): the record count, then
 * each record as its length and bytes. Record ids start at 1. Every change is written at once.
 */
final class RecordStorage {
    private final String file;
    private final ArrayList<byte[]> records = new ArrayList<>();

    private RecordStorage(String file) {
        this.file = file;
    }

    /** Null when the store can't be read, or does not exist and create is false. */
    static RecordStorage load(String name, boolean create) {
        RecordStorage rs = new RecordStorage("rs-" + name);
        try (DataInputStream in = new DataInputStream(ResourceLoader.context.openFileInput(rs.file))) {
            // A store written by save always starts with its count; a shorter or cut-off file ends
            // in an IOException here, and load returns null.
            for (int n = in.readInt(); n > 0; n--) {
                byte[] d = new byte[in.readInt()];
                in.readFully(d);
                rs.records.add(d);
            }
        }
        catch (FileNotFoundException e) {
            return create ? rs : null;
        }
        catch (IOException e) {
            return null;
        }
        return rs;
    }

    int getRecordCount() throws StoreException {
        return records.size();
    }

    int readSize(int id) throws StoreException {
        return record(id).length;
    }

    byte[] getRecord(int id) throws StoreException {
        return record(id).clone();
    }

    void setRecord(int id, byte[] d, int off, int len) throws StoreException {
        record(id);
        // copyOfRange keeps a copy, so later changes to d do not reach the store; a range running
        // past the end of d is padded with zeros.
        records.set(id - 1, Arrays.copyOfRange(d, off, off + len));
        save();
    }

    int addRecord(byte[] d, int off, int len) throws StoreException {
        records.add(Arrays.copyOfRange(d, off, off + len));
        save();
        // The new record's id is the new size: the first record added to an empty store gets id 1.
        return records.size();
    }

    /** Closes the store; every change is already written. */
    void release() throws StoreException {
    }

    private byte[] record(int id) throws StoreException {
        if (id < 1 || id > records.size()) {
            throw new StoreException("no record " + id + " in " + file);
        }
        return records.get(id - 1);
    }

    private void save() throws StoreException {
        // MODE_PRIVATE replaces the file, so what is written is always the full current list.
        try (DataOutputStream out = new DataOutputStream(ResourceLoader.context.openFileOutput(file, Context.MODE_PRIVATE))) {
            out.writeInt(records.size());
            for (byte[] d : records) {
                out.writeInt(d.length);
                out.write(d);
            }
        }
        catch (IOException e) {
            throw new StoreException(e.toString());
        }
    }
}
