/*
 * Base type for items in an issue list. Subclasses override the level, texts, icon and action
 * hooks; the defaults here are empty strings, null, false or no-ops. The context is held through a
 * WeakReference, so getContext can return null once the context is collected. Every subclass
 * getter that reads resources depends on the context still being alive.
 */
package com.privenex.antivirus.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.privenex.antivirus.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class IssueEntry {
    public static enum IssueLevel {AD, DANGER, WARNING};
    private WeakReference<Context> mContext;



    public IssueEntry(Context ctxt) {
        init();
        mContext = new WeakReference<>(ctxt);
    }



    private void init() {
    }


    protected Context getContext() {
        return mContext.get();
    }

    /**
     * The color derives from getLevel, so a subclass override changes it. AD, and any level not
     * listed here, returns black without reading the context.
     */
    public int getLevelColor() {
        if (getLevel() == IssueLevel.DANGER)
            return ContextCompat.getColor(getContext(), R.color.state_danger);
        else if (getLevel() == IssueLevel.WARNING)
            return ContextCompat.getColor(getContext(), R.color.state_warning);
        else
            return Color.BLACK;
    }

    public boolean resolve(){
        return false;
    }

    public void ignore(){
    }

    public void showInfo(){
    }

    public boolean canShowMoreInfo(){
        return false;
    }

    public void onViewed(){
    }

    public boolean isContentClickable(){
        return false;
    }

    public void onContentClicked(){
    }

    public IssueLevel getLevel() {
        return IssueLevel.DANGER;
    }
    public String getTitle(){
        return "";
    }

    public Drawable getIcon(){
        return null;
    }

    public String getDescription(){
        return "";
    }

    public String getResolveLabel(){
        return "";
    }

    public List<String> getNotes(){
        return null;
    }

}
