/*
 * Static helpers for file trees on external storage: recursive delete, total size, recursive
 * copies from APK assets or between directories, and two checks that compare the entry names of
 * one directory level. copyFileOrDirFromAssets walks AssetManager.list recursively. It creates
 * directories under the external storage root and hands each leaf asset to copyFileFromAssets,
 * which writes it to the same relative path. The two collateral checks list only immediate
 * children and compare bare names after sorting.
 */
package com.peldevik.util;

import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class FileUtils {
	/*
	 * recursively delete all files from directories, then the directory itself
	 */
	public static void removeDirectoryRecursively(String sDirToDelete) {
    	File f = new File(sDirToDelete);

    	// A path that does not exist is a no-op.
    	if(f.exists() == false) {
    		return;
    	}
    	
		if (f.isDirectory() == false) { // check if the path is directory
    		f.delete();
    		return;
		}
		
    	// Children are removed first because File.delete removes only empty directories.
    	File[] fileList = f.listFiles();

    	if (fileList != null) {
    		for (int i = 0; i < fileList.length; i++) {
    			removeDirectoryRecursively(fileList[i].getAbsolutePath());
    	    }
    	}
    	
    	if (f.exists()) {
    		f.delete();
    	}
    	
	}

	/**
	 * Directory entries themselves add nothing: a directory holding files of 100 and 250 bytes
	 * plus a subdirectory with a 50-byte file gives 400.
	 */
	public static long getDirSize(File dir) {
	    if (dir.isFile()) {
	        return dir.length();
	    }

	    long result = 0;

	    File[] fileList = dir.listFiles();
	    
	    // A directory that cannot be listed adds 0 to the total instead of failing.
	    if (fileList == null) { // not getting proper file/dir list - abort
	    	return 0;
	    }
	    
	    for (File child : fileList) {
	        result += getDirSize(child);
	    }
	    
	    return result;
	}
	
	
	public static void copyFileOrDirFromAssets(AssetManager ofAssetManager, String sFileName){
	    String[] files = null;
	    File todir;
	    
	    try {
	        files = ofAssetManager.list(sFileName);
	        
	        // AssetManager.list returns an empty array for a file, so such a path is copied as a
	        // leaf.
	        if(files.length==0){
	            //if it's a file, it won't have any assets "inside" it.
	            copyFileFromAssets(ofAssetManager,sFileName);
	        } else {
	        	// The asset path is mirrored under the external storage root, so "a/b" becomes
	        	// <external>/a/b.
	        	String sPathToSaveFolder = Environment.getExternalStorageDirectory().toString()+"/"+sFileName;
				Log.i("tag", "path = " + sPathToSaveFolder);

	        	todir = new File(sPathToSaveFolder);
				if (todir.exists() == false) { // check if the path is directory
					if (!todir.mkdirs()) { // mkdir in android takes the complete path
						Log.i("tag", "could not create dir " + sPathToSaveFolder);
					}
				} else {
					Log.i("tag", "dir already exists");
				}

	            for(int i=0; i < files.length; i++){
	            	String sRemoteFilePath;
	            	
	            	// At the root (""), child names are used without a leading "/", so the path is
	            	// "x" and not "/x".
	            	if (sFileName.equals("")) {
	            		sRemoteFilePath = "";
	            	} else {
	            		sRemoteFilePath = sFileName + "/";
	            	}
	            	sRemoteFilePath += files[i];
	            	
	                copyFileOrDirFromAssets(ofAssetManager, sRemoteFilePath); // recursively copy
	            }
	        }
	    } catch (IOException e1) {
	    	Log.e("tag","I/O Exception",e1);
	    }        
	}
	
	
	/**
	 * Recursively Directory Copy Method
	 */
	public static void copyFileOrDirRecursively(String sFrom, String sTo) {
		System.out.println("copyFileOrDirRecursively from " + sFrom);
		File file = new File(sFrom);
		
		if (!file.exists()) {
			System.out.println("file doesn't exist " + sFrom);
			// Unlike DownLoadUtil's version, a missing source stops here.
			return;
		}
		
		File[] fileList = new File(sFrom).listFiles();
		
		if (fileList == null) { // is a file, then copy it
			FileUtils.copyFile(sFrom, sTo);
		} else { // is a directory, so continue recursive call
			Log.i("tag", "to = " + sTo);
			File todir = new File(sTo);
			if (todir.exists() == false) { // check if the path is directory
				if (!todir.mkdirs()) { // mkdir in android takes the complete path
					Log.i("tag", "could not create dir " + sTo);
				}
			} else {
				Log.i("tag", "dir already exists");
			}
			
			for (int i = 0; i < fileList.length; i++) {
				copyFileOrDirRecursively(fileList[i].getAbsolutePath(), sTo + "/" + fileList[i].getName());
			}
		}
	}
	
	/*
	 * copies the file from one path to another
	 */
	public static void copyFile(String fromFile, String toFile) {
		// No parent directories are created, no skip check is made, and an existing destination is
		// overwritten. Errors are only logged.
		try (InputStream in = new FileInputStream(fromFile);
			OutputStream out = new FileOutputStream(toFile)) {
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1){
				out.write(buf, 0, len);       
			}
		} catch (Exception e) {
			Log.e("tag", "Exception in copyFile() of "+toFile);
			Log.e("tag", "Exception in copyFile() "+e.toString());
		}
	}

	public static void copyFileFromAssets(AssetManager ofAssetManager, String sPathToSave) {
		InputStream in = null;
		OutputStream out = null;
		String sPathToSaveFolder = null;
		try {
			in = ofAssetManager.open(sPathToSave);
			// The parent directory must already exist. copyFileOrDirFromAssets creates it before
			// recursing into the children.
			sPathToSaveFolder = Environment.getExternalStorageDirectory().toString()+"/"+sPathToSave;
			out = new FileOutputStream(sPathToSaveFolder);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1){
				out.write(buf, 0, len);

			}
			out.flush();
		} catch (Exception e) {
			Log.e("tag", "Exception in copyFile() of "+sPathToSaveFolder);
			Log.e("tag", "Exception in copyFile() "+e.toString());

		} finally {
			try {
				// Each stream is closed separately so that a failed open of the output still
				// closes the input.
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				Log.e("tag", "Exception in copyFile() "+e.toString());
			}
		}
	}
	
	public static boolean checkForCollateral(AssetManager ofAssetManager, String sPathToCheck, String sFromPath)
	{  
	    String splitstr[];
	    File deviceFileList[] = new File(sPathToCheck).listFiles(); 
	    String requiredFileNames[] = null; 
	    
	    // A device directory that cannot be listed counts as matching.
	    if(deviceFileList == null) {
	    	return true;
	    }
	    
        for(int j=0; j<deviceFileList.length; j++) {
            // Each entry is reduced to its last path segment, so File.equals compares bare names,
            // the same form that AssetManager.list returns.
            splitstr = deviceFileList[j].toString().split("/");
            deviceFileList[j] = new File(splitstr[splitstr.length-1]);
        }
	    
		try {
				requiredFileNames = ofAssetManager.list(sFromPath);
		} catch (IOException e) {
				e.printStackTrace();
		}	 
        
        File requiredFileList[] = new File[requiredFileNames.length];
        
        for(int i=0; i<requiredFileList.length; i++)
            requiredFileList[i] = new File(requiredFileNames[i]);
        
        System.out.println("inside checkForCollateral, requiredFileList "+requiredFileList.length + " deviceFileList "+deviceFileList.length);
 
        // Both arrays are sorted by name, so Arrays.equals does not depend on listing order.
        Comparator<File> comparatorFName= new Comparator<File>() {
	        @Override
	        public int compare(File f1, File f2) {
	            return String.valueOf(f1.getName()).compareTo(f2.getName());
	        }
        };
        Arrays.sort(deviceFileList, comparatorFName);
        Arrays.sort(requiredFileList, comparatorFName);
       
        return Arrays.equals(deviceFileList, requiredFileList);
	}

	public static boolean compareCollaterals(String sPathToCheck, String sFromPath)
	{  	    
	    String splitstr[];
	    File deviceFileList[] = new File(sPathToCheck).listFiles(); 
	    File goldenFileList[] = new File(sFromPath).listFiles(); 
	    
	    // comparing two empty directories, that is true
	    if (goldenFileList == null && deviceFileList == null) {
	    	return true;
	    }
	    
	    // if one is null and the other one is not is false
	    if ((goldenFileList == null && deviceFileList != null) || (goldenFileList != null && deviceFileList == null)) {
	    	return false;
	    }
	    
	    // Only the device names are reduced to bare names. The golden entries keep their full
	    // paths, but the loop below compares getName() values.
	    for (int j=0; j<deviceFileList.length; j++) {
	            splitstr = deviceFileList[j].toString().split("/");
	            deviceFileList[j] = new File(splitstr[splitstr.length-1]);
	    }
	    
	    System.out.println("inside checkForCollateral, goldenFileList "+goldenFileList.length + " deviceFileList "+deviceFileList.length);
	    
	    Comparator<File> comparatorFName= new Comparator<File>() {
	        @Override
	        public int compare(File f1, File f2) {
	            return String.valueOf(f1.getName()).compareTo(f2.getName());
	        }
	    };
	    Arrays.sort(deviceFileList, comparatorFName);
	    Arrays.sort(goldenFileList, comparatorFName);
	   
	    // bEquals is only logged. The result comes from the length check and the name-by-name
	    // loop.
	    boolean bEquals = Arrays.equals(deviceFileList, goldenFileList);
		
	    System.out.println("equals ? "+ bEquals);
	    
	    // quick compare - compare the length of the array of files
	    boolean bFileListsCorrect = true;
	    
	    // Example: device [a, b] against golden [/g/a, /g/c] passes the count check, then fails at
	    // index 1 because b differs from c, so the result is false.
	    if (deviceFileList.length != goldenFileList.length) {
	    	bFileListsCorrect = false;
	    }
	    
	    // if everything is good until now...
	    if (bFileListsCorrect) {
	    	// for each file element check the file name; need not check directories recursively
			for (int j=0; j<deviceFileList.length; j++) {
		        if (!deviceFileList[j].getName().equals(goldenFileList[j].getName())) {
		        	bFileListsCorrect = false;
		        	break;
		        }
			}
	    }
	    
	    System.out.println("fileMatch ? "+ bFileListsCorrect);
	    return bFileListsCorrect;
	}	
	
}
