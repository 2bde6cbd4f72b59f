/*
 * Shows stored intruder records (a picture path, a password and a time) one per ViewPager page,
 * and lets the user delete the current one. onCreate loads the list from PUDB. afterViews builds
 * the pager adapter, installs the page listener and fills the text for page 0. Each page that
 * becomes current writes its password and formatted time into the two text views and calls
 * db.updateIntruder with its id and true. The adapter, the listener and the delete handler all
 * index lstIntru by pager position, and an empty list pops the fragment off the back stack.
 */
package com.VelriRen.security.chat.lock.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.VelriRen.security.chat.lock.R;
import com.VelriRen.security.chat.lock.db.PUDB;
import com.VelriRen.security.chat.lock.inetrfaces.OnFragmentInteractionListener;
import com.VelriRen.security.chat.lock.model.Intruder;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.AnimationRes;

@EFragment(R.layout.fragment_intruder)
public class IntruderFragment extends Fragment{
	
	@ViewById
	ImageView imgLogo;
	@AnimationRes
	Animation apear_disapear_mask;
	/**
	 * Loaded once in onCreate. Entries must be removed here before the adapter is reset, so that
	 * list indices keep matching pager pages.
	 */
	public ArrayList<Intruder> lstIntru;
	@ViewById
	Button btnDelete;
	@ViewById
	TextView txtPassword;
	@ViewById
	LinearLayout llControler;
	PUDB db;
	@ViewById
	TextView txtDate;
	private OnFragmentInteractionListener mListener;
	@ViewById
	public ViewPager mPager;
	public PagerAdapter mPagerAdapter;		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = new PUDB(getActivity());
		lstIntru = db.getIntruders();
		
	}
	@Click
	void btnDelete() {
		// The image file, the database row and the list entry are removed in that order, and all
		// three use the index read here.
		int item = mPager.getCurrentItem();
		
		try{
			File	f = new File(lstIntru.get(item).Path);
			// A failed file delete only logs false; the record is still removed from the database
			// and the list.
			boolean deleted = f.delete();
			Log.d("IntruFra", "File deleted = "+deleted);
			db.deleteIntruder(lstIntru.get(item));
			lstIntru.remove(item);
			txtDate.setText("");
			txtPassword.setText("");
			// Re-setting the adapter rebuilds the pages from the shortened list. For example,
			// deleting index 2 of 4 leaves 3 items, and setCurrentItem(2) then shows the record
			// that was at index 3.
			mPager.setAdapter(mPagerAdapter);
			mPager.setCurrentItem(item, true);
			// setAdapter went back to page 0, so staying there fires no onPageSelected: fill it as at start
			if (mPager.getCurrentItem() == 0 && lstIntru.size() > 0)
				setUpView();
		}catch (Exception e) {
			Log.d("Intruder", ""+e.getMessage());
		}
		
		// This check sits outside the try block, so the fragment still closes after the last
		// record is removed, even if a step above threw.
		if(lstIntru.size()<1){
			
			llControler.setVisibility(View.GONE);
			finishMe();
		}
		
	}
	
	private void finishMe(){
		getFragmentManager().popBackStack();
		Toast.makeText(getActivity(), getString(R.string.no_pic), Toast.LENGTH_SHORT).show();
	}
	
	@AfterViews
	public void afterViews() {
		
		// lstIntru is filled in onCreate, which runs before view injection, so it is ready here.
		if(lstIntru.size()<1){
			finishMe();
		}else{
			mPagerAdapter = new ScreenSlidePagerAdapter();
			mPager.setAdapter(mPagerAdapter);

			setTab();
			setUpView();
			imgLogo.startAnimation(apear_disapear_mask);
		}
		
	}

	
	private void setUpView() {
		// Page 0 needs this manual fill because the listener fires only on a change of page. Time
		// holds a millisecond count as text, and a non-numeric value makes parseLong throw.
		txtPassword.setText("" + lstIntru.get(0).Password);
		String date = "" + DateFormat.format("yyyy-MM-dd HH:mm:ss",
				Long.parseLong(lstIntru.get(0).Time));
		txtDate.setText(date);
		mPager.setCurrentItem(0, true);	
		db.updateIntruder(lstIntru.get(0).Id, true);
	}

	private void setTab() {
		// This listener is the only path that updates the texts for pages other than the first.
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				txtPassword.setText("" + lstIntru.get(position).Password);
				String date = "" + DateFormat.format("yyyy-MM-dd HH:mm:ss",
						Long.parseLong(lstIntru.get(position).Time));
				txtDate.setText(date);
				db.updateIntruder(lstIntru.get(position).Id, true);

			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {

			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}
	
	private class ScreenSlidePagerAdapter extends PagerAdapter {
		
		@Override
		public int getCount() {
			return lstIntru.size();
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			LayoutInflater inflater = (LayoutInflater) collection.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.pager_content, null);
			((ViewPager) collection).addView(view, 0);
			// A page shows the file at the record's path, or a generated placeholder when that
			// file does not exist.
			File imgFile = new File(lstIntru.get(position).Path);
			
			if (imgFile.exists()) {
				SubsamplingScaleImageView simg = (SubsamplingScaleImageView) view
						.findViewById(R.id.imageView);
				simg.setImage(ImageSource.uri(imgFile.getAbsolutePath()));
			} else {
				// No picture file: render the placeholder message into a bitmap
				TextView tv = new TextView(getActivity());
				tv.setLayoutParams(new LinearLayout.LayoutParams(80, 100));
				tv.setText(getString(R.string.msg));
				tv.setTextColor(Color.WHITE);
				tv.setBackgroundColor(Color.TRANSPARENT);
				Bitmap placeholder = Bitmap.createBitmap(200, 200,
						Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(placeholder);

				// The TextView is never attached to a window, so it is given 200x200 bounds by
				// hand before being drawn onto the bitmap of the same size.
				tv.layout(0, 0, 200, 200);
				tv.draw(c);

				SubsamplingScaleImageView simg = (SubsamplingScaleImageView) view
						.findViewById(R.id.imageView);
				simg.setImage(ImageSource.bitmap(placeholder));

			}
			return view;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as its key, so an identity comparison
			// is enough.
			return view == object;
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager stores no adapter state.
			return null;
		}
	}
	
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		try {
			// A host activity that lacks the listener interface fails at once with a
			// ClassCastException naming the activity.
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment keeps no reference to the detached activity.
		mListener = null;
	}

}
