/*
 * Main map screen of the passenger side of a taxi-hailing client: it shows the passenger's
 * position and nearby free vehicles, sends ride orders and follows each order until it is
 * completed or cancelled. Startup is a chain of asynchronous steps. The first location fix is
 * encoded into a sector string, the sector selects a server, the passenger is re-checked on that
 * server for a token, and screenRecovery then restores any open booking and enables the call
 * button. The passenger status kept in the application drives the UI: FREE, then WAIT_MATCHING
 * once the server accepts an order, then WAIT_CAR when a match arrives through handler, and back
 * to FREE through changeControllerToCall. Most server calls go to the main server first and retry
 * once on the secondary URL after a connect timeout. Push events reach the screen through
 * MessageReceiver and handler, and network and XMPP state arrive through NetworkChangedReceiver.
 */
package com.jaltenex.jiezu.passenger.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.baidu.mapapi.MapActivity;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.jaltenex.commons.HttpException;
import com.jaltenex.commons.JalteNexHttpClient;
import com.jaltenex.commons.JalteNexHttpResponse;
import com.jaltenex.jiezu.adapter.CallCenterAdapter;
import com.jaltenex.jiezu.parser.BaseParser;
import com.jaltenex.jiezu.parser.BookingParser;
import com.jaltenex.jiezu.parser.CallCenterParser;
import com.jaltenex.jiezu.parser.DefaultParser;
import com.jaltenex.jiezu.parser.LocationServerParser;
import com.jaltenex.jiezu.parser.NearbyVehicleParser;
import com.jaltenex.jiezu.parser.RefreshTokenParser;
import com.jaltenex.jiezu.passenger.map.NearbyVehicleOverlay;
import com.jaltenex.jiezu.passenger.map.SingleTaxiLocationOverlayItem;
import com.jaltenex.jiezu.passenger.map.SingleTaxiOverlay;
import com.jaltenex.jiezu.passenger.model.BookingForPassengerVo;
import com.jaltenex.jiezu.passenger.model.CallCenterInfo;
import com.jaltenex.jiezu.passenger.model.CallCenterInfoList;
import com.jaltenex.jiezu.passenger.model.Constants;
import com.jaltenex.jiezu.passenger.model.LocationServerModel;
import com.jaltenex.jiezu.passenger.model.NearbyVehicleList;
import com.jaltenex.jiezu.passenger.model.NearbyVehicleModel;
import com.jaltenex.jiezu.passenger.model.PassengerInfo;
import com.jaltenex.jiezu.passenger.model.PoiCoordinate;
import com.jaltenex.jiezu.passenger.model.TokenModel;
import com.jaltenex.jiezu.passenger.push.XMPPManager;
import com.jaltenex.jiezu.passenger.receiver.MessageReceiver;
import com.jaltenex.jiezu.passenger.task.BookingOrderTask;
import com.jaltenex.jiezu.passenger.task.CallingCabTask;
import com.jaltenex.jiezu.passenger.task.CancelBookingTask;
import com.jaltenex.jiezu.passenger.task.CompleteBookingTask;
import com.jaltenex.jiezu.passenger.task.DialogCounterTask;
import com.jaltenex.jiezu.passenger.task.EvaluateDriverTask;
import com.jaltenex.jiezu.passenger.task.GetCallCenterListTask;
import com.jaltenex.jiezu.passenger.task.GetLocationServerTask;
import com.jaltenex.jiezu.passenger.task.LabelCountdownTask;
import com.jaltenex.jiezu.passenger.task.POISearchTask;
import com.jaltenex.jiezu.passenger.task.PostTimerTask;
import com.jaltenex.jiezu.passenger.task.QueryBookingStatusTask;
import com.jaltenex.jiezu.passenger.task.QueryNearbyVehicleTask;
import com.jaltenex.jiezu.passenger.task.RecheckOnSubServerTask;
import com.jaltenex.jiezu.passenger.task.ReportBlackVehicleTask;
import com.jaltenex.jiezu.passenger.task.UnConfirmBookingTask;
import com.jaltenex.jiezu.passenger.util.AsynImageLoader;
import com.jaltenex.jiezu.passenger.util.DatabaseAdapter;
import com.jaltenex.jiezu.passenger.util.DialogUtil;
import com.jaltenex.jiezu.passenger.util.GeoCoder;
import com.jaltenex.jiezu.passenger.util.JSONParser;
import com.jaltenex.jiezu.passenger.util.LogUtil;
import com.jaltenex.jiezu.passenger.util.PropertyConfig;
import com.jaltenex.jiezu.passenger.util.ServerDatabaseAdapter;
import com.jaltenex.jiezu.passenger.util.Utils;
import com.jaltenex.jiezu.passenger.views.LocationOverlay;
import com.jaltenex.jiezu.passenger.views.TopBar;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Timer;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

/**
 * Map activity that is also the click listener for the buttons wired in initViews and initPopView;
 * onClick tells them apart by view id.
 */
public class MapUI extends MapActivity implements View.OnClickListener {
	
	/**
	 * Fills the parent in both directions; used as the content size of the call-center dialog
	 * built in initCallCenterViews.
	 */
	public static final FrameLayout.LayoutParams LAYOUT_PARAMS = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	
	/**
	 * Request code for CallCabActivity; onActivityResult sends an order only for this code
	 * together with RESULT_OK.
	 */
	private static final int CALL_CAB_REQUEST_CODE = 1000;
	
	private TopBar _topBar;
	private MapView mapView = null;
	private BMapManager mBMapMan = null;
	private MKSearch passengerRouteSearch = null;
	private TextView distanceTextView;
	private LocationOverlay myLocationOverlay = null;
	private Button callCabButton;
	private Button completeBookingButton;
	private TextView displayInfo;
	
	private SingleTaxiOverlay singleTaxiOverlay;
	private NearbyVehicleOverlay nearbyVehicleOverlay;
	
	private PassengerInfo passengerInfo;
	private TokenModel mToken;
	/**
	 * Street plus street number from the last reverse geocode, passed to CallCabActivity as
	 * StartAddress; it stays empty until onGetAddrResult delivers an address.
	 */
	private String mStartAddress = "";
	
	private MessageReceiver msgReceiver;
	private Context ctx;

	// 显示司机信息
	private RelativeLayout	mBottomDisplayInfoLayout;
	private RelativeLayout 	mBottomDisplayDistanceInfoLayout;
	private TextView distanceDriverName;
	private TextView distancePlateNo;
	private ImageView distanceCallDriver;
	
	private TextView driverName;
	private TextView taxiPlateNo;
	
	// 显示司机头像
	private ImageView driverPhoto;
	private AsynImageLoader imgLoader;
	
	//获取到的服务器信息
	private LocationServerModel mServer;
	
	/**
	 * Preferences file named SECTOR; getServerInfo stores the server's button value in it under
	 * TIP_FLAG.
	 */
	private PropertyConfig mPropertyConfig;
	/**
	 * String that GeoCoder.encode makes from the first fix; getServerInfo uses only its first 8
	 * characters, while queryNearbyVehicle and the call-center request pass it whole.
	 */
	private String sector;
	
	/**
	 * Created lazily in initSound and released in onDestroy; the four ints below are sound ids
	 * returned by load(), each valid only for this pool instance.
	 */
	private SoundPool mSoundPool;
	private int mSoundAcceptOrder;
	private int mSoundCancelOrder;
	private int mSoundGetOnTaxi;
	private int mSoundTaxiNear;
	/** The stream that play() gave for the taxi-near sound, which pause() takes. */
	private int mStreamTaxiNear;
	
	/**
	 * Partial wake lock, which keeps the CPU running while the screen is off; taken once in
	 * acquireWakeLock and released in onDestroy.
	 */
	private PowerManager.WakeLock wakeLock;
	private MApp application;
	
	/**
	 * Set when the passenger cancels while still matching and cleared when the countdown ends;
	 * bookingCancel reads it to choose between the locked-button path and the plain reset. It is
	 * saved and restored with the instance state.
	 */
	private boolean isLockButton;
	/**
	 * Countdown shown in countDownLabel while an order is matching; when it finishes,
	 * MyCountDownTaskCallback sends a cancel-status request.
	 */
	private LabelCountdownTask labelCountdownTask;
	private MyCountDownTaskCallback myCountDownTaskCallback;
	
	private Dialog mCallCenterDialog;
	private CallCenterAdapter mCallCenterAdapter;
	/**
	 * Counts no-vehicle results in handler for the life of this instance; every third one resets
	 * it to 0 and fetches the call-center list instead of showing a toast.
	 */
	private int timeOutCount = 0;

	private TextView mNetworkDisplayInfo;

	private NetworkChangedReceiver mNetworkChangedReceiver;

	private View popView;
	/**
	 * Position-posting task and its Timer, created together by createUdpSendTask and dropped
	 * together by cancelUdpSendTask; both are null until the first creation and again after each
	 * cancel.
	 */
	private PostTimerTask timerTask;
	private Timer timer;

	/**
	 * Current order. It is set by the MATCHED message, by recoverBooking for a finished order,
	 * from the saved bundle, or from the application when a notification arrives. Completion,
	 * cancel, rating and call actions all read it.
	 */
	private BookingForPassengerVo bookingForPassengerVo;
	/**
	 * Handler on the main thread, used by NetworkChangedReceiver to post title and banner changes.
	 */
	private Handler uiHandler;
	private TextView countDownLabel;
	private TextView connectingServerTipTextView;
	
