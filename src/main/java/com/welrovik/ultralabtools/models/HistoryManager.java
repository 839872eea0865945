/*
 * A process-wide singleton that keeps an undo stack of HistoryData entries in a synchronized list.
 * addToHistory pushes an entry, revert steps back one entry but never removes the last remaining
 * one, and clearHistory empties the stack.
 */
package com.welrovik.ultralabtools.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HistoryManager {
    private static final String TAG = "logd";
    public static final int EMPTY_HISTORY = -1;
    private static HistoryManager ourInstance = new HistoryManager();
    private List<HistoryData> managerList = Collections.synchronizedList(new ArrayList<HistoryData>());

    private HistoryManager() {
    }

    public static HistoryManager getInstance() {
        return ourInstance;
    }

    public void addToHistory(HistoryData element) {
       managerList.add(element);
    }

    //drops the latest entry (unless it is the only one) and returns the entry now on top, or null if empty;
    public HistoryData revert(){
        HistoryData image = null;
        // For example, with [A, B, C], C is removed and B is returned. With [A], A is returned and
        // kept.
        if(!managerList.isEmpty()){
            image = managerList.get(managerList.size()-1);
            if(managerList.size() != 1) {
                managerList.remove(managerList.size() - 1);
                image = managerList.get(managerList.size() - 1);
            }
        }
        return image;
    }

    public void clearHistory(){
        managerList.clear();
    }

    public int getHistoryCount() {
        // The first entry is not counted: three entries give 2, and an empty stack gives -1, which
        // equals EMPTY_HISTORY.
        return managerList.size() - 1;
    }

}
