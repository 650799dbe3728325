/*
 * Handles an incoming link whose query carries code and path. It splits the query into params,
 * checks code against a fixed set of names, and opens the terminal-select screen for a directory
 * or the downloader for a file, with model details detected from the file name. Before launching,
 * it finishes the other screens tracked in TerminalScanner, or refuses when a download is running.
 * It stays open after launching; when resumed with downloadStatus at 4000 or above, it returns
 * that status minus 4000 as its result and closes.
 */
package com.dranodex.soldev.mobileterminaldownloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dranodex.soldev.comm.DebugLog;
import com.dranodex.soldev.comm.TerminalScanner;

import java.io.File;
import java.util.HashMap;

/**
 * This activity is invoked by an external link, not self start!
 *     Parses the "code" and "path" parameters and starts the matching activity.
 */
public class AppExternaLink extends Activity {	
	private final String[] modeNames = {
		"none", 
		"stms", 
		"down"
	};
	
	private Context launchContext = null;
	
	/**
	 * Static, so all instances share it. It is recreated in each onCreate and cleared before every
	 * parse, and a later duplicate key overwrites an earlier one.
	 */
	private static HashMap<String, String> params =  null;
	private static String paramUri = null;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		launchContext = this;
		
		setContentView(R.layout.activity_app_externa_link);
		