	/**
	 * The order of the three init calls matters. initViews must run before initMapGps, which reads
	 * mapView from the layout, and initTasks runs last because it needs countDownLabel and the
	 * countdown callback made in initViews. Passenger info comes from the application and may be
	 * replaced from the saved bundle in initTasks.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		LogUtil.error("onCreate()");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MobclickAgent.onError(this);

		this.ctx = this;
		
		application = (MApp) getApplication();
		// The application keeps a stack of activities: onBackPressed finishes whatever popActivity
		// returns, and onDestroy tears the stack down.
		application.pushActivityToStack(this);
		
		mPropertyConfig = new PropertyConfig(this, "SECTOR");
		mNetworkChangedReceiver = new NetworkChangedReceiver();
		
		passengerInfo = application.getPassengerInfo();
		
		uiHandler = new Handler();
		
		initViews();
		initMapGps();
		initTasks(icicle);
	}


	/**
	 * The null check makes repeated onResume calls take the lock only once per instance; onDestroy
	 * releases it and clears the field so a later call would take a new one.
	 */
	private void acquireWakeLock() {
		if(wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(this.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Wake Lock");
			wakeLock.acquire();
		}
	}
	
	/**
	 * Called on every onResume. The pool and its four sounds are loaded once and released in
	 * onDestroy.
	 */
	private void initSound() {
		if(mSoundPool == null){
			// At most four streams play at once, on the music stream.
			mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
			mSoundAcceptOrder = mSoundPool.load(this, R.raw.accept_order, 1);
			mSoundCancelOrder = mSoundPool.load(this, R.raw.cancel_order, 1);
			mSoundGetOnTaxi = mSoundPool.load(this, R.raw.get_on_taxi, 1);
			mSoundTaxiNear = mSoundPool.load(this, R.raw.taxt_near, 1);
		}
	}

	/**
	 * 初始化BMapManager
	 */
	private void initMapGps() {
		
		// The map manager belongs to the application: onResume starts it, onPause stops it, and
		// onDestroy destroys it and tells the application to drop its reference.
		mBMapMan = application.getMapManager();

		mBMapMan.getLocationManager().setNotifyInternal(10, 5);
		passengerRouteSearch = new MKSearch();
		// Search results come back to passengerRouteListener; only reverse geocoding is used, and
		// only to fill mStartAddress.
		passengerRouteSearch.init(mBMapMan, passengerRouteListener);
		
		// 如果使用地图SDK，请初始化地图Activity
		super.initMapActivity(mBMapMan);
		
		mapView.setDrawingCacheEnabled(true);
		mapView.setDrawOverlayWhenZooming(true);
		
		mapView.getController().setZoom(16);
		
		myLocationOverlay = new LocationOverlay(this, mapView,null);
		// The server lookup and every startup step after it wait for this first fix. The callback
		// centres the map on the fix and then starts the chain through initLocationServer.
		myLocationOverlay.runOnFirstFix(new Runnable() {
			public void run() {
				mapView.getController().animateTo(myLocationOverlay.getMyLocation());
				initLocationServer();
			}
		});
		myLocationOverlay.enableMyLocation();
		//定位图层初始化
		mapView.getOverlays().add(myLocationOverlay);
		// The pop view must exist before SingleTaxiOverlay is built, because the overlay is given
		// it in its constructor.
		initPopView();
		
		singleTaxiOverlay = new SingleTaxiOverlay(getResources().getDrawable(R.drawable.car), popView);
		nearbyVehicleOverlay = new NearbyVehicleOverlay();
	}

	/**
	 * Runs from the first-fix callback. It polls getLastFix without pause until a fix is present
	 * and starts the reverse geocode, whose answer arrives in onGetAddrResult. It then encodes the
	 * fix into sector and passes that to getServerInfo.
	 */
	private void initLocationServer() {
		GeoCoder _geoCoder = new GeoCoder();
		Location _location = myLocationOverlay.getLastFix();
		
		while(_location == null) {
			_location = myLocationOverlay.getLastFix();
		}
		
		passengerRouteSearch.reverseGeocode(myLocationOverlay.getMyLocation());
		
		// encode
		sector = _geoCoder.encode(_location.getLatitude(), _location.getLongitude());
		
		getServerInfo(sector);
	}
	
	/**
	 * 初始化关联的服务器
	 */
	private void getServerInfo(String sector) {
		// Second startup step. The call button stays disabled from here until screenRecovery
		// parses a booking-status response, so a failed lookup or an unknown code leaves it
		// disabled, with only an error text shown.
		mBottomDisplayInfoLayout.setVisibility(View.VISIBLE);
		displayInfo.setText("正在读取服务器数据...");
		
		callCabButton.setEnabled(false);
		//只取前8位
		GetLocationServerTask _task = new GetLocationServerTask(sector.substring(0, 8));
		_task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
			
			@Override
			public void onSuccess(JalteNexHttpResponse resp) {
				//返回信息
				
				LocationServerParser _parser = new LocationServerParser();
				try {
					LocationServerModel _model = _parser.doParse(resp.getBody());
					
					// On success the server is kept in three places (the application, mServer and
					// the local database) before the passenger is re-checked on it. Code 5003 and
					// all other codes stop the chain with their own message.
					if(_parser.getResponseCode() == BaseParser.SUCCESS) {
						application.setServer(_model);
						mServer = _model;
						insertServerToDB(_model);
						saveButtonFlag(mServer);
						
						reCheckPassengerInfoOnSubServer();
					} else if (_parser.getResponseCode() == 5003) {
						displayInfo.setText(R.string.error_code_5003);
					} else {
						displayInfo.setText(R.string.server_info_error);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					displayInfo.setText(R.string.server_info_error);
				}
			}
			
			/**
			 *  跟进返回的标签和按钮，保存首选项
			 * @param mServer
			 */
			private void saveButtonFlag (LocationServerModel mServer) {
				// Keeps the server's button value under TIP_FLAG in the SECTOR preferences;
				// nothing is written for a null model.
				if(mServer != null) {
					mPropertyConfig.save("TIP_FLAG", mServer.getButton());
					mPropertyConfig.commit();
				}
			}
			
			@Override
			public void onFaild(Exception e) {
				displayInfo.setText(R.string.server_info_error);
			}

			@Override
			public boolean close() {
				return true;
			}
		});
	}
	
	/**
	 * 保存服务器信息到数据库。
	 * @param _model
	 */
	private void insertServerToDB(LocationServerModel _model) {
		// The table is cleared before the insert, so it holds only the most recent server.
		ServerDatabaseAdapter adapter = new ServerDatabaseAdapter(this);
		adapter.open();
		
		adapter.clear();
		adapter.insert(_model);
		
		adapter.close();
	}

