/*
 * Launches the home screen, waits for the ad dots and prints the visible text of the view tree. It
 * then prints the number of ad pages, dots and stations, and renders the window's decor view into
 * target/home.png.
 */
package com.taltanex.bus;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltanex.bus.activity.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -B test -Dtest=StartApp`. AppTestCase starts the replacement server
 * on 127.0.0.1 and points bus.server at it; this launches the home screen as the launcher would,
 * prints what it shows and writes target/home.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		System.out.println("server: " + server.getUrl());
		MainActivity home = launchHome();
		LinearLayout dots = (LinearLayout) home.findViewById(R.id.point_div);
		// The dots are added only after the ads load, so an empty row means the screen is not
		// ready.
		waitFor(() -> dots.getChildCount() > 0);
		View root = home.getWindow().getDecorView();
		System.out.println("home screen:");
		print(root);
		System.out.println("ad pages: " + ((ViewPager) home.findViewById(R.id.image_slide_page)).getAdapter().getCount()
				+ ", dots: " + dots.getChildCount() + ", stations: " + MainActivity.arrStationList.size());
		// The bitmap takes the decor view's laid-out size, which the screen qualifiers in @Config
		// set.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		// try-with-resources closes the file even if compress throws.
		try (FileOutputStream out = new FileOutputStream("target/home.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/home.png (" + bmp.getWidth() + "x" + bmp.getHeight() + ")");
	}

	private static void print(View v) {
		// A view that is not shown is skipped together with its children, so hidden text is not
		// printed.
		if (!v.isShown())
			return;
		// Buttons are TextViews too, so their labels are printed; empty texts are left out.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
