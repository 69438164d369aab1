/*
 * Danger-level issue for one suspicious installed app, backed by a ThreatAppEntity. Its icon and
 * description are looked up from the installed package, and its notes name the signals the entity
 * carries. Resolving and showInfo both open the system app info page. Ignoring moves the entity
 * from the threat table to the ignored table and then posts OnScanResultChangedEvent. Viewing
 * marks the entity as seen, and clicking the content opens market information for the package.
 */
package com.privenex.antivirus.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.privenex.antivirus.R;
import com.privenex.antivirus.db.IgnoredAppDB;
import com.privenex.antivirus.db.ThreatAppDB;
import com.privenex.antivirus.db.ThreatAppEntity;
import com.privenex.antivirus.events.OnScanResultChangedEvent;
import com.privenex.antivirus.ui.MsgDialog;
import com.privenex.taflib.helpers.IntentHelper;
import com.privenex.taflib.helpers.MarketHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.thefinestartist.finestwebview.FinestWebView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ThreatAppEntry extends IssueEntry {
    public static String TAG = ThreatAppEntry.class.getSimpleName();


    /**
     * Its package name drives every lookup here, and its seen and signal flags are read and
     * written by this entry.
     */
    ThreatAppEntity mAppEntity;

    public ThreatAppEntry(Context ctxt, ThreatAppEntity appEntity) {
        super(ctxt);
        mAppEntity = appEntity;
    }

    public IssueLevel getLevel() {
        return IssueLevel.DANGER;
    }


    public String getTitle() {

        return getContext().getResources().getString(R.string.suspicious_app);
    }

    public Drawable getIcon() {

        return PackageHelper.getAppIcon(getContext(), mAppEntity.getPackage());
    }

    public String getDescription() {
        return PackageHelper.getAppLabel(getContext(), mAppEntity.getPackage());
    }


    public String getResolveLabel() {
        return getContext().getResources().getString(R.string.uninstall);
    }

    /**
     * Each set signal adds one string. With neither flag set the list is empty; with both set it
     * holds the banned note first, then the hidden note.
     */
    public List<String> getNotes(){
        List<String> notes = new ArrayList<>();

        if(mAppEntity.getBannedSignal()){
            notes.add(getContext().getResources().getString(R.string.threat_signal_banned));
        }

        if(mAppEntity.getHiddenSignal()){
            notes.add(getContext().getResources().getString(R.string.threat_signal_hidden));
        }



        return notes;
    }


    /**
     * Opens the system app info page for the package instead of acting on the app directly, and
     * returns false.
     */
    public boolean resolve(){
        IntentHelper.showAppInfoPage(getContext(),mAppEntity.getPackage());
        return false;
    }

    public void ignore(){
        // The entity is deleted from the threat table before it is added to the ignored table. The
        // event is posted last, so listeners see both changes.
        ThreatAppDB.i().delete(mAppEntity);
        IgnoredAppDB.i().add(mAppEntity);

        EventBus.getDefault().post(new OnScanResultChangedEvent());
    }

    public void showInfo(){
        IntentHelper.showAppInfoPage(getContext(),mAppEntity.getPackage());
    }

    public boolean canShowMoreInfo(){
        return false;
    }

    public void onViewed(){
        // Saves only when the flag actually changes, which avoids a database write on every view.
        if(!mAppEntity.getSeen()) {
            mAppEntity.setSeen(true);
            mAppEntity.save();
        }
    }

    public boolean isContentClickable(){
        return true;
    }

    public void onContentClicked(){
        if(mAppEntity.getBannedSignal()){
            // For banned apps, the market URL is shown only when the note dialog runs its
            // runnable, and it opens in an in-app web view. Other apps go straight to the market
            // product page.
            MsgDialog.alertImportant(getContext(),
                    getContext().getResources().getString(R.string.msg_title_importantNote),
                    getContext().getResources().getString(R.string.msg_noteAboutUnavailableApps),
            new Runnable() {
                @Override
                public void run() {
                    new FinestWebView.Builder(getContext())
                            .iconDefaultColorRes(R.color.lightDangerTheme_accent)
                            .statusBarColorRes(R.color.state_danger_dark)
                            .stringResRefresh(R.string.menu_refresh)
                            .stringResCopiedToClipboard(R.string.msg_copiedToClipboard)
                            .stringResCopyLink(R.string.menu_copyLink)
                            .showMenuShareVia(false)
                            .showMenuOpenWith(false)
                            .webViewUseWideViewPort(true)
                            .show(MarketHelper.getUrlFromPackage(mAppEntity.getPackage()));
                }
            });
        }
        else {
            MarketHelper.showProductPage(getContext(), mAppEntity.getPackage());
        }
    }

}
