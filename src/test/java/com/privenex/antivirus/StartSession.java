/*
 * Runs the app as an interactive session inside one Robolectric test. run sets up the device,
 * launches MainActivity through its controller and then loops: each input line goes to
 * run(String), which acts on the current activity and returns how long to let the app work, and
 * print then runs the looper and started services for that time, lists activities the app started
 * and dumps the action bar, content and shown dialogs as text. find and dump share label, so a
 * command names text as the dump shows it.
 */
package com.privenex.antivirus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.PopupMenu;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The app on a Robolectric device with a few apps installed and the store stand-in on 127.0.0.1.
 * It launches MainActivity as the launcher would, prints what the screen shows and then takes
 * commands from standard input, printing the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
public class StartSession {
    static final String HELP = "Commands: tap TEXT [@ ROW TEXT] | hold TEXT | menu TITLE | back | wait SECONDS | "
            + "install PACKAGE LABEL store|none [hidden] | uninstall PACKAGE | offline | online | help | quit";
    private ActivityController<MainActivity> mController;

    @Test
    public void run() throws Exception {
        Device.installStore();
        // Four user apps: Notes and YouTube from the store with launcher entries, Flashlight with
        // no installer, and Updater from the store but with no launcher entry.
        Device.install("com.example.notes", "Notes", Device.STORE, true, false);
        Device.install("com.example.flashlight", "Flashlight", null, true, false);
        Device.install("com.example.updater", "Updater", Device.STORE, false, false);
        Device.install("com.google.android.youtube", "YouTube", Device.STORE, true, false);
        Device.startStore("com.example.notes", "com.example.updater", "com.google.android.youtube", "com.example.game");

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(App.getContext(), MainActivity.class);
        mController = Robolectric.buildActivity(MainActivity.class, launch).setup();
        System.out.println(HELP);
        print(1000);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        System.out.print("> ");
        // Ends at end of input or on quit; a failing command prints its exception after '!' and
        // the loop goes on.
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            try {
                print(run(line.trim()));
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            System.out.print("> ");
        }
    }

