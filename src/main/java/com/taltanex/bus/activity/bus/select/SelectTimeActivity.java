/*
 * Shows departure-time options as rows and returns the tapped row's index to the caller as the
 * "time" extra, with result code 1.
 */
package com.taltanex.bus.activity.bus.select;

import android.content.Intent;
import android.view.View;

import com.taltanex.bus.R;
import com.taltanex.bus.activity.NavigationActivity;
import com.taltanex.bus.common.Const;

import java.util.ArrayList;
import java.util.List;

import org.nerve.android.annotation.Acvitity;
import org.nerve.android.annotation.ViewOnId;
import org.nerve.android.ui.corner.CornerCell;
import org.nerve.android.ui.corner.CornerRowLayout;
import org.nerve.android.ui.corner.OnRowClickListener;

@Acvitity(layout = R.layout.select_go_time)
public class SelectTimeActivity extends NavigationActivity implements OnRowClickListener {

	@ViewOnId(id = R.id.myCornerLayout)
	private CornerRowLayout cornerL;
	private List<CornerCell> timeList;
	
	@Override
    protected void initUI() {
		timeList = buildList();
		cornerL = (CornerRowLayout) findViewById(R.id.myCornerLayout);
		cornerL.setOnRowClickListener(this);
		cornerL.setCellList(timeList);
		customNavigateRightButton("发车时间", false);
	}
	   
	private List<CornerCell> buildList() {
		List<CornerCell> temp = new ArrayList<CornerCell>();
		
		// TIME_TITLE sets the row count, so GO_TIME needs at least as many entries.
		for (int i = 0; i < Const.TIME_TITLE.length; i++) {
			CornerCell cell = new CornerCell(Const.TIME_TITLE[i], Const.GO_TIME[i], false);
			temp.add(cell);
		}
		
		return temp;
	}

	@Override
	public void onRowClick(View v, int index) {
	    // Reuses the launching intent as the result. The index is the row position, so it matches
	    // the same position in TIME_TITLE and GO_TIME.
	    Intent intent = getIntent().putExtra("time", index);
	    setResult(1, intent);
	    finish();
	}
}
