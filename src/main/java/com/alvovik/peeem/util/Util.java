/*
 * Static helpers used across the app: a string lookup, a connection check, recursive delete,
 * output-path and media-path building, and mapping a file extension to a drawable name. The media
 * paths all go through mediaFile, which places a contact's files in a folder named by its hex pmid
 * under external storage.
 */
package com.alvovik.peeem.util;

import java.io.File;
import java.util.Locale;

import android.content.Context;
import android.os.Environment;

import com.alvovik.peeem.tools.PMTools;

/**
 * Small helpers: strings, connection check, the local media files of a contact.
 */
public class Util {

	public static String getString(int resId, Context context) {
		return context.getString(resId);
	}

	public static boolean checkInternet(Context context) {
		// Always passes true as IsConnectionAvailable's second argument.
		return PMTools.IsConnectionAvailable(context, true);
	}

	public static void DeleteRecursive(File fileOrDirectory) {
		// listFiles returns null for a plain file, which ends the recursion. Children are deleted
		// before their directory, which can only be removed once empty.
		File[] children = fileOrDirectory.listFiles();
		if (children != null) {
			for (File child : children)
				DeleteRecursive(child);
		}
		fileOrDirectory.delete();
	}

	/** Beside srcPath: "<name>_<suffix>.mp4". */
	public static String genDstPath(String srcPath, String suffix) {
		File src = new File(srcPath);
		String name = src.getName();
		// dot > 0 keeps a name that starts with a dot whole. For example, "/a/clip.mov" with
		// "small" gives "/a/clip_small.mp4", and ".hidden" gives ".hidden_small.mp4".
		int dot = name.lastIndexOf('.');
		if (dot > 0)
			name = name.substring(0, dot);
		return new File(src.getParentFile(), name + "_" + suffix + ".mp4").getPath();
	}

	// The same paths as PMImageViewer and PMVideoViewer build: <ext storage>/PeeeM/<pmid hex>/<md5>.<ext>
	public static File getImgFile(String pmidHex, String md5) {
		return mediaFile(pmidHex, md5 + ".jpg");
	}

	public static File getVdoFile(String pmidHex, String md5) {
		return mediaFile(pmidHex, md5 + ".mp4");
	}

	public static File getMeoFile(String pmidHex, String name) {
		return mediaFile(pmidHex, name + ".pmv");
	}

	private static File mediaFile(String pmidHex, String fileName) {
		File dir = new File(Environment.getExternalStorageDirectory() + "/PeeeM/" + pmidHex);
		// Creates the folder on every call, so it exists before the caller writes; the result of
		// mkdirs is ignored.
		dir.mkdirs();
		return new File(dir, fileName);
	}

	/** Name of the file-type drawable for fileName's extension. */
	public static String getPropperFileType(String fileName) {
		String ext = "";
		// A null name or a name without a dot leaves ext empty, which matches nothing and ends as
		// file_type_other. For example, "Photo.JPEG" gives "jpeg", which maps to file_type_image.
		int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
		if (dot >= 0)
			ext = fileName.substring(dot + 1).toLowerCase(Locale.US);
		// matches tests the whole extension, so "jpgx" matches no group.
		if (ext.matches("jpe?g|png|gif|bmp|webp"))
			return "file_type_image";
		if (ext.matches("mp4|mov|3gp|avi|mkv|webm|m4v"))
			return "file_type_video";
		if (ext.matches("mp3|wav|ogg|m4a|aac|amr|flac|caf|pmv"))
			return "file_type_audio";
		if (ext.matches("pdf|txt|rtf|doc|docx|xls|xlsx|ppt|pptx|odt|ods|csv"))
			return "file_type_document";
		return "file_type_other";
	}
}
