/*
 * Writes an image, given as a raw resource, a Bitmap or a byte array, to a TempImages folder on
 * external storage and returns a file Uri for it. Every public entry point funnels into
 * getImageUri, which empties the folder, picks a new name through getOutFile, and then either
 * compresses the bitmap or copies the stream byte for byte. The static iRandomFileName is shared
 * by all callers and holds the name of the last file written, so each call replaces the previous
 * output file.
 */
package com.evvofen.android.internal.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UriFromExternalStorage
{
	private final static String TAG = UriFromExternalStorage.class.getSimpleName();
	
	private static final boolean DBG = false;
	
	private static final String GINGER_TEMP_FILE_NAME = "GingerRandomFile";
	
	/**
	 * Name of the most recent output file. It is empty until the first call, and getOutFile reads
	 * it to delete that file before choosing a new name.
	 */
	private static String iRandomFileName = "";
	
	private static UriFromExternalStorage instance = null;

	/**
	 * Creates the shared instance on the first call and returns the same object afterwards.
	 */
	public static UriFromExternalStorage getInstance()
    {
        if(instance == null)
        {
            instance = new UriFromExternalStorage();
        }
        return instance;
    }
	
	public Uri getImageUriFromResource(Context context,int resource,String fileType) {

		InputStream in = context.getResources().openRawResource(resource);

		try {
			// The resource stream is closed in finally whether the write succeeds, fails or
			// returns null.
			return getImageUri(context,in,fileType,null,GINGER_TEMP_FILE_NAME);
		} finally {
			Utils.closeStream(in);
		}
	}
	
	public Uri getImageUriFromBitmap(Context inContext, Bitmap inImage,String type)
	{
		return getImageUri(inContext,null,type,inImage,GINGER_TEMP_FILE_NAME);
	}
	
	public Uri getImageUriFromByteArray(Context inContext, byte[] aData,String s)
	{
		InputStream in = new ByteArrayInputStream(aData);
		return getImageUri(inContext,in,s,null,GINGER_TEMP_FILE_NAME);
	}
	
	private Uri getImageUri(Context inContext,InputStream in,String type,Bitmap bitmap,String aName)
	{
		File cacheDir = prepareFolderForImages();
		
		File outFile = getOutFile(cacheDir,type,aName);
		
		CompressFormat compressType;
		
		// The match is exact and case-sensitive: "jpg" or "jpeg" selects JPEG, and anything else,
		// including "JPG", is written as PNG. The same type string also becomes the file
		// extension.
		if(type.equals("jpg") || type.equals("jpeg"))
		{
			compressType = CompressFormat.JPEG;
		}
		else
		{
			compressType = CompressFormat.PNG;
		}
		
		OutputStream out = null;
		try {
			outFile.createNewFile();
			out = new FileOutputStream(outFile);
			if(bitmap!=null)
			{
				// Quality 100 is the maximum; PNG is lossless and ignores the quality value.
				bitmap.compress(compressType,100,out);
			}
			else
			{
				copyFile(in, out);
			}
		}
		catch (IOException e) 
		{
			// On any I/O failure the caller gets null instead of an exception, and finally still
			// closes out.
			return null;
		}
		finally
		{
			Utils.closeStream(out);
		}
		return Uri.fromFile(outFile);
	}
	
	private File getOutFile(File cacheDir,String type,String aName)
	{
		if(!iRandomFileName.isEmpty())
		{
			File file =  new File(cacheDir,iRandomFileName);
			
			file.delete();
		}
		
		// The suffix is the clock in milliseconds modulo 10000, so it runs from 0 to 9999. For a
		// clock ending in ...52345 and type "png", the name is GingerRandomFile_2345.png.
		iRandomFileName = aName + "_" + String.valueOf(System.currentTimeMillis()%10000) + "." + type;
		
		File outFile = new File(cacheDir, iRandomFileName);
		
		return outFile;
	}
	
	private void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}
	
	private File prepareFolderForImages()
	{
		String root = Environment.getExternalStorageDirectory().toString();
		
		File myDir = new File(root + "/TempImages");
		
		// An existing folder is emptied on every call, so a file returned by an earlier call is
		// removed here before the new one is written.
		if (myDir.isDirectory() && myDir.exists())
		{
			String[] children = myDir.list();
			
			for (int i = 0; i < children.length; i++)
			{
			    new File(myDir, children[i]).delete();
			}
	    } 
		else
		{
	    	myDir.mkdirs();
	    }
		
		return myDir;
	}
	
}
