package com.privenex.antivirus.ui.listDialog;

/**
 * One row of a list dialog: an id and the title shown for it.
 */
public class Entry {
    private final String mId;
    private final String mTitle;

    public Entry(String id, String title) {
        mId = id;
        mTitle = title;
    }

    public String getId() { return mId; }
    public String getTitle() { return mTitle; }
}
