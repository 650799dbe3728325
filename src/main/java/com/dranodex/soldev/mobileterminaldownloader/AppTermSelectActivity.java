/*
 * Lets the user pick a terminal model from a cover-flow carousel and builds, under it, buttons
 * that depend on the download mode passed in by the starting intent; a click starts
 * AppDownloaderActivity with extras describing the choice. A background thread watches the
 * carousel selection and posts message 1001, which the handler turns into a rebuild of the bottom
 * buttons on the UI thread. In mode 2 message 1003 scans storage on another thread; a positive
 * result redraws the buttons, otherwise message 1002 returns to the downloader screen. While alive
 * the activity is registered in TerminalScanner.termSelectActivity.
 */
package com.dranodex.soldev.mobileterminaldownloader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import com.dranodex.soldev.comm.CoverFlowAdapter;
import com.dranodex.soldev.comm.DebugLog;
import com.dranodex.soldev.comm.TerminalScanner;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class AppTermSelectActivity extends Activity {

	private LinearLayout buttonContainer = null;
	private FancyCoverFlow coverFlow = null;
	private Context context = null;

	/**
	 * Root directory for the mode-2 scan; falls back to the external storage root when the intent
	 * carries no path.
	 */
	private String searchPath = null;
	/**
	 * Taken from the intent; 1 and 2 pick their own layouts, and any other value, including the
	 * default 0, gets the SMTCOMM layout in populateButtons.
	 */
	private int downloadMode = 0;
	/**
	 * Stays -1 until setupCoverFlow finds the carousel and sets 0; afterwards written by the
	 * watcher thread and read on the UI thread.
	 */
	private int selectedPosition = -1;
	/**
	 * Equals 160 / densityDpi, e.g. 0.5 on a 320-dpi screen; onCreate computes it before any view
	 * uses it.
	 */
	private float densityScale = -1.0f;
	/**
	 * Volatile so the watcher thread sees the false written by onDestroy and leaves its loop.
	 */
	private volatile boolean polling = false;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Messages carry only a code and no payload; every case reads its inputs from the
			// activity's fields.
			switch (msg.what) {

			// redraw the bottom buttons
			case 1001:

				DebugLog.logFormatted("m_iDownMode = %d , m_iGalleryIndex = %d", downloadMode, selectedPosition);

				LinearLayout downloadButtonLayout = findViewById(R.id.linearylayout_bottom_buttons);
				// Drops children still animating out before populateButtons fills the container
				// again.
				downloadButtonLayout.clearDisappearingChildren();

				populateButtons(selectedPosition);

				// A 50 ms pulse on every redraw, including the one posted from onResume.
				Vibrator vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
				vibrator.vibrate(50);
				break;

			// nothing found: go back to the downloader screen
			case 1002:

				// Show mode 102 is sent when nothing was found; a button click sends 101. Calling
				// finish keeps Back from returning to this empty screen.
				Intent intent = new Intent(context, AppDownloaderActivity.class);
				intent.putExtra("extraShowMode", 102);

				startActivity(intent);
				finish();
				break;

			// scan the storage for downloadable files
			case 1003:
				DebugLog.showIndefiniteProgress(context, "저장소를 검색 중 입니다. 잠시 기다려주세요...");

				// The scan runs off the UI thread and reports back only by posting a message, so
				// the redraw or screen switch happens on the handler's thread.
				new Thread() {

					@Override
					public void run() {
						setPriority(Thread.MAX_PRIORITY);
						int iScanResult = TerminalScanner.scanPath(searchPath);
						// The progress dialog is closed before either result message is posted.
						DebugLog.dismissProgress();
						if (iScanResult > 0) {
							handler.sendEmptyMessage(1001);
						} else {
							handler.sendEmptyMessage(1002);
						}

					}

				}.start();
				break;

			default:
				break;
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Vibrator vibrator = (Vibrator) context.getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(50);

			// Only buttons built by populateButtons use this listener, and each receives a
			// ButtonTag there.
			ButtonTag tag = (ButtonTag) v.getTag();
			if (tag.getType() == ButtonTag.TYPE_NO_FILE) {

				// Confirming posts 1003 to start a new scan; the cancel action does nothing.
				DebugLog.showDialog(context, "저장소 재 검색?", "저장소를 다시 검색하여 프로그램을 찾아볼까요?", "재 검색", "취소",
						new Runnable() {

							@Override
							public void run() {
								handler.sendEmptyMessage(1003);
							}
					
						}, new Runnable() {

							@Override
							public void run() {

							}
						});

			} else {

				Intent intent = new Intent(context, AppDownloaderActivity.class);
				intent.putExtra("extraShowMode", 101);
				// The STMS and SMTCOMM buttons choose between two values by whether the current
				// terminal is selectable, e.g. a selectable terminal gives 207 for SMTCOMM and 206
				// otherwise. File buttons carry the value worked out when they were built.
				int dnSetType = 0;
				if (tag.getType() == ButtonTag.TYPE_SMT_SVC) {
					dnSetType = TerminalScanner.isSelectable(selectedPosition) ? 203
							: 202;
				}
				else if (tag.getType() == ButtonTag.TYPE_SMTCOMM) {
					dnSetType = TerminalScanner.isSelectable(selectedPosition) ? 207
							: 206;
				}
				else {
					
					dnSetType = tag.getDnSetType();
				}

				intent.putExtra("extraDnSetType", dnSetType);
				// For the two service buttons the tag holds protocol 0 and a null path, and those
				// values are sent as they are.
				intent.putExtra("extraProtocolType", tag.getProtocolType());
				intent.putExtra("extraFilepath", tag.getFilepath());
				intent.putExtra("extraTermName", TerminalScanner.getTermName(selectedPosition));

				startActivity(intent);

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler, the click listener and the worker threads all reach the activity through
		// this field.
		context = this;

		// Extras are read first because setupCoverFlow branches on downloadMode, and the density
		// must be known before the adapter and button heights are built.
		readIntentExtras();

		computeDensity();
		setContentView(R.layout.activity_app_term_select);
		setupCoverFlow();

		TerminalScanner.termSelectActivity = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		polling = false;
		// Clears the registration only if it still points at this instance, so a newer instance's
		// registration survives.
		if (TerminalScanner.termSelectActivity == this) {
			TerminalScanner.termSelectActivity = null;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Posting a redraw on every resume rebuilds the buttons after returning from the
		// downloader.
		TerminalScanner.appState = 2;
		handler.sendEmptyMessage(1001);
	}

	private void readIntentExtras() {
		// These keys must match, character for character, the ones the starting intent used.
		downloadMode = getIntent().getIntExtra("extranDownloadMode", 0);
		searchPath = getIntent().getStringExtra("extranSearchPath");
		if (searchPath == null) {
			searchPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
	}

	/**
	 * Holds what a click needs. Only TYPE_DOWNLOAD_FILE tags carry a real path, protocol and
	 * dnSetType; the other types are built with null and zeros.
	 */
	private class ButtonTag {

		public final static int TYPE_NO_FILE = 0;
		public final static int TYPE_DOWNLOAD_FILE = 1;
		public final static int TYPE_SMT_SVC = 2;
		public final static int TYPE_SMTCOMM = 3;
		
		private int protocolType = 1;
		private int dnSetType = 99;
		private int type = TYPE_NO_FILE;
		private String filepath = null;
		public ButtonTag(int type, String filepath, int protocolType , int dnSetType ) {
			this.type = type;
			this.filepath = filepath;
			this.protocolType = protocolType;
			this.dnSetType = dnSetType;
		}
		
		public int getDnSetType() {
			return dnSetType;
		}

		public int getProtocolType() {
			return protocolType;
		}
		
		public String getFilepath() {
			return filepath;
		}
		
		public int getType() {
			return type;
		}
	}

	/**
	 * Rebuilds the bottom area for one terminal. The first call looks up the container and later
	 * calls empty it. Each of the three mode branches leaves a caption in textView, which is
	 * appended last.
	 */
	private void populateButtons(int terminalIndex) {
		// 1 = versioned files of the selected terminal, 0 = files without version
		int iFileType;
		TextView textView;
		int linearlayout_bottom_buttons_layout_btn_heigt;
		if (buttonContainer == null) {
			buttonContainer = findViewById(R.id.linearylayout_bottom_buttons);
		} else {
			buttonContainer.removeAllViews();
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		if (downloadMode == 2) {
			List<FileEntry> fileEntries = null;
			List<String> files = null;
			// The last carousel index stands for files without a version; every other index lists
			// that terminal's versioned files. With five terminals, index 4 lists
			// getNonVersionedFiles.
			if (terminalIndex < TerminalScanner.getTerminalCount() - 1) {
				files = TerminalScanner.getVersionedFiles(terminalIndex);

				iFileType = 1;
			} else {

				files = TerminalScanner.getNonVersionedFiles();
				iFileType = 0;
			}

			if (files != null && files.size() > 0) {

				List<FileEntry> temp = new LinkedList<FileEntry>();
				for (int i = 0; i < files.size(); i++) {
					FileEntry fileEntry = new FileEntry();
					File file = new File(files.get(i));
					// Cuts at the last dot, so "AB1234567.bin" gives "AB1234567".
					if (file.getName().contains(".")) {
						fileEntry.nameNoExt = file.getName().substring(0,	file.getName().lastIndexOf("."));
					} else {
						fileEntry.nameNoExt = file.getName().substring(0,file.getName().length());
					}

					DebugLog.log("clsBtnInfoTemp.strFileNameNoExt = ["+ fileEntry.nameNoExt + "]");
					
					// The last six characters when the name is longer than five, e.g. "234567"
					// from "AB1234567"; otherwise the empty string.
					if (fileEntry.nameNoExt.length() > 5) {
						fileEntry.suffix = fileEntry.nameNoExt.substring(fileEntry.nameNoExt.length() - 6,
								fileEntry.nameNoExt.length());
					} else {
						fileEntry.suffix = fileEntry.nameNoExt.substring(
								fileEntry.nameNoExt.length(),
								fileEntry.nameNoExt.length());
					}

					fileEntry.filepath = files.get(i);
					temp.add(fileEntry);
				}

				fileEntries = new LinkedList<FileEntry>();
				// Removes entries whose names without extension repeat, keeping the first.
				mergeUniqueFiles(temp, fileEntries);
			}

			if (fileEntries != null) {
				int protocolType = 1;
				int dnSetType = 99;
				// The message panel is hidden only when there is at least one entry to show.
				if (fileEntries.size() > 0) {
					RelativeLayout menu_info = findViewById(R.id.relativelayout_show_msg);
					menu_info.setVisibility(View.INVISIBLE);
				}
				for (int i = 0; i < fileEntries.size(); i++) {
					// If building one button throws, the trace is printed and that button is
					// skipped before addView, while the loop goes on.
					try {
						FileEntry temp = fileEntries.get(i);
						Button btnTemp = new Button(context);
						TerminalScanner.resetScan();
						String strFileNameNoExt = temp.nameNoExt;
						String strTypeGrade = "";
						String strTicketSet = "";
						DebugLog.log("strFilenameNoExt = ["+ strFileNameNoExt + "]");

						btnTemp.setGravity(Gravity.CENTER);
						// A versioned name is read by position: characters 2–3 give the type grade
						// and 4–6 give the ticket set, so "AB1234567" gives "12" and "345". Names
						// of six characters or fewer use the whole name as the ticket set.
						if (iFileType != 0) {

							if (strFileNameNoExt.length() > 4) {
								strTypeGrade = strFileNameNoExt.substring(2, 4);
							} else {
								strTypeGrade = strFileNameNoExt.substring(2,
										strFileNameNoExt.length());
							}
							
							if (strFileNameNoExt.length() > 6) {
								strTicketSet = strFileNameNoExt.substring(4, 7);
							} else {
								strTicketSet = strFileNameNoExt.substring(0,
										strFileNameNoExt.length());
							}
							
							

							String strBtnTxt = "";

							// A grade starting with "E" wins over any ticket set. Otherwise 100,
							// 200 and 240/250 choose the label and background, and every other set
							// is labelled as special.
							if (strTypeGrade.substring(0, 1).equals("E")) {
								btnTemp.setBackgroundResource(R.drawable.btn_dn_oil);
								strBtnTxt = String.format("E1 (%s)",
										strFileNameNoExt);
							} else if (strTicketSet.equals("100")) {
								if (TerminalScanner.isScanRunning()) {
									btnTemp.setBackgroundResource(R.drawable.btn_dn_gen);
									strBtnTxt = String.format(
											"일반 (다중, %s)", strFileNameNoExt);
								} else {
									btnTemp.setBackgroundResource(R.drawable.btn_dn_gen);
									strBtnTxt = String.format("일반 (%s)",
											strFileNameNoExt);
								}
							} else if (strTicketSet.equals("200")) {
								btnTemp.setBackgroundResource(R.drawable.btn_dn_oil);
								strBtnTxt = String.format("GS 자영 (%s)",
										strFileNameNoExt);
							} else if (strTicketSet.equals("240")
									|| strTicketSet.equals("250")) {
								btnTemp.setBackgroundResource(R.drawable.btn_dn_oil);
								strBtnTxt = String.format("GS 직영 (%s)",
										strFileNameNoExt);
							} else {
								btnTemp.setBackgroundResource(R.drawable.btn_dn_sp);
								strBtnTxt = String.format("특수 (%s)",
										strFileNameNoExt);
							}
							btnTemp.setText(strBtnTxt);
							
							// Protocol and dnSetType come from the selected terminal, not from the
							// file, so every versioned button gets the same values.
							protocolType = TerminalScanner.getProtocolType(selectedPosition);
							dnSetType = TerminalScanner.getDnSetType(selectedPosition);

						} else {
							btnTemp.setBackgroundResource(R.drawable.btn_dn_what);
							btnTemp.setText(strFileNameNoExt);
							
							// Names starting with 'K' get 204 and others 99. protocolType is never
							// changed in this branch, so it stays 1.
							if( strFileNameNoExt.charAt(0) == 'K'){
								dnSetType = 204;
							} else {
								dnSetType = 99;
							}
						}

						btnTemp.setTextSize(18);
						btnTemp.setTag(new ButtonTag(ButtonTag.TYPE_DOWNLOAD_FILE, temp.filepath , protocolType , dnSetType));
						btnTemp.setOnClickListener(clickListener);

						// 122 / densityScale / 2, truncated to int: 122 at 320 dpi (scale 0.5),
						// 183 at 480 dpi.
						linearlayout_bottom_buttons_layout_btn_heigt = (int) (122 / densityScale / 2);
						params.setMargins(10, 5, 10, 0);
						params.height = linearlayout_bottom_buttons_layout_btn_heigt;
						buttonContainer.addView(btnTemp, params);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				textView = new TextView(context);
				textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				if (iFileType != 0) {
					textView.setText("다운로드 하실 버전을 선택하세요. ↑");
					textView.setTextColor(Color.BLACK);
				} else {
					textView.setText("표시되지 않는 파일은 다운로드가 지원되지 않는 파일입니다. ↑");
					textView.setTextColor(Color.BLACK);
				}
				textView.setTextSize(14);

			} else {

				// With no files, a single re-scan button tagged TYPE_NO_FILE is shown.
				Button btnTemp = new Button(context);
				btnTemp.setGravity(Gravity.CENTER);
				btnTemp.setTextSize(18);
				btnTemp.setBackgroundResource(R.drawable.btn_dn_refresh);
				btnTemp.setText("다시 검색");
				btnTemp.setTextColor(Color.RED);
				btnTemp.setTag(new ButtonTag(ButtonTag.TYPE_NO_FILE, null ,0,0 ));
				btnTemp.setOnClickListener(clickListener);

				linearlayout_bottom_buttons_layout_btn_heigt = (int) (122 / densityScale / 2);
				params.setMargins(10, 5, 10, 0);
				params.height = linearlayout_bottom_buttons_layout_btn_heigt;
				buttonContainer.addView(btnTemp, params);

				textView = new TextView(context);
				textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				textView.setText("이 기종에 다운로드 가능 파일을 찾지 못했습니다.");
				textView.setTextColor(Color.BLACK);
				textView.setTextSize(14);
			}

		} else if (downloadMode == 1) {

			// The STMS button appears only if the terminal is downloadable. Its caption changes
			// when the terminal's name is "UNKNOWN".
			if (TerminalScanner.isDownloadable(selectedPosition)) {
				Button btnTemp = new Button(context);
				btnTemp.setGravity(Gravity.CENTER);
				btnTemp.setTextSize(18);
				btnTemp.setBackgroundResource(R.drawable.btn_dn_stms);
				btnTemp.setText("STMS로 다운로드 시작");
				btnTemp.setTextColor(Color.BLUE);
				btnTemp.setTag(new ButtonTag(ButtonTag.TYPE_SMT_SVC, null ,0,0));
				btnTemp.setOnClickListener(clickListener);

				linearlayout_bottom_buttons_layout_btn_heigt = (int) (122 / densityScale / 2);
				params.setMargins(10, 5, 10, 0);
				params.height = linearlayout_bottom_buttons_layout_btn_heigt;
				buttonContainer.addView(btnTemp, params);
				textView = new TextView(context);
				textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

				textView.setText(	!TerminalScanner.getTermName(selectedPosition)
								.equals("UNKNOWN") ? "버튼을 눌러 STMS 다운로드를 시작하세요.  ↑" : "STMS 기능이 없거나, 정상 동작이 안될 수 있습니다.↑");

			} else {
				textView = new TextView(context);
				// With no button, the caption is given a fixed width of 452 / densityScale
				// instead.
				textView.setWidth((int) (452 / densityScale));
				textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				textView.setText("이 기종은 STMS 기능을 지원하지 않습니다.");
			}
			textView.setTextColor(Color.BLACK);
			textView.setTextSize(14);
		} else {

			// Reached for every mode other than 1 and 2.
			if (TerminalScanner.isUploadable(selectedPosition)) {
				Button btnTemp = new Button(context);
				btnTemp.setGravity(Gravity.CENTER);
				btnTemp.setTextSize(18);
				btnTemp.setBackgroundResource(R.drawable.btn_dn_smtcomm);
				btnTemp.setText("SMTCOMM 모드 시작");
				btnTemp.setTextColor(Color.rgb(0, 64, 0));

				btnTemp.setTag(new ButtonTag(ButtonTag.TYPE_SMTCOMM, null ,0,0));
				btnTemp.setOnClickListener(clickListener);

				linearlayout_bottom_buttons_layout_btn_heigt = (int) (122 / densityScale / 2);
				params.setMargins(10, 5, 10, 0);
				params.height = linearlayout_bottom_buttons_layout_btn_heigt;
				buttonContainer.addView(btnTemp, params);
				textView = new TextView(context);
				textView.setText(!TerminalScanner.getTermName(selectedPosition)
						                      .equals("UNKNOWN") ? "PC 대신 스마트폰으로 SMTCOMM을 사용하세요.  ↑" : "SMTCOMM 기능이 없거나, 정상 동작이 안될 수 있습니다.↑");
				textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
			} else {
				textView = new TextView(context);
				textView.setWidth((int) (452 / densityScale));
				textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				textView.setText("이 기종은 SMTCOMM 기능을 사용할 수 없습니다.");
			}
			textView.setTextColor(Color.BLACK);
			textView.setTextSize(14);

		}
		// The same params object is passed to every addView call here. This works only because
		// each child gets identical margins and height.
		linearlayout_bottom_buttons_layout_btn_heigt = (int) (122 / densityScale / 2);
		params.setMargins(10, 5, 10, 0);
		params.height = linearlayout_bottom_buttons_layout_btn_heigt;
		buttonContainer.addView(textView, params);
	}

	/**
	 * Appends to dest each source entry whose nameNoExt is not already in dest, keeping source
	 * order. If either list is null it does nothing.
	 */
	private void mergeUniqueFiles(List<FileEntry> source, List<FileEntry> dest) {
		if (source == null) {
			return;
		}

		if (dest == null) {
			return;
		}

		for (int index = 0; index < source.size(); index++) {
			FileEntry element = source.get(index);
			boolean bFileExist = false;
			for (int index_j = 0; index_j < dest.size(); index_j++) {
				FileEntry compareTemp = dest.get(index_j);

				if (element.nameNoExt.equals(compareTemp.nameNoExt)) {
					bFileExist = true;
					break;
				}
			}

			if (bFileExist == false) {
				dest.add(element);
			}
		}
	}

	private void computeDensity() {
		DisplayMetrics metrics = new DisplayMetrics(); // 휴대폰의 해상도를 알아내는
														// 구조체 입니다.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Inverts the usual dp scale: 160 dpi gives 1.0 and 480 dpi gives about 0.333, so dividing
		// by it turns base sizes into pixels.
		densityScale = 160.0f / metrics.densityDpi;
	}

	private class FileEntry {
		public String suffix;
		public String nameNoExt;
		public String filepath;
	}

	/**
	 * The watcher thread and the starting position are set up only if the layout contains the
	 * carousel.
	 */
	private void setupCoverFlow() {
		coverFlow = findViewById(R.id.com_FancyConverFlow);

		if (coverFlow != null) {

			coverFlow.setAdapter(new CoverFlowAdapter(densityScale, TerminalScanner.getBannerImageIds()));
			coverFlow.setUnselectedAlpha(0.7f);
			coverFlow.setUnselectedSaturation(0.0f);
			coverFlow.setUnselectedScale(0.5f);
			coverFlow.setSpacing(15);
			coverFlow.setMaxRotation(0);
			coverFlow.setScaleDownGravity(0.7f);
			coverFlow.setActionDistance(Integer.MAX_VALUE);

			selectedPosition = 0;
			polling = true;

			// watches the cover flow selection and redraws the buttons when it changes
			new Thread() {
				@Override
				public void run() {

					// Keeps comparing the carousel selection with the stored one and posts a
					// redraw whenever it changes, until onDestroy clears polling.
					while (polling) {
						if (selectedPosition != coverFlow.getSelectedItemPosition()) {
							selectedPosition = coverFlow.getSelectedItemPosition();
							handler.sendEmptyMessage(1001);
						}
					}
				}
			}.start();

		}

		// Mode 1 sets its titles and posts a redraw. Mode 2 posts the redraw before the scan, so
		// the empty-state buttons show while the scan runs. Other modes rely on the redraw posted
		// by onResume.
		if (downloadMode == 1) {

			((TextView) findViewById(R.id.tv_download)).setText("STMS 다운로드 모드");
			((TextView) findViewById(R.id.tv_download_detail_caption)).setText("아래 버튼을 눌러 다운로드를 시작하세요.");

			handler.sendEmptyMessage(1001);
		} else if (downloadMode == 2) {
			((TextView) findViewById(R.id.tv_download)).setText("일반 다운로드 모드");
			((TextView) findViewById(R.id.tv_download_detail_caption))
					.setText("다운로드 할 파일을 선택하세요.");

			handler.sendEmptyMessage(1001);
			handler.sendEmptyMessage(1003);
		}
	}

}
