/*
 * Holds one history entry's path list and bitmap; HistoryStep treats a null field as unchanged
 * from earlier.
 */
package com.obnebex.novovueapp.airnote;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class Step{

    public ArrayList<HistoryPath> paths;
    public Bitmap bitmap;

    public Step(ArrayList<HistoryPath> paths, Bitmap bitmap) {
        this.paths = paths;
        this.bitmap = bitmap;
    }

}
