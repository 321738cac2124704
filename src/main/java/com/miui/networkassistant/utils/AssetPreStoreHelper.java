/*
 * Copies named assets into the app's files directory and returns the copy's absolute path,
 * re-copying when the version recorded in CommonConfig differs from the one passed in or the sizes
 * disagree. Each public entry point passes a fixed asset name and version to the shared copy
 * routine, which hands the open asset stream to streamToFile to write and close.
 */
package com.miui.networkassistant.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.miui.networkassistant.model.CommonConfig;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class AssetPreStoreHelper {
	
	public static String storeZftLib(Context ctx) {
		// Raising a version number passed here triggers one re-copy on the next call, because it
		// then differs from the stored version.
		return storeFileFromAsset(ctx, "p", 40);
	}
	
	public static String storeZftLib2(Context ctx) {
		return storeFileFromAsset(ctx, "p2", 40);
	}
	
	public static String storeTunman(Context ctx) {
		return storeFileFromAsset(ctx, "tunman", 5);
	}
	
	/**
	 * Copies the asset into the app files directory when it is missing, its stored version
	 * differs, or its size differs, and returns the path, or null if anything throws or the copy
	 * fails.
	 */
	private static String storeFileFromAsset(Context ctx, String filename, int fileVersion) {
		try {
			
			File targetFile = new File(ctx.getFilesDir(), filename);
			CommonConfig config = CommonConfig.getInstance(ctx);
			
			AssetManager am = ctx.getAssets();
			InputStream stream = am.open(filename);
			
			if (targetFile.exists()) {
				
				long fileSize = targetFile.length();		
				
				int nowVersion = config.getAssetFileVersion(filename);
				
				if (fileVersion != nowVersion) {
					// 版本号不同,重新拷贝
					
					targetFile.delete();
					
					// The old file is deleted first because streamToFile writes from offset zero
					// through RandomAccessFile without truncating, so a shorter asset would
					// otherwise leave stale bytes at the end.
					if (!streamToFile(stream, targetFile)) {
						return null;
					}
					
					config.setAssetFileVersion(filename, fileVersion);
					
				} else {
				
					// The bytes still available from the freshly opened asset are taken as its
					// full size; a size mismatch re-copies but keeps the stored version.
					int assetSize = stream.available();
					
					if (assetSize != fileSize) {
						// 文件尺寸不同,重新拷贝
						targetFile.delete();
						
						if (!streamToFile(stream, targetFile)) {
							return null;
						}
					} else {
						// Nothing is copied on this path, so the stream is closed here instead of
						// inside streamToFile.
						stream.close();
					}
					
				}
				
			} else {
				
				if (!streamToFile(stream, targetFile)) {
					return null;
				}
				
				config.setAssetFileVersion(filename, fileVersion);
				
			}

			// For example, /data/user/0/pkg/files/p is returned as /data/data/pkg/files/p.
			return targetFile.getAbsolutePath().replace("/data/user/0/", "/data/data/");
		
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}
	
	
	private static boolean streamToFile(InputStream in, File dest) {
		
		boolean result = false;
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(dest, "rw");
			byte[] buf = new byte[1024];
			int len = -1;
			// Copies in 1024-byte chunks until read returns -1; any failure leaves result false
			// and the partly written file in place.
			while ((len = in.read(buf)) != -1) {
				raf.write(buf, 0, len);
			}
			
			result = true;
		}catch (Exception ex) {
			ex.printStackTrace();
		}finally {
			if(raf != null){
				try {
					raf.close();
				} catch (Exception e) {
				}
			}

			try {
				in.close();
			} catch (Exception e) {
			}
		}
		return result;
	}
	
}
