/*
 * Shows a full-screen intro carousel of three pages inflated from one item layout, each with an
 * image from pic and a headline and caption chosen by position. Three dot views track the selected
 * page. onCreate builds the page views, hands them to MyAdapter, focuses the first dot and
 * installs a listener that moves the focused dot on each page change. The begin button opens
 * Login1.
 */
package com.example.bucuoyo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Begin extends Activity implements View.OnClickListener {
	/**
	 * Its length sets the page count, and onPageSelected indexes the three dots by page position,
	 * so pic and dots must stay the same size.
	 */
	private int[] pic = { R.drawable.p1, R.drawable.p2, R.drawable.p3 };
	private View view;
	private List<View> list;
	private Button begin;
	private ImageView image;
	private LayoutInflater li;
	private TextView text1,text2;
	private ViewPager viewPager;
	private int currentIndex = 0;
	/**
	 * Index of the dot that is focused now; starts at 0 to match the dot focused in onCreate.
	 */
	private int oldPosition = 0;
	private int currentItem;
	private ArrayList<View> dots;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.begin);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		begin = (Button) findViewById(R.id.begin);
		begin.setOnClickListener(this);
		list = new ArrayList<View>();
		dots = new ArrayList<View>();
		dots.add(findViewById(R.id.dot_1));
		dots.add(findViewById(R.id.dot_2));
		dots.add(findViewById(R.id.dot_3));
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		li = LayoutInflater.from(this);
		for (int i = 0; i < pic.length; i++) {
			// Inflated without a parent, so each page stays detached until instantiateItem adds
			// it.
			view = li.inflate(R.layout.item, null);
			view.findViewById(R.id.imageView).setBackgroundResource(pic[i]);
			list.add(view);

		}
		viewPager.setAdapter(new MyAdapter(list));

		// The first page is shown without onPageSelected firing, so its dot is focused here by
		// hand.
		dots.get(0).setBackgroundResource(R.drawable.dot_focused);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {

				// Going from page 0 to page 1 resets dot 0 to normal and focuses dot 1.
				dots.get(oldPosition).setBackgroundResource(
						R.drawable.dot_normal);
				dots.get(position).setBackgroundResource(R.drawable.dot_focused);

				oldPosition = position;
				currentItem = position;
			}

		});
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		intent.setClass(Begin.this, Login1.class);
		startActivity(intent);
	}

	/**
	 * Serves the prebuilt views and reuses the same View objects. instantiateItem returns the view
	 * itself, which is why isViewFromObject compares by identity.
	 */
	private class MyAdapter extends PagerAdapter {
		private List<View> mList;

		public MyAdapter(List<View> list) {
			this.mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view; it stays in mList for the next instantiateItem.
			container.removeView(mList.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = mList.get(position);  
				// text1 and text2 are activity fields that are overwritten on each call, so they
				// refer to the last page instantiated.
				text1 = (TextView) view.findViewById(R.id.text1);
				text2 = (TextView)view.findViewById(R.id.text2);
				// Positions 0 and 1 get their own text; every other position gets the third
				// slide's text.
				if (position == 0) {
					text1.setText("免费开店");
					text2.setText("0元开店，商品代发，做甩手掌柜");
					text2.setTextSize(10);
				} else if (position == 1) {
					text1.setText("优质货源");
					text2.setText("100%正品，优质保证，多种商品任你选");
					text2.setTextSize(10);
				} else {
					text1.setText("安全方便");
					text2.setText("轻松管理，一键体现，赚钱就是这么容易");
					text2.setTextSize(10);
				}
			
				image = (ImageView) view.findViewById(R.id.imageView);
			image.setBackgroundResource(pic[position]);
			// Removing first avoids adding a view that this container still holds, which addView
			// rejects.
			container.removeView(mList.get(position));
			container.addView(mList.get(position));
			return mList.get(position);
		
		}
	}
}
