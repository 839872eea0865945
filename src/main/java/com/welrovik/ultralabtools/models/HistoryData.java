package com.welrovik.ultralabtools.models;

/**
 * One entry of HistoryManager's undo stack. The stack only stores and returns entries, so an
 * entry carries nothing of its own here.
 */
public class HistoryData {
}
