/*
 * Shows eight bundled backgrounds in a grid and saves the choice to AppParameters. The wallpaper
 * button stores background 0; a grid item stores background 1 and its index in customBackIndex.
 * Either choice sends code -777 to the host activity and pops the fragment off the back stack. The
 * host must implement OnFragmentInteractionListener, and AndroidAnnotations injects the views
 * before afterViews runs.
 */
package com.VelriRen.security.chat.lock.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.VelriRen.security.chat.lock.AppParameters;
import com.VelriRen.security.chat.lock.R;
import com.VelriRen.security.chat.lock.inetrfaces.OnFragmentInteractionListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_image_selector)
public class ImageSelectorFragment extends Fragment {

    @ViewById
    Button btnWallpaper;
    @ViewById
    GridView grdBackgrounds;

    AppParameters p;
    private OnFragmentInteractionListener mListener;

    /**
     * customBackIndex is a position in this array, so reordering or removing entries changes which
     * picture a saved index shows.
     */
    int[] resources = { R.drawable.p1, R.drawable.p2, R.drawable.p3, R.drawable.p4, R.drawable.p5, R.drawable.p6, R.drawable.p7, R.drawable.p8, };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used, so the preferences object does not hold on to the
        // activity.
        p = new AppParameters(getActivity().getApplicationContext());
    }

    @AfterViews
    void afterViews() {
        grdBackgrounds.setAdapter(new BackgroundsAdapter());
    }

    @Click
    void btnWallpaper() {
        // The values are committed before the listener is told, so the host reads the new choice.
        p.setInt(0, "background");
        backgroundPicked();
    }

    @ItemClick
    void grdBackgrounds(int position) {
        p.setInt(1, "background");
        p.setInt(position, "customBackIndex");
        backgroundPicked();
    }

    private void backgroundPicked() {
        // Skipped once the fragment is detached.
        if (mListener != null)
            mListener.onFragmentInteraction(-777);
        getFragmentManager().popBackStack();
    }

    private class BackgroundsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return resources.length;
        }

        @Override
        public Object getItem(int position) {
            return resources[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView img;
            if (convertView == null) {
                img = new ImageView(getActivity());
                // 160 dp converted to pixels; at density 2.0 a cell is 320 px tall.
                int height = (int) (160 * getResources().getDisplayMetrics().density);
                img.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                // Recycled cells are always ImageViews created above, so the cast holds.
                img = (ImageView) convertView;
            }
            img.setImageResource(resources[position]);
            return img;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rethrown with a message naming the activity, so a host without the interface fails when
        // attaching rather than on the first pick.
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

}
