/*
 * A screen for choosing a place through three levels (province, city, then area or station), shown
 * as a grid of buttons under three tab buttons. The level lists come from a DataSource. The
 * starting-station mode uses the built-in SendStationSource. The destination mode uses
 * RegionDataSource, which loads in the background and posts QUERY_OK; refreshData then re-reads
 * the level being shown. selectType holds the level shown and indexes buttonList. The three select
 * fields hold the choices made so far. On finish, the text box contents and the area id go back
 * with result code 1.
 */
package com.taltanex.bus.activity.bus.select;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.taltanex.bus.R;
import com.taltanex.bus.activity.NavigationActivity;

import java.util.ArrayList;
import java.util.List;

import org.nerve.android.annotation.Acvitity;
import org.nerve.android.annotation.ViewOnId;

/**
 * 选择起点站、终点站的activity
 */
@SuppressLint("HandlerLeak")
@Acvitity(layout = R.layout.select_send_station)
public class SelectTargetActivity extends NavigationActivity implements
        View.OnClickListener {

	// bundle参数
	public static final String TAG = "SelectTargetActivity";
	/**
	 * Result extra keys: INPUT carries the text box contents, and ID carries the chosen area id,
	 * which is -1 when no area was picked.
	 */
	public static final String INPUT = "input_data";// 输入的参数
	public static final String ID = "select_id";// 选择的参数

	// 选择类型
	public static final int STATION = 0;// 类型：始发车站
	public static final int TARGET = 1;// 类型：目的地
	/**
	 * Levels double as indexes into buttonList, so they must stay 0, 1 and 2.
	 */
	public static final int PROVINCE = 0;
	public static final int CITY = 1;
	public static final int AREA = 2;

	@ViewOnId(id = R.id.okBtn, clickListener = "this")
	protected Button okBtn;
	private Button provinceBtn;
	private Button cityBtn;
	private Button stationBtn;
	private Button[] buttonList;
	private GridView gridView;
	private EditText inputET;
	private TextView titleTV;

	private View.OnClickListener itemListener = null;
	private DataSource source;
	/**
	 * The grid shows this list. This class only ever replaces it, and each replacement is followed
	 * by notifyDataSetChanged so the grid redraws.
	 */
	private List<Card> curData = new ArrayList<Card>();
	/**
	 * Starts out holding the STATION or TARGET mode read from the intent, which share the values 0
	 * and 1 with PROVINCE and CITY. initSelectData then overwrites it with a level.
	 */
	private int selectType = -1;
	private OptionAdapter adapter;
	private Context context;
	private Handler handler;

	// 选择的内容（临时保存用）
	public Card selectProvince = new Card(-1, null);
	/**
	 * An id of -1 with a null name means the level is not chosen yet; onClick and changeText test
	 * for this.
	 */
	public Card selectCity = new Card(-1, null);
	public Card selectArea = new Card(-1, null);

	@Override
    protected void initUI() {
	    System.out.println("==========================================!!!!!!!");
		context = this;

		selectType = getIntent().getIntExtra("select_target", STATION);
		customNavigateRightButton("快巴查询", false);
		buildSelectUI();

		if (selectType == STATION) {
			source = new SendStationSource();
			titleTV.setText("选择始发车站");
			inputET.setVisibility(View.GONE);

			Log.d(TAG, "发车站：" + source);
		} else {
			titleTV.setText("选择目的地");
			stationBtn.setText(R.string.station_connty);
			// Messages from RegionDataSource's background thread arrive here. refreshData re-reads
			// whichever level is showing, so a list that was empty while loading gets filled in.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case RegionDataSource.QUERY_OK:
						refreshData();
						break;
					}
				}
			};
			source = new RegionDataSource(handler);
			Log.d(TAG, "目的地：" + source);
		}

		initSelectData();
	}

	/** 初始化选择数据 */
	protected void initSelectData() {
		curData = source.getProvinceList();
		// The fixed station data has one province, so that level is skipped: the province is
		// chosen and its cities are shown. The region source returns an empty list while it is
		// still loading, so it takes the else branch.
		if (curData.size() == 1) { // 只有一个省，直接选中
			selectProvince = curData.get(0);
			curData = source.getCityList(selectProvince.id);
			provinceBtn.setText(selectProvince.name);
			selectType = CITY;
			adapter.notifyDataSetChanged();
			changeSelectStyle();
			changeText();
		} else {
			selectType = PROVINCE;
			adapter.notifyDataSetChanged();
			changeSelectStyle();
		}
	}

	private void buildSelectUI() {
		titleTV = (TextView) findViewById(R.id.title);

		provinceBtn = (Button) findViewById(R.id.province_btn);
		provinceBtn.setOnClickListener(this);

		cityBtn = (Button) findViewById(R.id.city_btn);
		cityBtn.setOnClickListener(this);

		stationBtn = (Button) findViewById(R.id.station_btn);
		stationBtn.setOnClickListener(this);

		// Indexed by PROVINCE, CITY and AREA, so changeSelectStyle can highlight the tab by
		// selectType.
		buttonList = new Button[3];
		buttonList[PROVINCE] = provinceBtn;
		buttonList[CITY] = cityBtn;
		buttonList[AREA] = stationBtn;

		gridView = (GridView) findViewById(R.id.dialog_grid);
		adapter = new OptionAdapter(context);
		gridView.setAdapter(adapter);
		gridView.setEmptyView(findViewById(R.id.empty));

		inputET = (EditText) findViewById(R.id.dialog_single_input);

		// One listener is shared by all grid buttons; getView attaches it to each one.
		itemListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemSelect((Button) v);
			}
		};

	}

	@Override
    protected void onNavigateBackButtonClick() {
        // Back calls the same finish path as OK, so leaving still returns the typed text and the
        // area id.
        endSelect();
    }

    /**
     * getView sets each button's id to its adapter position, so the id indexes curData. The choice
     * is stored, and the choices below it cleared, before the next level's list is requested.
     */
    private void onItemSelect(Button b) {
		int position = b.getId();
		switch (selectType) {
		case PROVINCE:
			selectProvince = curData.get(position);
			selectCity = new Card(-1, null);
			selectArea = new Card(-1, null);
			curData = source.getCityList(selectProvince.id);
			provinceBtn.setText(selectProvince.name);
			selectType = CITY;
			break;
		case CITY:
			selectCity = curData.get(position);
			selectArea = new Card(-1, null);
			curData = source.getAreaList(selectCity.id);
			cityBtn.setText(selectCity.name);
			selectType = AREA;
			break;
		default:
			// At AREA, a choice keeps the same level, so the grid keeps the area list and only the
			// label and text change.
			selectArea = curData.get(position);
			stationBtn.setText(selectArea.name);
			break;
		}

		adapter.notifyDataSetChanged();
		changeSelectStyle();
		changeText();
	}

	/**
	 * Called on QUERY_OK; CITY falls to default. With RegionDataSource, a level whose data is
	 * still missing returns an empty list and starts another load.
	 */
	public void refreshData() {
		switch (selectType) {
		case PROVINCE:
			curData = source.getProvinceList();
			break;
		case AREA:
			curData = source.getAreaList(selectCity.id);
			break;
		default:
			curData = source.getCityList(selectProvince.id);
			break;
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		// source is set only in initUI, so clicks before that are ignored.
		if (source == null)
			return;
		switch (v.getId()) {
		case R.id.okBtn:
			endSelect();
			break;

		case R.id.province_btn:
			// Tabs ignore a click on the level already shown. The city and area tabs do nothing
			// until the level above has a choice, with id -1 meaning none.
			if (selectType == PROVINCE)
				return;
			curData = source.getProvinceList();
			afterClick(PROVINCE);
			break;
		case R.id.city_btn:
			if (selectType == CITY || selectProvince.id == -1)
				return;
			curData = source.getCityList(selectProvince.id);
			afterClick(CITY);
			break;
		case R.id.station_btn:
			if (selectType == AREA || selectCity.id == -1)
				return;
			curData = source.getAreaList(selectCity.id);
			afterClick(AREA);
			break;
		}

		adapter.notifyDataSetChanged();
	}

	/**
     * 点击完成按钮后的动作
     */
	protected void endSelect() {
	    // Reuses the launching intent for the result. If the user picked only a province and a
	    // city, ID is -1.
	    Intent intent = getIntent();
		intent.putExtra(INPUT, getInputText());
		intent.putExtra(ID, getSelectId(AREA));
		setResult(1, intent);
		finish();
	}

	private void afterClick(int type) {
		// Going up a level resets the lower tabs' labels, but selectCity and selectArea keep their
		// earlier values. changeSelectStyle then sets the tab drawables over these colors.
		int color = context.getResources().getColor(R.color.noselect);
		provinceBtn.setBackgroundColor(color);
		cityBtn.setBackgroundColor(color);
		stationBtn.setBackgroundColor(color);

		color = context.getResources().getColor(R.color.select);
		switch (type) {
		case PROVINCE:
			cityBtn.setText(R.string.station_city);
			stationBtn.setText(R.string.station_station);
			provinceBtn.setBackgroundColor(color);
			break;
		case CITY:
			stationBtn.setText(R.string.station_station);
			cityBtn.setBackgroundColor(color);
			break;
		case AREA:
			stationBtn.setBackgroundColor(color);
			break;
		}

		selectType = type;
		changeSelectStyle();
	}

	private void changeText() {
		// Builds a space-separated path that stops at the first unset level. For example, province
		// 广西 and city 南宁 with no area gives "广西 南宁 ", with a trailing space. The cursor moves to
		// the end so typing continues from there.
		String text = "";
		if (selectProvince.name != null) {
			text += selectProvince.name + " ";
			if (selectCity.name != null) {
				text += selectCity.name + " ";
				if (selectArea.name != null) {
					text += selectArea.name;
				}
			}
		}
		inputET.setText(text);
		inputET.setSelection(text.length());
	}

	/**
	 * Resets all three tabs, then highlights buttonList[selectType]. selectType must already be a
	 * level from 0 to 2, or the index fails.
	 */
	private void changeSelectStyle() {
		Drawable noSelect = getResources().getDrawable(
				R.drawable.shape_dialog_rectangle_noselect);
		for (int i = 0; i < buttonList.length; i++) {
			buttonList[i].setBackgroundDrawable(noSelect);
			buttonList[i].setTextColor(getResources().getColor(R.color.black));
			buttonList[i].getPaint().setFakeBoldText(false);
		}

		noSelect = context.getResources().getDrawable(
				R.drawable.shape_dialog_rectangle_select);
		buttonList[selectType].setBackgroundDrawable(noSelect);
		buttonList[selectType].setTextColor(getResources().getColor(R.color.white));
		buttonList[selectType].getPaint().setFakeBoldText(true);
	}

	/**
	 * Any type other than PROVINCE or CITY gives the area id; an unset level gives -1.
	 */
	public int getSelectId(int type) {
		int id;
		switch (type) {
		case PROVINCE:
			id = selectProvince.id;
			break;
		case CITY:
			id = selectCity.id;
			break;
		default:
			id = selectArea.id;
			break;
		}

		return id;
	}

	/**
	 * Any type other than PROVINCE or CITY gives the area name; an unset level gives null.
	 */
	public String getSelectValue(int type) {
		String name;
		switch (type) {
		case PROVINCE:
			name = selectProvince.name;
			break;
		case CITY:
			name = selectCity.name;
			break;
		default:
			name = selectArea.name;
			break;
		}

		return name;
	}

	public String getInputText() {
		return inputET.getText().toString();
	}

	private class OptionAdapter extends BaseAdapter {
		protected LayoutInflater layoutInf;

		public OptionAdapter(Context context) {
			layoutInf = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return curData.size();
		}

		@Override
		public Object getItem(int position) {
			return curData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are card ids, not positions. onItemSelect uses the button's view id
			// instead, which getView sets to the position.
			return curData.get(position).id;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			Card c = curData.get(position);

			// Recycled views are fully re-bound: the id, label, tag and listener are all set for
			// the new position.
			if (v == null) {
				v = layoutInf.inflate(
						R.layout.dialog_select_send_station_item2, null);
			}

			((Button) v).setId(position);
			((Button) v).setText(c.name);
			((Button) v).setTag(c.id);
			((Button) v).setOnClickListener(itemListener);

			return v;
		}
	}

	public static interface DataSource {
		public List<Card> getProvinceList();

		public List<Card> getCityList(int id);

		public List<Card> getAreaList(int id);
	}

	/**
	 * Fixed data looked up by list position. Province id 0 selects cityList.get(0), and a city id
	 * selects areaList at that index, so city ids 0 to 6 must match the order of the area lists.
	 * For example, city id 3 gives one station with id 24.
	 */
	public class SendStationSource implements DataSource {
		private List<Card> provinceList;
		private List<List<Card>> cityList;
		private List<List<Card>> areaList;
		
		public SendStationSource() {
			initData();
		}
		
		private void initData() {
			provinceList = new ArrayList<Card>();
			provinceList.add(new Card(0, "广西"));
			
			List<Card> tl;
			int i = -1;
			
			tl = new ArrayList<Card>();
			cityList = new ArrayList<List<Card>>();
			// ++i numbers the cities 0 to 6 in insertion order.
			tl.add(new Card(++i, "南宁"));
			tl.add(new Card(++i, "柳州"));
			tl.add(new Card(++i, "桂林"));
			tl.add(new Card(++i, "北海"));
			tl.add(new Card(++i, "玉林"));
			tl.add(new Card(++i, "梧州"));
			tl.add(new Card(++i, "贵港"));
			
			cityList.add(tl);
			
			areaList = new ArrayList<List<Card>>();
			tl = new ArrayList<Card>();
			tl.add(new Card(15, "埌东站"));
			tl.add(new Card(16, "金桥站"));
			tl.add(new Card(22, "安吉客运站"));
			tl.add(new Card(23, "江南客运站"));
			areaList.add(tl);
			
			tl = new ArrayList<Card>();
			tl.add(new Card(17, "柳州总站"));
			areaList.add(tl);
			
			tl = new ArrayList<Card>();
			tl.add(new Card(25, "桂林总站"));
			areaList.add(tl);
			
			tl = new ArrayList<Card>();
			tl.add(new Card(24, "北海南珠站"));
			areaList.add(tl);
			
			tl = new ArrayList<Card>();
			tl.add(new Card(27, "玉林总站"));
			tl.add(new Card(28, "玉林东郊汽车总站"));
			areaList.add(tl);
			
			tl = new ArrayList<Card>();
			tl.add(new Card(26, "梧州金晖站"));
			areaList.add(tl);
			
			tl = new ArrayList<Card>();
			tl.add(new Card(29, "贵港总站"));
			areaList.add(tl);
		}

		@Override
		public List<Card> getProvinceList() {
			return provinceList;
		}

		@Override
		public List<Card> getCityList(int id) {
			// An id at or past the end gives a new empty list instead of an exception.
			return (cityList.size() > id) ? cityList.get(id) : new ArrayList<Card>();
		}

		@Override
		public List<Card> getAreaList(int id) {
			return (areaList.size() > id) ? areaList.get(id) : new ArrayList<Card>();
		}
	}

	/**
	 * A mutable id and name pair; this activity uses -1 and null to mark an unset choice.
	 */
	public static class Card {
		public int id;
		public String name;

		public Card() {
			super();
		}

		public Card(int id, String name) {
			this.id = id;
			this.name = name;
		}

		@Override
		public String toString() {
			return String.format("[Card : id = %1$d, name = %2$s]", id, name);
		}
	}
}
