/*
 * Drives two screens under Robolectric. RegisterActivity's name and password length checks are
 * tried case by case through the toast that OK gives. SelectTargetActivity's province, city and
 * station levels are walked by clicking the level buttons and grid items; labels() reads the three
 * buttons and the grid size in one string.
 */
package com.taltanex.bus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import com.taltanex.bus.activity.bus.select.SelectTargetActivity;
import com.taltanex.bus.activity.member.RegisterActivity;
import com.taltanex.bus.domain.service.MemberService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The register screen's length rules and the levels of the place picker. */
public class ScreenRulesTest extends AppTestCase {

	@Test
	public void registerLengths() {
		String name = "会员名应该是3-20位数字或中英文字母", pass = "密码长度应在 6到20个字符", ok = "恭喜您，注册成功！";
		String s20 = "abcdefghij0123456789";
		// name, password, toast; the rules count trimmed lengths
		String[][] cases = { { "  ab  ", "abcdef", name }, { s20 + "x", "abcdef", name },
				{ " abc ", " abcde ", pass }, { "abc", s20 + "x", pass }, { " abc ", "abcdef", ok }, { s20, s20, ok } };
		for (String[] c : cases) {
			// A new screen for each case, so no earlier input remains.
			RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
			type(a, R.id.name, c[0]);
			type(a, R.id.password, c[1]);
			type(a, R.id.password2, c[1]);
			assertEquals(c[0] + "/" + c[1], c[2], tap(a, R.id.okBtn));
		}
		// The 20-character user registered above can log in.
		assertFalse(MemberService.login(s20, s20).error);
	}

	static int pick(GridView grid, int i) {
		// Clicks the item view built by the adapter, then returns how many entries the grid shows
		// after that choice.
		grid.getAdapter().getView(i, null, grid).performClick();
		return grid.getAdapter().getCount();
	}

	static String labels(SelectTargetActivity a) {
		return text(a, R.id.province_btn) + " " + text(a, R.id.city_btn) + " " + text(a, R.id.station_btn) + " "
				+ ((GridView) a.findViewById(R.id.dialog_grid)).getAdapter().getCount();
	}

	@Test
	public void stationLevels() {
		SelectTargetActivity a = Robolectric.buildActivity(SelectTargetActivity.class).setup().get();
		GridView grid = a.findViewById(R.id.dialog_grid);
		// the one province is chosen at once; no city yet, so station_btn does nothing
		assertEquals("广西 城市 车站 7", labels(a));
		// No station is chosen yet, so AREA reads -1.
		assertEquals(-1, a.getSelectId(SelectTargetActivity.AREA));
		click(a, R.id.station_btn);
		assertEquals("广西 城市 车站 7", labels(a));
		// Picking city 0 shows its 4 stations. Picking station 1 of them gives 南宁 金桥站.
		assertEquals(4, pick(grid, 0));
		pick(grid, 1);
		assertEquals("广西 南宁 金桥站 4", labels(a));
		assertEquals("广西 南宁 金桥站", a.getInputText());
		// going back resets the deeper labels
		click(a, R.id.city_btn);
		assertEquals("广西 南宁 车站 7", labels(a));
		click(a, R.id.province_btn);
		// Going back to the province level shows its single entry.
		assertEquals("广西 城市 车站 1", labels(a));
		click(a, R.id.station_btn);
		assertEquals(4, grid.getAdapter().getCount());
		click(a, R.id.okBtn);
		// OK returns station 16 through the ID extra.
		assertEquals(16, shadowOf(a).getResultIntent().getIntExtra(SelectTargetActivity.ID, 0));
		// a level chosen again clears the choices below it
		click(a, R.id.city_btn);
		pick(grid, 1);
		// Choosing city 1 changes the city, clears the station text and resets AREA to -1.
		assertEquals("广西 柳州 ", a.getInputText());
		assertEquals(-1, a.getSelectId(SelectTargetActivity.AREA));
		pick(grid, 0);
		click(a, R.id.province_btn);
		pick(grid, 0);
		assertEquals("广西 ", a.getInputText());
		// Choosing the province again clears the city, so CITY reads -1.
		assertEquals(-1, a.getSelectId(SelectTargetActivity.CITY));
	}

	@Test
	public void destinationNeedsProvinceFirst() {
		Intent in = new Intent().putExtra("select_target", SelectTargetActivity.TARGET);
		SelectTargetActivity a = Robolectric.buildActivity(SelectTargetActivity.class, in).setup().get();
		GridView grid = a.findViewById(R.id.dialog_grid);
		// In TARGET mode the 35 provinces load in the background, so the test waits for them.
		waitFor(() -> grid.getAdapter().getCount() == 35);
		click(a, R.id.city_btn);
		click(a, R.id.station_btn);
		// Until a province is chosen, the city and county buttons leave the grid on the provinces.
		assertEquals("省份 城市 县区 35", labels(a));
		pick(grid, 5);
		waitFor(() -> grid.getAdapter().getCount() == 3);
		// Province 5 is 广西, which loads 3 cities.
		assertEquals("广西 城市 县区 3", labels(a));
	}
}
