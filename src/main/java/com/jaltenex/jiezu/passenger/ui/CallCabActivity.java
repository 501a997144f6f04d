/*
 * Collects a cab request (start and end places, an optional booking time, a sharing flag, a tip
 * and a note), returns it to the caller as the result intent, and saves it so the next visit
 * starts filled in. Typing in either address box starts a map POI search, and the shared search
 * listener fills that box's drop-down. Picking a place from a drop-down, a hot-area button or the
 * "more" list stores a PopularAreaVo with coordinates as the box's tag, which confirm reads when
 * the request is sent. Each resume restores the saved form and fetches hot areas, retrying on a
 * secondary server when the main one times out. The booking time comes from three wheels that are
 * pushed to at least about half an hour ahead.
 */
package com.jaltenex.jiezu.passenger.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiInfo;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.jaltenex.commons.JalteNexHttpClient;
import com.jaltenex.commons.JalteNexHttpResponse;
import com.jaltenex.jiezu.adapter.AutoCompleteAdapter;
import com.jaltenex.jiezu.parser.BaseParser;
import com.jaltenex.jiezu.parser.DestinationHistoryParser;
import com.jaltenex.jiezu.parser.PopularAreaParser;
import com.jaltenex.jiezu.passenger.model.DestinationHistoryModel;
import com.jaltenex.jiezu.passenger.model.PopularAreaVo;
import com.jaltenex.jiezu.passenger.task.PopularAreaTask;
import com.jaltenex.jiezu.passenger.ui.components.wheelview.ArrayWheelAdapter;
import com.jaltenex.jiezu.passenger.ui.components.wheelview.NumericWheelAdapter;
import com.jaltenex.jiezu.passenger.ui.components.wheelview.OnWheelChangedListener;
import com.jaltenex.jiezu.passenger.ui.components.wheelview.WheelView;
import com.jaltenex.jiezu.passenger.util.DialogUtil;
import com.jaltenex.jiezu.passenger.util.LogUtil;
import com.jaltenex.jiezu.passenger.util.PropertyConfig;
import com.jaltenex.jiezu.passenger.util.ServerDatabaseAdapter;
import com.jaltenex.jiezu.passenger.views.TopBar;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Serves as the click listener for both address boxes, the three hot buttons, the more button, the
 * tip step buttons, the booking-time delete icon and the confirm button, all dispatched by view id
 * in onClick.
 */
public class CallCabActivity extends AbstractActivity implements View.OnClickListener {

    /**
     * Makes the ListView in the "more" hot-area dialog fill the whole dialog.
     */
    private static final FrameLayout.LayoutParams LAYOUT_PARAMS = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    private Button mHotButton1, mHotButton2, mHotButton3, mMoreButton, mIncreaseButton, mDecreaseButton;

    private AutoCompleteTextView mStartEditText, mEndEditText;

    private EditText mCommentEditText, mTipsEditText;

    private CheckBox mOrder, mSharing;

    private RelativeLayout mOrderTimeLayout;

    private TextView mOrderTimeLabel;

    private ImageView mDeleteOrderTime;

    private Button mConfirmCallCabButton;

    private TopBar mTopBar;

    /**
     * Holds "1" or "0" as sent in the Sharing extra and saved to CALL_CAB_DATA; only the sharing
     * checkbox listener changes it.
     */
    private String sharing = "1";

    /**
     * Holds the last parsed hot-area response; the more dialog reads the entries after the first
     * three from it, and the more button is only made visible once it has been filled.
     */
    private PopularAreaVo mPopularAreaVo;

    private DestinationHistoryModel startModel; // 上次存储的起始位置信息

    private DestinationHistoryModel endModel; // 上次存储的目的地信息

    private List<DestinationHistoryModel> endList; // 已经存储的目的地信息

    private List<DestinationHistoryModel> startList; // 已经存储的起点信息

    /**
     * mPropertyConfig keeps the place histories as JSON under "History" and "Start_History", and
     * sPropertyConfig supplies TIP_FLAG.
     */
    private PropertyConfig mPropertyConfig, sPropertyConfig;

    /**
     * Holds the last confirmed form under keys such as Current, Destination, Tips, Sharing,
     * Booking and the four coordinate keys; restoreData reads it back on every resume.
     */
    private PropertyConfig config;

    /**
     * Set from the intent extras in initViews, defaulting to 0 when an extra is absent, and copied
     * into the start box's initial tag.
     */
    private Double currentLat;

    private Double currentLng;

    private DestinationHistoryParser parser;

    private BMapManager mBMapMan;

    private MKSearch poiSearch = null;

    /**
     * Tells the shared search listener which box asked for the running search: each box's text
     * watcher sets it just before calling poiSearchInCity.
     */
    private boolean isStartSearch = true;

    /**
     * One list serves both boxes: it is cleared on every successful POI response, refilled, and
     * wrapped in a new drop-down adapter for the box that asked.
     */
    private List<DestinationHistoryModel> result = new ArrayList<DestinationHistoryModel>();

    /**
     * Adapters set at start-up; they are replaced by plain ArrayAdapters whenever a box is tapped
     * or a search result arrives.
     */
    private AutoCompleteAdapter startAdapter, endAdapter;

    private boolean isSelectedStartAutoCompleteViewItem; // 用于区分输入起点信息和从列表中选择地址信息

    private boolean isSelectedEndAutoCompleteViewItem; // 用于区分输入目的地信息和从列表中选择地址信息

    private LinearLayout tipLayout;

