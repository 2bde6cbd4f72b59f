/*
 * Fills each row of R.layout.row_all_apps with an app's icon and name. Recycled rows are reused
 * through a ViewHolder, and the icon lookup is borrowed from ArrayAdabterAppsMain, which falls
 * back to the default icon for packages that are not installed.
 */
package com.VelriRen.security.chat.lock.adabters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.VelriRen.security.chat.lock.R;
import com.VelriRen.security.chat.lock.model.AppLookUp;

import java.util.ArrayList;

/**
 * Rows of the launchable apps that are not locked yet (the sliding drawer).
 */
public class ArrayAdabterAllAppsMain extends ArrayAdapter<AppLookUp> {

    private LayoutInflater inflater;
    private PackageManager pm;

    public ArrayAdabterAllAppsMain(Context context, ArrayList<AppLookUp> values) {
        super(context, R.layout.row_all_apps, values);
        inflater = LayoutInflater.from(context);
        pm = context.getPackageManager();
    }

    /**
     * Keeps the row's child views in its tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView imgIcon;
        TextView txtName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_all_apps, parent, false);
            holder = new ViewHolder();
            holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
            holder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AppLookUp app = getItem(position);
        // The icon is loaded from PackageManager on every bind; nothing is cached.
        holder.imgIcon.setImageDrawable(ArrayAdabterAppsMain.getIcon(pm, app.pkgName));
        // The stored name is shown as it is; unlike the locked-app list, there is no label lookup
        // when it is empty.
        holder.txtName.setText(app.appName);

        return convertView;
    }
}