		// Zeroing the status here makes every new instance start by parsing its link rather than
		// reporting a result.
		TerminalScanner.downloadStatus = 0;
		
		
		//
		//	Parsing Param
		//
		params = new HashMap<String, String>();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, not only the first, so the downloadStatus check in processLink
		// decides whether to parse the link or report a result.
		processLink();
	}

	
	private void processLink() {
		DebugLog.log("DranodexVariant.m_iDownloadStatus = " + TerminalScanner.downloadStatus );
		
		// Status 0 means a fresh link, and 4000 or more means a finished run to report: 4003
		// reports "3". Any other value returns without finishing, which leaves this screen open
		// while the launched screen works.
		if ( TerminalScanner.downloadStatus == 0 ) {
			//	Parse parameters
			//
			if ( parseParams() ) {
				String modeIn = getParam("code");
				String pathIn = getParam("path");
				
				if ( modeIn == null || pathIn == null ) {
					DebugLog.showToast(launchContext, "수신된 파라미터에 오류가 있습니다.");
					this.finish();
					return;
				} else if ( modeIn.length() == 0 || pathIn.length() == 0 ) {
					DebugLog.showToast(launchContext, "수신된 파라미터 값이 비어있습니다.");
					this.finish();
					return;
				}
				
				//
				//	Parse code, path
				//
				boolean isValidMode = false;
				// code is only checked to be one of the three names and does not pick the target
				// screen. The target depends only on whether path is a directory.
				for ( int i = 0 ; !isValidMode && i < modeNames.length ; i ++ ) {
					if ( modeNames[i].equals(modeIn) )  isValidMode = true;
				}
				
				// Prepare intent
				if ( isValidMode ) {
					File targetFile = new File(pathIn);
					Intent startIntent = null;
					
					//	Param Validation
					if ( targetFile.isDirectory() ) {
						startIntent = new Intent(launchContext, AppTermSelectActivity.class);
						startIntent.putExtra("extranDownloadMode", 2);
						startIntent.putExtra("extranSearchPath", pathIn);				//	pathIn Directory
					} else {
						startIntent = new Intent(launchContext,  AppDownloaderActivity.class);
						startIntent.putExtra("extraShowMode",101);							//	101 external
						
						// When the file is missing, the extras already put on the intent are
						// dropped along with it.
						if ( ! targetFile.exists() ) {
							DebugLog.showToast(launchContext, "존재하지 않는 파일입니다.");
							this.finish();
							return;
						}
						
						// Terminal, Protocol, DnSet Type Detect 
						startIntent.putExtra("extraDnSetType"  , TerminalScanner.detectDnSetType(targetFile.getName()) );
						startIntent.putExtra("extraProtocolType", TerminalScanner.detectProtocolType(targetFile.getName()) );
						startIntent.putExtra("extraFilepath", pathIn);
						
						// Terminal Name Detect
						startIntent.putExtra("extraTermName", TerminalScanner.detectTermName(targetFile.getName()));
						
						//	Add External Marker
						startIntent.putExtra("extraIsExternal", true);
					}
					
					// Other screens are finished only after the link has passed every check, so a
					// bad link leaves the running screens untouched.
					if ( TerminalScanner.mainActivity != null ) {
						//	Invalidate other running process!!
						TerminalScanner.mainActivity.finish();
						TerminalScanner.mainActivity = null;
					}
					if ( TerminalScanner.termSelectActivity != null ) {
						//	Invalidate other running process!!
						TerminalScanner.termSelectActivity.finish();
						TerminalScanner.termSelectActivity = null;
					}
					if ( TerminalScanner.downloaderActivity != null ) {
						// A progressState of 1001 marks a download in progress. The link is then
						// refused and the open downloader keeps running.
						if ( TerminalScanner.progressState == 1001 ) {
							DebugLog.showToast(launchContext, "이미 다운로드가 진행 중 입니다. 완료 후 진행해 주세요.");
							this.finish();
							return;
						} else {
							TerminalScanner.downloaderActivity.finish();
							TerminalScanner.downloaderActivity = null;
						}
					}
					
					//
					//	Run intent, stay open to return the result later
					//
					TerminalScanner.appState = 1;

					startActivity( startIntent );
					return;
					
				} else {
					DebugLog.showToast(launchContext, "수신된 파라미터에 오류가 있습니다.");
					this.finish();
					return;
				}
			} else {
				// After this toast, control falls through to the finish at the end of the method.
				DebugLog.showToast(launchContext, "수신 파라미터 분석 도중 오류가 발생되었습니다.");
			}
		} else if ( TerminalScanner.downloadStatus >= 4000 ) {
			
			Intent intent = new Intent();
			intent.putExtra("resultval", String.valueOf(TerminalScanner.downloadStatus - 4000) );

			// 4000 is used as the result code, and the reduced number goes as a string in
			// resultval.
			this.setResult(4000,intent);
			
			DebugLog.log("결과 응답이 완료되었습니다. (결과 = " + String.valueOf(TerminalScanner.downloadStatus - 4000) + ")");
		} else 
			return;
	
		this.finish();
	}
	
	//
	//	Param Handler
	//
	public String getParam(String key) { 
		return params.get(key);
	}

	/**
	 * Takes the text after the first '?' of the launch URI, splits it on '&', and splits each pair
	 * at its first '='. Example: the query code=down&path=%2Fsdcard%2Fa.bin gives code "down" and
	 * path "/sdcard/a.bin". A URI with no '?', or with nothing after it, makes temp[1] throw, and
	 * the catch turns that into false.
	 */
	public boolean parseParams() {
        try {
        	if ( getIntent() == null )				return false;
        	if ( getIntent().getData() == null )	return false;
        	if ( getIntent().getData().toString() == null )	return false;

			paramUri = getIntent().getData().toString();
        	
        	if ( paramUri == null )			    	            	return false;
        	if ( paramUri.length() <= 0 )			            	return false;
        	if ( paramUri.length() > 0 ) {
                String[] temp = paramUri.split("\\?");
                temp = temp[1].split("&");            

                params.clear();
                for ( int i = 0; i < temp.length; i++) {
                	String[] param = temp[i].split("=", 2);
                	// key , value: cut at the first '=' and decoded; a key without '=' has an empty value
                	String value = param.length > 1 ? Uri.decode(param[1]) : "";
                	DebugLog.log("Name [" + param[0] + ":" + value + "]");

                	params.put(param[0], value);
                	
                }
                
                // Returns true when at least one pair was read. The caller still checks that code
                // and path are present and not empty.
                if ( params.size() > 0 )        return true;
            } else {
            	DebugLog.log("Param String 문자열의 길이가 0 입니다!");
            }
        } catch (Exception e) {
               e.printStackTrace();
        }
		return false;
	}
}