    /** Carries out one command and gives how long to let the app run afterwards. */
    private long run(String line) throws Exception {
        // A missing argument, as in 'wait' alone, throws an index exception that the loop prints.
        String[] words = line.split("\\s+");
        Activity activity = mController.get();
        switch (words[0]) {
            case "tap": {
                // 'tap Remove @ Notes' gives ' Remove ' and ' Notes', both trimmed: the view
                // showing Remove inside the list row showing Notes. Any @ in the line starts the
                // row part.
                String[] parts = line.substring(3).split("@");
                View view = find(parts[0].trim(), parts.length > 1 ? parts[1].trim() : null);
                if (view == null) throw new IllegalArgumentException("nothing shows " + parts[0].trim());
                click(view);
                return 1000;
            }
            case "hold": {
                View view = find(line.substring(4).trim(), null);
                if (view == null) throw new IllegalArgumentException("nothing shows " + line.substring(4).trim());
                // Climbs from the found view through its parents and stops at the first one that
                // is long-clickable and handles the long click.
                for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
                    if (v.isLongClickable() && v.performLongClick()) break;
                return 1000;
            }
            case "menu": {
                // Built afresh, so items the screens add or hide right now count; titles match
                // ignoring case.
                Menu menu = optionsMenu(activity);
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (item.getTitle().toString().equalsIgnoreCase(line.substring(4).trim())) {
                        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                        return 1000;
                    }
                }
                throw new IllegalArgumentException("no such menu item");
            }
            case "back":
                activity.onBackPressed();
                return 1000;
            case "wait":
                // 'wait 2.5' lets the app run 2500 ms before the next dump.
                return (long) (Double.parseDouble(words[1]) * 1000);
            case "install":
                // 'store' sets the store as installer and anything else none; 'hidden' leaves out
                // the launcher entry. The app is never a system app.
                Device.install(words[1], words[2], words[3].equals("store") ? Device.STORE : null,
                        !(words.length > 4 && words[4].equals("hidden")), false);
                broadcast(Intent.ACTION_PACKAGE_ADDED, words[1]);
                return 3000;
            case "uninstall":
                Device.uninstall(words[1]);
                return 1000;
            case "offline":
            case "online": {
                ConnectivityManager cm = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // Offline leaves no active network; online sets a connected Wi-Fi one. The dump
                // follows after one short round.
                if (words[0].equals("offline")) shadowOf(cm).setActiveNetworkInfo(null);
                else shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
                return 0;
            }
            default:
                System.out.println(HELP);
                return 0;
        }
    }

    /** The options menu as the activity and its screens build it. */
    private Menu optionsMenu(Activity activity) {
        // A PopupMenu serves only as an empty Menu; creating and preparing the options panel lets
        // the activity and its screens add and adjust items as for the real menu.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    private void broadcast(String action, String pkg) {
        App.getContext().sendBroadcast(new Intent(action, Uri.fromParts("package", pkg, null)));
    }

    /** Lets the app run for the given time, then prints the screen and what it opened. */
    private void print(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Runs at least once, even for 0: each round idles the main looper for about 50 ms and
        // then starts and stops the services the app asked for.
        do {
            Device.waitFor(() -> false, 50);
            Device.runServices();
        } while (System.currentTimeMillis() < end);

        Intent opened;
        // Robolectric records started activities without launching them; each is drained and
        // printed, for example a view intent with its data address.
        while ((opened = shadowOf((Application) App.getContext()).getNextStartedActivity()) != null)
            System.out.println("(opened " + opened.getAction() + " " + opened.getDataString() + ")");

        AppCompatActivity activity = mController.get();
        StringBuilder sb = new StringBuilder();
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null && bar.isShowing()) {
            sb.append("== ").append(bar.getTitle()).append(" ==");
            Menu menu = optionsMenu(activity);
            for (int i = 0; menu != null && i < menu.size(); i++)
                sb.append(i == 0 ? "   menu: " : ", ").append(menu.getItem(i).getTitle());
            sb.append('\n');
        }
        dump(activity.findViewById(android.R.id.content), sb);
        for (Dialog dialog : shownDialogs()) {
            sb.append("-- dialog --\n");
            dump(dialog.getWindow().getDecorView(), sb);
        }
        System.out.print(sb);
    }

    private List<Dialog> shownDialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) shown.add(dialog);
        return shown;
    }

    /** One line per text, and one line per row of a list. */
    private void dump(View view, StringBuilder sb) {
        if (view == null || view.getVisibility() != View.VISIBLE)
            return;
        // Each attached child of a list becomes one line with its texts joined by ' | ', such as '
        // - Notes | [Remove]'; rows not laid out are not dumped.
        if (view instanceof RecyclerView || view instanceof AbsListView) {
            ViewGroup list = (ViewGroup) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                StringBuilder row = new StringBuilder();
                dump(list.getChildAt(i), row);
                sb.append("  - ").append(row.toString().trim().replace("\n", " | ")).append('\n');
            }
            return;
        }
        String text = label(view);
        if (text != null)
            sb.append(text).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                dump(((ViewGroup) view).getChildAt(i), sb);
    }

    private String label(View view) {
        // A TextView gives its text; other views give their content description only if they are
        // not groups, else nothing.
        String text = view instanceof TextView ? ((TextView) view).getText().toString()
                : view.getContentDescription() != null && !(view instanceof ViewGroup) ? view.getContentDescription().toString() : "";
        // Checkables always get a line, '[x] ' or '[ ] ' plus their text, even when that text is
        // empty.
        if (view instanceof CompoundButton || view instanceof CheckedTextView)
            return (((Checkable) view).isChecked() ? "[x] " : "[ ] ") + text;
        if (text.isEmpty())
            return null;
        // Buttons and clickable non-text views show in brackets, such as '[Scan]'; a clickable
        // TextView that is not a Button shows plain.
        return view instanceof Button || (view.isClickable() && !(view instanceof TextView)) ? "[" + text + "]" : text;
    }

    /** The first shown view whose text matches, inside the list row that shows rowText if given. */
    private View find(String text, String rowText) {
        List<View> roots = new ArrayList<>();
        // Each dialog goes to the front, so the last shown dialog is searched first, then older
        // ones, then the activity content.
        for (Dialog dialog : shownDialogs()) roots.add(0, dialog.getWindow().getDecorView());
        roots.add(mController.get().findViewById(android.R.id.content));
        for (View root : roots) {
            // Without a row text every view may match; with one, matches count only inside a row
            // that shows it.
            View found = find(root, text, rowText, rowText == null);
            if (found != null) return found;
        }
        return null;
    }

    private View find(View view, String text, String rowText, boolean inRow) {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        String label = label(view);
        // The pattern strips what label adds, so 'Scan' matches '[Scan]' and 'Wi-Fi' matches '[x]
        // Wi-Fi'; case is ignored.
        if (inRow && label != null && label.replaceAll("^\\[(x| )?\\]? ?|\\]$", "").trim().equalsIgnoreCase(text))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            boolean list = view instanceof RecyclerView || view instanceof AbsListView;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // A list child counts as the row when the row text matches any view in it; outside
                // lists the flag passes down unchanged.
                boolean childInRow = inRow || (list && find(child, rowText, null, true) != null);
                View found = find(child, text, rowText, childInRow);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void click(View view) {
        // Climbing from the found view, a clickable view below the row is clicked itself;
        // otherwise the row gets an item click at its position, which reaches the list's item
        // listener. If nothing on the way up qualifies, the tap does nothing.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AbsListView) {
                AbsListView list = (AbsListView) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
    }
}
