/*
 * Maps firmware file names to terminal models by their leading prefix, and walks a directory tree
 * to sort candidate files by model. Parallel static arrays, one row per model in the same order as
 * terminalTable, hold the banner image, protocol type, download-set type and three capability
 * flags, all read by row index. scanPath must run first, because it clears and refills the two
 * collections that getVersionedFiles and getNonVersionedFiles read. Public static fields also hold
 * state shared across screens: the debug switch, the app and download status codes, and the live
 * activity instances that the link handler finishes.
 */
package com.dranodex.soldev.comm;

import android.annotation.SuppressLint;
import android.app.Activity;

import com.dranodex.soldev.mobileterminaldownloader.R;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

@SuppressLint({"UseSparseArrays","DefaultLocale"})
public class TerminalScanner {
	// Its length drives getTerminalCount, so every parallel table below must keep the same 14 rows
	// in the same order. A model added to one array but not to the others makes the index-based
	// getters throw ArrayIndexOutOfBoundsException.
	private static int[] bannerImageIds = new int[] { 
			R.drawable.img_banner_t281, R.drawable.img_banner_t282, R.drawable.img_banner_t283, R.drawable.img_banner_t284,
			R.drawable.img_banner_t262, R.drawable.img_banner_t263,
			R.drawable.img_banner_t570, R.drawable.img_banner_t200,
			R.drawable.img_banner_t222, R.drawable.img_banner_t223, R.drawable.img_banner_t224,
			R.drawable.img_banner_t290, R.drawable.img_banner_t291,
		//	UNKNOWN
			R.drawable.img_banner_unknown
	};

	//	terminal name, file name prefixes (comma separated)
	private static String[][] terminalTable = new String[][] {
		{"T281","CB,CM"},
		{"T282","CD"},
		{"T283","CE"},
		{"T284","CF"},
		{"T262","J6"},
		{"T263","J7"},
		{"T570","RC"},
		{"T200","IA"},
		{"T222","KF"},
		{"T223","KI"},
		{"T224","KK,KM"},
		{"T290","DA"},
		{"T291","DB"},
		{"UNKNOWN","ZZ"}, 			// unknown
	};
	
	private static String[] specialCodes = new String[]{ "CM", "KM" };
	
	public static boolean debugMode = false;												//	Only debugMode
	public static int appState = 0;
	public static int downloadStatus = 0;
	public static int progressState = 0;

	
	public static Activity mainActivity = null;
	public static Activity termSelectActivity = null;
	public static Activity downloaderActivity = null;

	
	//
	//	AUTO Detect needs --------------------------------------------------------------
	//
	private static int[] protocolTypes = new int[] {
		1,							//	"CB,CM"
		1,							//	"CD"
		1,							//	"CE"
		1,   						//	"CF"
		1,    	       	//  "J6",
		1,							//	"J7"
		1,							//  "RC"
		1,   						//  "IA"
		2,							//	"KF"
		1,							//	"KI"
		1,  				//	"KK,KM"
		1,							//	"DA"
		1,							//	"DB"
		99,							//	"ZZ", invalid protocol type
	};
	
	// Read by getDnSetType and detectDnSetType. The 99 in the last row equals the fallback that
	// detectDnSetType returns when no prefix matches, so a ZZ name and an unmatched name both
	// yield 99.
	private static int[] dnSetTypes = new int[]{
	    201,						//"CB,CM",
	    201,						//"CD",
	    201,						//"CE",
	    201,						//"CF",
  	 	201,         						//"J6",
	    201,						//"J7",
	    201,						//"RC",
	    201,						//"IA",
	    205,						//"KF",
	    201,						//"KI",
	    201,       							//"KK,KM",
	    201,						//"DA",
	    201,						//"DB",
		99,							//"ZZ", invalid dnset type
	};
	
	// Read through isSelectable by row index; the IA, KF and DA rows are the only ones set to
	// false.
	private static boolean[] selectableFlags = new boolean[] {
		true,   //"CB,CM",
		true,   //"CD",
		true,   //"CE",
		true,   //"CF",
   		true,   //"J6",
		true,   //"J7",
		true,   //"RC",
		false,   //"IA",
		false,   //"KF",
		true,   //"KI",
		true,   //"KK,KM",
		false,       //"DA",
		true,        //"DB",
		true,   	//	"ZZ"
	};
	
