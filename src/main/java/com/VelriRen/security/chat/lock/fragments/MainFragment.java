/*
 * Shows the apps chosen for locking, lets the user add more launchable apps from a sliding drawer,
 * and lets them step through the lock methods. onCreate loads the chosen list from the JSON stored
 * under "pkges", or seeds it from the intialPackages resource keeping only installed launcher
 * apps. onResume binds that list to listApps and wires up the drawer, and onPause writes the list
 * and currentMethod back. The drawer fills lazily: the first open runs fillListView in the
 * background, which builds the apps not yet chosen and passes them to updateSlider on the UI
 * thread. The alert and help images are recomputed from stored flags, intruder records and
 * device-admin state whenever the screen resumes or is shown again.
 */
package com.VelriRen.security.chat.lock.fragments;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.VelriRen.security.chat.lock.AppParameters;
import com.VelriRen.security.chat.lock.InAppBilling.OURutil.VelrirenBillingHelper;
import com.VelriRen.security.chat.lock.R;
import com.VelriRen.security.chat.lock.adabters.ArrayAdabterAllAppsMain;
import com.VelriRen.security.chat.lock.adabters.ArrayAdabterAppsMain;
import com.VelriRen.security.chat.lock.db.PUDB;
import com.VelriRen.security.chat.lock.inetrfaces.OnFragmentInteractionListener;
import com.VelriRen.security.chat.lock.model.AppLookUp;
import com.VelriRen.security.chat.lock.popup.PopupManager;
import com.VelriRen.security.chat.lock.reciver.MyDeviceAdminReceiver;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rampo.updatechecker.UpdateChecker;
import com.rampo.updatechecker.notice.Notice;
import com.rampo.updatechecker.store.Store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.IgnoreWhen;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;

@EFragment(R.layout.fragment_main)
public class MainFragment extends Fragment {

    AppParameters p;
    /**
     * Index into arrMethods, restored in onCreate and saved in onPause. incrementMethod and
     * decrementMethod move it one step at a time and never past 0 or arrMethods.length - 1.
     */
    int currentMethod = 0;
    @ViewById
    ImageButton btnRight;
    @ViewById
    ImageButton btnLeft;
    @ViewById
    ImageButton imageBuy;
    @ViewById
    TextView txtMethod;
    @ViewById
    SlidingDrawer sldAllApps;

    @ViewById
    ImageView imgAlert;
    @ViewById
    ImageView imgDarken;
    @ViewById
    ImageButton btnSettings;
    @ViewById
    ImageView imgBorderMethod;
    PUDB db;

    @ViewById
    ListView listApps;

    @ViewById
    ProgressBar prgAllApps;
    @ViewById
    ListView listAllApps;
    /**
     * Apps chosen for locking, serialized as JSON under "pkges". The adapter in onResume wraps
     * this same list object, so adding to it and calling notifyDataSetChanged updates listApps
     * directly.
     */
    ArrayList<AppLookUp> lstLookUpTimeTable;
    /**
     * Launchable apps not yet chosen. It stays empty until the drawer is first opened, and clicked
     * items move out of it into lstLookUpTimeTable.
     */
    ArrayList<AppLookUp> lstAllApps;

    String[] arrMethods;
    String[] arrIntialPKGS;

    @AnimationRes
    Animation apear_disapear;

    ArrayAdabterAppsMain adapter;
    ArrayAdabterAllAppsMain adapterAll;
    private OnFragmentInteractionListener mListener;


    private PopupManager popup;


    VelrirenBillingHelper velrirenBillingHelper;

