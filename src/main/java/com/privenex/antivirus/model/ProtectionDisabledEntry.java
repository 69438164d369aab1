/*
 * Warning-level issue for deactivated protection. Its texts come from string resources, and its
 * icon is the radar drawable tinted with the warning color. Resolving calls
 * ServerManager.activate. Ignoring saves the ignore-protection setting and posts
 * OnScanResultChangedEvent so the issue list can be rebuilt.
 */
package com.privenex.antivirus.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.privenex.antivirus.App;
import com.privenex.antivirus.R;
import com.privenex.antivirus.events.OnScanResultChangedEvent;
import com.privenex.antivirus.logic.ServerManager;
import com.privenex.antivirus.utils.UiUtil;

import de.greenrobot.event.EventBus;

public class ProtectionDisabledEntry extends IssueEntry {
    public static String TAG = ProtectionDisabledEntry.class.getSimpleName();



    public ProtectionDisabledEntry(Context ctxt) {
        super(ctxt);
    }

    /**
     * WARNING makes getLevelColor pick state_warning when tinting the icon.
     */
    public IssueLevel getLevel() {
        return IssueLevel.WARNING;
    }


    public String getTitle() {
        return getContext().getResources().getString(R.string.state_protection_deactivated);
    }



    public Drawable getIcon() {
        Drawable icon = ContextCompat.getDrawable(getContext(),
                R.drawable.ic_radar);
        icon = UiUtil.tintIcon(icon, getLevelColor());
        return icon;
    }

    public String getDescription() {
        return getContext().getResources().getString(R.string.activate_protection_description);
    }

    public String getResolveLabel() {
        return getContext().getResources().getString(R.string.activate);
    }

    public boolean resolve(){
        ServerManager.activate();
        return false;
    }

    public void ignore(){
        // The setting is stored before the event is posted, so subscribers that react to the event
        // already see it.
        App.settings().setIgnoreProtection(true);
        EventBus.getDefault().post(new OnScanResultChangedEvent());
    }

}