	private static boolean[] downloadableFlags = new boolean[] {
		true,   //"CB,CM",
		true,   //"CD",
		true,   //"CE",
		true,   //"CF",
   		true,   //"J6",
		true,   //"J7",
		true,   //"RC",
		true,   //"IA",
		true,   //"KF",
		true,   //"KI",
		true,   //"KK,KM",
		true,       //"DA",
		true,       //"DB",
		true,   	//	"ZZ"
	};
	
	private static boolean[] uploadableFlags = new boolean[] {
		true,   //"CB,CM",
		true,   //"CD",
		true,   //"CE",
		true,   //"CF",
   		true,   //"J6",
		true,   //"J7",
		true,   //"RC",
		true,   //"IA",
		true,   //"KF",
		true,   //"KI",
		true,   //"KK,KM",
		true,       //"DA",
		true,       //"DB",
		true,   	//	"ZZ"
	};


	// Both collections stay null until the first scanPath, so getNonVersionedFiles returns null
	// before then. The keys of versionedFiles are terminalTable row indices, and each value holds
	// the paths matched to that row.
	private static List<String> nonVersionedFiles = null;
	private static HashMap<Integer,List<String>> versionedFiles = null;
	
	private static boolean scanRunning = false;

	
	//
	//	get Functions
	//
	public static int getTerminalCount() {
		return bannerImageIds.length;
	}
	
	// Existing objects are cleared, not replaced, so a non-versioned list obtained earlier is the
	// same object and is emptied here.
	public static int scanPath(String path) {
		
		if ( nonVersionedFiles == null )
			nonVersionedFiles = new LinkedList<String>();
		else
			nonVersionedFiles.clear();
		
		if ( versionedFiles == null )
			versionedFiles = new HashMap<Integer,List<String>>();
		else
			versionedFiles.clear();
		
		scanDirectory( new File( path ) );
		
		// The count is the number of model rows with at least one match, not the number of files.
		// Only when no file matched any row does it fall back to the count of unmatched files.
		// Example: files starting CD, CE and CE give 2, and two unmatched .bin files alone also
		// give 2.
		if ( versionedFiles.size() > 0 ) {
			return versionedFiles.size();
		} else if ( nonVersionedFiles.size() > 0 ) {
			return nonVersionedFiles.size();
		} else {
			return 0;
		}
	}

	
	
	public static String getTermName (int idx)          { return terminalTable[idx][0]; }
	// Creates an empty map when called before any scan, so the lookup does not throw. The result
	// is null for a row with no matched file.
	public static List<String> getVersionedFiles(int idx)     { 
		if ( versionedFiles == null )
			versionedFiles = new HashMap<Integer,List<String>>();
			
		return versionedFiles.get(idx); 
	}	
	public static List<String> getNonVersionedFiles()         { return nonVersionedFiles; }
	
	public static boolean isSelectable ( int idx)       { return selectableFlags[idx]; }
	public static boolean isDownloadable ( int idx)     { return downloadableFlags[idx]; }
	public static boolean isUploadable ( int idx)       { return uploadableFlags[idx]; }
	public static boolean isScanRunning ()       				{ return scanRunning; }
	public static void    resetScan ()                  { scanRunning = false; }
	
	// Returns the array itself, so a caller writing into it changes the table for every other
	// caller.
	public static int[] getBannerImageIds()      				{ return bannerImageIds; }
	public static int getProtocolType(int idx)        	{ return protocolTypes[idx];	}
	public static int getDnSetType(int idx)        			{ return dnSetTypes[idx]; }
	
	//
	//	AUTO Detect by file name prefix ------------------------------------------------------------------------------
	//
	public static String detectTermName(String fn) {

		// Rows are tried in table order and codes in listed order, and the first match wins. Each
		// code is compared with the same number of leading characters of fn, or with all of fn
		// when fn is shorter, so a name shorter than a code never matches it. Example:
		// "CM0101.bin" misses "CB", hits "CM" and returns T281; an empty name returns UNKNOWN.
		for ( int idx = 0 ; idx < getTerminalCount() ; idx ++ ) {
			String sourceString = terminalTable[idx][1];
			String[] terminalCodes = sourceString.split(",");
			
			for ( int i = 0 ; i < terminalCodes.length; i++ ) {
				if ( fn.substring( 0, fn.length() > terminalCodes[i].length() ? terminalCodes[i].length() : fn.length() ).equals(terminalCodes[i]) ) {
						return terminalTable[idx][0];
				}
			}
		}
		
		return "UNKNOWN";
 	}
	
