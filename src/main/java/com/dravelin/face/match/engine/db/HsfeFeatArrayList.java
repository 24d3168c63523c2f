/*
 * Keeps two parallel lists, feature bytes and person ids, where index i of one always belongs to
 * index i of the other. Every method is synchronized on the instance, and HsfeVerifyN also holds
 * that lock while calling getFeats and getIds, so its two snapshots line up.
 */
package com.dravelin.face.match.engine.db;

import com.dravelin.face.match.engine.model.HsfeFeature;

import java.util.ArrayList;

/**
 * The enrolled features in order, each with its person's id kept at the same index; a person may
 * hold several features.
 */
public class HsfeFeatArrayList {
    private final ArrayList<byte[]> feats = new ArrayList<>();
    private final ArrayList<Integer> ids = new ArrayList<>();

    public synchronized void add(HsfeFeature feature) {
        feats.add(feature.feat);
        // Both lists grow together, so the feature and its id stay at the same index.
        ids.add(feature.persionId);
    }

    public synchronized void add(int index, HsfeFeature feature) {
        feats.add(index, feature.feat);
        ids.add(index, feature.persionId);
    }

    /** The first index of the person's features, or -1. */
    public synchronized int indexOf(int persionId) {
        return ids.indexOf(persionId);
    }

    public synchronized ArrayList<Integer> indexOfAll(int persionId) {
        ArrayList<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            // ids.get(i) is unboxed here, so ids compare by value; an id with no features gives an
            // empty list.
            if (ids.get(i) == persionId) indexes.add(i);
        }
        return indexes;
    }

    public synchronized void remove(int index) {
        feats.remove(index);
        // index is a primitive int, so this removes by position, not the Integer equal to it.
        ids.remove(index);
    }

    public synchronized void clear() {
        feats.clear();
        ids.clear();
    }

    public synchronized int getFeatSize() {
        return feats.size();
    }

    public synchronized int getIdSize() {
        return ids.size();
    }

    public synchronized byte[][] getFeats() {
        // The outer array is new on each call, but its rows are the stored byte arrays themselves.
        return feats.toArray(new byte[feats.size()][]);
    }

    public synchronized int[] getIds() {
        int[] array = new int[ids.size()];
        for (int i = 0; i < array.length; i++) array[i] = ids.get(i);
        return array;
    }
}
