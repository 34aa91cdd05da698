/*
 * Downloads the content files listed in an XML manifest on external storage from a fixed base URL
 * into the app's external storage directory, and checks that they are present with the expected
 * sizes. parseContentFileNames reads the manifest into a path-to-size map, and both
 * verifyFilesinDirectory and downloadFiles start from it. Each download path first passes
 * resolveInStorageDir, which rejects paths outside the storage directory, and then the private
 * downloadFile, which skips files whose length already matches. Personal media files are also
 * copied to a parallel "PersonalMediaOrig" path, and any ProgressDialog passed in is advanced by
 * the number of bytes written or skipped.
 */
package com.peldevik.util;

import android.app.ProgressDialog;
import android.os.Environment;
import android.util.Log;

import com.peldevik.PeldeVik;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DownLoadUtil {

	/**
	 * Each manifest path is appended directly to this prefix to form its download URL, so key K is
	 * fetched from sURLBase + K.
	 */
	public static final String sURLBase = "http://files.example/benchmarkxprt/peldevik/2014/";
	
	/**
	 * Root for downloaded files. It ends with "/" so that manifest keys can be concatenated onto
	 * it.
	 */
	private static final String externalStorageDir = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.peldevik/PeldeVik/";
	/**
	 * A file: URL because the manifest is read through URL.openStream, so the manifest must
	 * already exist on the device.
	 */
	private static final String contentXMLFile = "file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.peldevik/PeldeVik/config/content_file_names.xml";
	
	/**
	 * Running byte total across every download made by this instance. It is never reset in this
	 * class.
	 */
	int bytesDownloaded = 0;
	
	/**
	 * calling parseContentFileNames() returns a hashmap of content file names and sizes.
	 * @return map of content file paths to their sizes in bytes
	 */
	public Map<String, Long> parseContentFileNames() {
		// This map is returned even when reading or parsing fails, so a caller can get an empty
		// map. With an empty map verifyFilesinDirectory returns true and downloadFiles does
		// nothing and returns true.
		Map<String, Long> files = new HashMap<String, Long>();
		
		try {
			// parse the xml document and get the element i.e. list of content files
			URL oContentURL = new URL(contentXMLFile);
			DocumentBuilderFactory oDBF = DocumentBuilderFactory.newInstance();
			DocumentBuilder oDBB = oDBF.newDocumentBuilder();
			Document oDom;
			// try-with-resources closes the stream as soon as parsing finishes, before the DOM is
			// walked.
			try (InputStream oInput = oContentURL.openStream()) {
				oDom = oDBB.parse(oInput);
			}
			
			oDom.getDocumentElement().normalize();
			NodeList oNodeList = oDom.getElementsByTagName("file");
			
			for (int iCount = 0; iCount < oNodeList.getLength(); iCount++) {
				Node oNode = oNodeList.item(iCount);
				
	        	if (oNode.getNodeType() == Node.ELEMENT_NODE) {
	        		
	        		Element oElement = (Element)oNodeList.item(iCount);
	        		String sFilePath = oElement.getAttribute("path");
	        		// The size attribute is parsed as a decimal byte count, so
	        		// path="/x/PersonalMedia/a.jpg" size="2048" maps that key to 2048L. If the
	        		// same path appears twice, the later size replaces the earlier one.
	        		Long lSize = Long.parseLong(oElement.getAttribute("size"));
	        		files.put(sFilePath, lSize);
	        		System.out.println("path = " + sFilePath + " size = " + lSize);
	        	}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return files;
	}
	
	public boolean verifyFilesinDirectory(String sSpecificDir) {
		Map<String, Long> files;
		boolean bAllFilesMatch = true;
		
		// Re-reads the manifest on every call. No parsed result is kept between calls.
		files = parseContentFileNames();
		
		for(Map.Entry<String, Long> entry : files.entrySet()) {
			String sKey = entry.getKey();
			Long fileSize = entry.getValue();
			File file;
			
			// The copy directory has no manifest entries of its own, so its entries are derived:
			// "/x/PersonalMedia/a.jpg" is checked as "/x/PersonalMediaOrig/a.jpg", and all other
			// keys are skipped.
			if (sSpecificDir.contains("/PersonalMediaOrig")) {
				if (sKey.contains("/PersonalMedia/")) {
					sKey = sKey.replace("/PersonalMedia/", "/PersonalMediaOrig/");
				} else {
					continue;
				}
			} else if (sKey.contains(sSpecificDir)) {

			} else {
				// Entries whose path does not contain sSpecificDir are not checked. If no entry
				// matches, the method returns true.
				continue;
			}
			
			// Paths are resolved against PeldeVik.getPeldeVikRootDir() here, not against
			// externalStorageDir.
			file = new File(PeldeVik.getPeldeVikRootDir() + sKey);
			
		    // The loop keeps going after a mismatch so that every wrong file is logged.
		    if (!file.exists() || file.length() != fileSize) {
		    	bAllFilesMatch = false;
		    	System.out.println("file is incorrect " + file.getName());
		    }
		}
		
		return bAllFilesMatch;
	}
	
	public boolean downloadFiles(ProgressDialog ofileCopyDialog) {
	    Map<String, Long> files;
	    
		// Any exception from an entry ends the loop and makes the method return false. Files
		// already written stay on disk.
		files = parseContentFileNames();
	    
		Long totalSize = 0L;
		long start = System.currentTimeMillis();

		try {
			for(Map.Entry<String, Long> entry : files.entrySet()) {
				String sKey = entry.getKey();
				Long fileSize = entry.getValue();
				
				// Adds the manifest sizes, including files that were skipped. Personal media is
				// counted twice because of its copy. The total is used only for the log line.
				totalSize += fileSize;	
				downloadFile(ofileCopyDialog, sURLBase + sKey, resolveInStorageDir(sKey), fileSize);

				// keep an original copy of personal media files
				if (sKey.contains("/PersonalMedia/")) {
					String sNewKey = sKey.replace("/PersonalMedia/", "/PersonalMediaOrig/");
					// The copy is made from the freshly downloaded local file, not by a second
					// download. copyFile skips it if the target already has the same length.
					DownLoadUtil.copyFile(resolveInStorageDir(sKey), resolveInStorageDir(sNewKey), ofileCopyDialog);
					totalSize += fileSize;
				}
			}
		} catch (Exception e) {
			e.printStackTrace(); 
	        System.out.println(sURLBase + " URL cannot be connected");  
			return false;
		}
		
		// Integer division: 5,000,000 bytes gives 5,000,000 / 1,048,576 = 4 MB in the log.
		long diff = (System.currentTimeMillis() - start) / 1000;
		System.out.println("Total download time = " + diff + " seconds for downloading " + totalSize/(1024*1024) + " MB");
		
		return true;
	}
	
	public boolean downloadFile(ProgressDialog ofileCopyDialog, String sFileName, Long lFileSize) {
		boolean bSuccess = false;
		
		try {
			// Same key-to-URL and key-to-path mapping as downloadFiles. Any exception is turned
			// into a false result.
			downloadFile(ofileCopyDialog, sURLBase+sFileName, resolveInStorageDir(sFileName), lFileSize);
			bSuccess = true;
		} catch(Exception e) {
			e.printStackTrace(); 
		}

		
		return bSuccess;
	}

	private static String resolveInStorageDir(String sRelativePath) throws IOException {
		// Canonical paths resolve ".." segments and symlinks. For example, "/../x" canonicalises
		// outside the base and throws.
		String sBase = new File(externalStorageDir).getCanonicalPath();
		String sTarget = new File(externalStorageDir + sRelativePath).getCanonicalPath();
		// Appending the separator requires the target to lie strictly inside the base, so an empty
		// relative path, which resolves to the base itself, is rejected.
		if (!sTarget.startsWith(sBase + File.separator)) {
			throw new IOException("path outside storage directory: " + sRelativePath);
		}
		// Returns the plain concatenation. The canonical form is used only for the check.
		return externalStorageDir + sRelativePath;
	}

	private boolean downloadFile(ProgressDialog ofileCopyDialog, String sURL, String sFilePath, Long lFileSize) throws IOException {
		boolean bSuccess = true;
		int count;
		
		System.out.println("inside downloadfile for " + sFilePath);
		String sFileName = sFilePath.substring(sFilePath.lastIndexOf("/") + 1);
		File file = new File(sFilePath);
		// A file of the expected length is treated as already downloaded. The dialog still
		// advances by the expected size so that progress stays in step with the byte counts.
		if (file.exists() && lFileSize != null && file.length() == lFileSize) {
			if (ofileCopyDialog != null) {
				ofileCopyDialog.incrementProgressBy(lFileSize.intValue());
			}
		} else {
			// Parent directories are created from the part of the path before the last "/".
			String path = sFilePath.substring(0, sFilePath.lastIndexOf("/"));
			File filepath = new File(path);
			if (filepath.isDirectory() == false) { // check if the path is directory
				filepath.mkdirs();
			}

		    System.out.println("starting download for " + sFileName);
		    
		    // A single 1 MiB buffer is reused for every read of this file.
		    byte data[] = new byte[1024 * 1024];

		    HttpURLConnection oURLConnection = null;
			try {
				URL url = new URL(sURL);
		        oURLConnection = (HttpURLConnection)url.openConnection();
		        
		        System.out.println("sURL " + sURL);
		        
				// FileOutputStream truncates any existing file, so a file with the wrong length is
				// downloaded again in full.
				try (InputStream input = new BufferedInputStream(oURLConnection.getInputStream());
		        		FileOutputStream oFileOutputStream = new FileOutputStream(sFilePath)) {
		        while ((count = input.read(data)) > 0) {
		        	oFileOutputStream.write(data, 0, count);
		        	
		        	bytesDownloaded += count;
		        	if (ofileCopyDialog != null) {
		        		ofileCopyDialog.incrementProgressBy(count);
		        	}
		        }
		        }
			} catch (MalformedURLException e) {
				// ignored; the download is still reported as successful
		    } finally {
		    	// Releases the connection once the transfer ends or a failure leaves the try
		    	// block.
		    	oURLConnection.disconnect();
			}
			
		}
		
		
		// This value stays true. Failures reach the caller as a thrown IOException instead.
		return bSuccess;
	}
    /**
     * Recursively Directory Copy Method
     */
    public static void copyFileOrDirRecursively(String sFrom, String sTo, ProgressDialog ofileCopyDialog) {
    	File file = new File(sFrom);
    	
    	if (!file.exists()) {
    		// A missing source is only logged. listFiles then returns null, so a file copy is
    		// still attempted.
    		System.out.println("file doesn't exist " + sFrom);
    	}
    	
        File[] fileList = new File(sFrom).listFiles();
        
        // listFiles returns null for a regular file, which selects the single-file branch.
        if (fileList == null) { // is a file, then copy it
            copyFile(sFrom, sTo, ofileCopyDialog);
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
                // The child name is appended with "/", so the destination mirrors the source tree.
                copyFileOrDirRecursively(fileList[i].getAbsolutePath(), sTo + "/" + fileList[i].getName(), ofileCopyDialog);
            }
        }
    }
    
    /*
     * copies the file from one path to another
     */
    public static void copyFile(String fromFile, String toFile, ProgressDialog ofileCopyDialog) {
    	File f = new File(toFile);
    	// The copy is skipped when lengths are equal, without comparing contents. Progress is
    	// still advanced by that length.
    	if (f.exists() && f.isFile() && f.length() == new File(fromFile).length()) {
    		if (ofileCopyDialog != null) {
    			ofileCopyDialog.incrementProgressBy((int)f.length());
    		}
    		return;
    	}
    	
    	// toFile must contain "/". Its parent directories are created before the output stream is
    	// opened.
    	String path = toFile.substring(0, toFile.lastIndexOf("/"));
    	File filepath = new File(path);
    	filepath.mkdirs();

		System.out.println("copying to " + toFile);    	
        try (InputStream in = new FileInputStream(fromFile);
             OutputStream out = new FileOutputStream(toFile)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1){
                out.write(buf, 0, len);
            	if (ofileCopyDialog != null) {
            		ofileCopyDialog.incrementProgressBy(len);
            	}
       
            }
        } catch (Exception e) {
            // Errors are logged and not rethrown, so downloadFiles carries on with its next entry.
            Log.e("tag", "Exception in copyFile() of "+toFile);
            Log.e("tag", "Exception in copyFile() "+e.toString());
            e.printStackTrace(); 

        }
    }
	
}
