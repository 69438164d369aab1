/*
 * Decides whether one installed package looks like a threat, using three signals: who installed
 * it, whether it has an enabled launcher entry, and whether its store page can be reached. scanApp
 * fixes the order. First an exact-match list and a system-or-store-signature test can exempt a
 * package. Then the hidden and store-page checks run, and a ThreatInfo carrying the signals is
 * built only when the package is hidden or missing from the store. A previous ThreatInfo for the
 * same package, when given, chooses the fallback answers used when a check cannot decide, so an
 * earlier verdict carries over while offline or on errors.
 */
package com.privenex.antivirus.logic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.privenex.antivirus.App;
import com.privenex.antivirus.model.ThreatInfo;
import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class ScanManager {

    Handler mHandler;
    public static String TAG = ScanManager.class.getSimpleName();
    /**
     * Taken from the application object and used for every PackageManager lookup here; the static
     * isInstalledFromMarket takes its own context instead.
     */
    Context mContext = App.getContext();
    List<String> mPreWhitelistedApps;
    /**
     * The store app's package; the installer and update-time tests read it, and the signature test
     * compares against it as well as the services package below.
     */
    static String GOOGLE_PLAY_PACKAGE = "com.android.vending";
    static String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    // The store's listing page of a package, and the address that tells whether the internet is
    // reachable.
    public static String STORE_URL = "https://play.google.com/store/apps/details?id=";
    public static String CONNECTIVITY_URL = "https://www.google.com";

    /**
     * A null handler is replaced by new Handler(), which binds to the calling thread's Looper, so
     * a caller passing null must be on a thread that has one.
     */
    public ScanManager(Handler handler) {
        if (handler != null)
            mHandler = handler;
        else
           mHandler = new Handler();

        mPreWhitelistedApps = new ArrayList<>();
        loadPreWhitelistedApps();
    }

    /**
     * scanApp matches with List.contains, so each entry must be a full package name; a shared root
     * such as a package prefix would match nothing.
     */
    private void loadPreWhitelistedApps() {
        mPreWhitelistedApps.add("com.google.android.ext.shared");
        mPreWhitelistedApps.add("com.google.android.syncadapters.contacts");
        mPreWhitelistedApps.add("com.google.android.webview");
        mPreWhitelistedApps.add("com.google.android.apps.turbo");
        mPreWhitelistedApps.add("com.google.android.apps.multidevice.client");
        mPreWhitelistedApps.add("com.google.android.apps.books");
        mPreWhitelistedApps.add("com.google.android.apps.docs.editors.docs");
        mPreWhitelistedApps.add("com.google.android.apps.docs");
        mPreWhitelistedApps.add("com.google.android.apps.tachyon");
        mPreWhitelistedApps.add("com.google.android.gm.exchange");
        mPreWhitelistedApps.add("com.android.facelock");
        mPreWhitelistedApps.add("com.google.android.launcher");
        mPreWhitelistedApps.add("com.google.android.gm");
        mPreWhitelistedApps.add("com.google.android.tts");
        mPreWhitelistedApps.add("com.google.vr.vrcore");
        mPreWhitelistedApps.add("com.google.android.apps.wallpaper");
        mPreWhitelistedApps.add("com.google.android.youtube.tv.leanback");
        mPreWhitelistedApps.add("com.google.android.atv.widget");
        mPreWhitelistedApps.add("com.google.android.landscape");
        mPreWhitelistedApps.add("com.google.android.tv.voiceinput");
        mPreWhitelistedApps.add("com.google.android.leanback.ime");
        mPreWhitelistedApps.add("com.google.android.tv.remote.service.leanback");
        mPreWhitelistedApps.add("com.google.android.tvrecommendations.leanback");
        mPreWhitelistedApps.add("com.google.android.play.games.leanback");
        mPreWhitelistedApps.add("com.google.android.videos.leanback");
        mPreWhitelistedApps.add("com.google.android.gsf.notouch");
        mPreWhitelistedApps.add("com.google.android.youtube");
        mPreWhitelistedApps.add("com.google.android.street");
        mPreWhitelistedApps.add("com.google.android.apps.docs.editors.slides");
        mPreWhitelistedApps.add("com.google.android.apps.docs.editors.sheets");
        mPreWhitelistedApps.add("com.google.android.apps.tycho");
        mPreWhitelistedApps.add("com.google.android.apps.photos.vrmode");
        mPreWhitelistedApps.add("com.google.android.apps.photos");
        mPreWhitelistedApps.add("com.google.android.apps.nexuslauncher");
        mPreWhitelistedApps.add("com.google.android.nexusicons");
        mPreWhitelistedApps.add("com.google.android.apps.magazines");
        mPreWhitelistedApps.add("com.google.android.videos.vrmode");
        mPreWhitelistedApps.add("com.google.android.videos");
        mPreWhitelistedApps.add("com.google.android.markup");
        mPreWhitelistedApps.add("com.google.android.keep");
        mPreWhitelistedApps.add("com.google.android.apps.cloudprint");
        mPreWhitelistedApps.add("com.google.android.ims");
        mPreWhitelistedApps.add("com.android.chrome");
        mPreWhitelistedApps.add("com.google.android.syncadapters.calendar");
        mPreWhitelistedApps.add("com.google.android.instantapps.supervisor");
        mPreWhitelistedApps.add("com.google.android.talk");
        mPreWhitelistedApps.add("com.google.android.music");
        mPreWhitelistedApps.add("com.google.android.marvin.talkback");
        mPreWhitelistedApps.add("com.google.android.inputmethod.latin");
        mPreWhitelistedApps.add("com.google.android.deskclock");
        mPreWhitelistedApps.add("com.google.android.calculator");
        mPreWhitelistedApps.add("com.google.android.apps.walletnfcrel");
        mPreWhitelistedApps.add("com.google.android.apps.messaging");
        mPreWhitelistedApps.add("com.google.android.apps.maps");
        mPreWhitelistedApps.add("com.google.android.apps.fitness");
        mPreWhitelistedApps.add("com.google.android.apps.enterprise.dmagent");
        mPreWhitelistedApps.add("com.google.android.apps.assistant");
        mPreWhitelistedApps.add("com.google.android.marvin.intersectionexplorer");
        mPreWhitelistedApps.add("com.google.android.spotlightstories");
        mPreWhitelistedApps.add("com.google.android.katniss");
        mPreWhitelistedApps.add("com.google.android.apps.youtube.music");
        mPreWhitelistedApps.add("com.google.android.play.games");
        mPreWhitelistedApps.add("com.google.android.gms");
        mPreWhitelistedApps.add("com.google.android.feedback");
        mPreWhitelistedApps.add("com.google.android.ext.services");
        mPreWhitelistedApps.add("com.google.android.dialer");
        mPreWhitelistedApps.add("com.google.android.contacts");
        mPreWhitelistedApps.add("com.google.android.configupdater");
        mPreWhitelistedApps.add("com.google.android.carriersetup");
        mPreWhitelistedApps.add("com.google.android.backuptransport");
        mPreWhitelistedApps.add("com.google.android.as");
        mPreWhitelistedApps.add("com.google.android.apps.wellbeing");
        mPreWhitelistedApps.add("com.google.android.apps.restore");
        mPreWhitelistedApps.add("com.google.android.apps.pixelmigrate");
        mPreWhitelistedApps.add("com.google.android.apps.nexuslauncher");
        mPreWhitelistedApps.add("com.google.android.apps.mediashell.leanback");
        mPreWhitelistedApps.add("com.google.android.apps.gcs");
        mPreWhitelistedApps.add("com.google.android.androidforwork");
        mPreWhitelistedApps.add("com.android.vending.leanback");
        mPreWhitelistedApps.add("com.android.vending");
        mPreWhitelistedApps.add("com.google.android.tv.remote.service.leanback");
        mPreWhitelistedApps.add("com.google.android.tv.remotepairing");
        mPreWhitelistedApps.add("com.google.android.tv.remote");
        mPreWhitelistedApps.add("com.google.android.tv.leanback");
        mPreWhitelistedApps.add("com.google.android.tungsten.setupwraith");
        mPreWhitelistedApps.add("com.google.android.tungsten.overscan");
        mPreWhitelistedApps.add("com.google.android.tag");
        mPreWhitelistedApps.add("com.google.android.tungsten.setupwraith");
        mPreWhitelistedApps.add("com.google.android.storagemanager");
        mPreWhitelistedApps.add("com.google.android.setupwizard");
        mPreWhitelistedApps.add("com.google.android.partnersetup");
        mPreWhitelistedApps.add("com.google.android.pano.packageinstaller");
        mPreWhitelistedApps.add("com.google.android.packageinstaller");
        mPreWhitelistedApps.add("com.google.android.onetimeinitializer");
        mPreWhitelistedApps.add("com.google.android.leanbacklauncher.recommendations.leanback");
        mPreWhitelistedApps.add("com.google.android.leanbacklauncher.leanback");
        mPreWhitelistedApps.add("com.google.android.katniss.leanback");
        mPreWhitelistedApps.add("com.google.android.gsf.login");
        mPreWhitelistedApps.add("com.google.android.gsf");
        mPreWhitelistedApps.add("com.google.android.googlequicksearchbox");
        mPreWhitelistedApps.add("com.google.android.gms.setup");
        mPreWhitelistedApps.add("com.google.android.gms.leanback");
    }

    /**
     * info is only read, for its unknownSource and banned flags, and may be null for a package
     * with no earlier result; the returned object is a new default ThreatInfo unless a signal
     * fired.
     */
    public ThreatInfo scanApp(String packageName, ThreatInfo info){
        ThreatInfo scanInfo = new ThreatInfo();

        // A whitelisted package never reaches the hidden or store checks, so its isHidden and
        // notReallyOnMarket stay false and it gets the default result.
        boolean isWhitelisted=false;
        boolean isHidden=false;
        boolean isUnknownSource=false;
        boolean notReallyOnMarket=false;


        // check whitelist
        if (mPreWhitelistedApps.contains(packageName)){
            isWhitelisted = true;
        }

        if (!isWhitelisted){
            // An app flagged as unknown-source before passes false as the fallback, so if the
            // installer test cannot decide it stays flagged; otherwise an undecided test counts it
            // as a store install.
            boolean forceCheck = false;
            if (info!=null && info.unknownSource){
                forceCheck = true;
            }

            isUnknownSource = !isInstalledFromMarket(mContext, packageName, !forceCheck);
        }

        // System and Google apps installed from the market are trusted
        if (!isUnknownSource) {
            // The name prefix alone is not enough: the package must also be a system app or share
            // a signature with the services or store app. Whitelisted packages pass through here
            // too, since their isUnknownSource stays false.
            if ((packageName.startsWith("com.android") || packageName.startsWith("com.google") || packageName.startsWith("android"))
                    && isSystemOrGoogleSigned(packageName))
                isWhitelisted = true;
        }


        if (!isWhitelisted) {
            // The time is stored before the checks run, so a scan that falls back on defaults
            // still counts for the 24-hour throttle in ScanRadar; exempted packages get no time
            // stored here.
            App.settings().setAppLastScanTime(packageName, System.currentTimeMillis());
            isHidden = isHidden(packageName);
            // The fallback is "listed" unless the earlier result marked the app banned, so being
            // offline neither clears nor sets a ban.
            notReallyOnMarket = !isAvailableOnMarket(packageName, (info==null || !info.banned));
        }
        // Unknown source alone yields no threat; it is only carried along. Example: a sideloaded
        // app that is launchable and listed gets the default result.
        if (isHidden || notReallyOnMarket){
            scanInfo = new ThreatInfo(packageName, notReallyOnMarket, isUnknownSource, isHidden );
        }
        return scanInfo;
    }


    private boolean isAvailableOnMarket(String packageName, boolean defValue){
        return isAvailableOnMarket(packageName, null, defValue);
    }

    /**
     * A system image app or an update of one passes on its flags alone; otherwise checkSignatures
     * must give SIGNATURE_MATCH against the services or the store package. A lookup failure, such
     * as a package that is not installed, is logged and gives false.
     */
    private boolean isSystemOrGoogleSigned(String packageName) {
        try {
            PackageManager pm = mContext.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            if ((appInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                return true;
            }
            return pm.checkSignatures(packageName, GOOGLE_PLAY_SERVICES_PACKAGE) == PackageManager.SIGNATURE_MATCH
                    || pm.checkSignatures(packageName, GOOGLE_PLAY_PACKAGE) == PackageManager.SIGNATURE_MATCH;
        } catch (Exception error) {
            LogHelper.logx(error);
            return false;
        }
    }

    /**
     * Tries the listing page with no region, then two region variants, and answers true on the
     * first that NetworkHelper reports reachable, so at most three requests run. Offline, defValue
     * is returned with no request.
     */
    private boolean isAvailableOnMarket(String packageName, String marketUrl, boolean defValue){

        // check google play and store access
        if (Gtaf.isDebug())
            LogHelper.log(TAG, "isAvailableOnMarket "+packageName);

        String siteUrl = STORE_URL + packageName;


        if (!NetworkHelper.isOnline(mContext)){
            return defValue;
        }

        boolean onLocalStore = NetworkHelper.isUrlReachable(siteUrl, 3000, defValue);
        if (Gtaf.isDebug())
            LogHelper.log(TAG, "onLocalStore "+onLocalStore);

        if (onLocalStore) {
            return true;
        }

        // Reaching here means onLocalStore is false, so this and the next fallback are false: a
        // failed regional request counts as not listed.
        boolean onUsStore = NetworkHelper.isUrlReachable(siteUrl +"&gl=us"
                , 3000
                , onLocalStore);
        if (Gtaf.isDebug())
            LogHelper.log(TAG, " onUsStore "+onUsStore);


        if (onUsStore) {
            return true;
        }

        boolean onIndiaStore = NetworkHelper.isUrlReachable(siteUrl +"&gl=in"
                , 3000
                , onLocalStore);


        if (onIndiaStore) {
            return true;
        }

        return false;
    }

    /**
     * Counts as hidden when the system returns no launch intent, as for a package without a
     * launcher activity, or when that activity is set to COMPONENT_ENABLED_STATE_DISABLED; the
     * default state counts as visible. Errors are logged and leave false.
     */
    public boolean isHidden(String packageName){
        boolean isHidden = false;
        LogHelper.log(TAG, "isHidden");
        try {
            PackageManager pm = mContext.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);

            if (launchIntent == null) {
                isHidden = true;
                LogHelper.log(TAG,"Launch intent null");
            }  else{
                // Package from the argument and class from the launch intent, so the state read is
                // that of the exact activity the launcher opens.
                ComponentName cn =  new ComponentName(packageName,
                        launchIntent.getComponent().getClassName() );

                int enabled = pm.getComponentEnabledSetting( cn);
                if (enabled == PackageManager.COMPONENT_ENABLED_STATE_DISABLED){
                    isHidden = true;
                    LogHelper.log(TAG,"getComponentEnabledSetting disabled ");
                }
            }

        } catch (Exception error) {
            LogHelper.logx(error);
        }
        return  isHidden;
    }

    /**
     * When getPackageInfo throws for the package, the store app or the services app, the catch
     * keeps the starting value, so defaultValue is returned.
     */
    public static boolean isInstalledFromMarket(Context context, String packageName, boolean defaultValue){

        boolean isOnMarket = defaultValue;
        LogHelper.log(TAG, "installedFromMarket  "+packageName);

        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pmInfo = pm.getPackageInfo(packageName, 0);
            PackageInfo playPkgInfo = pm.getPackageInfo(GOOGLE_PLAY_PACKAGE, 0);

            PackageInfo googleServicesInfo = pm.getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            // With the store app disabled the install source cannot be judged, so every package
            // counts as a store install.
            if (!playPkgInfo.applicationInfo.enabled){
                isOnMarket = true;
                return isOnMarket;
            }

            // Equal first-install and last-update times mean the services app was never updated,
            // and only an updated one enables the test below.
            boolean isGoogleServicesInstalled = googleServicesInfo.firstInstallTime !=  googleServicesInfo.lastUpdateTime;
            if (isGoogleServicesInstalled){
                String installer = context.getPackageManager().getInstallerPackageName(packageName);
                // No recorded installer plus an update older than the store app's own last update
                // returns the fallback instead of the flat "not from store" below. Example:
                // package updated at 100, store updated at 200, no installer: defaultValue is
                // returned.
                if (installer==null){
                    if (pmInfo.lastUpdateTime < playPkgInfo.lastUpdateTime){
                        isOnMarket = defaultValue;
                        return isOnMarket;
                    }
                }
            }

            String installer = context.getPackageManager().getInstallerPackageName(packageName);
            LogHelper.log(TAG,"installedFromMarket installer "+installer);

            // Null or empty means no installing app was recorded, which counts as not from the
            // store.
            if (TextUtils.isEmpty(installer)){
                isOnMarket = false;
                return isOnMarket;
            }

            // Any other installer name, including another store, counts as a store install; only
            // the cases below undo it.
            isOnMarket = true;
            // Installs through the package installer (N and later) or adb are not market installs
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                 if (TextUtils.equals(installer, "com.google.android.packageinstaller") ||
                        TextUtils.equals(installer, "com.android.packageinstaller")) {
                    isOnMarket = false;
                }
            }

            // Checked on every SDK level, unlike the installer packages above.
            if (TextUtils.equals(installer, "adb")){
                isOnMarket = false;
            }

        } catch (Exception error) {
            LogHelper.logx(error);
        }

        return isOnMarket;

    }


    public interface ScanCallback{
        public void onScanCompleted(ThreatInfo threatInfo);
    }
}
