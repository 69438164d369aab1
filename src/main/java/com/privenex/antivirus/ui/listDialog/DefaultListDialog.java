package com.privenex.antivirus.ui.listDialog;

import android.app.Dialog;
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
 * A dialog listing the entries that its factory builds, each with its icons. In single selection a
 * tap picks an entry; in multiple selection the checked entries are handed on with OK.
 */
public class DefaultListDialog extends DialogFragment {
    public static final int SELECTION_MODE_SINGLE = 0;
    public static final int SELECTION_MODE_MULTIPLE = 1;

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
    private int mTheme;
    private int mSelectionMode = SELECTION_MODE_SINGLE;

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
        final boolean multiple = mSelectionMode == SELECTION_MODE_MULTIPLE;
        final int iconSize = DisplayHelper.dpToPx(requireContext(), 32);

        final ListView list = new ListView(requireContext());
        list.setChoiceMode(multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<Entry>(requireContext(),
                multiple ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1,
                items) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                Entry entry = items.get(position);
                row.setText(entry.getTitle());
                Drawable icon = mFactory.buildIcon(entry);
                Drawable endIcon = mFactory.buildEndIcon(entry);
                if (icon != null) icon.setBounds(0, 0, iconSize, iconSize);
                if (endIcon != null) endIcon.setBounds(0, 0, iconSize, iconSize);
                row.setCompoundDrawablesRelative(icon, null, endIcon, null);
                row.setCompoundDrawablePadding(iconSize / 2);
                return row;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), mTheme)
                .setTitle(mTitle)
                .setView(list)
                .setNegativeButton(R.string.tafDialog_cancel, null);

        if (multiple) {
            builder.setPositiveButton(R.string.tafDialog_ok, (dialog, which) -> {
                List<Entry> selected = new ArrayList<>();
                SparseBooleanArray checked = list.getCheckedItemPositions();
                for (int i = 0; i < items.size(); i++) {
                    if (checked.get(i))
                        selected.add(items.get(i));
                }
                for (ItemSelectionListener listener : mListeners)
                    listener.onItemsSelected(selected);
            });
        } else {
            list.setOnItemClickListener((parent, view, position, id) -> {
                for (ItemSelectionListener listener : mListeners)
                    listener.onItemSelected(items.get(position));
                dismiss();
            });
        }
        return builder.create();
    }
}
