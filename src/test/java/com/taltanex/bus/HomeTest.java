package com.taltanex.bus;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import com.taltanex.bus.activity.MainActivity;

import org.junit.Test;

public class HomeTest extends AppTestCase {

	@Test
	public void launchShowsAdsAndLoadsStations() {
		MainActivity home = launchHome();
		waitFor(() -> ((LinearLayout) home.findViewById(R.id.point_div)).getChildCount() == 3);
		ViewPager pager = (ViewPager) home.findViewById(R.id.image_slide_page);
		assertEquals(3, pager.getAdapter().getCount());
	}
}
