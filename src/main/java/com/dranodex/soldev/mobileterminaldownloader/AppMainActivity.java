/*
 * Entry screen of the app. It asks for the permissions it lacks, shows the installed version, and
 * routes four buttons to the terminal-select or downloader screen with a mode number. Five taps in
 * a row on the logo toggle TerminalScanner.debugMode together with DebugLog's UDP debugger. It
 * registers itself in TerminalScanner.mainActivity so that a screen opened by an external link can
 * finish it, and it sets appState to 1 on every resume.
 */
package com.dranodex.soldev.mobileterminaldownloader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.dranodex.soldev.comm.DebugLog;
import com.dranodex.soldev.comm.TerminalScanner;

public class AppMainActivity extends Activity {
	private Context appContext = null;
	/**
	 * Counts logo taps in a row. Any other button press resets it, so only five consecutive logo
	 * taps toggle debug mode.
	 */
	private int tapCount = 0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		appContext = this;
		
		// 퍼미션 체크(추가 할 권한 체크)
		int READEXTERNALSTORAGE_PERMISSIONCHECK = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		int WRITEEXTERNALSTORAGE_PERMISSIONCHECK = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int WAKELOCK_PERMISSIONCHECK = ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK);
		int NETWORK_PERMISSIONCHECK = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);
		int VIBRATE_PERMISSIONCHECK = ContextCompat.checkSelfPermission(this, Manifest.permission.VIBRATE);
		int INTERNET_PERMISSIONCHECK = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);

		// 권한이 승인되지 않았고 설명을 보여줄 필요가 없으면 권한을 요청합니다.
		if ( READEXTERNALSTORAGE_PERMISSIONCHECK != PackageManager.PERMISSION_GRANTED ) {
			// A request is made only when the platform reports that no rationale is needed, which
			// covers the first ask and a permanent denial. After a plain denial nothing is
			// requested here. All requests share request code 1.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
				// 쓰기 권한도 같은 요청에 담습니다. 요청이 열려 있는 동안 들어온 두 번째 요청은 거절됩니다.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			}
		}
		if ( WRITEEXTERNALSTORAGE_PERMISSIONCHECK != PackageManager.PERMISSION_GRANTED ) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
			}
		}
		// Wake lock, network state, vibrate and internet are normal-protection permissions that
		// the platform grants at install when they are declared in the manifest, so these checks
		// normally pass without a request.
		if ( WAKELOCK_PERMISSIONCHECK != PackageManager.PERMISSION_GRANTED ) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WAKE_LOCK)) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WAKE_LOCK}, 1);
			}
		}
		if ( NETWORK_PERMISSIONCHECK != PackageManager.PERMISSION_GRANTED ) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_NETWORK_STATE)) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_NETWORK_STATE}, 1);
			}
		}
		if ( VIBRATE_PERMISSIONCHECK != PackageManager.PERMISSION_GRANTED ) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.VIBRATE)) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.VIBRATE}, 1);
			}
		}
		if ( INTERNET_PERMISSIONCHECK != PackageManager.PERMISSION_GRANTED ) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.INTERNET)) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, 1);
			}
		}

		setContentView(R.layout.activity_app_main);
		
		initViews();
		
		// Set last in onCreate, after the views are wired. AppExternaLink finishes this instance
		// through this field and then sets it back to null.
		TerminalScanner.mainActivity = this;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reset on every return to this screen; AppExternaLink also sets 1 before it launches a
		// screen.
		TerminalScanner.appState = 1;
	}
	
	private void initViews() {
		String versionName = "";
		String versionCode = "";

		try {
			// getPackageInfo is called twice, once for each field. The label joins name and code
			// with a dot: name 1.2 and code 15 show as 1.2.15.
			versionName = String.valueOf(getPackageManager().getPackageInfo( getPackageName(), 0).versionName);
			versionCode = String.valueOf(getPackageManager().getPackageInfo( getPackageName(), 0).versionCode);
			
			( ( TextView ) findViewById(R.id.tv_img_version) ).setText( "프로그램 버전 " + versionName + "." + versionCode );
			
			DebugLog.showToast(appContext, "스마트로 단말기 다운로더 [Version " + versionName + "." + versionCode + "]");
		} catch (PackageManager.NameNotFoundException e) {
			DebugLog.showToast(appContext, "다운로더 버전을 읽어오던 도중 문제가 발생하였습니다.");
			e.printStackTrace();
		}
		
		// One shared listener serves all five views and branches on the view id.
		findViewById(R.id.btn_1k_mode).setOnClickListener(buttonClickListener);
		findViewById(R.id.btn_stms_mode).setOnClickListener(buttonClickListener);
		findViewById(R.id.btn_help_mode).setOnClickListener(buttonClickListener);
		findViewById(R.id.btn_smtcomm_mode).setOnClickListener(buttonClickListener);
		findViewById(R.id.tv_dranodex_logo).setOnClickListener(buttonClickListener);
	}
	
	
	private OnClickListener buttonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
			Intent intent = null;
			
			switch (v.getId()) {

			case R.id.tv_dranodex_logo:
				//	5번 탭하면 디버그 모드 전환
				tapCount ++;
				// The fifth tap in a row flips the mode, and tapCount restarts at 0 either way.
				// The vibration lasts 100 ms when turning debug off and 300 ms when turning it on.
				if (tapCount == 5) {
					if ( TerminalScanner.debugMode ) {
						vibrator.vibrate(100);
						DebugLog.showToast( appContext, "디버그 메시지 전송을 중단합니다." );
						TerminalScanner.debugMode = false;	
						DebugLog.toggleUdpDebugger();
						( (TextView) findViewById( R.id.tv_img_help )).setText( getString( R.string.copy_right  ) );
					} else {
						DebugLog.showToast( appContext, "디버그 메시지 전송을 시작합니다. 배터리 소모량이 많아질 수 있으니 유의해 주세요!" );
						vibrator.vibrate(300);
						TerminalScanner.debugMode = true;
						DebugLog.toggleUdpDebugger();
						( (TextView) findViewById( R.id.tv_img_help )).setText( getString( R.string.copy_right  ) + "(D)" );
					}
				
					tapCount = 0; // 초기화
				}
				// Returning here skips both the tapCount reset and the screen start below, which
				// is what lets logo taps add up.
				return;
			case R.id.btn_stms_mode:
				intent = new Intent(appContext, AppTermSelectActivity.class);
				// extranDownloadMode values 1, 2 and 3 pick the mode of the select screen.
				// AppExternaLink also sends 2 for a directory link.
				intent.putExtra("extranDownloadMode",1);
				
				break;
				
			case R.id.btn_1k_mode:
				intent = new Intent(appContext, AppTermSelectActivity.class);
				intent.putExtra("extranDownloadMode",2);
				
				break;
				
			case R.id.btn_smtcomm_mode:
				intent = new Intent(appContext, AppTermSelectActivity.class);
				intent.putExtra("extranDownloadMode",3);
				
				break;
				
			case R.id.btn_help_mode:
				intent = new Intent(appContext,  AppDownloaderActivity.class );
				// The help button opens the downloader with show mode 114, while external file
				// links use 101.
				intent.putExtra("extraShowMode",114);
				
				break;
			default:
				;
			}
			
			// Every button press clears the logo count and gives a 50 ms vibration before the next
			// screen starts.
			tapCount = 0;
			vibrator.vibrate(50);
			
			startActivity(intent);
		}
	};
}
