/*
 * Extracts zip archives into a folder through two static variants, and both reject any entry whose
 * canonical path falls outside the target. unpackZip appends entry names directly to the target
 * path and returns a wrapped Throwable on failure or null on success. unZipIt joins names with a
 * separator and returns a name taken from the first entry, or an empty string on IOException. Both
 * clear and then set sUnzipLastException, a static field shared by all callers and read through
 * getLastUnzipException.
 */
package com.evvofen.android.internal.utils;

import android.util.Log;

import com.evvofen.android.internal.theme.ThemeProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress {
	
	private static final String TAG = Decompress.class.getSimpleName();
	
	private static Throwable sUnzipLastException;
	
	/**
	 * aUnzipToPath is prefixed to each entry name without a separator, so it needs a trailing one:
	 * "/t/" plus "a/b.txt" gives "/t/a/b.txt". Any Throwable stops extraction, and entries already
	 * written stay in place.
	 */
	public static Throwable unpackZip(String aZipFile, String aUnzipToPath)
    {       
        InputStream is = null;
        ZipInputStream zis = null;
        ByteArrayOutputStream baos = null;
        FileOutputStream fos = null;
        
        sUnzipLastException = null;
        
        try 
        {
            is = new FileInputStream(aZipFile);
            zis = new ZipInputStream(new BufferedInputStream(is));          
            ZipEntry ze;
            
            dirChecker(aUnzipToPath);
            
            while((ze = zis.getNextEntry()) != null) 
            {
                baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                String filename = ze.getName();
                File outFile = new File(aUnzipToPath + filename);
                // The check runs before any directory or file is created for the entry.
                checkEntryPath(aUnzipToPath, outFile);
                if ( ze.isDirectory() ) {
                    outFile.mkdirs();
                    continue;
                }
                // Parent folders are created here because a file entry can appear without a
                // separate directory entry.
                outFile.getParentFile().mkdirs();
                fos = new FileOutputStream(outFile);
                
               // reading and writing
                while((count = zis.read(buffer)) != -1) 
                {
                    // Each chunk passes through baos and is reset right after, so baos holds at
                    // most one chunk of up to 1024 bytes.
                    baos.write(buffer, 0, count);
                    byte[] bytes = baos.toByteArray();
                    fos.write(bytes);
                    baos.reset();
                }
                
                baos.close();
                baos = null;
                fos.close();
                fos = null;

                zis.closeEntry();
            }
            
            zis.close();
        } 
        catch(Throwable ex)
        {
        	sUnzipLastException = ex;
        	File unzipFile = new File(aUnzipToPath);
        	// The message reports whether the target path exists and its length, not the
        	// archive's.
        	String sizeStr = "File does not exists! ";
        	if ( unzipFile.exists() ) {
        		sizeStr = "File size is=" + unzipFile.length() + ". ";
        	}
            
            String msg = "Unable to unpackZip zip file! " + sizeStr + "File path: " + aUnzipToPath;
            Log.e(TAG, msg, ex);
            return new Throwable(msg, ex);
        }
        finally {
        	Utils.closeStream(baos);
            Utils.closeStream(fos);
            Utils.closeStream(zis);
            Utils.closeStream(is);
        }
        
        return null;
    }

    /**
     * Canonical paths resolve ".." and links, so an entry "../x" under "/data/t/" becomes
     * "/data/x" and is refused. The trailing separator is kept when the caller passed one, so
     * "/data/t/" does not accept "/data/tt/x".
     */
    private static void checkEntryPath(String aBasePath, File aTarget) throws IOException {
        String base = new File(aBasePath).getCanonicalPath();
        if ( (aBasePath.endsWith(File.separator) || aBasePath.endsWith("/")) && !base.endsWith(File.separator) ) {
            base += File.separator;
        }
        if ( !aTarget.getCanonicalPath().startsWith(base) ) {
            throw new IOException("Zip entry is outside of the target dir: " + aTarget.getPath());
        }
    }

    private static void dirChecker(String dir) { 
        File f = new File(dir);

        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }
    
    /**
     * Returns the first entry's name without its last character, so "theme/" becomes "theme". An
     * archive with no entries gives "". Only IOException is caught; other throwables reach the
     * caller.
     */
    public static String unZipIt(String zipFile, String location) {
    	
    	sUnzipLastException = null;
    	
    	byte[] buffer = new byte[1024];
    	boolean firstFileInZip = true;
    	String archiveName = null;
    	ZipInputStream zis = null;
    	
    	try {    
    	    File folder = new File(location);
    	    
    	    if(!folder.exists()) {
    	        folder.mkdir();
    	    }
    	 
    	    zis = new ZipInputStream(new FileInputStream(zipFile));
    	    ZipEntry ze = zis.getNextEntry();
    	     
    	    while(ze != null) {
    	    	
    	    	String fileName = ze.getName();
    	        File newFile = new File(location + File.separator + fileName);
    	        checkEntryPath(location + File.separator, newFile);
    	    	
    	    	if ( firstFileInZip ) {
    	    		archiveName = ze.getName();
    	    		firstFileInZip = false;
    	    	}
    	        if ( !ze.isDirectory() ) {
    	            new File(newFile.getParent()).mkdirs();
    	            FileOutputStream fos = new FileOutputStream(newFile);             
		 
    	            try {
    	            int len;
    	            // Writes only the bytes read each time, and stops when read returns 0 or -1.
    	            while ((len = zis.read(buffer)) > 0) {
    	            	fos.write(buffer, 0, len);
    	            }
		        
    	            } finally {
    	            	fos.close();
    	            }
    	        }
    	        else {
    	        	newFile.mkdirs();
    	        }
    	       
    	        ze = zis.getNextEntry();
    	    }
    	    
    	    zis.closeEntry(); 
    	    zis.close();
	 
        } catch(IOException ex) {
        	sUnzipLastException = ex;
        	
        	// On failure, the tree named by the first entry is deleted. Files from other top-level
        	// entries remain.
        	if ( archiveName != null ) {
        		ThemeProvider.deleteRecursive(new File(location + File.separator + archiveName));
        	}
		   return "";
		} finally {
			Utils.closeStream(zis);
		}
    	
    	
    	if ( archiveName == null ) {
    		return "";
    	}
    	return archiveName.substring(0, archiveName.length()-1);
    }

    
    public static Throwable getLastUnzipException() {
    	return sUnzipLastException;
    }
}