    public void setVelrirenBillingHelper(VelrirenBillingHelper velrirenBillingHelper) {
        this.velrirenBillingHelper = velrirenBillingHelper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lstLookUpTimeTable = new ArrayList<AppLookUp>();
        lstAllApps = new ArrayList<AppLookUp>(); // for all apps in device

        lstAllApps = new ArrayList<AppLookUp>();

        p = new AppParameters(getActivity().getApplicationContext());
        popup = new PopupManager(getActivity(), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        db = new PUDB(getActivity());

        currentMethod = p.getInt("currentMethod", 0);

        arrMethods = getActivity().getResources().getStringArray(
                R.array.LockMethods);

        // An empty "pkges" string means no list was ever saved, so the defaults are built and
        // saved at once. Otherwise the saved JSON is parsed with a TypeToken so that Gson builds
        // AppLookUp elements rather than generic maps.
        if (p.getString("pkges").length() < 1) {
            // DEFAULT CASE
            arrIntialPKGS = getActivity().getResources().getStringArray(
                    R.array.intialPackages);

            for (int i = 0; i < arrIntialPKGS.length; i++) {
                // Only resource packages that have a launcher activity are kept, each created with
                // 0L as the first constructor argument.
                if (isInstalled(arrIntialPKGS[i]))
                    lstLookUpTimeTable.add(new AppLookUp(0L, arrIntialPKGS[i]));
            }

            Gson g = new Gson();
            p.setString(g.toJson(lstLookUpTimeTable), "pkges");
        } else {
            Gson g = new Gson();
            lstLookUpTimeTable = g.fromJson(p.getString("pkges"),
                    new TypeToken<ArrayList<AppLookUp>>() {
                    }.getType());
        }

        // Runs on both paths, so these entries are stripped whether the list came from the
        // defaults or from saved JSON.
        removePackageIfExist("com.android.settings.DeviceAdminAdd");
        removePackageIfExist("com.android.systemui.recent.RecentsActivity");

    }

    private void removePackageIfExist(String pkgName) {
        // The i-- after remove keeps the loop on the element that shifted into slot i, so adjacent
        // duplicates all go. For example, removing X from [A, X, X]: at i=1 the first X is removed
        // and i drops to 0, the loop raises it back to 1, and the second X, now at index 1, is
        // removed as well.
        for (int i = 0; i < lstLookUpTimeTable.size(); i++)
            if (lstLookUpTimeTable.get(i).pkgName.compareTo(pkgName) == 0)
                lstLookUpTimeTable.remove(i--);
    }

    @Click
    void imgDarken() {
    }


    /**
     * Launcher activities, queried once and then shared by isInstalled and getRemainingPackages.
     * The field is only assigned while it is null and is never reset, so apps installed while this
     * fragment lives are not seen.
     */
    List<ResolveInfo> pkgAppsList = null;

    private boolean isInstalled(String pkgName) {
        boolean ret = false;

        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        if (pkgAppsList == null)
            pkgAppsList = getActivity().getPackageManager().queryIntentActivities(mainIntent, 0);

        for (int i = 0; i < pkgAppsList.size(); i++) {
            // Matches on the exact package name and stops at the first hit.
            if (pkgAppsList.get(i).activityInfo.packageName.compareTo(pkgName) == 0) {
                ret = true;
                break;
            }
        }
        return ret;
    }


    private ArrayList<AppLookUp> getRemainingPackages() {
        ArrayList<AppLookUp> ret = new ArrayList<AppLookUp>();
        Activity activity = getActivity(); // runs in the background: the screen may be left meanwhile
        if (activity == null)
            return ret;
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        if (pkgAppsList == null)
            pkgAppsList = activity.getPackageManager().queryIntentActivities(mainIntent, 0);

        for (int i = 0; i < pkgAppsList.size(); i++) {

            // Skips apps already chosen, and any package whose name contains this app's own
            // package name, so this app is never offered in the drawer.
            if (!isAlreadyChoosen(pkgAppsList.get(i).activityInfo.packageName) && !pkgAppsList.get(i).activityInfo.packageName.contains(activity.getPackageName())) {

                AppLookUp app = new AppLookUp(0L,
                        pkgAppsList.get(i).activityInfo.packageName);
                // If the label lookup fails, appName stays unset but the app is still added to the
                // result.
                try {
                    app.appName = activity.getPackageManager()
                            .getApplicationLabel(
                                    activity.getPackageManager()
                                            .getApplicationInfo(app.pkgName,
                                                    0)).toString();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                ret.add(app);

            }
        }
        return ret;
    }

    /**
     * A linear scan with equals, so getRemainingPackages costs the number of launcher apps times
     * the number of chosen apps.
     */
    boolean isAlreadyChoosen(String pkgName) {
        boolean ret = false;
        for (int i = 0; i < lstLookUpTimeTable.size(); i++) {
            if (lstLookUpTimeTable.get(i).pkgName.equals(pkgName)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    @Click
    void btnSettings() {
        // The fragment is hidden rather than replaced, so its fields and views survive. Code 3 is
        // then passed to the host, and onFragmentResumeHandler shows the fragment again later.
        FragmentTransaction ft = getActivity().getSupportFragmentManager()
                .beginTransaction();
        ft.setCustomAnimations(R.anim.apear, R.anim.disapear);
        ft.hide(MainFragment.this);
        ft.commit();

        mListener.onFragmentInteraction(3);
    }

    @Override
    public void onResume() {
        super.onResume();

        showAssistanceImages();
        txtMethod.setText(arrMethods[currentMethod]);

        adapter = new ArrayAdabterAppsMain(
                getActivity().getApplicationContext(), lstLookUpTimeTable);
        listApps.setAdapter(adapter);

        sldAllApps.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {

            @Override
            public void onDrawerOpened() {

                imgDarken.setVisibility(View.VISIBLE);

                // The apps are reloaded whenever the list is empty. This covers the first open,
                // and also the case where the user has added every app, after which the next open
                // queries again.
                if (lstAllApps == null || lstAllApps.size() < 1)
                    fillListView();

            }
        });

        sldAllApps.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

            @Override
            public void onDrawerClosed() {
                imgDarken.setVisibility(View.GONE);

            }
        });

        listAllApps.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // A click moves the app: it is marked active, appended to the chosen list and
                // removed from the drawer list, and both adapters are notified. The change is
                // written to storage only at the next onPause.
                Toast.makeText(getActivity(),
                        lstAllApps.get(position).appName + getString(R.string.added), Toast.LENGTH_LONG)
                        .show();

                lstAllApps.get(position).active = true;
                lstLookUpTimeTable.add(lstAllApps.get(position));
                adapter.notifyDataSetChanged();
                lstAllApps.remove(position);
                adapterAll.notifyDataSetChanged();

            }
        });

    }

    /**
     * Runs off the UI thread, replacing the lstAllApps field before the UI-thread update.
     * Collections.sort relies on AppLookUp's natural ordering.
     */
    @Background
    void fillListView() {
        // load the launchable apps that are not chosen yet
        lstAllApps = getRemainingPackages();
        Collections.sort(lstAllApps);
        updateSlider();
    }

    /**
     * Skipped if the view was destroyed before the background load finished. prgAllApps is hidden
     * only here, so the spinner stays visible until the first load completes.
     */
    @UiThread
    @IgnoreWhen(IgnoreWhen.State.VIEW_DESTROYED)
    void updateSlider() {
        adapterAll = new ArrayAdabterAllAppsMain(getActivity()
                .getApplicationContext(), lstAllApps);
        listAllApps.setAdapter(adapterAll);
        prgAllApps.setVisibility(View.GONE);
    }

    /**
     * Runs once the views are injected. The update check runs only while a network is connected,
     * and the license popup appears when the stored "License" string is shorter than 2 characters.
     */
    @AfterViews
    void afterVIEWS() {
        if (isOnline(getActivity()))
            checkUpdate();
        if (p.getString("License").length() < 2)
            popup.showCurrentLicense(imageBuy);

    }

    /**
     * Sets the UpdateChecker's static options (dialog notice, Google Play store, one successful
     * check required) before start is called.
     */
    void checkUpdate() {
        new UpdateChecker(getActivity());
        UpdateChecker.setNotice(Notice.DIALOG);
        UpdateChecker.setStore(Store.GOOGLE_PLAY);
        UpdateChecker.setSuccessfulChecksRequired(1);
        UpdateChecker.start();
    }

    /**
     * Returns true if any network whose type name is WIFI or MOBILE reports connected. Networks of
     * any other type are ignored.
     */
    public boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        boolean connected = false;
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    connected = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    connected = true;
        }
        return connected;
    }

    /**
     * The method-border hint pulses until the user has switched methods once. The alert is shown
     * if any of three conditions holds: db.isIntruderNotSeenFromTime is true for 1000 × 60 × 60 =
     * 3,600,000 ms (one hour), the device admin is not active, or "PINRECOVERY" is empty.
     */
    private void showAssistanceImages() {
        if (p.getBoolean("HelpForMethodsSeen", false)) {
            imgBorderMethod.clearAnimation();
            imgBorderMethod.setVisibility(View.GONE);
        } else {
            imgBorderMethod.setVisibility(View.VISIBLE);
            imgBorderMethod.startAnimation(apear_disapear);
        }

        DevicePolicyManager mDPM = (DevicePolicyManager) getActivity()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName mDeviceAdminSample = new ComponentName(getActivity(),
                MyDeviceAdminReceiver.class);

        if (db.isIntruderNotSeenFromTime(1000L * 60 * 60)
                || !mDPM.isAdminActive(mDeviceAdminSample)
                || p.getString("PINRECOVERY").length() == 0) {
            imgAlert.setVisibility(View.VISIBLE);
            imgAlert.startAnimation(apear_disapear);

        } else {
            imgAlert.clearAnimation();
            imgAlert.setVisibility(View.GONE);
        }
    }

    @Click
    void btnLeft() {
        decrementMethod();

    }

    @Click
    void imageBuy() {
        popup.showCurrentLicense(imageBuy);

    }

    /**
     * Does nothing at the last index, so the methods do not wrap around. HelpForMethodsSeen is set
     * before showAssistanceImages so that the call already hides the border.
     */
    private void incrementMethod() {
        if (currentMethod != arrMethods.length - 1) {
            p.setBoolean(true, "HelpForMethodsSeen");
            showAssistanceImages();
            currentMethod++;
            txtMethod.setText(arrMethods[currentMethod]);
        }
    }

    private void decrementMethod() {
        if (currentMethod != 0) {
            p.setBoolean(true, "HelpForMethodsSeen");
            showAssistanceImages();
            currentMethod--;
            txtMethod.setText(arrMethods[currentMethod]);
        }
    }

    @Click
    void btnRight() {
        incrementMethod();
    }

    /**
     * The host activity must implement OnFragmentInteractionListener, which btnSettings uses.
     * Otherwise attaching fails with ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Persists the chosen list and method index on every pause, and sets "settingsUpdated" to true
     * whether or not anything changed.
     */
    @Override
    public void onPause() {
        super.onPause();
        Gson g = new Gson();
        p.setString(g.toJson(lstLookUpTimeTable), "pkges");
        p.setInt(currentMethod, "currentMethod");
        p.setBoolean(true, "settingsUpdated");
    }

    private String TAG = "MainFragment";

    /**
     * The counterpart of btnSettings: it shows the hidden fragment again and recomputes the alert
     * images, because admin and recovery state may have changed while it was hidden.
     */
    public void onFragmentResumeHandler() {
        Log.d(TAG, "onFragmentResumeHandler");
        FragmentTransaction ft = getActivity().getSupportFragmentManager()
                .beginTransaction();
        ft.setCustomAnimations(R.anim.apear, R.anim.disapear);
        ft.show(MainFragment.this);
        ft.commit();
        showAssistanceImages();
    }

}