	/**
	 * 取展示附近车辆
	 */
	private void queryNearbyVehicle() {
		// No request is sent before a token exists. mServer must already be set, because its main
		// URL is read with no check.
		if(mToken == null) {
			return;
		}
		QueryNearbyVehicleTask task = new QueryNearbyVehicleTask(this, sector, mToken);
		task.setServer(mServer.getMainServerURL());
		task.asyncExecute( new JalteNexHttpClient.OnAsynExecute() {
			
			@Override
			public void onSuccess(JalteNexHttpResponse response) {
				onSuccessHandler(response);
			}

			private void onSuccessHandler(JalteNexHttpResponse response) {
				if(response == null || response.getBody() == null){
					return;
				}
				NearbyVehicleParser parser = new NearbyVehicleParser();
				try {
					NearbyVehicleList list = parser.doParse(response.getBody());

					if (parser.getResponseCode() == BaseParser.SUCCESS) {
						// The overlay is reused: it is cleared and refilled on each answer and
						// added to the map only if it is not already there, so repeated queries do
						// not stack copies.
						if(nearbyVehicleOverlay == null){
							nearbyVehicleOverlay = new NearbyVehicleOverlay();
						}
						nearbyVehicleOverlay.clear();	//清空数据
						if(list != null && list.models != null){
							for(int i = 0; i < list.models.size(); i++) {
								NearbyVehicleModel model = list.models.get(i);
								// Degrees become the SDK's integer microdegrees, truncated toward
								// zero; for example a latitude of 31.2304 becomes 31230400.
								GeoPoint point = new GeoPoint((int)(model.latitude * 1E6), (int)(model.longitude * 1E6));
								OverlayItem item = new OverlayItem(point, "", "");
								Drawable itemMarker = getResources().getDrawable(R.drawable.car);
								item.setMarker(itemMarker);
								nearbyVehicleOverlay.addOverlayItem(item);
							}
							if(mapView != null){
								if((mapView.getOverlays() != null) && !mapView.getOverlays().contains(nearbyVehicleOverlay)){
									mapView.getOverlays().add(nearbyVehicleOverlay);
								}
								mapView.invalidate();
							}
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
					LogUtil.error("query nearby vehicle error", e);
					Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
				}
			}
			
			// Shared by onFaild and close(): once a connect timeout has started the retry on the
			// secondary server, this callback's close() reports false.
			private boolean isTimeout = false;
			@Override
			public void onFaild(Exception e) {
				// Only a connect timeout is retried, once, on the secondary URL; other failures
				// get neither a retry nor a message.
				if(e instanceof ConnectTimeoutException) {
					isTimeout = true;
					task.setServer(mServer.getSecondaryServerURL());
					task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
						
						@Override
						public void onSuccess(JalteNexHttpResponse response) {
							onSuccessHandler(response);
						}
						
						@Override
						public void onFaild(Exception e) {
							LogUtil.error(e.getMessage(), e);
							Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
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
				return !isTimeout;
			}
		});
	}
	
	/**
	 * Restarts what onPause stopped: the map manager, the analytics agent and the network
	 * receiver, which must be registered here because onPause unregisters it. It also takes server
	 * and token from the application if they are missing, handles a notification carried in the
	 * intent, and asks the application to connect XMPP.
	 */
	@Override
	protected void onResume() {
		LogUtil.error("MAPUI onResume()...");
		super.onResume();
		if (mBMapMan != null) {
			mBMapMan.start();
		}
		
		initSound();
		
		acquireWakeLock();
		
		MobclickAgent.onResume(this);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jaltenex.push.ACTION_XMPP_USER_CONFLICT");
		filter.addAction("com.jaltenex.push.ACTION_XMPP_SERVER_ERROR");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction("com.jaltenex.push.ACTION_XMPP_CONNECTION_CLOSED_ON_ERROR");
		filter.addAction("com.jaltenex.push.ACTION_XMPP_RECONNECT");
		filter.addAction("com.jaltenex.push.ACTION_XMPP_RECONNECT_SUCCESSED");
		registerReceiver(mNetworkChangedReceiver, filter);
		
		// Fields that are still null take the values the application holds, which getServerInfo
		// and the token check stored there.
		if(mServer == null && application.getServer() != null) {
			mServer = application.getServer();
		}
		if(mToken == null && application.getToken() != null) {
			mToken = application.getToken();
		}
		
		Intent intent = getIntent();
		if(intent != null) {
			String message = intent.getStringExtra("NOTIFICATION_MESSAGE");
			if(message != null && !"".equals(message)) {
				// Clearing the intent makes the notification run once; a later onResume gets a
				// null intent and skips this whole block.
				setIntent(null);
				if ("user_conflict_notification".equals(message)) {
					showUserConflictDialog();
				}
				
				// The dialogs below read the order, the token and the passenger, so any of them
				// still null is taken from the application first.
				if(bookingForPassengerVo == null){
					bookingForPassengerVo = application.getBookingForPassengerVo();
				}
				
				if(mToken == null){
					mToken = application.getToken();
				}
				
				if(passengerInfo == null){
					passengerInfo = application.getPassengerInfo();
				}
				
				String onBoardTitle = this.getString(R.string.notification_title_on_board);
				// The message is compared with resource strings. The on-board title opens the
				// boarding confirmation, and the driver-cancel title opens the rating dialog with
				// the NOTIFICATION_CONTENT extra as its text.
				if(onBoardTitle.equals(message)){
					confirmDialog();
				}
				
				String cancel = this.getString(R.string.cancel_order_by_driver);
				if(cancel.equals(message)){
					String content = intent.getStringExtra("NOTIFICATION_CONTENT");
					showGradeForDriverDialog(content);
				}
			}
		}
		
		// A connection is requested on every resume, because onPause may have disconnected it
		// while the passenger was free.
		application.connectXmppService();
	}
	
	/**
	 * The keys match those read back in initTasks. Passenger status is saved from the application,
	 * and initTasks puts it back there.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LogUtil.debug("onSaveInstanceState..");
		super.onSaveInstanceState(outState);
		
		outState.putSerializable("passengerInfo", passengerInfo);
		outState.putInt("passengerStatus", application.getPassengerStatus());
		outState.putBoolean("isLockButton", isLockButton);
		outState.putSerializable("serverInfo", mServer);
		outState.putSerializable("bookingForPassengerVo", bookingForPassengerVo);
		outState.putSerializable("token", mToken);

	}
	
	/**
	 * 检测乘客信息是否在副服务器中存在
	 */
	private void reCheckPassengerInfoOnSubServer() {
		// Third startup step: validates the passenger on the chosen server and obtains a token.
		// Success stores the token in the application and here, then runs screenRecovery and
		// starts XMPP. Code 4004 goes to Login, and other codes only show an error text.
		displayInfo.setText("验证用户信息...");
		
		RecheckOnSubServerTask _recheckOnSubServerTask = new RecheckOnSubServerTask(this, passengerInfo.mobile, passengerInfo.password,passengerInfo.id);
		_recheckOnSubServerTask.setServer(mServer.getMainServerURL());
		_recheckOnSubServerTask.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
			@Override
			public void onSuccess(JalteNexHttpResponse resp) {
				onSuccessHandler(resp);
			}

			private void onSuccessHandler(JalteNexHttpResponse resp) {
				RefreshTokenParser _parser = new RefreshTokenParser();
				try {
					TokenModel model = _parser.doParse(resp.getBody());
					
					if(_parser.getResponseCode() == BaseParser.SUCCESS) {
						application.setToken(model);
						mToken = model;
						
						screenRecovery();
						
						//启动Xmpp
						application.startXmppService();
					} else if (_parser.getResponseCode() == 4004) {
						goLogin();
					} else {
						displayInfo.setText(R.string.server_info_error);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					displayInfo.setText(R.string.server_info_error);
				}
			}
			private boolean isTimeout = false;
			@Override
			public void onFaild(Exception e) {
				// A connect timeout retries once on the secondary URL; any other failure ends
				// startup with a text asking the user to restart.
				if(e instanceof ConnectTimeoutException) {
					isTimeout = true;
					_recheckOnSubServerTask.setServer(mServer.getSecondaryServerURL());
					_recheckOnSubServerTask.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
						@Override
						public void onSuccess(JalteNexHttpResponse resp) {
							onSuccessHandler(resp);
						}
						@Override
						public void onFaild(Exception e) {
							Toast.makeText(MapUI.this, R.string.request_error , Toast.LENGTH_SHORT).show();
						}
						@Override
						public boolean close() {
							return true;
						}
					});
					
				} else {
					displayInfo.setText("服务器错误，请退出重试！");
				}
			}
			@Override
			public boolean close() {
				return !isTimeout;
			}
		});
	}
	
	/**
	 * 屏幕恢复机制
	 */
	private void screenRecovery() {
		
		// Asks the server for the passenger's open booking and rebuilds the screen from it.
		// SUCCESS goes to recoverBooking, 10000 to Login, and 4000 resets the controls to the free
		// state. NetworkChangedReceiver also runs it after an XMPP reconnect while an order is
		// active.
		QueryBookingStatusTask q = new QueryBookingStatusTask(this, String.valueOf(passengerInfo.id), mToken);
		q.setServer(mServer.toString());
		
		q.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
			private boolean isTimeout = false;
			public void onSuccess(JalteNexHttpResponse r) {
				
				onSuccessHandler(r);
			}
			
			private void onSuccessHandler(JalteNexHttpResponse r) {
				BookingParser p = new BookingParser();
				try {
					BookingForPassengerVo vo = p.doParse(r.getBody());
					if(p.getResponseCode() == BaseParser.SUCCESS) {
						// 恢复订单和司机车辆信息
						recoverBooking(vo);
					} else if(p.getResponseCode() == 10000) {
						goLogin();
						mBottomDisplayInfoLayout.setVisibility(View.GONE);
					} else if (p.getResponseCode() == 4000) {
						LogUtil.error("screenRecovery() responseCode = 4000");
						//无订单初始化界面
						changeControllerToCall();
						displayInfo.setText(null);
					}
					
					// The call button disabled in getServerInfo is enabled here after any parsed
					// response, whatever the code.
					callCabButton.setEnabled(true);
					
					// 初始化查询附近车辆数据
					if(application.getPassengerStatus() == Constants.PASSENGER_STATUS.FREE) {
						queryNearbyVehicle();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					displayInfo.setText(R.string.server_info_error);
				}
			}
			
			@Override
			public void onFaild(Exception e) {
				if(e instanceof ConnectTimeoutException) {
					isTimeout = true;
					q.setServer(mServer.getSecondaryServerURL());
					q.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
						
						@Override
						public void onSuccess(JalteNexHttpResponse resp) {
							onSuccessHandler(resp);
						}
						
						@Override
						public void onFaild(Exception e) {
							Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
						}

						@Override
						public boolean close() {
							return true;
						}
					});
				} else {
					displayInfo.setText(R.string.server_info_error);
				}
			}

			@Override
			public boolean close() {
				return !isTimeout;
			}
		});
	}

	/**
	 * Rebuilds the UI for a booking returned by the server. A null booking, or a vehicleXmppId of
	 * -1, only hides the info bar. MATCHED replays the match through handler, WAITING_MATCHING
	 * resumes the countdown, and SUCCESS asks for boarding confirmation. Any other status leaves
	 * the screen as it is, apart from storing the booking in the application.
	 */
	private void recoverBooking(BookingForPassengerVo bookingForPassengerVo) {
		if(bookingForPassengerVo != null){
			this.application.setBookingForPassengerVo(bookingForPassengerVo);
		}
		
		if(bookingForPassengerVo != null && bookingForPassengerVo.vehicleXmppId != -1) {
			if(bookingForPassengerVo.status == Constants.BOOKING_STATUS.MATCHED) {
				// The status is set to WAIT_CAR before the message is queued, and the MATCHED case
				// in handler runs only when the status is not FREE.
				changeStatus(Constants.PASSENGER_STATUS.WAIT_CAR);
				//等待汽车
				handler.sendMessage(handler.obtainMessage(Constants.BOOKING_STATUS.MATCHED, bookingForPassengerVo));
				//启动udp广播
				createUdpSendTask();
				// Needs the task created on the line above; createUdpSendTask does nothing the
				// second time, when the queued MATCHED message calls it again.
				timerTask.enableChat(String.valueOf(bookingForPassengerVo.vehicleXmppId));
				mBottomDisplayInfoLayout.setVisibility(View.GONE);
			} else if(bookingForPassengerVo.status == Constants.BOOKING_STATUS.WAITING_MATCHING) {
				//预订显示倒计时时间，并更新状态!
				mBottomDisplayInfoLayout.setVisibility(View.VISIBLE);
				countDownLabel.setVisibility(View.VISIBLE);
				// Countdown resume rule: a stopped task (count below 1) restarts from
				// SEARCH_COUNT_DOWN. Otherwise the value onDestroy saved in the application takes
				// over if it is above 1. For example, a count of 0 gives the full search
				// countdown, and a count of 12 with a saved 30 gives 30.
				if(labelCountdownTask.getCount() < 1) {
					labelCountdownTask.clearCount();
					labelCountdownTask.resetCount(Constants.TIMER.SEARCH_COUNT_DOWN);
				} else if(application.getCountdown() > 1){
					labelCountdownTask.resetCount(application.getCountdown());
				}
				LogUtil.debug("ScreenRecovery() => "+labelCountdownTask.getCount());
				labelCountdownTask.reStart();
				displayInfo.setText(R.string.matching);
				changeStatus(Constants.PASSENGER_STATUS.WAIT_MATCHING);
				changeControllerToCancel();
			} else if (bookingForPassengerVo.status == Constants.BOOKING_STATUS.SUCCESS) {
				this.bookingForPassengerVo = bookingForPassengerVo;
				this.confirmDialog();
				mBottomDisplayInfoLayout.setVisibility(View.GONE);
			}
			
		} else {
			mBottomDisplayInfoLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Mirror of onResume: it stops the map manager and unregisters the network receiver. XMPP is
	 * disconnected only when the status is FREE and Utils.isAppRunsOnForeground returns true; with
	 * an order open the connection is kept.
	 */
	@Override
	protected void onPause() {
		
		LogUtil.error("MAPUI onPause()...");
		super.onPause();
		if (mBMapMan != null) {
			mBMapMan.stop();
		}
		MobclickAgent.onPause(this);
		
		unregisterReceiver(mNetworkChangedReceiver);
		
		if(application.getPassengerStatus() == Constants.PASSENGER_STATUS.FREE && Utils.isAppRunsOnForeground(this)) {
			//空闲时关闭xmpp service
			LogUtil.debug("onPause() disconnectXMPPService()");
			application.disconnectXmppService();
		}
	}
	
	/**
	 * 更改乘客的状态
	 * @param status
	 */
	private void changeStatus(int status) {
		// The status lives in the application, so it outlives this activity and is what the saved
		// state and every status check read.
		application.setPassengerStatus(status);
	}
	
	/**
	 * 初始化任务
	 */
	private void initTasks(Bundle bundle) {
		
		//savedInstanceState
		if(bundle != null) {
			// Restore path after the activity is recreated: the values from onSaveInstanceState
			// are put back into this instance and into the application.
			LogUtil.debug("bundle is not null, restore passenger info and status.");
			passengerInfo = (PassengerInfo) bundle.getSerializable("passengerInfo");
			application.setPassengerStatus(bundle.getInt("passengerStatus"));
			application.setPassengerInfo(passengerInfo);
			isLockButton = bundle.getBoolean("isLockButton");
			mServer = (LocationServerModel) bundle.getSerializable("serverInfo");
			
			if(bookingForPassengerVo == null) {
				bookingForPassengerVo = (BookingForPassengerVo) bundle.getSerializable("bookingForPassengerVo");
			}
			
			mToken = (TokenModel) bundle.getSerializable("token");
			
			if(labelCountdownTask != null) {
				labelCountdownTask.resetCount(bundle.getInt("LabelCountdownTask.Count"));
			}
		} else {
			// A fresh start without passenger info leaves the screen and opens Login. The early
			// return skips every receiver and task below, which onDestroy allows for with its null
			// checks.
			if(passengerInfo == null) {
				LogUtil.debug("bundle & passenger are null.");
				Toast.makeText(this, R.string.data_error, Toast.LENGTH_SHORT).show();
				onBackPressed();
				startActivity(new Intent(this, Login.class));
				return;
			}
		}
		
		// The handler field is set at construction, so it already exists here. MessageReceiver
		// delivers push messages to it, and it is unregistered in onDestroy.
		msgReceiver = new MessageReceiver(this, handler);
		// Started with a cleared count; callCabNow and recoverBooking later reset and restart it
		// when matching begins.
		labelCountdownTask = new LabelCountdownTask(this, countDownLabel, myCountDownTaskCallback);
		labelCountdownTask.clearCount();
		labelCountdownTask.start();
		
		registerReceiver(msgReceiver, new IntentFilter("com.jaltenex.push.ACTION_MESSAGE_RECEIVED"));
		
		// A TAXI_ID extra other than -1 puts the screen straight into the waiting-for-car state,
		// with the complete button shown.
		int vid = getIntent().getIntExtra("TAXI_ID", -1);
		if(vid != -1) {
			// 初始化界面
			showCompleteAndCancelBookingButton(true);
			changeStatus(Constants.PASSENGER_STATUS.WAIT_CAR);
			
			// timerTask is created only by createUdpSendTask, which a fresh instance has not run
			// yet; the chat is then enabled when the booking is recovered.
			if(timerTask != null)
				timerTask.enableChat(String.valueOf(vid));
		}
		
		imgLoader = new AsynImageLoader(this, R.drawable.person);
		imgLoader.start();
	}

	/**
	 * Each part is created only when it is null, so the MATCHED message and recoverBooking can
	 * both call this safely. The task runs at once and then every 5 seconds (0 delay, 5 * 1000 ms
	 * period).
	 */
	private void createUdpSendTask() {
		if(timerTask == null) {
			LogUtil.debug("new TimerTask");
			timerTask = new PostTimerTask(this, myLocationOverlay, passengerInfo.id, mServer);
		}
		if(timer == null) {
			LogUtil.debug("new Timer");
			timer = new Timer();
			timer.schedule(timerTask, 0, 5 * 1000);
		}
	}
	
	/**
	 * A cancelled Timer cannot be reused and a cancelled TimerTask cannot be scheduled again, so
	 * both are nulled, letting createUdpSendTask build new ones. Chat is disabled before the task
	 * is cancelled.
	 */
	private void cancelUdpSendTask() {
		if(timer != null) {
			LogUtil.debug("cancel Timer");
			timer.cancel();
			timer = null;
		}
		
		if(timerTask != null) {
			LogUtil.debug("cancel TimerTask");
			timerTask.disableChat();
			timerTask.cancel();
			timerTask = null;
		}
	}
	
	/**
	 * Binds the layout and click handlers. The call-center dialog is built first, and
	 * myCountDownTaskCallback and countDownLabel are set here because initTasks hands both to
	 * LabelCountdownTask.
	 */
	private void initViews() {
		setContentView(R.layout.map_ui);
		initCallCenterViews();
		_topBar = (TopBar)findViewById(R.id.top_bar);
		
		mapView = (MapView) findViewById(R.id.map_view);
		displayInfo = (TextView) findViewById(R.id.display_info);
		distanceTextView = (TextView) findViewById(R.id.distance);
		callCabButton = (Button) findViewById(R.id.controller);
		completeBookingButton = (Button) findViewById(R.id.completeBooking);
		findViewById(R.id.location).setOnClickListener(this);
		findViewById(R.id.zoom_in).setOnClickListener(this);
		findViewById(R.id.zoom_out).setOnClickListener(this);
		callCabButton.setOnClickListener(this);
		completeBookingButton.setOnClickListener(this);
		mBottomDisplayInfoLayout = (RelativeLayout) findViewById(R.id.bottom_display_info_layout);
		mBottomDisplayDistanceInfoLayout = (RelativeLayout) findViewById(R.id.bottom_display_distance_info_layout);
		distanceDriverName = (TextView) findViewById(R.id.distance_driver_name);
		distancePlateNo = (TextView) findViewById(R.id.distance_driver_plate_no);
		distanceCallDriver = (ImageView) findViewById(R.id.distance_call_driver);
		distanceCallDriver.setOnClickListener(this);
		
		mNetworkDisplayInfo = (TextView) findViewById(R.id.network_info);
	
		// 初始化倒计时标签
		myCountDownTaskCallback = new MyCountDownTaskCallback();
		countDownLabel = (TextView) findViewById(R.id.countDownLabel);
		
		connectingServerTipTextView = (TextView) findViewById(R.id.try_to_connect_server);
		connectingServerTipTextView.setTextColor(Color.argb(200, 0, 0, 0));
		
		_topBar.setTitleTextSize(18);
		_topBar.setTitleTextColor(Color.WHITE);
		_topBar.setTitleText(R.string.app_name);
		_topBar.setRightButtonText(R.string.setting);
		_topBar.setLeftBtnVisiable(false);
		_topBar.setRightButtonOnClickListener(new TopBar.OnTopBarBtnClick() {
			@Override
			public void onClick() {
				startActivity(new Intent(ctx, SettingActivity.class));
			}
		});
	}
	
	
	/**
	 * 初始化服务热线面板
	 */
	private void initCallCenterViews() {
		// Built once and reused; the NO_AVAILABLE_VEHICLE case in handler refills its adapter and
		// shows it.
		mCallCenterDialog = new Dialog(this);
		View callCenterView = getLayoutInflater().inflate(R.layout.booking_timeout, null);
		mCallCenterDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mCallCenterDialog.setContentView(callCenterView, LAYOUT_PARAMS);
		mCallCenterDialog.setCancelable(true);
		mCallCenterDialog.setCanceledOnTouchOutside(true);
		
		ListView callCenterListView = (ListView) callCenterView.findViewById(R.id.phoneListView);
		mCallCenterAdapter = new CallCenterAdapter(this, R.layout.call_center_item);
		callCenterListView.setAdapter(mCallCenterAdapter);
		callCenterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each row asks for confirmation first, because ACTION_CALL places the call
				// directly instead of opening the dialer.
				final CallCenterInfo info = (CallCenterInfo) parent.getItemAtPosition(position);
				new AlertDialog.Builder(MapUI.this)
				.setMessage(getString(R.string.confirm_take_call)+" "+info.number+" ?")
				.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// 拔出电话
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+info.number));
						startActivity(intent);
					}})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create().show();
			}
		});
	}
	
	/**
	 * 取消订单
	 */
	private void cancelBooking() {
		// Covers only the map and chat side of ending an order: it stops chat on the timer task
		// and removes the taxi overlay. Status, buttons and the timer are left alone, so callers
		// pair it with changeControllerToCall and, where needed, cancelUdpSendTask.
		if(timerTask!=null){
			LogUtil.debug("timerTask != null");
			timerTask.disableChat();
		}
		mapView.getOverlays().remove(singleTaxiOverlay);
		singleTaxiOverlay.remove();
		mapView.invalidate();
	}
	
	/**
	 * 更改buttun
	 */
	private void changeControllerToCall() {
		// Resets to the free state: status FREE, the call text and background on the button, the
		// pop view and both bottom bars hidden, and the complete button gone. Every step only sets
		// a value, so calling it twice, as bookingCancel can, leaves the same state.
		changeStatus(Constants.PASSENGER_STATUS.FREE);
		callCabButton.setText(R.string.wanna_call_taxi);
		callCabButton.setBackgroundResource(R.drawable.button_foot);
		popView.setVisibility(View.GONE);
		mBottomDisplayInfoLayout.setVisibility(View.GONE);
		mBottomDisplayDistanceInfoLayout.setVisibility(View.GONE);
		showCompleteAndCancelBookingButton(false);
	}
	
	/**
	 * 更改buttun
	 */
	private void changeControllerToCancel() {
		// Gives the call button its cancel look without changing the status; callers set the
		// status themselves.
		callCabButton.setText(R.string.cancel_call_cab);
		callCabButton.setBackgroundResource(R.drawable.button_foot_cancel);
		popView.setVisibility(View.GONE);
	}
	
	/**
	 * 此订单取消掉
	 * @param message
	 */
	private void bookingCanceledByDriver(String message){
		// Acts only while waiting for the car. It plays the cancel sound, stops position posting
		// and resets the UI. It then asks for a driver rating with the driver's reason in the
		// text, and records the order as failed in history.
		if (application.getPassengerStatus() == Constants.PASSENGER_STATUS.WAIT_CAR) {
			LogUtil.debug("订单取消");
			mSoundPool.play(mSoundCancelOrder, 2.0f, 2.0f, 0, 0, 1.0f);
			mBottomDisplayInfoLayout.setVisibility(View.GONE);
			mBottomDisplayDistanceInfoLayout.setVisibility(View.GONE);
			// 停止定位
			cancelUdpSendTask();
			// 改变按钮显示
			changeControllerToCall();
			cancelBooking();
			showGradeForDriverDialog("司机取消了订单,原因是:\"" + message + "\",请对司机进行评价!");
			insertHistoryDBFailedIf();
		}
	}

	
	/**
	 * 计算两点间的直线距离
	 * @param longitude1
	 * @param latitude1
	 * @param longitude2
	 * @param latitude2
	 * @return
	 */
	private double getDistance(double longitude1, double latitude1, double longitude2, double latitude2){
		// Equirectangular approximation. Degrees become metres through π·R/180, about 111199 m per
		// degree, and the longitude difference is scaled by the cosine of the mean latitude. For
		// example, two points 0.001° of latitude apart on the same meridian give y ≈ 111.2 m and x
		// = 0, so about 111 m. Each point is given longitude first, then latitude.
		double PI = 3.14159265;
		double R = 6371229;
		double x, y;
		x = (longitude2 - longitude1) * PI * R
				* Math.cos(((latitude1 + latitude2) / 2) * PI / 180) / 180;
		y = (latitude2 - latitude1) * PI * R / 180;
		return Math.hypot(x, y);
	}
	
	/**
	 * 显示完成订单和取消订单按钮
	 * @param b 是否显示
	 */
	private void showCompleteAndCancelBookingButton(boolean b){
		// The call button is made visible in both branches; the flag only shows or hides
		// completeBookingButton.
		if(b){
			callCabButton.setVisibility(View.VISIBLE);
			completeBookingButton.setVisibility(View.VISIBLE);
		}else{
			callCabButton.setVisibility(View.VISIBLE);
			completeBookingButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 插入历史订单数据库
	 */
	private void insertHistoryDBSuccessIf(){
		// Writes the current order to local history as SUCCESS; bookingForPassengerVo and
		// passengerInfo must both be set.
		LogUtil.debug("insertHistoryDBSuccessIf");
		DatabaseAdapter db = new DatabaseAdapter(this);
		db.open();
		db.insertMsg(bookingForPassengerVo, passengerInfo.id, Constants.CALL_CAB_STATUS.SUCCESS);
		db.close();
	}
	
	/**
	 * 插入历史订单数据库
	 */
	private void insertHistoryDBFailedIf(){
		// Same as insertHistoryDBSuccessIf but with status FAILED, used after a cancel, a driver
		// cancel or a denied boarding.
		LogUtil.debug("insertHistoryDBFailedIf");
		DatabaseAdapter db = new DatabaseAdapter(this);
		db.open();
		db.insertMsg(bookingForPassengerVo, passengerInfo.id, Constants.CALL_CAB_STATUS.FAILED);
		db.close();
	}
	/**
	 * Confirm again if on board or not
	 */
	private void confirmDialog(){
		
		// The dialog cannot be closed by the back key or an outside touch, so the passenger has to
		// answer. OK completes the order without a rating. Cancel tells the server the ride was
		// not taken, resets the UI and then opens the rating dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.confirm_dialog_msg);
		builder.setTitle(R.string.confirm_dialog_title);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onCompleteBooking();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				unConfirmBooking("");
				showGradeForDriverDialog("请对司机进行评价!");
			}
			
			// The request is queued and the UI reset at once, without waiting for the answer; the
			// answer only records the order as failed or reports an error code.
			private void unConfirmBooking(String reason){
				// 1. 当乘客取消订单至服务器的同时停止Udp
				UnConfirmBookingTask _unConfirmBooking = new UnConfirmBookingTask(MapUI.this, bookingForPassengerVo.bookingId, passengerInfo.id, reason, mToken);
				_unConfirmBooking.setServer(mServer.toString());
				
				_unConfirmBooking.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
					private boolean isTimeout = false;
					
					@Override
					public void onSuccess(JalteNexHttpResponse resp) {
						onSuccessHandler(resp);
					}

					private void onSuccessHandler(JalteNexHttpResponse resp) {
						DefaultParser parser = new DefaultParser();
						try {
							parser.doParse(resp.getBody());
							
							if(parser.getResponseCode() == 10000){
								// go to login
								goLogin();
							} else if(parser.getResponseCode() == 3000) {
								//修改后台falgs失败
								Toast.makeText(MapUI.this, R.string.error_code_3000, Toast.LENGTH_SHORT).show();
							} else if(parser.getResponseCode() == BaseParser.SUCCESS) {
								//更新订单为流单
								insertHistoryDBFailedIf();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
						}
					}
					
					@Override
					public void onFaild(Exception e) {
						if(e instanceof ConnectTimeoutException){
							isTimeout = true;
							_unConfirmBooking.setServer(mServer.getSecondaryServerURL());
							_unConfirmBooking.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
								@Override
								public void onSuccess(JalteNexHttpResponse resp) {
									onSuccessHandler(resp);
								}
								
								@Override
								public void onFaild(Exception e) {
									e.printStackTrace();
									Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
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
						return !isTimeout;
					}
				});
				
				showCompleteAndCancelBookingButton(false);
				// 2. UI重置
				changeControllerToCall();
				cancelBooking();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * 设置完成订单按钮是否可用
	 * @param isEnabled
	 */
	private void setCompleteAndCancelBookingEnabled(boolean isEnabled){
		completeBookingButton.setEnabled(isEnabled);
	}
	
	/**
	 * Complete booking.
	 */
	private void onCompleteBooking() {
		// 1. 正常用户完成订单
		setCompleteAndCancelBookingEnabled(false);
		// The complete button is disabled while the request runs, and enabled again in
		// onSuccessHandler's finally block or in onFaild, including when onFaild has just started
		// the retry. Codes SUCCESS and 4000 both count as completed: history is written as
		// SUCCESS, the taxi-near sound is paused and the UI returns to the free state.
		CompleteBookingTask _completeBooking = new CompleteBookingTask(this, bookingForPassengerVo.bookingId, passengerInfo.id, mToken);
		_completeBooking.setServer(mServer.toString());
		
		_completeBooking.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
			private boolean isTimeout = false;
			
			@Override
			public void onSuccess(JalteNexHttpResponse resp) {
				onSuccessHandler(resp);
			}

			private void onSuccessHandler(JalteNexHttpResponse resp) {
				DefaultParser parser = new DefaultParser();
				try {
					parser.doParse(resp.getBody());
					
					if(parser.getResponseCode() == 10000){
						// go to login
						goLogin();
					} else if(parser.getResponseCode() == BaseParser.SUCCESS
							|| parser.getResponseCode() == 4000){
						// update local database
						
						insertHistoryDBSuccessIf();
						
						// mStreamTaxiNear holds the last stream id from the taxi-near sound;
						// pausing a stream that is not playing has no effect.
						mSoundPool.pause(mStreamTaxiNear);
						showCompleteAndCancelBookingButton(false);
						// UI恢复
						changeControllerToCall();
						// 订单更改覆盖物
						cancelBooking();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
				} finally {
					setCompleteAndCancelBookingEnabled(true);
				}
			}
			
			@Override
			public void onFaild(Exception e) {
				if(e instanceof ConnectTimeoutException){
					isTimeout = true;
					_completeBooking.setServer(mServer.getSecondaryServerURL());
					_completeBooking.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
						@Override
						public void onSuccess(JalteNexHttpResponse resp) {
							onSuccessHandler(resp);
						}
						
						@Override
						public void onFaild(Exception e) {
							LogUtil.error(e.getMessage(), e);
							Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
						}
						
						@Override
						public boolean close() {
							return true;
						}
					});
				}
				setCompleteAndCancelBookingEnabled(true);
			}
			
			@Override
			public boolean close() {
				return !isTimeout;
			}
		});
	}
	
	/**
	 * Complete booking.
	 */
	private void onCompleteBooking(final int type) {
		// 1. 正常用户完成订单
		setCompleteAndCancelBookingEnabled(false);
		// Same flow as the version without an argument, then the rating is sent with
		// evaluateDriver, but only after completion succeeds. A type other than GOOD, BAD or
		// IGNORE sends no rating.
		CompleteBookingTask _completeBooking = new CompleteBookingTask(this, bookingForPassengerVo.bookingId, passengerInfo.id, mToken);
		_completeBooking.setServer(mServer.toString());
		
		_completeBooking.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
			private boolean isTimeout = false;
			
			@Override
			public void onSuccess(JalteNexHttpResponse resp) {
				onSuccessHandler(resp);
			}

			private void onSuccessHandler(JalteNexHttpResponse resp) {
				DefaultParser parser = new DefaultParser();
				try {
					parser.doParse(resp.getBody());
					
					if(parser.getResponseCode() == 10000){
						// go to login
						goLogin();
					} else if(parser.getResponseCode() == BaseParser.SUCCESS
							|| parser.getResponseCode() == 4000){
						// update local database
						
						insertHistoryDBSuccessIf();
						
						mSoundPool.pause(mStreamTaxiNear);
						showCompleteAndCancelBookingButton(false);
						// UI恢复
						changeControllerToCall();
						// 订单更改覆盖物
						cancelBooking();
						
						// Each case passes its own constant, so the switch forwards type unchanged
						// for the three known values.
						switch (type) {
						case Constants.EVALUATE.BAD:
							evaluateDriver(bookingForPassengerVo.driverId, Constants.EVALUATE.BAD);
							break;
						case Constants.EVALUATE.IGNORE:
							evaluateDriver(bookingForPassengerVo.driverId, Constants.EVALUATE.IGNORE);
							break;
						case Constants.EVALUATE.GOOD:
							evaluateDriver(bookingForPassengerVo.driverId, Constants.EVALUATE.GOOD);
							break;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
				} finally {
					setCompleteAndCancelBookingEnabled(true);
				}
			}
			
			@Override
			public void onFaild(Exception e) {
				if(e instanceof ConnectTimeoutException){
					isTimeout = true;
					_completeBooking.setServer(mServer.getSecondaryServerURL());
					_completeBooking.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
						@Override
						public void onSuccess(JalteNexHttpResponse resp) {
							onSuccessHandler(resp);
						}
						
						@Override
						public void onFaild(Exception e) {
							LogUtil.error(e.getMessage(), e);
							Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
						}
						
						@Override
						public boolean close() {
							return true;
						}
					});
				}
				setCompleteAndCancelBookingEnabled(true);
			}
			
			@Override
			public boolean close() {
				return !isTimeout;
			}
		});
	}
	
	/**
	 * Shows the given text under the driver-cancel title with a single OK button that closes it.
	 */
	private void onBookingCancel(String content) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(content);
		builder.setTitle(R.string.cancel_order_by_driver);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Rating dialog built from rate_dialog_view, with outside touches disabled. Each of the three
	 * rating buttons completes the order and then sends that rating. do_not_get_on instead shows a
	 * progress dialog and sends a cancel with type true, whose close() callbacks hide that dialog.
	 */
	private void showGradeForDriverDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		
		View view = getLayoutInflater().inflate(R.layout.rate_dialog_view, null);
		final TextView msg = (TextView) view.findViewById(R.id.message);
		msg.setText(message);
		view.findViewById(R.id.good).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onCompleteBooking(Constants.EVALUATE.GOOD);
				alertDialog.cancel();
			}
		});
		view.findViewById(R.id.bad).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onCompleteBooking(Constants.EVALUATE.BAD);
				alertDialog.cancel();
			}
		});
		view.findViewById(R.id.ignore).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onCompleteBooking(Constants.EVALUATE.IGNORE);
				alertDialog.cancel();
			}
		});
		
		view.findViewById(R.id.do_not_get_on).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// This progress dialog stays up until a close() callback in bookingCancel closes
				// it.
				DialogUtil.showDialog(MapUI.this, "取消订单...");
				//取消订单
				bookingCancel(true);
				alertDialog.cancel();
			}
		});
		
		alertDialog.setView(view);
		alertDialog.show();
	}
	
	/**
	 * 评价司机
	 * @param driverId
	 * @param rate
	 */
	private void evaluateDriver(int driverId, int rate) {
		// Sends the rating for the current booking. Only code 10000 is acted on, by going to
		// Login; other answers are ignored.
		EvaluateDriverTask task = new EvaluateDriverTask(this, mToken, driverId, rate, bookingForPassengerVo.bookingId);
		task.setServer(mServer.toString());
		task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
			private boolean isTimeout = false;
			
			@Override
			public void onSuccess(JalteNexHttpResponse response) {
				onSuccessHandler(response);
			}

			@Override
			public void onFaild(Exception e) {
				if(e instanceof ConnectTimeoutException) {
					isTimeout = true;
					task.setServer(mServer.getSecondaryServerURL());
					task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
						@Override
						public void onSuccess(JalteNexHttpResponse resp) {
							onSuccessHandler(resp);
						}
						
						@Override
						public void onFaild(Exception e) {
							LogUtil.error(e.getMessage(), e);
							Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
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
				return !isTimeout;
			}
			
			private void onSuccessHandler(JalteNexHttpResponse response) {
				LogUtil.error(response.getBody());
				DefaultParser parser = new DefaultParser();
				try {
					parser.doParse(response.getBody());
					if(parser.getResponseCode() == 10000) {
						goLogin();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Reports a route as displayed whenever location tracking is enabled on the location overlay.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return myLocationOverlay.isMyLocationEnabled();
	}


	/**
	 * The controller button acts according to the status. FREE opens CallCabActivity with the last
	 * fix and start address, WAIT_MATCHING cancels the pending match, and WAIT_CAR asks for
	 * confirmation and then a cancel reason. callDriverButton in the pop view and
	 * distance_call_driver both dial the driver.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.callDriverButton:
			makeCall();
			break;
		case R.id.controller:
			if (this.application.getPassengerStatus() == Constants.PASSENGER_STATUS.FREE) {
				// No order can start without a position, because the start coordinates come from
				// the fix.
				if(myLocationOverlay.getMyLocation() == null) {
					Toast.makeText(this, R.string.get_location_failed, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(this, CallCabActivity.class);
				intent.putExtra("StartAddress", mStartAddress);
				intent.putExtra("currentLng", myLocationOverlay.getLastFix().getLongitude());
				intent.putExtra("currentLat", myLocationOverlay.getLastFix().getLatitude());
				startActivityForResult(intent, CALL_CAB_REQUEST_CODE);
			} else if (this.application.getPassengerStatus() == Constants.PASSENGER_STATUS.WAIT_MATCHING) {
				//正在匹配，变为不可点击
				isLockButton = true;
				// The lock flag set just above makes bookingCancel's reply take its locked branch,
				// which runs DialogCounterTask on the call button; the cached form data is cleared
				// before the request.
				this.clearCallcabCache();
				bookingCancel(false);
				
			} else if (this.application.getPassengerStatus() == Constants.PASSENGER_STATUS.WAIT_CAR) {
				DialogUtil.showDialog(this, R.string.cancel_title, R.string.cancel_msg,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showReason(0);
					}
				}, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
			}
			break;
		case R.id.completeBooking:
			showGradeForDriverDialog("请对司机服务进行评价!");
			break;
		case R.id.distance_call_driver:
			makeCall();
			break;
		case R.id.zoom_out:
			mapView.getController().zoomOut();
			break;
		case R.id.zoom_in:
			mapView.getController().zoomIn();
			break;
		case R.id.location:
			GeoPoint location = myLocationOverlay.getMyLocation();
			if (location != null) {
				GeoPoint point = new GeoPoint(location.getLatitudeE6(), location.getLongitudeE6());
				mapView.getController().animateTo(point);
				// sector is normally set during startup; if it is still empty it is encoded here,
				// so the nearby query has a value.
				if(sector == null || "".equals(sector)){
					GeoCoder _geoCoder = new GeoCoder();
					Location _location = myLocationOverlay.getLastFix();
					sector = _geoCoder.encode(_location.getLatitude(), _location.getLongitude());
				}
				// 查询附近车辆数据
				if (this.application.getPassengerStatus() == Constants.PASSENGER_STATUS.FREE) {
					queryNearbyVehicle();
				}
			} else {
				Toast.makeText(this, R.string.get_location_failed, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
	
	/**
	 * Sends a cancel for the passenger's current request and follows the server's answer. 4015
	 * stops the countdown and shows a notice, and SUCCESS or 3003 resets to free. 6002 and 6001
	 * pass the returned booking to recoverBooking; for 6002 this happens after a dialog when the
	 * passenger pressed cancel. The type flag goes to CancelBookingTask unchanged.
	 */
	private void bookingCancel(final boolean type){
		CancelBookingTask c = new CancelBookingTask(this, String.valueOf(passengerInfo.id), "", mToken, type);

		c.setServer(mServer.toString());
		
		c.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
			private boolean isTimeout = false;
			@Override
			public void onSuccess(JalteNexHttpResponse resp) {
				onSuccessHandler(resp);
			}

			private void onSuccessHandler(JalteNexHttpResponse resp) {
				BookingParser parser = new BookingParser();
				try {
					final BookingForPassengerVo booking = parser.doParse(resp.getBody());
					
					if(parser.getResponseCode() == 10000){
						// go to login
						goLogin();
					} else if (parser.getResponseCode() == 4015) {
						// The notice is skipped while the activity is finishing, so no dialog is
						// attached to a closing window.
						if(!MapUI.this.isFinishing()) {
							// stop countdown label
							labelCountdownTask.clearCount();
							DialogUtil.showDialog(MapUI.this, "提示", getString(R.string.error_code_ext_4015), new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.cancel();
								}
							});
						}
					} else if(parser.getResponseCode() == BaseParser.SUCCESS || parser.getResponseCode() == 3003) {
						// The locked path, taken after the passenger pressed cancel, also runs
						// DialogCounterTask with CALL_CAB_LOCK_INTERVAL and stops the countdown.
						// The unlocked path, taken when the countdown itself ended, hides the info
						// bar.
						if (MapUI.this.application.getPassengerStatus() == Constants.PASSENGER_STATUS.WAIT_MATCHING) {
							LogUtil.debug("matching");
							if(isLockButton) {
								changeControllerToCall();
								new DialogCounterTask(callCabButton, Constants.TIMER.CALL_CAB_LOCK_INTERVAL).start();
								// stop countdown label
								labelCountdownTask.clearCount();
							} else {
								LogUtil.debug("matching else");
								changeControllerToCall();
								mBottomDisplayInfoLayout.setVisibility(View.GONE);
							}
						}
						changeControllerToCall();
					} else if(parser.getResponseCode() == 6002 ) {
						if(isLockButton) {
							DialogUtil.showDialog(MapUI.this, "确认取消订单？", "订单已接受，请完成该订单。", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// recover booking;
									if(booking != null) {
										recoverBooking(booking);
									}
								}});
						} else {
							// recover booking;
							if(booking != null) {
								recoverBooking(booking);
							}
						}
					} else if (parser.getResponseCode() == 6001) {
						// recover booking;
						if(booking != null) {
							recoverBooking(booking);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
				}
			}
			
			@Override
			public void onFaild(Exception e) {
				if(e instanceof ConnectTimeoutException){
					isTimeout = true;
					c.setServer(mServer.getSecondaryServerURL());
					c.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
						@Override
						public void onSuccess(JalteNexHttpResponse resp) {
							onSuccessHandler(resp);
						}
						
						@Override
						public void onFaild(Exception e) {
							Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
						}
						
						@Override
						public boolean close() {
							// In the retry case this close() hides the progress dialog, while the
							// outer close() hides it when no retry was started.
							if(isTimeout) 
								DialogUtil.close();
							return true;
						}
					});
				}
			}

			@Override
			public boolean close() {
				if(!isTimeout) 
					DialogUtil.close();
				return !isTimeout;
			}
		});
	}
	
	/**
	 * 询问手机是否拔打电话
	 */
	private void makeCall() {
		// Dials the driver's contact from the current order; nothing happens without an order or
		// with an empty contact.
		if(bookingForPassengerVo == null) {
			return;
		}
		
		if(bookingForPassengerVo.contact != null && !"".equals(bookingForPassengerVo.contact)){
			Utils.makeCall(this, bookingForPassengerVo.contact);
		}
	}
	
	/**
	 * An accepted CallCabActivity result is sent only over a connected and authenticated XMPP
	 * session. If either is missing, connect() runs on a new thread and callCab is posted back to
	 * the UI thread. A failed connect shows a toast and sends nothing.
	 */
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		if (requestCode == CALL_CAB_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			final XMPPManager manager = XMPPManager.getInstance(this);
			
			if(!manager.isConnected() || !manager.isAuthenticate()){
				new Thread() {
					@Override
					public void run() {
						try {
							manager.connect();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									callCab(data);
								}
							});
						} catch (Exception e) {
							LogUtil.error(e.getMessage(), e);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(MapUI.this, R.string.start_app_failed, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}.start();
			} else {
				callCab(data);
			}
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds and sends the order. Start and destination coordinates that the form left empty are
	 * looked up by POI search and cached in the CALL_CAB_DATA preferences. A failed destination
	 * lookup falls back to "0"/"0", and a failed start lookup falls back to the current fix. The
	 * lookups are network calls, so they run on a thread of their own and the order is sent from
	 * the UI thread.
	 */
	private void callCab(final Intent data) {
		// The progress dialog opened here is closed at once when there is no fix, and otherwise by
		// the close() callbacks of bookingCab or callCabNow.
		DialogUtil.showDialog(MapUI.this, getString(R.string.connect_server));
		
		final Location location = myLocationOverlay.getLastFix();
		if(location == null){
			DialogUtil.close();
			
			Toast.makeText(MapUI.this, R.string.get_location_failed, Toast.LENGTH_SHORT).show();
		}else{
			new Thread() {
				@Override
				public void run() {
					GeoCoder coder = new GeoCoder();
					// Keeps the first 8 characters of the encoded fix, as getServerInfo does for
					// sector.
					String geoHash = coder.encode(location.getLatitude(), location.getLongitude()).substring(0, 8);
			
					String current = data.getStringExtra("Current");
					String destination = data.getStringExtra("Destination");
			
					String instruction = data.getStringExtra("Instruction");
					String sharing = data.getStringExtra("Sharing");
					String destinationLat = data.getStringExtra("DestinationLat");
					String destinationLng = data.getStringExtra("DestinationLng");
					String startLat = data.getStringExtra("StartLat");
					String startLng = data.getStringExtra("StartLng");
					String bookingTime = data.getStringExtra("BookingTime");
					String tip = data.getStringExtra("Tips");
					boolean booking = data.getBooleanExtra("Booking", false);
			
					// Only coordinates found by POI search are saved to CALL_CAB_DATA, and one
					// commit below writes them; the fallback values are never saved.
					PropertyConfig config = new PropertyConfig(MapUI.this, "CALL_CAB_DATA");
			
					if(destinationLat == null || "".equals(destinationLat)) {
						POISearchTask task = new POISearchTask(destination);
						try {
							JalteNexHttpResponse response = task.syncExecute();
							PoiCoordinate poiCoordinate = JSONParser.parserPoiCoordinate(response.getBody());
					
							// A result whose lat is null or empty counts as a failed lookup, the
							// same as an IOException or HttpException.
							if(poiCoordinate.lat != null && !"".equalsIgnoreCase(poiCoordinate.lat)) {
								destinationLat = poiCoordinate.lat;
								destinationLng = poiCoordinate.lng;
						
								config.save("DestinationLng", destinationLng);
								config.save("DestinationLat", destinationLat);
							} else {
								destinationLat = "0";
								destinationLng = "0";
							}
						} catch (IOException e) {
							e.printStackTrace();
							destinationLat = "0";
							destinationLng = "0";
						} catch (HttpException e) {
							e.printStackTrace();
							destinationLat = "0";
							destinationLng = "0";
						}
					}
			
					// The start is resolved after the destination; if both are missing, two
					// blocking searches run one after the other on this thread.
					if(startLat == null || "".equals(startLat)) {
						POISearchTask task = new POISearchTask(current);
						try {
							JalteNexHttpResponse response = task.syncExecute();
							PoiCoordinate poiCoordinate = JSONParser.parserPoiCoordinate(response.getBody());
					
							if(poiCoordinate.lat != null && !"".equalsIgnoreCase(poiCoordinate.lat)) {
								startLat = poiCoordinate.lat;
								startLng = poiCoordinate.lng;
						
								config.save("StartLat", startLat);
								config.save("StartLng", startLng);
							} else {
								startLat = String.valueOf(location.getLatitude());
								startLng = String.valueOf(location.getLongitude());
							}
						} catch (IOException e) {
							e.printStackTrace();
							startLat = String.valueOf(location.getLatitude());
							startLng = String.valueOf(location.getLongitude());
						} catch (HttpException e) {
							e.printStackTrace();
							startLat = String.valueOf(location.getLatitude());
							startLng = String.valueOf(location.getLongitude());
						}
					}
			
					config.commit();
			
					// Final copies for the Runnable below, which can only capture effectively
					// final locals, and these four were reassigned above.
					final String toLat = destinationLat, toLng = destinationLng, fromLat = startLat, fromLng = startLng;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A scheduled booking clears the cached form data before sending. An
							// immediate call keeps it, and the MATCHED case clears it later.
							if(booking){
								clearCallcabCache();
								bookingCab(fromLat, fromLng, current, destination, toLat, toLng, instruction, sharing, bookingTime, tip);
							}else{
								callCabNow(location, geoHash, current, destination, toLat, toLng, instruction, sharing, tip);
							}
						}
					});
				}
			}.start();
		}
	}

	/**
	 * Sends a scheduled order with the resolved start and destination. Success opens
	 * MyBookingOrderActivity and leaves this screen's status unchanged. Codes other than SUCCESS
	 * and 10000 show the server's own message.
	 */
	private void bookingCab(String startLat, String startLng, String current, String destination, String destinationLat, String destinationLng, String instruction, String sharing, String bookingTime, String tip) {
		
		BookingOrderTask task = new BookingOrderTask(this, mToken, passengerInfo.id, startLat, startLng, current, destination, destinationLat, destinationLng, instruction, sharing, bookingTime, tip);
		task.setServer(mServer.toString());
		task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
			private boolean isTimeout = false;
			@Override
			public void onSuccess(JalteNexHttpResponse response) {
				onSuccessHandler(response);
			}
			
			private void onSuccessHandler(JalteNexHttpResponse response) {
				DefaultParser p = new DefaultParser();
				try {
					p.doParse(response.getBody());
					
					if (p.getResponseCode() == BaseParser.SUCCESS) {
						// 完成预约
						startActivity(new Intent(MapUI.this, MyBookingOrderActivity.class));
					} else if (p.getResponseCode() == 10000) {
						// token expired and to login
						goLogin();
					} else {
						// 预约失败
						Toast.makeText(MapUI.this, p.getResponseMsg(), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void onFaild(Exception e) {
				if(e instanceof ConnectTimeoutException){
					isTimeout = true;
					task.setServer(mServer.getSecondaryServerURL());
					task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
						
						@Override
						public void onSuccess(JalteNexHttpResponse response) {
							onSuccessHandler(response);
						}
						
						@Override
						public void onFaild(Exception e) {
							Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
						}
						
						@Override
						public boolean close() {
							if(isTimeout) {
								DialogUtil.close();
							}
							return true;
						}
					});
				} else {
					Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public boolean close() {
				if(!isTimeout) {
					DialogUtil.close();
				}
				return !isTimeout;
			}
		});
	}

	/**
	 * Sends an immediate order from the current fix. The start position comes from the fix, not
	 * from the start coordinates resolved in callCab. On SUCCESS the screen enters WAIT_MATCHING:
	 * the countdown restarts from SEARCH_COUNT_DOWN, the button turns into cancel and any taxi
	 * overlay left from an earlier order is removed.
	 */
	private void callCabNow(Location location, String geoHash, String current, String destination, String destinationLat, String destinationLng, String instruction, String sharing, String tip) {

		CallingCabTask task = new CallingCabTask(this, String.valueOf(passengerInfo.id), String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), geoHash, current, destination, destinationLat, destinationLng, instruction, sharing, mToken, tip);
		
		task.setServer(mServer.toString());
		
		task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
			private boolean isTimeout = false;
			@Override
			public void onSuccess(JalteNexHttpResponse resp) {
				onSuccessHandler(resp);
			}

			private void onSuccessHandler(JalteNexHttpResponse resp) {
				DefaultParser p = new DefaultParser();
				try {
					p.doParse(resp.getBody());
					if (p.getResponseCode() == BaseParser.SUCCESS) {
						
						// A reply that arrives after the status has left FREE changes nothing on
						// screen.
						if (application.getPassengerStatus() == Constants.PASSENGER_STATUS.FREE) {
							changeStatus(Constants.PASSENGER_STATUS.WAIT_MATCHING);
							mBottomDisplayInfoLayout.setVisibility(View.VISIBLE);
							countDownLabel.setVisibility(View.VISIBLE);
							labelCountdownTask.clearCount();
							labelCountdownTask.resetCount(Constants.TIMER.SEARCH_COUNT_DOWN);
							labelCountdownTask.reStart();
							displayInfo.setText(R.string.matching);
							changeControllerToCancel();
							if (singleTaxiOverlay != null && mapView.getOverlays() != null) {
								mapView.getOverlays().remove(singleTaxiOverlay);
							}
						}
					} else if (p.getResponseCode() == 10000) {
						// token expired and to login
						goLogin();
					} else if (p.getResponseCode() == 3001 ) {
						Toast.makeText(MapUI.this, R.string.error_code_3001, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(MapUI.this, p.getResponseMsg(), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFaild(Exception e) {
				if(e instanceof ConnectTimeoutException){
					isTimeout = true;
					task.setServer(mServer.getSecondaryServerURL());
					task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
						
						@Override
						public void onSuccess(JalteNexHttpResponse response) {
							onSuccessHandler(response);
						}
						
						@Override
						public void onFaild(Exception e) {
							Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
						}
						
						@Override
						public boolean close() {
							if(isTimeout) {
								DialogUtil.close();
							}
							return true;
						}
					});
				} else {
					Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public boolean close() {
				if(!isTimeout) {
					DialogUtil.close();
				}
				return !isTimeout;
			}
		});
	}

	/**
	 * Empties the CALL_CAB_DATA preferences that callCab fills with resolved coordinates.
	 */
	private void clearCallcabCache() {
		PropertyConfig config = new PropertyConfig(this, "CALL_CAB_DATA");
		
		config.clear();
		config.commit();
	}

	/**
	 * 授权过期, 返回登录界面
	 */
	private void goLogin() {
		// Shows the expired-authorization toast, leaves through onBackPressed, which also finishes
		// whatever activity the application pops, and opens Login.
		Toast.makeText(MapUI.this, R.string.authorized_overdue, Toast.LENGTH_SHORT).show();
		onBackPressed();
		startActivity(new Intent(MapUI.this, Login.class));
	}

	/**
	 * 显示原因菜单
	 */
	private int itemIndex = -1;
	/**
	 * exitMode selects what happens after the cancel request. When exitMode is 1, the screen is closed right
	 * after the request is sent, as it is on the exit path. The complete button is disabled while
	 * the reason dialog is open.
	 */
	private void showReason(final int exitMode) {
		// The chosen index starts at 0, so confirming without touching the list sends the first
		// reason. The complete button is enabled again by each of the three ways the dialog
		// closes.
		setCompleteAndCancelBookingEnabled(false);
		
		final String[] reasons = getResources().getStringArray(R.array.reason);
		
		itemIndex = 0;
		DialogUtil.showDialog(this, reasons, getString(R.string.cancel_msg), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				itemIndex = i;
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				LogUtil.debug("index "+itemIndex);
				dialogInterface.cancel();
				setCompleteAndCancelBookingEnabled(true);
				// The fourth reason (index 3) reports the vehicle through ReportBlackVehicleTask
				// instead of cancelling; its success resets the UI the same way a cancel does.
				if(itemIndex==3){
					// 举报黑车
					ReportBlackVehicleTask task = new ReportBlackVehicleTask(MapUI.this, passengerInfo.id, bookingForPassengerVo.vehicleXmppId, mToken);
					task.setServer(mServer.toString());
					
					task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
						private boolean isTimeout = false;
						
						@Override
						public void onSuccess(JalteNexHttpResponse response) {
							onSuccessHandler(response);
						}
						
						private void onSuccessHandler(JalteNexHttpResponse resp) {
							DefaultParser parser = new DefaultParser();
							try {
								parser.doParse(resp.getBody());
								
								if(parser.getResponseCode() == 10000){
									// go to login
									goLogin();
								} else if(parser.getResponseCode() == BaseParser.SUCCESS){
									restoreUIAfterCancel();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
							}
						}
						@Override
						public void onFaild(Exception e) {
							if(e instanceof ConnectTimeoutException){
								isTimeout = true;
								task.setServer(mServer.getSecondaryServerURL());
								task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
									@Override
									public void onSuccess(JalteNexHttpResponse resp) {
										onSuccessHandler(resp);
									}
									
									@Override
									public void onFaild(Exception e) {
										Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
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
							return !isTimeout;
						}
					});
				}else{
					// The reason text itself is sent with the cancel, with type false for
					// CancelBookingTask.
					CancelBookingTask c = new CancelBookingTask(MapUI.this, String.valueOf(passengerInfo.id), reasons[itemIndex], mToken, false);

					c.setServer(mServer.toString());
					
					c.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
						private boolean isTimeout = false;
						@Override
						public void onSuccess(JalteNexHttpResponse resp) {
							onSuccessHandler(resp);
						}
						
						private void onSuccessHandler(JalteNexHttpResponse resp) {
							DefaultParser parser = new DefaultParser();
							try {
								parser.doParse(resp.getBody());
								
								if(parser.getResponseCode() == 10000){
									// go to login
									goLogin();
								} else if(parser.getResponseCode() == BaseParser.SUCCESS
										|| parser.getResponseCode() == 3003){
									restoreUIAfterCancel();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
							}
						}
						
						@Override
						public void onFaild(Exception e) {
							if(e instanceof ConnectTimeoutException){
								isTimeout = true;
								c.setServer(mServer.getSecondaryServerURL());
								c.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
									@Override
									public void onSuccess(JalteNexHttpResponse resp) {
										onSuccessHandler(resp);
									}
									
									@Override
									public void onFaild(Exception e) {
										Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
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
							return !isTimeout;
						}
					});
					
					// In exit mode the screen closes right after the request is queued, without
					// waiting for the reply; the report branch above has no such step.
					if(exitMode==1){
						onBackPressed();
					}
				}
			}

			// While waiting for the car it resets the UI, stops position posting and records a
			// failed order. In any other status it pauses the taxi-near sound instead and writes
			// no history.
			private void restoreUIAfterCancel() {
				if (MapUI.this.application.getPassengerStatus() == Constants.PASSENGER_STATUS.WAIT_CAR) {
					LogUtil.debug("showReason."+ "wait_car");
					cancelBooking();
					// 改变按钮显示
					changeControllerToCall();
					cancelUdpSendTask();
					mBottomDisplayInfoLayout.setVisibility(View.GONE);
					insertHistoryDBFailedIf();
				} else {
					LogUtil.debug("cancel booking");
					mSoundPool.pause(mStreamTaxiNear);
					mBottomDisplayInfoLayout.setVisibility(View.GONE);
					showCompleteAndCancelBookingButton(false);
					// 改变按钮显示
					changeControllerToCall();
					cancelBooking();
					cancelUdpSendTask();
				}
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				setCompleteAndCancelBookingEnabled(true);
			}
		}, new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
				// Returns true for every key code, so the dialog consumes all key events; only
				// back dismisses it and re-enables the complete button.
				if(i == KeyEvent.KEYCODE_BACK) {
					dialogInterface.dismiss();
					setCompleteAndCancelBookingEnabled(true);
				}
				return true;
			}
		});
	}
	
	/**
	 * Stops all background work tied to this screen: the position timer, location, XMPP,
	 * receivers, the image loader, the wake lock, the sounds, the countdown and the map manager. The remaining
	 * countdown is kept in the application so that recoverBooking can resume from it.
	 */
	@Override
	protected void onDestroy() {
		// super.onDestroy runs first. myLocationOverlay can be used with no check because
		// initMapGps, which creates it, runs in onCreate before initTasks can return early.
		LogUtil.error("MAPUI onDestroy()...");
		super.onDestroy();
		// Same teardown as cancelUdpSendTask, written out inline.
		if(timer != null) {
			timer.cancel();
			timer = null;
		}
		if(timerTask != null) {
			timerTask.disableChat();
			timerTask.cancel();
			timerTask = null;
		}
		myLocationOverlay.disableMyLocation();
		application.stopXmppService();
		if(msgReceiver != null){
			unregisterReceiver(msgReceiver);
			msgReceiver.exit();
		}
		
		if(imgLoader != null) {
			imgLoader.exit();
		}
		
		if(wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
		if(mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		application.releaseActivity();
		application.destroyStack();
		if(labelCountdownTask != null) {
			// The countdown is interrupted only if it is not already, and its count is still read
			// at the end for the application.
			if(!labelCountdownTask.isInterrupted()) {
				labelCountdownTask.interrupt();
			}
		}
		// app 退出
		if (mBMapMan != null) {
			// The manager came from the application, so after destroy() the application is told to
			// drop it.
			mBMapMan.destroy();
			mBMapMan = null;
			application.destroyMapManager();
		}

		// Any form data still cached from CallCabActivity is dropped with the screen.
		this.clearCallcabCache();
		
		// Saved for recoverBooking, which resumes from this value when it is above 1.
		if(labelCountdownTask != null)
			application.setCountdown(labelCountdownTask.getCount());
	}
	
	/**
	 * Back is handled here. During an order only a warning is shown and the screen stays. When
	 * free, an exit dialog leads to onBackPressed. Every key-up returns true, so none reaches the
	 * default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			if (application.getPassengerStatus() != Constants.PASSENGER_STATUS.FREE) {
				DialogUtil.showDialog(MapUI.this, "", getString(R.string.logout_warning), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				});
			} else {
				DialogUtil.showDialog(this, R.string.exit_dialog_title, R.string.exit_dialog_msg,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.cancel();
						// The status is read again when OK is pressed, since it may have changed
						// while the dialog was open. In WAIT_CAR the passenger must give a cancel
						// reason, and showReason(1) then closes the screen.
						if(MapUI.this.application.getPassengerStatus()==Constants.PASSENGER_STATUS.WAIT_CAR){
							DialogUtil.showDialog(MapUI.this, R.string.cancel_title, R.string.cancel_msg,
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									MapUI.this.changeControllerToCall();
									MapUI.this.cancelBooking();
									showReason(1);
								}
							}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}});
						}else{
							MapUI.this.onBackPressed();
						}
					}
				}, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.cancel();
					}
				});
			}
		}
		return true;
	}
	
	/**
	 * After the default back handling, the activity popped from the application's stack, if there
	 * is one, is finished as well.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Activity activity = application.popActivity();
		if(activity != null){
			activity.finish();
		}
	}

	/**
	 * Only reverse-geocode results are used; the other callbacks are empty. It is set as a field
	 * initializer, so it exists before initMapGps hands it to MKSearch.init.
	 */
	private MKSearchListener passengerRouteListener = new MKSearchListener() {

		@Override
		public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {}

		@Override
		public void onGetAddrResult(MKAddrInfo res, int error) {
			if (res == null || res.addressComponents == null) {
				return;
			}
			// Street and number are joined with no separator: a street "Main Rd" and a number "12"
			// give "Main Rd12".
			mStartAddress = res.addressComponents.street;
			if (res.addressComponents.streetNumber != null)
				mStartAddress += res.addressComponents.streetNumber;
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {}

		@Override
		public void onGetRGCShareUrlResult(String arg0, int arg1) {}

		@Override
		public void onGetPoiDetailSearchResult(int arg0, int arg1) {}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult arg0, int arg1) {}

		@Override
		public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {}
	};

	/**
	 * At most one fractional digit, rounded half-even by DecimalFormat's default; a distance of
	 * 1234 m becomes 1.234 km and shows as "1.2".
	 */
	private DecimalFormat format = new DecimalFormat("#.#");
	/**
	 * Main-thread handler for push events from MessageReceiver and for the MATCHED replay from
	 * recoverBooking; msg.what selects the event and msg.obj carries its data. It is a field
	 * initializer, so it exists before initTasks passes it on.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 匹配超时
			case Constants.BOOKING_STATUS.NO_AVAILABLE_VEHICLE:
				{
					// A match that found no vehicle stops the countdown and resets to free.
					labelCountdownTask.clearCount();
					changeControllerToCall();
					// UI init
					if(timeOutCount>=2){
						timeOutCount = 0; 
						// 多次超时后显示服务热线列表
						GetCallCenterListTask task = new GetCallCenterListTask( MapUI.this, sector, mToken);
						
						task.setServer(mServer.toString());
						task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {
							private boolean isTimeout;
							
							@Override
							public void onSuccess(JalteNexHttpResponse response) {
								onSuccessHandler(response);
							}
							
							private void onSuccessHandler(JalteNexHttpResponse response) {
								LogUtil.debug(response.getBody());
								CallCenterParser parser = new CallCenterParser();
								
								try {
									CallCenterInfoList list = parser.doParse(response.getBody());
									
									if(parser.getResponseCode() == BaseParser.SUCCESS) {
										// The dialog is shown only for a non-null list; a SUCCESS
										// answer without a list shows nothing at all.
										if(list != null && list.infoList != null){
											mCallCenterAdapter.getDataList().clear();
											mCallCenterAdapter.getDataList().addAll(list.infoList);
											mCallCenterAdapter.notifyDataSetChanged();
											mCallCenterDialog.show();
										}
									} else {
										Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
								}
							}
							
							@Override
							public void onFaild(Exception e) {
								if(e instanceof ConnectTimeoutException){
									isTimeout = true;
									task.setServer(mServer.getSecondaryServerURL());
									task.asyncExecute(new JalteNexHttpClient.OnAsynExecute() {

										@Override
										public void onSuccess(JalteNexHttpResponse response) {
											onSuccessHandler(response);
										}
										
										@Override
										public void onFaild(Exception e) {
											e.printStackTrace();
											Toast.makeText(MapUI.this, R.string.request_error, Toast.LENGTH_SHORT).show();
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
								return !isTimeout;
							}
						});
					}else{
						timeOutCount += 1;
						Toast.makeText(MapUI.this, R.string.booking_timeout, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			// location of the active taxi
			case Constants.TAXI_POSITION:
				// Positions are used only while waiting for the car, and only for the vehicle of
				// the current order, matched by v_id against vehicleXmppId.
				if (MapUI.this.application.getPassengerStatus() == Constants.PASSENGER_STATUS.WAIT_CAR) {
					final SingleTaxiLocationOverlayItem taxiLocationItem = (SingleTaxiLocationOverlayItem) msg.obj;
					
					if(taxiLocationItem != null && bookingForPassengerVo != null &&taxiLocationItem.v_id == bookingForPassengerVo.vehicleXmppId ){
						// Removing before adding keeps a single copy of the overlay in the map's
						// list.
						if (mapView.getOverlays().contains(singleTaxiOverlay)) {
							mapView.getOverlays().remove(singleTaxiOverlay);
						}
	
						singleTaxiOverlay.setTaxi(taxiLocationItem);
						mapView.getOverlays().add(singleTaxiOverlay);
						
						singleTaxiOverlay.onTap(taxiLocationItem.getPoint(), mapView);
						Location location = myLocationOverlay.getLastFix();
						// Without a fix of the passenger's own there is no distance to show yet.
						if (location == null)
							break;
						// The taxi point comes first, turned from microdegrees back into degrees,
						// then the passenger's fix. Within 50 m the map zooms fully in and the
						// taxi-near sound plays, with its stream id kept for a later pause.
						// Farther away the distance bar shows kilometres, for example 1234 m as
						// "1.2".
						int distance = (int) getDistance(taxiLocationItem.getPoint().getLongitudeE6() / 1E6, taxiLocationItem.getPoint().getLatitudeE6() / 1E6, location.getLongitude(), location.getLatitude());
						
						if(distance <= 50){
							if (mapView.getZoomLevel() !=mapView.getMaxZoomLevel()) {
								mapView.getController().setZoom(mapView.getMaxZoomLevel());
							}
							
							mStreamTaxiNear = mSoundPool.play(mSoundTaxiNear, 2.0f, 2.0f, 0, 0, 1.0f);
							
						}else{
							distanceTextView.setText(format.format(distance / 1000f));
							// 直线距离
							if(mBottomDisplayDistanceInfoLayout.getVisibility()!=View.VISIBLE){
								mBottomDisplayDistanceInfoLayout.setVisibility(View.VISIBLE);
							}
						}
					}
				} 
				break;
			// 订单被接受
			case Constants.BOOKING_STATUS.MATCHED:
				// A match is handled only while an order is pending; in FREE the message is
				// ignored.
				if (MapUI.this.application.getPassengerStatus() != Constants.PASSENGER_STATUS.FREE) {
					clearCallcabCache();
					//清空已经显示的空闲车辆
					nearbyVehicleOverlay.clear();
					mapView.invalidate();
					
					// Udp send active device location
					createUdpSendTask();
					labelCountdownTask.clearCount();
					countDownLabel.setVisibility(View.GONE);
					//将订单完成按钮显示
					showCompleteAndCancelBookingButton(true);
					// 订单接受
					changeStatus(Constants.PASSENGER_STATUS.WAIT_CAR);
					//等待汽车
					mBottomDisplayInfoLayout.setVisibility(View.GONE);
					// The distance bar with the driver's name and plate replaces the info bar
					// while waiting.
					mBottomDisplayDistanceInfoLayout.setVisibility(View.VISIBLE);
					
					// The order arrives as msg.obj and replaces the current one; it is also stored
					// in the application when it is non-null.
					bookingForPassengerVo = (BookingForPassengerVo) msg.obj;
					
					if(bookingForPassengerVo != null){
						application.setBookingForPassengerVo(bookingForPassengerVo);
					}
					
					distanceDriverName.setText(bookingForPassengerVo.driver);
					distancePlateNo.setText(bookingForPassengerVo.plateno);
					// createUdpSendTask above makes sure timerTask exists for the two calls that
					// follow: chat is enabled for the vehicle's id, and the last fix is posted
					// once straight away.
					updatePopViewInfo();

					// 接收司机定位信息
					timerTask.enableChat(String.valueOf(bookingForPassengerVo.vehicleXmppId));
					
					//发送乘客最后一次LOC信息
					timerTask.doLocationPost(myLocationOverlay.getLastFix());
					if (mapView.getOverlays().contains(singleTaxiOverlay)) {
						mapView.getOverlays().remove(singleTaxiOverlay);
					}
					
					// The taxi is first drawn at the position carried by the order (lat and lng in
					// degrees), until a TAXI_POSITION update moves it.
					GeoPoint taxiPoint = new GeoPoint((int)(bookingForPassengerVo.lat * 1E6), (int)(bookingForPassengerVo.lng * 1E6));
					SingleTaxiLocationOverlayItem car = new SingleTaxiLocationOverlayItem(taxiPoint, "", "");
					singleTaxiOverlay.setTaxi(car);
					mapView.getOverlays().add(singleTaxiOverlay);
					// The map centres on the taxi, not on the passenger.
					mapView.getController().animateTo(taxiPoint);
					mapView.invalidate();
					
					Location location = myLocationOverlay.getLastFix();
					if(location != null){
						//车辆当前位置
						int distance = (int) getDistance(bookingForPassengerVo.lng, bookingForPassengerVo.lat, location.getLongitude(), location.getLatitude());
						distanceTextView.setText(format.format(distance / 1000f));//m->km  
					}
					
					mSoundPool.play(mSoundAcceptOrder, 2.0f, 2.0f, 0, 0, 1.0f);
				}
				break;
			// msg.obj is turned into text with toString() and passed on as the driver's reason.
			case 5:
				bookingCanceledByDriver(msg.obj.toString());
				break;
			case Constants.BOOKING_STATUS.SUCCESS:
				// Completion is handled only while waiting for the car: the get-on sound plays,
				// position posting stops and the passenger confirms boarding.
				if (MapUI.this.application.getPassengerStatus() == Constants.PASSENGER_STATUS.WAIT_CAR) {
					LogUtil.debug("订单完成");
					mSoundPool.play(mSoundGetOnTaxi, 2.0f, 2.0f, 0, 0, 1.0f);
					
					cancelUdpSendTask();
					confirmDialog();
				}
				break;
			// Resets the controls and stops position posting.
			case Constants.BOOKING_STATUS.TIME_OUT:
				changeControllerToCall();
				
				cancelUdpSendTask();
				break;
			// Stops the taxi-near sound and resets the bottom bars, the controls and the overlays.
			case Constants.BOOKING_STATUS.ERROR:
				LogUtil.debug("订单发生错误");
				Toast.makeText(MapUI.this, "订单发生错误", Toast.LENGTH_SHORT).show();
				mSoundPool.pause(mStreamTaxiNear);
				//1. UI恢复
				mBottomDisplayInfoLayout.setVisibility(View.GONE);
				mBottomDisplayDistanceInfoLayout.setVisibility(View.GONE);
				changeControllerToCall();
				cancelBooking();
				break;
			}
		}
	};
	
	public interface MyLocationOnChangedListener {
		public void onLocationChanged(Location location);
	}

	/**
	 * Reflects network and XMPP connection state in the title bar; an XMPP server error leads back
	 * to Login.
	 */
	private class NetworkChangedReceiver extends BroadcastReceiver {
		/**
		 * Registered in onResume for connectivity changes and the push actions. Connectivity
		 * changes only update the title and the offline banner. A successful XMPP reconnect reruns
		 * screenRecovery when an order is active, so the booking state is fetched again from the
		 * server.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				// No active network shows the offline banner and a not-connected suffix; any
				// active network hides the banner and shows a connecting suffix until XMPP reports
				// it is online.
				if(networkInfo == null) {
					//提示框
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							_topBar.setTitleText(getString(R.string.app_name_short)+"(未连接...)");
							mNetworkDisplayInfo.setVisibility(View.VISIBLE);
						}
					});
				} else {
					//提示框
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							_topBar.setTitleText(getString(R.string.app_name_short)+"(连接中...)");
							mNetworkDisplayInfo.setVisibility(View.GONE);
						}
					});
				}
			} else if("com.jaltenex.push.ACTION_XMPP_USER_CONFLICT".equals(action)) {
				//提示用户使用相同username登录
				showUserConflictDialog();
			} else if("com.jaltenex.push.ACTION_XMPP_SERVER_ERROR".equals(action)){
				// The back key is swallowed, so the dialog ends only through its button, which
				// releases the activity and opens Login.
				DialogUtil.showDialog(MapUI.this, getString(R.string.server_info_error), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
						MapUI.this.application.releaseActivity();
						startActivity(new Intent(MapUI.this, Login.class));
					}
				}, 
				new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
						if(i == KeyEvent.KEYCODE_BACK) {
							return true;
						} else {
							return false;
						}
					}
				});
			} else if("com.jaltenex.push.ACTION_XMPP_RECONNECT_SUCCESSED".equals(action)) {
				LogUtil.error("com.jaltenex.push.ACTION_XMPP_RECONNECT_SUCCESSED");
				// The booking is fetched again only while an order is active; a free passenger
				// only sees the online title.
				if(application.getPassengerStatus() != Constants.PASSENGER_STATUS.FREE) {
					screenRecovery();
				}
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						_topBar.setTitleText(getString(R.string.app_name_short)+"(在线)");
					}
				});
			} else if("com.jaltenex.push.ACTION_XMPP_RECONNECT".equals(action)){
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						_topBar.setTitleText(getString(R.string.app_name_short)+"(连接中...)");
					}
				});
			} else if("com.jaltenex.push.ACTION_XMPP_CONNECTION_CLOSED_ON_ERROR".equals(action)) {
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						_topBar.setTitleText(getString(R.string.app_name_short)+"(离线)");
					}
				});
			}
		}
	}
	
	/**
	 * Same back-key rule as the server-error dialog; confirming leaves the screen through
	 * onBackPressed.
	 */
	private void showUserConflictDialog(){
		DialogUtil.showDialog(MapUI.this, getString(R.string.user_logon_other_device), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
				onBackPressed();
			}
		}, 
		new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
				if(i == KeyEvent.KEYCODE_BACK) {
					return true;
				} else {
					return false;
				}
			}
		});
	}

	/**
	 * Countdown expiry clears isLockButton before asking the server, so bookingCancel takes its
	 * unlocked branch.
	 */
	private class MyCountDownTaskCallback implements LabelCountdownTask.DialogCounterTaskCallback{

		@Override
		public void countdownFinished() {
			LogUtil.debug("MyCountDownTaskCallback.countdownFinished()");
			isLockButton = false;//解锁按钮
			//调用取消订单状态查询
			bookingCancel(false);
		}
		
	}

	/**
	 * The pop view is added as a child of the map and starts hidden; changeControllerToCall and
	 * changeControllerToCancel hide it again, and its call button routes to onClick.
	 */
	private void initPopView(){
		popView = getLayoutInflater().inflate(R.layout.map_pop_view, null);
		mapView.addView(popView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null, 51));
		ImageView callDriverButton = (ImageView) popView.findViewById(R.id.callDriverButton);
		callDriverButton.setOnClickListener(this);
		
		driverName = (TextView) popView.findViewById(R.id.driverName);
		taxiPlateNo = (TextView) popView.findViewById(R.id.taxtPlateNo);
		driverPhoto = (ImageView) popView.findViewById(R.id.driverPhoto);
		
		popView.setVisibility(View.GONE);
	}
	
	/**
	 * Fills the pop view from the current order and stores the photo path as the view's tag before
	 * the loader is asked to display it; for example driverId 42 gives the server string followed
	 * by /driverPhotos/42_photo.png. Nothing changes without an order.
	 */
	private void updatePopViewInfo() {
		if(bookingForPassengerVo != null){
			driverName.setText(bookingForPassengerVo.driver);
			taxiPlateNo.setText(bookingForPassengerVo.plateno);
			
			driverPhoto.setTag(mServer.toString() + "/driverPhotos/" + bookingForPassengerVo.driverId + "_photo.png");
			imgLoader.display(driverPhoto);
		}
	}
}
