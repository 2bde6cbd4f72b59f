/*
 * Binds each locked app to a row. The icon comes from PackageManager; the label is the stored
 * name, else the installed app's label, else the package name. The check box writes straight into
 * the item's active field, so changes stay in the AppLookUp objects the adapter holds, and this
 * adapter writes nothing to storage.
 */
package com.VelriRen.security.chat.lock.adabters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.VelriRen.security.chat.lock.R;
import com.VelriRen.security.chat.lock.model.AppLookUp;

import java.util.ArrayList;

/**
 * Rows of the locked apps; the check box turns the lock of that app on or off.
 */
public class ArrayAdabterAppsMain extends ArrayAdapter<AppLookUp> {

    private LayoutInflater inflater;
    private PackageManager pm;

    public ArrayAdabterAppsMain(Context context, ArrayList<AppLookUp> values) {
        super(context, R.layout.row_app_main, values);
        inflater = LayoutInflater.from(context);
        pm = context.getPackageManager();
    }

    /**
     * Keeps the row's child views in its tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView imgIcon;
        TextView txtName;
        CheckBox chkActive;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_app_main, parent, false);
            holder = new ViewHolder();
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
            holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            holder.chkActive = (CheckBox) convertView.findViewById(R.id.chkActive);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final AppLookUp app = getItem(position);
        holder.imgIcon.setImageDrawable(getIcon(pm, app.pkgName));
        holder.txtName.setText(getLabel(app));

        // a recycled row still has the listener of its former item
        holder.chkActive.setOnCheckedChangeListener(null);
        // Setting the state while no listener is attached keeps this bind from writing into any
        // item.
        holder.chkActive.setChecked(app.active);
        holder.chkActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // app is final and captured on each bind, so a change lands on the item this row
                // currently shows.
                app.active = isChecked;
            }
        });

        return convertView;
    }

    // the app's icon, or the default one when it isn't installed
    static Drawable getIcon(PackageManager pm, String pkgName) {
        // Package-private and static so that ArrayAdabterAllAppsMain can share the same icon
        // fallback.
        try {
            return pm.getApplicationIcon(pkgName);
        } catch (PackageManager.NameNotFoundException e) {
            return pm.getDefaultActivityIcon();
        }
    }

    private String getLabel(AppLookUp app) {
        // A saved name wins. A null or empty one falls back to the PackageManager label, and an
        // app that is not installed shows its raw package name.
        if (app.appName != null && app.appName.length() > 0)
            return app.appName;
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(app.pkgName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return app.pkgName;
        }
    }
}
