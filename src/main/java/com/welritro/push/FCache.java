/*
 * Resolves a directory for downloaded files under a "MISC" root and builds a view intent for a
 * downloaded file. External storage is used when it is mounted; otherwise the app's cache
 * directory is used. getSavePath delegates to getCachePath, which picks the base and passes the
 * folder to createFolder to make sure it exists as a directory. Failures return "" instead of
 * throwing, so callers should check for an empty path.
 */
package com.welritro.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class FCache 
{
	/**
	 * Public, mutable and static: getSavePath reads it on each call, so reassigning it changes the
	 * subfolder used by later calls.
	 */
	public static String DIR_DOWNLOADS = "downloads";
	private static String DIR_ROOT = "MISC";
	
	public static final String getSavePath(Context c) 
	{
		return getCachePath(c, DIR_DOWNLOADS);
	}
	 
	 /**
	  * Returns the absolute path with a trailing "/", or "" if anything throws or the folder can't
	  * be made. A plain file already at this path is deleted so a directory can be created in its
	  * place.
	  */
	 private static final String createFolder(File folder) 
	 {
		 String cPath = "";
		 try 
		 {
			 if (folder.exists()) 
			 {
				 if (folder.isDirectory()) 
				 {
					 return folder.getAbsolutePath() + "/";
				 }
				 else { folder.delete(); }
			 }
			 folder.mkdirs();
			 if (folder.isDirectory()) { cPath = folder.getAbsolutePath() + "/"; }
		 } 
		 catch (Exception e){}
		 return cPath;
	}
	 	 
	 /**
	  * Example: with external storage mounted and dirType "downloads", the folder is the external
	  * root plus "MISC/downloads" and the result ends in "/". Any exception, such as a null
	  * context on the cache-dir path, yields "".
	  */
	 public static String getCachePath(Context c , String dirType) 
	 {
		 String cPath = "";
		 File folder;
		 try{
			 if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				    folder = new File(Environment.getExternalStorageDirectory(), DIR_ROOT + "/" + dirType);
				} else {
					folder = new File(c.getCacheDir().getAbsolutePath(), DIR_ROOT + "/" + dirType);
				}
				cPath = createFolder(folder);
			} catch (Exception e) {
		}
		return cPath;
	}
	
	/**
	 * Matches cType case-insensitively. An unrecognised cType leaves the action unset and the type
	 * "", and a null cType throws.
	 */
	public static Intent getDownloadActionIntent(String file, String cType) {
		Intent i = new Intent();
		String type = "";
		if(cType.equalsIgnoreCase("Music")){
			i.setAction(android.content.Intent.ACTION_VIEW);
			type = "audio/*";
		}else if(cType.equalsIgnoreCase("Video")){
			i.setAction(android.content.Intent.ACTION_VIEW);
			type = "video/*";
		}else if(cType.equalsIgnoreCase("Wallpaper")){
			i.setAction(android.content.Intent.ACTION_VIEW);
			type = "image/*";
		}else if(cType.equalsIgnoreCase("Animation")){
			i.setAction(android.content.Intent.ACTION_VIEW);
			type = "image/*";
		} else if(cType.equalsIgnoreCase("App")){
			i.setAction(android.content.Intent.ACTION_VIEW);
			type = "application/vnd.android.package-archive";
		} else if(cType.equalsIgnoreCase("Game")) {
			i.setAction(android.content.Intent.ACTION_VIEW);
			type = "application/vnd.android.package-archive";
		}
		File f = new File(file);
		i.setDataAndType(Uri.fromFile(f), type);
		return i;
	}
}
