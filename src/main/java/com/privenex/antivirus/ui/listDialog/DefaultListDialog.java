/*
 * A DialogFragment showing entries built by its EntryFactory, each row with a start and end icon
 * and a check mark. Title and factory come through the constructor; theme, selection mode and
 * listeners must be set before the dialog is created, because onCreateDialog reads them then. On
 * OK, the checked entries in list order go to every listener's onItemsSelected.
 */
package com.privenex.antivirus.ui.listDialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.privenex.antivirus.R;
import com.privenex.taflib.helpers.DisplayHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog listing the entries that its factory builds, each with its icons. The checked entries
 * are handed on with OK.
 */
public class DefaultListDialog extends DialogFragment {
    /**
     * Equal to ListView's multiple mode, so setSelectionMode values pass straight to
     * setChoiceMode.
     */
    public static final int SELECTION_MODE_MULTIPLE = ListView.CHOICE_MODE_MULTIPLE;

    /**
     * buildEntries runs once per dialog creation; the icon methods run each time a row is bound,
     * so again while scrolling, and may return null for no icon.
     */
    public interface EntryFactory {
        Drawable buildIcon(Entry entry);
        Drawable buildEndIcon(Entry entry);
        List<Entry> buildEntries();
    }

    public interface ItemSelectionListener {
        void onItemSelected(Entry item);
        void onItemsSelected(List<Entry> items);
    }

    private final String mTitle;
    private final EntryFactory mFactory;
    private final List<ItemSelectionListener> mListeners = new ArrayList<>();
    /**
     * 0 by default, which lets AlertDialog.Builder use the context's default dialog theme.
     */
    private int mTheme;
    /**
     * 0 by default, ListView's no-choice mode, in which rows cannot be checked.
     */
    private int mSelectionMode;

    public DefaultListDialog(String title, EntryFactory factory) {
        mTitle = title;
        mFactory = factory;
    }

    public void setTheme(int theme) { mTheme = theme; }
    public void addItemSelectionListener(ItemSelectionListener listener) { mListeners.add(listener); }
    public void setSelectionMode(int mode) { mSelectionMode = mode; }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<Entry> entries = mFactory.buildEntries();
        final List<Entry> items = entries == null ? new ArrayList<Entry>() : entries;
        // 32 dp in pixels, for the icons and, halved, for the gap; at density 2 icons are 64 px
        // with 32 px padding.
        final int iconSize = DisplayHelper.dpToPx(requireContext(), 32);

        final ListView list = new ListView(requireContext());
        list.setChoiceMode(mSelectionMode);
        list.setAdapter(new ArrayAdapter<Entry>(requireContext(), android.R.layout.simple_list_item_multiple_choice, items) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                // The built-in row layout is a single checked text view; super reuses convertView
                // when given one.
                TextView row = (TextView) super.getView(position, convertView, parent);
                Entry entry = items.get(position);
                row.setText(entry.getTitle());
                Drawable icon = mFactory.buildIcon(entry);
                Drawable endIcon = mFactory.buildEndIcon(entry);
                // Compound drawables are drawn at their bounds, so each icon gets its square size
                // first.
                if (icon != null) icon.setBounds(0, 0, iconSize, iconSize);
                if (endIcon != null) endIcon.setBounds(0, 0, iconSize, iconSize);
                row.setCompoundDrawablesRelative(icon, null, endIcon, null);
                row.setCompoundDrawablePadding(iconSize / 2);
                return row;
            }
        });

        return new AlertDialog.Builder(requireContext(), mTheme)
                .setTitle(mTitle)
                .setView(list)
                .setNegativeButton(R.string.tafDialog_cancel, null)
                .setPositiveButton(R.string.tafDialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<Entry> selected = new ArrayList<>();
                        SparseBooleanArray checked = list.getCheckedItemPositions();
                        // Walks every position so the result keeps list order: with A, B and C
                        // shown and C then A checked, listeners get A and C.
                        for (int i = 0; i < items.size(); i++) {
                            if (checked.get(i))
                                selected.add(items.get(i));
                        }
                        for (ItemSelectionListener listener : mListeners)
                            listener.onItemsSelected(selected);
                    }
                })
                .create();
    }
}