	public static int detectProtocolType(String fn) {
		
		// Same prefix walk as detectTermName, but it returns that row's protocol type: "KF..."
		// gives 2, other known prefixes give 1, and no match gives 99, like the ZZ row.
		for ( int idx = 0 ; idx < getTerminalCount() ; idx ++ ) {
			String sourceString = terminalTable[idx][1];
			String[] terminalCodes = sourceString.split(",");
			
			for ( int i = 0 ; i < terminalCodes.length; i++ ) {
				if ( fn.substring( 0, fn.length() > terminalCodes[i].length() ? terminalCodes[i].length() : fn.length() ).equals(terminalCodes[i]) ) {
						return getProtocolType(idx);
				}
			}
		}
		
		return 99;
 	}
	
	public static int  detectDnSetType(String fn) {
		
		// Same prefix walk, returning the download-set type: "KF..." gives 205 and the other known
		// prefixes give 201.
		for ( int idx = 0 ; idx < getTerminalCount() ; idx ++ ) {
			String sourceString = terminalTable[idx][1];
			String[] terminalCodes = sourceString.split(",");
			
			for ( int i = 0 ; i < terminalCodes.length; i++ ) {
				if ( fn.substring( 0, fn.length() > terminalCodes[i].length() ? terminalCodes[i].length() : fn.length() ).equals(terminalCodes[i]) ) {
						return getDnSetType(idx);
				}
			}
		}
		
		return 99;
 	}
	
	//
	//	parsing utilities
	//
	private static void scanDirectory(File dir) {
		// listFiles returns null for a path that is not a readable directory, and then nothing is
		// added. Subdirectories are walked depth-first by recursion.
		File[] files = dir.listFiles();
		if ( files != null )
		for (File f: files) {
			if ( f.isDirectory() ) {
				scanDirectory(f);
			} else {
				// Only names ending in tar.gz, tgz or bin, in any letter case, are considered. The
				// test is a plain suffix check, so a name like "robin" passes too. An exception on
				// one file is printed, and the walk goes on with the next file.
				try {
			        // Check version infos
					if (    f.getName().toLowerCase().endsWith("tar.gz") || 
							f.getName().toLowerCase().endsWith("tgz") || 
							f.getName().toLowerCase().endsWith("bin")	) {
						
						boolean isVersioned = false;
						for ( int idx = 0 ; idx < getTerminalCount() ; idx ++ ) {
							List<String> allFiles;

							
							// A fresh list is built for a row not yet in the map, but it is put
							// into the map only once a path lands in it, so a row with no match
							// never gets an empty entry.
							if ( versionedFiles.get(idx) == null ) {
								allFiles = new LinkedList<String>();
							} else {
								allFiles = versionedFiles.get(idx);
							}
								
							String sourceString = terminalTable[idx][1];
							String[] terminalCodes = sourceString.split(",");
							if ( terminalCodes != null ) {
								
								// On the first matching code the path is recorded and the row's
								// remaining codes are skipped. All codes are distinct two-letter
								// strings, so a name lands under at most one row, and a ZZ name
								// counts as versioned under the UNKNOWN row.
								for ( int i = 0 ; i < terminalCodes.length; i++ ) {
									DebugLog.log("비교 (" + f.getName().substring( 0, f.getName().length() > terminalCodes[i].length() ? terminalCodes[i].length() : f.getName().length() ) + "," + terminalCodes[i] +")");
									if ( f.getName().substring( 0, f.getName().length() > terminalCodes[i].length() ? terminalCodes[i].length() : f.getName().length() ).equals(terminalCodes[i]) ) {
										allFiles.add( f.getPath() );
										isVersioned = true;
										break;
									}
								}
								
								if ( allFiles.size() > 0) {
									DebugLog.log("Map Put(" + idx + ") =" + f.getName());
									// The list was changed in place above, so it is put into the
									// map only when it is not already there.
									if ( versionedFiles.get(idx) == null ) versionedFiles.put(idx, allFiles );
								}
							}
						}
						
						//	All Terminal Table parsed and Non Versioned File detected
						if ( ! isVersioned ) {
							DebugLog.log("NonVersioned = " + f.getPath());
							// Files that pass the suffix test but match no prefix are kept
							// separately for scanPath's fallback count.
							nonVersionedFiles.add(f.getPath());
						}
					}
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		}
	}
}