    @Override
    public void initViews() {
        // The map search has to be set up before the text watchers are attached, because those
        // watchers call poiSearch directly.
        setContentView(R.layout.call_cab);

        // 地图相关初始化
        initBDMap();

        mPropertyConfig = new PropertyConfig(this, "DESTINATION_HISTORY");
        sPropertyConfig = new PropertyConfig(this, "SECTOR");
        config = new PropertyConfig(this, "CALL_CAB_DATA");

        // 目的地历史记录信息
        String history = mPropertyConfig.getString("History");
        // 起点历史记录信息
        String startHistory = mPropertyConfig.getString("Start_History");

        parser = new DestinationHistoryParser();
        // Both histories come from the same preference store; only the destination list is sorted
        // by use count, so the start list keeps its stored order.
        endList = parser.parser(history);
        startList = parser.parser(startHistory);

        // Sorts by count, highest first; with counts 2, 5, 5, 1 the order becomes 5, 5, 2, 1.
        Collections.sort(endList, new HistoryComparator());

        mTopBar = (TopBar) findViewById(R.id.topBar);

        mTopBar.setRightBtnVisiable(false);

        mTopBar.setLeftButtonText(R.string.cancel);

        mTopBar.setLeftButtonOnClickListener(new TopBar.OnTopBarBtnClick() {
            @Override
            public void onClick() {
                CallCabActivity.this.setResult(RESULT_CANCELED);
                onBackPressed();
            }
        });

        mStartEditText = (AutoCompleteTextView) findViewById(R.id.startPoint);
        mStartEditText.setDropDownBackgroundResource(android.R.drawable.screen_background_dark);

        startAdapter = new AutoCompleteAdapter(this, R.layout.auto_complete);

        mStartEditText.setAdapter(startAdapter);

        mStartEditText.setOnClickListener(this);

        // Captured by the start box's text watcher below, which compares each new text against it.
        final String startAddress = getIntent().getStringExtra("StartAddress");
        currentLng = getIntent().getDoubleExtra( "currentLng",0);
        currentLat = getIntent().getDoubleExtra( "currentLat",0);
        PopularAreaVo itemVo = new PopularAreaVo();
        itemVo.longitude = currentLng;
        itemVo.latitude = currentLat;
        itemVo.desc = startAddress;
        // The tag carries the coordinates confirm sends; this first tag uses the caller's current
        // position and address.
        mStartEditText.setTag(itemVo);
        // The text is set before the text watcher is attached, so the pre-filled address does not
        // start a POI search.
        mStartEditText.setText(startAddress);

        mStartEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.error("mStartEditText setOnItemClickListener");
                // Once set, this stops later start-text changes from searching, until the start
                // text is cleared.
                isSelectedStartAutoCompleteViewItem = true;
                // The item is a DestinationHistoryModel whether the drop-down shows the start
                // history or POI search results.
                startModel = (DestinationHistoryModel) parent.getItemAtPosition(position);
                PopularAreaVo vo = new PopularAreaVo();
                vo.desc = startModel.destination;
                // Coordinates are kept as strings in the model; an empty or null string leaves the
                // tag's field unset.
                if (startModel.lat != null && !"".equals(startModel.lat)) {
                    vo.latitude = Double.valueOf(startModel.lat);
                }

                if (startModel.lng != null && !"".equals(startModel.lng)) {
                    vo.longitude = Double.valueOf(startModel.lng);
                }
                mStartEditText.setTag(vo);
            }
        });

        mStartEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Clearing the box re-enables searching, but only when the passed-in start address
                // is not empty itself; otherwise an empty text goes to the search branch.
                if ("".equals(s.toString()) && !startAddress.equals(s.toString())) {
                    isSelectedStartAutoCompleteViewItem = false;
                } else {
                    // Set before the search call so the listener routes the answer to the start
                    // box, even when this box's own search is then skipped.
                    isStartSearch = true;
                    if (!isSelectedStartAutoCompleteViewItem) {
                        LogUtil.error("mStartEditText afterTextChanged" + isSelectedStartAutoCompleteViewItem);
                        // Searches with an empty city and the typed text as keyword; the answer
                        // arrives in searchListener.onGetPoiResult.
                        poiSearch.poiSearchInCity("", s.toString());
                    }
                }
            }
        });

        mEndEditText = (AutoCompleteTextView) findViewById(R.id.endPoint);

        mEndEditText.setDropDownBackgroundResource(android.R.drawable.screen_background_dark);

        endAdapter = new AutoCompleteAdapter(this, R.layout.auto_complete);

        mEndEditText.setAdapter(endAdapter);

        mEndEditText.setOnClickListener(this);

        mEndEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtil.error("mEndEditText setOnItemClickListener");
                // Stops this box's later text changes from searching until the end text is
                // cleared.
                isSelectedEndAutoCompleteViewItem = true;
                endModel = (DestinationHistoryModel) parent.getItemAtPosition(position);
                PopularAreaVo vo = new PopularAreaVo();
                vo.desc = endModel.destination;
                if (endModel.lat != null && !"".equals(endModel.lat)) {
                    vo.latitude = Double.valueOf(endModel.lat);
                }

                if (endModel.lng != null && !"".equals(endModel.lng)) {
                    vo.longitude = Double.valueOf(endModel.lng);
                }
                // confirm reads this tag for DestinationLat and DestinationLng.
                mEndEditText.setTag(vo);

            }
        });

        mEndEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Unlike the start box, an empty end text alone resets the selection flag.
                if ("".equals(s.toString())) {
                    isSelectedEndAutoCompleteViewItem = false;
                } else {
                    // Routes the coming search result to the end box's drop-down.
                    isStartSearch = false;
                    if (!isSelectedEndAutoCompleteViewItem) {
                        LogUtil.error("mEndEditText afterTextChanged" + isSelectedEndAutoCompleteViewItem);
                        poiSearch.poiSearchInCity("", s.toString());
                    }

                }

            }
        });

        // The three hot buttons and the more button stay hidden until initPopularArea fills them
        // from the server.
        mHotButton1 = (Button) findViewById(R.id.hot1);
        mHotButton1.setOnClickListener(this);
        mHotButton1.setVisibility(View.GONE);

        mHotButton2 = (Button) findViewById(R.id.hot2);
        mHotButton2.setOnClickListener(this);
        mHotButton2.setVisibility(View.GONE);

        mHotButton3 = (Button) findViewById(R.id.hot3);
        mHotButton3.setOnClickListener(this);
        mHotButton3.setVisibility(View.GONE);

        mMoreButton = (Button) findViewById(R.id.more);
        mMoreButton.setOnClickListener(this);
        mMoreButton.setVisibility(View.GONE);

        mOrder = (CheckBox) findViewById(R.id.call_cab_order);
        // Checking opens the booking picker and unchecking clears the booking time; a programmatic
        // setChecked that changes the state runs this listener too.
        mOrder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (mOrder.isChecked()) {
                    showDateTimePicker();
                } else {
                    deleteOrderTime();
                }
            }
        });

        mDecreaseButton = (Button) findViewById(R.id.decreaseButton);
        mDecreaseButton.setOnClickListener(this);

        mIncreaseButton = (Button) findViewById(R.id.increaseButton);
        mIncreaseButton.setOnClickListener(this);

        mCommentEditText = (EditText) findViewById(R.id.commentEditText);

        mConfirmCallCabButton = (Button) findViewById(R.id.confirmCallCab);
        mConfirmCallCabButton.setOnClickListener(this);
        
        tipLayout=(LinearLayout) findViewById(R.id.tipLayout);

        mTipsEditText = (EditText) findViewById(R.id.tips);
        
        // A TIP_FLAG of 0 hides the whole tip row.
        int tipFlag = sPropertyConfig.getInt("TIP_FLAG");
        
        if (tipFlag == 0){
        	tipLayout.setVisibility(View.GONE);
        }

        mTipsEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When focus leaves the tip box, the value is clamped to 0 to 500.
                if (!hasFocus) {
                    String tipsStr = mTipsEditText.getText().toString();
                    if (tipsStr != null && !"".equals(tipsStr)) {
                        // For example "650" reads as 650 and is written back as 500.
                        int tipsVal = readTip(tipsStr);
                        if (tipsVal > 500)
                            tipsVal = 500;
                        if (tipsVal < 0)
                            tipsVal = 0;
                        mTipsEditText.setText(tipsVal + "");
                    }
                }
            }
        });

        mOrderTimeLayout = (RelativeLayout) findViewById(R.id.call_cab_order_time_layout);

        mOrderTimeLabel = (TextView) findViewById(R.id.call_cab_order_time_label);

        mDeleteOrderTime = (ImageView) findViewById(R.id.call_cab_delete_order_time);
        mDeleteOrderTime.setOnClickListener(this);

        mCommentEditText = (EditText) findViewById(R.id.commentEditText);

        mConfirmCallCabButton = (Button) findViewById(R.id.confirmCallCab);
        mConfirmCallCabButton.setOnClickListener(this);
        
        mSharing = (CheckBox) findViewById(R.id.call_cab_sharing);

        // Keeps the sharing string in step with the checkbox, including changes made by
        // restoreData.
        mSharing.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (mSharing.isChecked()) {
                    sharing = "1";
                } else {
                    sharing = "0";
                }
            }
        });

    }

    /**
     * 初始化baidu地图
     */
    private void initBDMap() {
        mBMapMan = mApplication.getMapManager(); // 获取地图管理器
        // The search object is created once per activity and shared by both address boxes.
        poiSearch = new MKSearch(); // 地图搜索对象
        // searchListener is an instance field set up when the object is built, so it already
        // exists when initViews calls this method.
        poiSearch.init(mBMapMan, searchListener);
    }

    /**
     * Only the POI callback does any work; every other search callback is left empty.
     */
    private MKSearchListener searchListener = new MKSearchListener() {
        @Override
        public void onGetPoiResult(MKPoiResult poiResult, int type, int error) {
            // An error code of 0 with a result counts as success; any other answer is only logged
            // and leaves the drop-downs as they were.
            if (error == 0 && poiResult != null) {
                result.clear();

                // Prints up to six decimals and drops trailing zeros, so 39.915 prints as
                // "39.915".
                DecimalFormat df = new DecimalFormat(".######"); // 精确到小数点后6位

                // isStartSearch shows which box started the current search: true after the start text
                // changes, false after the end text changes. The result list is shared and cleared
                // for every response, so only the box that asked gets a new drop-down.
                if (isStartSearch) {
                    // The shared list has already been cleared above, so returning here only skips
                    // building a new start drop-down.
                    if(isSelectedStartAutoCompleteViewItem){
                        return;
                    }
                    if (!isSelectedStartAutoCompleteViewItem&&poiResult.getAllPoi() != null) {
                        for (MKPoiInfo poi : poiResult.getAllPoi()) {
                            DestinationHistoryModel model = new DestinationHistoryModel();
                            model.destination = poi.name;
                            // The SDK gives coordinates as integer millionths of a degree;
                            // 39915000 becomes 39.915.
                            model.lat = df.format((double) poi.pt.getLatitudeE6() / 1000000);
                            model.lng = df.format((double) poi.pt.getLongitudeE6() / 1000000);
                            result.add(model);
                        }
                        // This local adapter hides the startAdapter field; the field itself is
                        // left unchanged.
                        ArrayAdapter<DestinationHistoryModel> startAdapter = new ArrayAdapter<DestinationHistoryModel>(
                                CallCabActivity.this, R.layout.dropdown_item, result);
                        mStartEditText.setAdapter(startAdapter);
                        mStartEditText.showDropDown();
                    }
                } else {
                    // Here the drop-down is rebuilt and shown even when the POI list is null, so
                    // an empty list can be shown.
                    if (!isSelectedEndAutoCompleteViewItem) {
                        if(poiResult.getAllPoi() != null){
                            for (MKPoiInfo poi : poiResult.getAllPoi()) {
                                DestinationHistoryModel model = new DestinationHistoryModel();
                                model.destination = poi.name;
                                model.lat = df.format((double) poi.pt.getLatitudeE6() / 1000000);
                                model.lng = df.format((double) poi.pt.getLongitudeE6() / 1000000);
                                result.add(model);
                            }

                        }
                       
                        ArrayAdapter<DestinationHistoryModel> endAdapter = new ArrayAdapter<DestinationHistoryModel>(
                                CallCabActivity.this, R.layout.dropdown_item, result);

                        mEndEditText.setAdapter(endAdapter);
                        mEndEditText.showDropDown();
                    }
                }
            } else {
                LogUtil.error("获取POI失败");
            }
        }

        @Override
        public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {

        }

        @Override
        public void onGetSuggestionResult(MKSuggestionResult res, int error) {

        }

        @Override
        public void onGetRGCShareUrlResult(String url, int error) {

        }

        @Override
        public void onGetPoiDetailSearchResult(int type, int error) {

        }

        @Override
        public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {

        }

        @Override
        public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {

        }

        @Override
        public void onGetAddrResult(MKAddrInfo res, int error) {
        }

        @Override
        public void onGetBusDetailResult(MKBusLineResult result, int iError) {
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; setText here fires the text watchers, so a restored address starts
        // a POI search unless that box's selection flag is set.
        restoreData();
        // Loads server details if needed and then requests hot areas again on each resume.
        checkServerInfo();
        if (mBMapMan != null) {
            // The map manager is started here and stopped in onPause, so searches run only while
            // the screen is in front.
            mBMapMan.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mBMapMan != null) {
            mBMapMan.stop();
        }
    }

    /***
     * 恢复数据
     */
    private void restoreData() {
        // These two value objects are only used as box tags when both a start and a destination
        // description are restored.
        PopularAreaVo startVo = new PopularAreaVo();
        PopularAreaVo endVo = new PopularAreaVo();
    	String start = config.getString("Current");
        if (start != null && !"".equals(start)) {   
        	startVo.desc = start;
            mStartEditText.setText(start);
        }

        String destination = config.getString("Destination");
        if (start != null && !"".equals(destination)) {
        	endVo.desc = destination;
            mEndEditText.setText(destination);
        }
        
        String tips = config.getString("Tips");
        if (start != null && !"".equals(tips)) {
            mTipsEditText.setText(tips);
        }
        
        String instruction = config.getString("Instruction");
        if (start != null && !"".equals(instruction)) {
            mCommentEditText.setText(instruction);
        }
        
        
        // A Sharing value never saved yet (empty) also checks the box, so sharing is on by
        // default; only a saved value other than "1" unchecks it.
        boolean sharing = "1".equals(config.getString("Sharing"));
        if (sharing || "".equals(config.getString("Sharing"))) {
        	mSharing.setChecked(true);
        }else{
        	mSharing.setChecked(false);
        }
        
        // Booking is saved as "1" or "0" by confirm, even though the result intent carries it as a
        // boolean.
        boolean order = "1".equals(config.getString("Booking"));

        if (order) {
            // When the box was unchecked, this runs its listener, so restoring a saved booking
            // opens the date-time picker again.
            mOrder.setChecked(true);
            mOrderTimeLayout.setVisibility(View.VISIBLE);
            mOrderTimeLabel.setText(config.getString("BookingTime"));
        }
        
        // Saved coordinates come from confirm as strings made from doubles, such as "39.915", and
        // are parsed back with Double.valueOf.
        String startLat = config.getString("StartLat");
        if (startLat != null && !"".equals(startLat)) {  //要设置的内容不为空
        	 // The model is only created when needed, so a model chosen earlier keeps its name and
        	 // just has its coordinates replaced.
        	 if(startModel == null) {  //检测变量 startModel 是否为空
        		 startModel = new DestinationHistoryModel();
        	 }
        	 startVo.latitude = Double.valueOf(startLat);
             startModel.lat = startLat;
        }
        
        String startLng = config.getString("StartLng");
        if (startLng != null && !"".equals(startLng)) {
        	 if(startModel == null) {
        		 startModel = new DestinationHistoryModel();
        	 }
        	 startVo.longitude = Double.valueOf(startLng);
             startModel.lng = startLng;
        }
        
        String endLat = config.getString("DestinationLat");
        if (endLat != null && !"".equals(endLat)) {
        	if(endModel == null) {
       		 endModel = new DestinationHistoryModel();
        	}
        	endVo.latitude = Double.valueOf(endLat);
            endModel.lat= endLat;
        }
        
        String endLng = config.getString("DestinationLng");
        if (endLng != null && !"".equals(endLng)) {
        	if(endModel == null) {
        		endModel = new DestinationHistoryModel();
        	}
        	endVo.longitude = Double.valueOf(endLng);
        	endModel.lng= endLng;
        }
        // Tags are set only when both descriptions were restored; otherwise each box keeps the tag
        // it already has.
        if (startVo.desc != null && !"".equals(startVo.desc) &&
        		endVo.desc != null && !"".equals(endVo.desc)) {
        	mEndEditText.setTag(endVo);
        	mStartEditText.setTag(startVo);
        }

       

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.startPoint: // 当前位置
            // Tapping the start box shows the saved start history in stored order instead of
            // search results.
            ArrayAdapter<DestinationHistoryModel> startAdapter = new ArrayAdapter<DestinationHistoryModel>(
                    CallCabActivity.this, R.layout.dropdown_item, startList);
            mStartEditText.setAdapter(startAdapter);
            mStartEditText.showDropDown();
            break;

        case R.id.endPoint: // 目的地
            // Tapping the end box shows the destination history, sorted by use count when it was
            // loaded.
            ArrayAdapter<DestinationHistoryModel> endAdapter = new ArrayAdapter<DestinationHistoryModel>(
                    CallCabActivity.this, R.layout.dropdown_item, endList);
            mEndEditText.setAdapter(endAdapter);
            mEndEditText.showDropDown();
            break;

        case R.id.hot1: // 热点区域-->目的地
            // The flag is set before setText so the end box's text watcher does not start a
            // search; the tag is the PopularAreaVo stored on the button by initPopularArea.
            isSelectedEndAutoCompleteViewItem = true;
            mEndEditText.setText(mHotButton1.getText());
            mEndEditText.setTag(mHotButton1.getTag());
            break;

        case R.id.hot2: // 热点区域-->目的地
            isSelectedEndAutoCompleteViewItem = true;
            mEndEditText.setText(mHotButton2.getText());
            mEndEditText.setTag(mHotButton2.getTag());
            break;

        case R.id.hot3: // 热点区域-->目的地
            isSelectedEndAutoCompleteViewItem = true;
            mEndEditText.setText(mHotButton3.getText());
            mEndEditText.setTag(mHotButton3.getTag());
            break;

        case R.id.more: // 热点区域-->更多目的地
            displayMorePopularAreaList();
            break;

        case R.id.decreaseButton:
            // 减少小费
            String money = mTipsEditText.getText().toString();

            int moneyIntValue = 0;

            if (money != null && !"".equals(money)) {
                moneyIntValue = readTip(money);
            }
            // The step comes from an integer resource and is shared by the decrease and increase
            // buttons.
            int step = getResources().getInteger(R.integer.tip_money_step);

            // Clamps at 0: a tip of 3 with a step of 5 becomes 0, not -2.
            if (moneyIntValue - step < 0) {
                moneyIntValue = 0;
            } else {
                moneyIntValue = moneyIntValue - step;
            }

            mTipsEditText.setText(moneyIntValue + "");
            break;
        case R.id.increaseButton:
            // 增加小费
            money = mTipsEditText.getText().toString();

            moneyIntValue = 0;

            if (money != null && !"".equals(money)) {
                moneyIntValue = readTip(money);
            }

            step = getResources().getInteger(R.integer.tip_money_step);

            // Clamps at 500: a tip of 498 with a step of 5 becomes 500.
            if (moneyIntValue + step > 500) {
                moneyIntValue = 500;
            } else {
                moneyIntValue = moneyIntValue + step;
            }

            mTipsEditText.setText(moneyIntValue + "");
            break;

        case R.id.call_cab_delete_order_time:
            // 重置预约打车时间
            deleteOrderTime();
            break;
        case R.id.confirmCallCab:
            // Both address texts must be non-empty before anything is saved or returned.
            if (mStartEditText.getText().toString() == null || "".equals(mStartEditText.getText().toString())) {
                showMsg("必须填写起点");
            } else if (mEndEditText.getText().toString() == null || "".equals(mEndEditText.getText().toString())) {
                showMsg("必须填写终点");
            } else {
                // The tip is trimmed and read; a value above 500 is cut to 500 both in the box and
                // in the amount shown in the dialog.
                String tipStr = mTipsEditText.getText().toString().trim();
                int tipIntVal = 0;
                if (tipStr != null && !"".equals(tipStr)) {
                    tipIntVal = readTip(tipStr);
                    if (tipIntVal > 500) {
                        mTipsEditText.setText(String.valueOf(500));
                        tipIntVal = 500;
                    }
                    // Only a positive tip asks for confirmation; 0 or a negative value such as -5
                    // goes straight to confirm.
                    if (tipIntVal > 0) {
                        // The dialog's positive button runs confirm and its negative button only
                        // closes the dialog, leaving the form as it is.
                        DialogUtil.showDialog(this, "您确定要给司机额外的" + tipIntVal
                                + getString(R.string.monetary_unit) + "小费吗？\r\n司机将收到您的小费信息！",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        confirm();
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                    } else {
                        confirm();
                    }

                } else {
                    confirm();
                }

            }
            break;
        }
    }

    /**
     * The tip box takes digits only; a number too long for an int reads as one over the 500 cap,
     * which each caller then applies.
     */
    private static int readTip(String tip) {
        try {
            return Integer.valueOf(tip);
        } catch (NumberFormatException e) {
            return 501;
        }
    }

    private void deleteOrderTime() {
        // The label is cleared first; setChecked then runs the checkbox listener only if the box
        // was checked, which calls this method again and changes nothing more, since the box is
        // then unchecked.
        mOrderTimeLabel.setText(null);
        mOrderTimeLayout.setVisibility(View.GONE);
        mOrder.setChecked(false);
    }

    /**
     * 确定信息，保存信息和设置返回intent数据信息
     */
    private void confirm() {
        // Disabled before saving so that repeated taps cannot save and return the request twice.
        mConfirmCallCabButton.setEnabled(false);
        // 保存起点信息
        saveStartPositionHistory();
        // 保留目的地信息
        saveDestinationHistory();
        // 设置返回intent数据信息
        Intent intent = new Intent(this, MapUI.class);
        intent.putExtra("Current", mStartEditText.getText().toString());
        intent.putExtra("Destination", mEndEditText.getText().toString());
        intent.putExtra("Instruction", mCommentEditText.getText().toString());
        intent.putExtra("Sharing", sharing);
        // The intent carries Booking as a boolean, while config stores it as "1" or "0" for
        // restoreData.
        intent.putExtra("Booking", mOrder.isChecked());
        intent.putExtra("BookingTime", mOrderTimeLabel.getText().toString());
        config.save("Booking", mOrder.isChecked() ? "1" : "0");
        config.save("BookingTime", mOrderTimeLabel.getText().toString());
        intent.putExtra("Tips", mTipsEditText.getText().toString());
        // Without a tag no destination coordinates are sent, and the coordinates saved earlier in
        // config stay as they were.
        if (mEndEditText.getTag() != null) {
            PopularAreaVo vo = (PopularAreaVo) mEndEditText.getTag();
            intent.putExtra("DestinationLat", vo.latitude + "");
            intent.putExtra("DestinationLng", vo.longitude + "");
            config.save("DestinationLng", vo.longitude + "");
            config.save("DestinationLat", vo.latitude + "");
        }

        if (mStartEditText.getTag() != null) {
            PopularAreaVo vo = (PopularAreaVo) mStartEditText.getTag();
            intent.putExtra("StartLat", vo.latitude + "");
            intent.putExtra("StartLng", vo.longitude + "");
            config.save("StartLat", vo.latitude + "");
            config.save("StartLng", vo.longitude + "");
        }

        // The result must be set before onBackPressed finishes the activity so the caller receives
        // RESULT_OK with these extras.
        setResult(RESULT_OK, intent);
        config.save("Current", mStartEditText.getText().toString());
        config.save("Destination", mEndEditText.getText().toString());
        config.save("Instruction", mCommentEditText.getText().toString());
        config.save("Sharing", sharing);
        config.save("Tips", mTipsEditText.getText().toString());
        // A single commit follows every save above, including the Booking and coordinate ones.
        config.commit();
        onBackPressed();
    }

    /**
     * Entries are matched and stored in startList, then written under Start_History.
     */
    private void saveStartPositionHistory() {
        // Both the box text and the stored names are trimmed before comparing, so " Station"
        // matches "Station".
        String start = mStartEditText.getText().toString().trim();
        PopularAreaVo temp = (PopularAreaVo) mStartEditText.getTag();
        if (start != null && !"".equals(start)) {
            int index = -1;
            if (startList.size() > 0) {
                // A matching name has its count raised and its coordinates replaced. A place not
                // found overwrites the entry at index 9 when there are more than 9 entries, else
                // it is inserted at the front.
                for (int i = 0; i < startList.size(); i++) {
                    DestinationHistoryModel model = startList.get(i);
                    if (model.destination.trim().equals(start)) {
                        index = i;
                        model.count++;
                        if (temp != null) {
                            model.lat = temp.latitude + "";
                            model.lng = temp.longitude + "";
                        }
                        startList.set(index, model);
                        LogUtil.error(i + "");
                        break;
                    }
                }
                // With 12 entries and a new name, the entry at index 9 is replaced by the new
                // place with a fresh count and the list stays at 12; with 5 entries the new place
                // goes to the front, making 6.
                if (index == -1 && startList.size() > 9) {
                    index = 9;
                    DestinationHistoryModel model = new DestinationHistoryModel();
                    // Raises the new model's count from its default value.
                    model.count++;
                    model.destination = start;
                    if (temp != null) {
                        model.lat = temp.latitude + "";
                        model.lng = temp.longitude + "";
                    }
                    startList.set(index, model);
                }
                if (index == -1) { // 没有找到重复项
                    DestinationHistoryModel model = new DestinationHistoryModel();
                    model.count++;
                    model.destination = start;
                    if (temp != null) {
                        model.lat = temp.latitude + "";
                        model.lng = temp.longitude + "";
                    }
                    startList.add(0, model);
                }
            } else {
                DestinationHistoryModel model = new DestinationHistoryModel();
                model.count++;
                model.destination = start;
                if (temp != null) {
                    model.lat = temp.latitude + "";
                    model.lng = temp.longitude + "";
                }
                startList.add(0, model);
            }
            // The whole list is written back as one JSON array, replacing the stored
            // Start_History.
            JSONArray array = parser.toJSONArray(startList);
            mPropertyConfig.save("Start_History", array.toString());
            mPropertyConfig.commit();
        }
    }
    
    private void saveDestinationHistory() {
        String destination = mEndEditText.getText().toString().trim();
        PopularAreaVo temp = (PopularAreaVo) mEndEditText.getTag();
        if (destination != null && !"".equals(destination)) {
            int index = -1;
            if (endList.size() > 0) {
                // A matching name has its count raised and its coordinates replaced. An unmatched
                // name overwrites index 9 when there are more than 9 entries, else it is inserted
                // at the front with a count of 1.
                for (int i = 0; i < endList.size(); i++) {
                    DestinationHistoryModel model = endList.get(i);
                    // The first entry whose trimmed name matches is updated and the loop stops
                    // there, so later duplicates are left as they are.
                    if (model.destination.trim().equals(destination)) {
                        index = i;
                        model.count++;
                        if (temp != null) {
                            model.lat = temp.latitude + "";
                            model.lng = temp.longitude + "";
                        }
                        endList.set(index, model);
                        LogUtil.error(i + "");
                        break;
                    }
                }
                // endList was sorted by count when loaded, so slot 9 then holds the tenth most
                // used destination.
                if (index == -1 && endList.size() > 9) {
                    index = 9;
                    DestinationHistoryModel model = new DestinationHistoryModel();
                    model.count++;
                    model.destination = destination;
                    if (temp != null) {
                        model.lat = temp.latitude + "";
                        model.lng = temp.longitude + "";
                    }
                    endList.set(index, model);
                }
                if (index == -1) { // 没有找到重复项
                    DestinationHistoryModel model = new DestinationHistoryModel();
                    model.count++;
                    if (temp != null) {
                        model.lat = temp.latitude + "";
                        model.lng = temp.longitude + "";
                    }
                    model.destination = destination;
                    endList.add(0, model);
                }
            } else {
                DestinationHistoryModel model = new DestinationHistoryModel();
                model.count++;
                if (temp != null) {
                    model.lat = temp.latitude + "";
                    model.lng = temp.longitude + "";
                }
                model.destination = destination;
                endList.add(0, model);
            }
            // The whole list replaces the stored History value; the next load sorts it by count
            // again.
            JSONArray array = parser.toJSONArray(endList);
            mPropertyConfig.save("History", array.toString());
            mPropertyConfig.commit();
        }
    }

    private void checkServerInfo() {
        // Server details are read from the local database only while mServer is null; the hot-area
        // request runs on every call.
        if (mServer == null) {
            ServerDatabaseAdapter adapter = new ServerDatabaseAdapter(this);
            adapter.open();
            mServer = adapter.getServerInfo();
            adapter.close();
            LogUtil.debug("CallCabActivity ==> mainServer = " + mServer.toString() + " , secondaryServer = "
                    + mServer.getSecondaryServerURL());
        }
        initPopularArea();
    }

    /**
     * 从服务器获取热门目的地，主服务器超时时改用备用服务器
     */
    private void initPopularArea() {
        // The request carries the application's token, and the main server URL is tried first.
        final PopularAreaTask task = new PopularAreaTask(this, mApplication.getToken());
        task.setServer(mServer.getMainServerURL());
        task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
            // Set only when the main server's connection times out; close then returns false until
            // the activity's retry is made.
            private boolean isTimeout = false;

            @Override
            public void onSuccess(JalteNexHttpResponse resp) {
                onSuccessHandler(resp);
            }

            private void onSuccessHandler(JalteNexHttpResponse resp) {
                PopularAreaParser parser = new PopularAreaParser();
                try {
                    // The parsed result replaces mPopularAreaVo before the response code is
                    // checked.
                    mPopularAreaVo = parser.doParse(resp.getBody());
                    if (parser.getResponseCode() == BaseParser.SUCCESS) {
                        if (mPopularAreaVo != null) {
                            List<PopularAreaVo> popularAreaList = mPopularAreaVo.popularAreaList;
                            int size = popularAreaList.size();
                            // More than three hot areas make the more button visible; the dialog
                            // lists the extra ones.
                            if (size > 3) {
                                mMoreButton.setVisibility(View.VISIBLE);
                            }

                            // Only the first three entries fill buttons; the switch ignores later
                            // indexes.
                            for (int i = 0; i < size; i++) {
                                switch (i) {
                                case 0:
                                    mHotButton1.setVisibility(View.VISIBLE);
                                    mHotButton1.setTag(popularAreaList.get(i));
                                    mHotButton1.setText(popularAreaList.get(i).desc);
                                    break;

                                case 1:
                                    mHotButton2.setVisibility(View.VISIBLE);
                                    mHotButton2.setTag(popularAreaList.get(i));
                                    mHotButton2.setText(popularAreaList.get(i).desc);
                                    break;

                                case 2:
                                    mHotButton3.setVisibility(View.VISIBLE);
                                    mHotButton3.setTag(popularAreaList.get(i));
                                    mHotButton3.setText(popularAreaList.get(i).desc);
                                    break;
                                }

                            }

                        }

                    } else if (parser.getResponseCode() == 10000) {// 鉴权过期，返回到登录界面
                        Toast.makeText(CallCabActivity.this, R.string.authorized_overdue, Toast.LENGTH_SHORT).show();
                        // The activity is closed and the login screen is opened on top.
                        CallCabActivity.this.onBackPressed();
                        startActivity(new Intent(CallCabActivity.this, Login.class));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFaild(Exception e) {
                // Only a connect timeout leads to a retry; any other failure here shows nothing.
                if (e instanceof ConnectTimeoutException) {
                    isTimeout = true;
                    // The same task object is reused with the secondary server's URL and the same
                    // success handling.
                    task.setServer(mServer.getSecondaryServerURL());
                    task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {

                        @Override
                        public void onSuccess(JalteNexHttpResponse resp) {
                            onSuccessHandler(resp);
                        }

                        @Override
                        public void onFaild(Exception e) {
                            // A failure on the secondary server shows the exception's message.
                            showMsg(e.getMessage());
                        }

                        @Override
                        public boolean close() {
                            return true;
                        }

                    });
                }
            }

            @Override
            public boolean close() {
                // Returns false after a timeout and true otherwise; the retry callback always
                // returns true.
                return !isTimeout;
            }
        });
    }

    /**
     * 显示更多热点地图信息列表
     */
    private void displayMorePopularAreaList() {

        final Dialog dialog = new Dialog(this);

        ListView listView = new ListView(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(listView, LAYOUT_PARAMS);

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);

        // Lists the entries after the first three; with five hot areas it shows entries 3 and 4.
        // The more button only appears when there are more than three, so the list is not empty.
        ArrayAdapter<PopularAreaVo> adapter = new ArrayAdapter<PopularAreaVo>(this,
                android.R.layout.simple_list_item_1, mPopularAreaVo.popularAreaList.subList(3,
                        mPopularAreaVo.popularAreaList.size()));

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PopularAreaVo vo = (PopularAreaVo) parent.getItemAtPosition(position);
                // The flag is set before setText, as with the hot buttons, so picking from this
                // list does not start a search.
                isSelectedEndAutoCompleteViewItem = true;
                mEndEditText.setText(vo.desc);
                mEndEditText.setTag(vo);
                dialog.dismiss();
            }

        });

        dialog.show();

    }

    /**
     * Orders histories by count, highest first; Collections.sort is stable, so equal counts keep
     * their stored order.
     */
    private class HistoryComparator implements Comparator<DestinationHistoryModel> {

        @Override
        public int compare(DestinationHistoryModel lhs, DestinationHistoryModel rhs) {
            return lhs.count > rhs.count ? -1 : lhs.count == rhs.count ? 0 : 1;
        }
    }

    /**
     * Holds the booking picker dialog so the confirm and cancel handlers can dismiss it.
     */
    private Dialog dialog;

    /**
     * Lets adjustMinute move the wheels; it is set true when the picker opens and nothing here
     * sets it back to false.
     */
    private boolean dataPickerFlag = false;

    private void showDateTimePicker() {

        Calendar calendar = Calendar.getInstance(); // 获取日历实例
        // Day, hour and minute are taken once when the picker opens, and every wheel listener
        // compares against these values.
        final int day = calendar.get(Calendar.DATE);

        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);

        dialog = new Dialog(this);

        dialog.setTitle("请选择日期与时间");
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.time_layout, null);
        String[] days = { "今天", "明天", "后天" };
        final WheelView wv_day = (WheelView) view.findViewById(R.id.day);
        wv_day.setAdapter(new ArrayWheelAdapter<String>(days));
        wv_day.setCyclic(false);
        wv_day.setCurrentItem(0);
        // The item was just set to 0, so this always sets the flag.
        if (wv_day.getCurrentItem() == 0) {
            dataPickerFlag = true;
        }

        final WheelView wv_hours = (WheelView) view.findViewById(R.id.hour);

        // Items run from 0 to 23, so an item index equals the hour it shows.
        wv_hours.setAdapter(new NumericWheelAdapter(0, 23));
        wv_hours.setCyclic(false);
        wv_hours.setLabel("时");
        wv_hours.setCurrentItem(hour);
        if (wv_hours.getCurrentItem() == hour) {
            dataPickerFlag = true;
        }

        final WheelView wv_mins = (WheelView) view.findViewById(R.id.mins);

        // Items run from 0 to 59 with two digits, so an index equals the minute.
        wv_mins.setAdapter(new NumericWheelAdapter(0, 59, "%02d"));
        wv_mins.setCyclic(false);
        wv_mins.setLabel("分");

        // 调整分钟
        adjustMinute(day, hour, minute, wv_day, wv_hours, wv_mins);

        wv_mins.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                int selected_day = wv_day.getCurrentItem();
                int selected_hour = wv_hours.getCurrentItem();

                // When today and the current hour are selected, turning the minute wheel resets
                // the minutes to 31 minutes ahead, as adjustMinute does. If the current minute is
                // 29 or more, the hour also moves forward by one.
                if (selected_day == 0 && selected_hour == hour) {// 表示当前日期
                    if (minute >= 29) {
                        if (hour >= 23) {
                            wv_day.setCurrentItem(1);
                            wv_hours.setCurrentItem(23 - hour, true);
                        } else {
                            wv_hours.setCurrentItem(hour + 1, true);
                        }
                        wv_mins.setCurrentItem(minute - 29, true);
                    } else {
                        wv_mins.setCurrentItem(minute + 31, true);
                    }
                }

            }
        });

        // Moving the day wheel back to today resets the hour and minute to the same
        // 31-minutes-ahead time; at hour 23 it switches the wheel back to tomorrow instead.
        wv_day.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (newValue == 0) {// 表示当前日期
                    if (minute >= 29) {
                        if (hour >= 23) {
                            wv_day.setCurrentItem(1);
                            wv_hours.setCurrentItem(23 - hour);
                        } else {
                            wv_hours.setCurrentItem(hour + 1);
                        }
                        wv_mins.setCurrentItem(minute - 29);
                    } else {
                        if (hour >= 23) {
                            wv_day.setCurrentItem(1);
                            wv_hours.setCurrentItem(23 - hour);
                        } else {
                            wv_hours.setCurrentItem(hour);
                        }
                        wv_mins.setCurrentItem(minute + 31);
                    }
                }

            }
        });

        // Only an hour earlier than now on today is pulled forward: at 14:40, turning to 12 resets
        // to 15:11, while at 14:10 it resets to 14:41; choosing the current hour is left to the
        // minute listener.
        wv_hours.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {

                int selected_day = wv_day.getCurrentItem();
                int selected_hour = wv_hours.getCurrentItem();
                LogUtil.debug(oldValue + "  " + newValue);
                if (selected_day == 0 && selected_hour < hour) {// 表示当前日期
                    if (minute >= 29) {
                        if (hour >= 23) {
                            wv_day.setCurrentItem(1);
                            wv_hours.setCurrentItem(23 - hour, true);
                        } else {
                            wv_hours.setCurrentItem(hour + 1, true);
                        }
                        wv_mins.setCurrentItem(minute - 29, true);
                    } else {
                        wv_hours.setCurrentItem(hour, true);
                        wv_mins.setCurrentItem(minute + 31, true);
                    }
                }

            }
        });

        int textSize = 28;
        // Sets the text size straight on the field each wheel exposes.
        wv_day.TEXT_SIZE = textSize;
        wv_hours.TEXT_SIZE = textSize;
        wv_mins.TEXT_SIZE = textSize;
        Button btn_sure = (Button) view.findViewById(R.id.btn_datetime_sure);
        Button btn_cancel = (Button) view.findViewById(R.id.btn_datetime_cancel);
        // 确定
        btn_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Builds a "yyyy-MM-dd HH:mm:ss" string with seconds fixed at 00; adding the day
                // offset with Calendar rolls month and year over correctly.
                DecimalFormat decimal = new DecimalFormat("00");
                Calendar calendar = Calendar.getInstance();
                int selected_day = wv_day.getCurrentItem();
                calendar.add(Calendar.DATE, selected_day); // 今天、明天、后天

                StringBuffer selectedDate = new StringBuffer();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH) + 1;

                selectedDate.append(year).append("-").append(decimal.format(month)).append("-");
                int day = calendar.get(Calendar.DATE);

                selectedDate.append(decimal.format(day)).append(" ").append(decimal.format(wv_hours.getCurrentItem()))
                        .append(":").append(decimal.format(wv_mins.getCurrentItem())).append(":00");

                // The label is set and shown before the check, so a time that is too early still
                // appears while the dialog stays open.
                mOrderTimeLabel.setText(selectedDate.toString());
                mOrderTimeLayout.setVisibility(View.VISIBLE);
                
                try {
                    // format is an instance field set up when the activity was built, with the
                    // same pattern as the string built above.
                    long selectedLong = format.parse(selectedDate.toString()).getTime();
                    long current = System.currentTimeMillis();
                    // The chosen time must be at least 1,800,000 ms ahead; at 14:40:50 the default
                    // 15:11:00 is 30 min 10 s away and passes, while 15:10:00 fails and keeps the
                    // dialog open.
                    if (current + 1000 * 60 * 30 > selectedLong) {
                    	runOnUiThread(new Runnable(){

    						@Override
    						public void run() {
    							Toast.makeText(CallCabActivity.this, "您最早只能预约半小时后的订单", Toast.LENGTH_LONG).show(); 
    						}
                    		
                            
                    	});
                    	
                    } else {
                        dialog.dismiss();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
					Toast.makeText(CallCabActivity.this, "获取预约时间错误", Toast.LENGTH_LONG).show(); 
                }
            }
        });
        // 取消
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Unchecking runs the checkbox listener, which clears and hides the booking time
                // before the dialog closes.
                mOrder.setChecked(false);
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        // Back presses and outside touches do not close the picker, so it closes only through its
        // two buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Parses the booking string built by the picker's confirm button, using the device's default
     * time zone.
     */
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Moves the hour and minute wheels 31 minutes past the moment the picker opened; at minute 29
     * or more the time moves into the next hour, with minute - 29 as the minute, and at hour 23
     * into the next day.
     */
    private void adjustMinute(int day, int hour, int minute, WheelView wv_day, WheelView wv_hours, WheelView wv_mins) {
        if (dataPickerFlag) {
            if (minute >= 29) {
                if (hour >= 23) {
                    wv_day.setCurrentItem(1);
                    // When hour is 23, 23 - hour is 0, so the wheels show hour 0 of tomorrow.
                    wv_hours.setCurrentItem(23 - hour);
                } else {
                    wv_hours.setCurrentItem(hour + 1);
                }
                wv_mins.setCurrentItem(minute - 29);
            } else {
                wv_mins.setCurrentItem(minute + 31);
            }
        }
    }
}
