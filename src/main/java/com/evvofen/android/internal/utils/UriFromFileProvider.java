/*
 * Writes an image from a raw resource, a byte array or a Bitmap into an images folder under the
 * app's cache directory. It then returns a content Uri for that file from GingerFileProvider,
 * using the FILE_PROVIDER_DOMAIN authority. Every entry point reaches the six-argument
 * getImageUri, which empties the folder, names a new file through getOutFile, and writes one of
 * three things: a copy of the image drawn over white, the given bitmap, or the raw stream.
 * getUriForWritableFile follows the same folder and naming steps but returns a Uri without
 * creating the file. The static iRandomFileName records the last name handed out across all calls.
 */
package com.evvofen.android.internal.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UriFromFileProvider 
{
	private final static String TAG = UriFromFileProvider.class.getSimpleName();
	
	private static final boolean DBG = false;
	
	/**
	 * Authority passed to GingerFileProvider.getUriForFile. It is public and not final, and each
	 * call reads its current value.
	 */
	public static String FILE_PROVIDER_DOMAIN = "com.evvofen";
	
	private static final String GINGER_TEMP_FILE_NAME = "GingerRandomFile";
	
	private static String iRandomFileName = "";
	
	private static UriFromFileProvider instance = null;

	public static UriFromFileProvider getInstance()
    {
        if(instance == null)
        {
            instance = new UriFromFileProvider();
        }
        return instance;
    }
	
	public Uri getImageUriFromResource(Context context,int resource,String fileType,boolean imageWithBackground) 
	{
		InputStream in = context.getResources().openRawResource(resource);
		try
		{
			return getImageUri(context,in,fileType,imageWithBackground,null);
		}
		finally
		{
			// Closed once getImageUri returns, after any decode, reset and copy have used it.
			Utils.closeStream(in);
		}
	}
	
	public Uri getImageUriFromByteArray(Context inContext, byte[] aData,String s,boolean imageWithBackground)
	{
		// A byte array stream supports reset. The background path relies on this when decoding
		// fails, no bitmap is given, and it falls back to copying the stream.
		InputStream in = new ByteArrayInputStream(aData);
		return getImageUri(inContext,in,s,imageWithBackground,null);
	}
	
	public Uri getImageUriFromBitmap(Context inContext, Bitmap inImage,String type,boolean imageWithBackground)
	{
		return getImageUri(inContext,null,type,imageWithBackground,inImage);
	}
	
	public Uri getImageUriFromBitmap(Context inContext, Bitmap inImage,String type,boolean imageWithBackground,String aName)
	{
		return getImageUri(inContext,null,type,imageWithBackground,inImage,aName);
	}
	
	/**
	 * Empties the images folder and picks a fresh name, but only the name is chosen; no file is
	 * created or written here.
	 */
	public Uri getUriForWritableFile(Context inContext, String type) {
		File cacheDir = prepareCachedFolderForImages(inContext,"images");
		File outFile = getOutFile(inContext,cacheDir,type,GINGER_TEMP_FILE_NAME);
		Uri contentUri = GingerFileProvider.getUriForFile(inContext, FILE_PROVIDER_DOMAIN,outFile);
		return contentUri;

	}

	private Uri getImageUri(Context inContext,InputStream in,String type,boolean imageWithBackground,Bitmap bitmap)
	{
	    return getImageUri(inContext,in,type,imageWithBackground,bitmap,GINGER_TEMP_FILE_NAME);
	}
	
	/**
	 * Precedence: the white-background image when requested and decoding succeeded without
	 * OutOfMemoryError, then the bitmap, then a raw stream copy. The background path decodes from
	 * the stream and ignores the bitmap argument.
	 */
	private Uri getImageUri(Context inContext,InputStream in,String type,boolean imageWithBackground,Bitmap bitmap,String aName)
	{
		File cacheDir = prepareCachedFolderForImages(inContext,"images");
		
		File outFile = getOutFile(inContext,cacheDir,type,aName);
		
		CompressFormat compressType;
		
		if(type.equals("jpg") || type.equals("jpeg"))
		{
			compressType = CompressFormat.JPEG;
		}
		else
		{
			compressType = CompressFormat.PNG;
		}
		
		Bitmap b = null;
		Bitmap imageWithBG = null;
		// Cleared when decoding yields null or runs out of memory, which sends the write below to
		// the bitmap branch or the raw-copy branch.
		boolean usingBitmapsWithoutErrors = true;
		
		if(imageWithBackground)
		{
			try
			{
				b = BitmapFactory.decodeStream(in);
				if(b == null)
				{
					usingBitmapsWithoutErrors = false;
				}
				else
				{
				// The copy has the source's size and config. Erasing it to white and then drawing
				// the source at the origin turns transparent pixels white.
				imageWithBG = Bitmap.createBitmap(b.getWidth(), b.getHeight(), b.getConfig());
				imageWithBG.eraseColor(Color.WHITE);
				Canvas canvas = new Canvas(imageWithBG);
				canvas.drawBitmap(b, 0f, 0f, null);
				}
				
			}
			catch (OutOfMemoryError e) 
			{
					usingBitmapsWithoutErrors = false;
			}
		}
		
		OutputStream out = null;
		
		Uri uri = null;
		try 
		{			
			outFile.createNewFile();
			
			out = new FileOutputStream(outFile);
			
			if(imageWithBackground && usingBitmapsWithoutErrors)
			{
				imageWithBG.compress(compressType,100,out);
				// Both bitmaps are recycled only after compression has finished writing the
				// output.
				b.recycle();
				imageWithBG.recycle();
			}
			else if(bitmap!=null)
			{
				bitmap.compress(compressType,100,out);
			}
			else
			{
				if(imageWithBackground)
				{
					// Decoding consumed the stream, so it is rewound before the copy; for a
					// ByteArrayInputStream with no mark set, reset goes back to offset 0.
					in.reset();
				}
				copyFile(in, out);
			}
			
		} 
		catch (IOException e) 
		{
			// uri is still null at this point, so a failed write returns null.
			return uri;
		}
		finally
		{
			Utils.closeStream(out);
		}
		
		uri = GingerFileProvider.getUriForFile(inContext, FILE_PROVIDER_DOMAIN,outFile);

		return uri;
	}
	
	private File getOutFile(Context aContext,File cacheDir,String type,String aName)
	{
		if(!iRandomFileName.isEmpty())
		{
			File file =  new File(cacheDir,iRandomFileName);
			file.delete();
		}
		
		// The modulo drops leading zeros: a clock ending in ...80042 with type "jpg" gives
		// GingerRandomFile_42.jpg.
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
	
	private File prepareCachedFolderForImages(Context aContext,String type)
	{
		File cacheDir = aContext.getCacheDir();
		
		if(cacheDir == null)
		{
			return null;
		}
		
		File dir = new File(cacheDir,type);
		
		if (!dir.exists())
		{
			dir.mkdirs();
		}
		
		// Existing files are deleted on every call, so a Uri handed out earlier points at a file
		// that is gone once the next image is prepared.
		File[] files = dir.listFiles();
		
		if(files != null)
		{
			for(File f :files)
			{
				f.delete();
			}
		}
		return dir;
	}
	
}
