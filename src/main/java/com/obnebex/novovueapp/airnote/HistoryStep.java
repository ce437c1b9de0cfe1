/*
 * Keeps a bounded undo/redo history of drawing states as a list of Step entries plus a current
 * index. In each entry a null path list or bitmap means "unchanged from an earlier entry", so
 * getData rebuilds a full state by walking backward from an index. addStep appends a copied path
 * list and a bitmap, and either drops redo entries past the index or evicts the oldest entry once
 * the index reaches the limit. preStep and nextStep move the index and return the rebuilt state,
 * and clear recycles every stored bitmap.
 */
package com.obnebex.novovueapp.airnote;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;

public class HistoryStep {
    private static final String TAG = HistoryStep.class.getSimpleName();

    /**
     * Ordered oldest first, and this list owns the stored bitmaps: both eviction and clear recycle
     * them.
     */
    private LinkedList<Step> mStepList = new LinkedList<Step>();
    private int mIndex = 0;
    /**
     * Compared against mIndex rather than the list size, so the list can hold one entry more than
     * this value.
     */
    private int mMaxStep = 0;

    public HistoryStep(int max) {
        mMaxStep = max;
    }

    public void addStep(ArrayList<HistoryPath> mPaths, Bitmap bitmap) {
        // With max 3, the fourth add leaves four entries and mIndex 3; the fifth add removes the
        // first entry, appends, and again ends at four entries with mIndex 3.
        if (mIndex >= mMaxStep) {
            // Drop the oldest step, handing its data to the next one if that one has none
            Step step = mStepList.removeFirst();
            Step first = mStepList.getFirst();
            // The evicted entry's data moves into the new first entry where that entry has none,
            // so a backward walk from any later index still finds a path list and bitmap.
            if (first.paths == null) {
                first.paths = step.paths;
                step.paths = null;
            }
            if (first.bitmap == null) {
                first.bitmap = step.bitmap;
                step.bitmap = null;
            }
            // A handed-on bitmap was nulled in the evicted entry above, so only a bitmap nothing
            // else refers to is recycled.
            if (step.bitmap != null) {
                step.bitmap.recycle();
            }
        } else {
            // Discard any redo steps after the current index
            if (mStepList.size() - 1 - mIndex > 0) {
                mStepList.subList(mIndex + 1, mStepList.size()).clear();
            }
        }

        ArrayList<HistoryPath> curr = null;
        if (mPaths != null) {
            // Copying the list means later strokes added to the caller's list do not change this
            // saved step; the HistoryPath objects themselves are shared.
            curr = new ArrayList<HistoryPath>(mPaths);
        }
        mStepList.add(new Step(curr, bitmap));
        mIndex = mStepList.size() - 1;
        Log.i(TAG, "addStep: mIndex = " + mIndex);
    }

    public void clear() {
        for (Step step : mStepList) {
            if (step.bitmap != null) {
                step.bitmap.recycle();
            }
        }
        mStepList.clear();
        // Zero also marks an empty history, so currStep must not be called until a step has been
        // added.
        mIndex = 0;
        System.gc();
    }

    public int getIndex() {
        return mIndex;
    }

    public int getSize() {
        return mStepList.size();
    }

    public Step preStep() {
        Log.i(TAG, "[preStep] mIndex = " + mIndex);
        // At index 0 nothing changes and null is returned; otherwise the returned Step is the
        // merged state at the new index.
        if (mIndex - 1 < 0) {
            return null;
        }
        mIndex--;
        return getData(mIndex);
    }

    public Step nextStep() {
        Log.i(TAG, "[nextStep] mIndex = " + mIndex);
        // Returns null without moving when the index is already on the newest entry.
        if (mIndex + 1 >= mStepList.size()) {
            return null;
        }
        mIndex++;
        return getData(mIndex);
    }

    public Step currStep() {
        Log.i(TAG, "[currStep] mIndex = " + mIndex);
        return getData(mIndex);
    }

    /**
     * Returns the live list, so changes made by the caller alter this history directly.
     */
    public LinkedList<Step> getStepList() {
        return mStepList;
    }

    // Walks back from the index to find the most recent paths and bitmap
    private Step getData(int index) {
        Log.i(TAG, "[getData] index = " + index);
        ArrayList<HistoryPath> path = null;
        Bitmap bitmap = null;
        // For example, entries 0 {paths A, bitmap X}, 1 {paths B, no bitmap} and 2 {no paths,
        // bitmap Y} read from index 2 give bitmap Y and paths B, and the loop stops at entry 1. A
        // field stays null if no entry up to the index has one.
        for (; index >= 0; index--) {
            Step step = mStepList.get(index);
            if (path == null && step.paths != null) {
                path = step.paths;
            }
            if (bitmap == null && step.bitmap != null) {
                bitmap = step.bitmap;
            }
            if (path != null && bitmap != null) {
                break;
            }
        }
        // The result is a new Step that refers to the stored list and bitmap, so they are not
        // copies.
        return new Step(path, bitmap);
    }
}
