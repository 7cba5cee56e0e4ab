/*
 * Central helper for an Android app: it decodes, scales, rotates, saves and Base64-encodes images,
 * keeps working files in a private folder on external storage, queues downloads, merges JSON
 * arrays and checks network, input and keyboard state. A single instance is shared through
 * getInstance, and the Context overload must run first because it sets the folder paths that every
 * file helper resolves against. Image loading runs getScaledBitmapFromUri, which calls
 * calculateInSampleSize, then an exact resize, then getImageOrientationFromUri, which reads EXIF
 * and falls back to MediaStore, and finally rotateBitmap. Decoded resource bitmaps and the
 * connectivity manager are cached in fields and reused by later calls.
 */
package com.torvetor.Controllers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.torvetor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose Context is replaced by each getInstance(Context) call, so context-based helpers
 * act on whichever component called last.
 */
public class DataManager {
	
	// ** CONSTANTS
	private static final String TAG = "DataManager";
	// Maximum pixel counts of scaled images
	private static final double IMAGE_MAX_SIZE_HIGH = 1200000;
	private static final double IMAGE_MAX_SIZE_LOW = 800000;
	/**
	 * JPEG quality passed to compress when saveBitmap is asked to reduce the file; 100 is used
	 * otherwise.
	 */
	private static final int JPG_REDUCE_FACTOR = 90;
	/**
	 * Because this is true, both decode paths use RGB_565, which takes 2 bytes per pixel and has
	 * no alpha, whatever the useRGB565 argument says.
	 */
	private static final boolean USE_ONLY_RGB_565 = true;
	/**
	 * Both page prefixes begin with EDITED_FILE_PREFIX, so deleteWorkingFiles removes these page
	 * files along with other edited files.
	 */
	private static final String DOC_PAGE_NAME_PREFIX = "torvetor_doc_";
	private static final String RIP_PAGE_NAME_PREFIX = "torvetor_rip_";
	private static final String EDITED_FILE_PREFIX = "torvetor_";
	/**
	 * Integer divisor for thumbnail sides: 1000x800 becomes 200x160.
	 */
	private static final int THUBNAIL_FACTOR = 5;
	private static final String TEMP_FILE_NAME = "tmp";
	
	// ** STATIC VARIABLES
	private static DataManager instance = null;
	private static String PRIVATE_FOLDER_RELATIVE_PATH = "/torvetor";
	/**
	 * Stays null until the first getInstance(Context) call sets it.
	 */
	public static String PRIVATE_FOLDER_FULL_PATH = null;
	private static String PUBLIC_DOWNLOAD_FOLDER_PATH =null;
	
	// ** VARIABLES
	long mPDFDownloadEnqueue = 0;
	long mStampDownloadEnqueue = 0;
	long mSignatureDownloadEnqueue = 0;
	DownloadManager mDownloadManager = null;
	private Context mContext = null;
	/**
	 * Static and filled from the first Context given to hasNetworkConnectivity, then reused for
	 * every later call.
	 */
	private static ConnectivityManager _connectivityMngr = null;
	
	// Whether the current user's data has been loaded
	private boolean isUserCurrentDataLoaded = false;
	
	// Bitmaps
	Bitmap expiredBitmap = null;
	Bitmap dnoteBackBitmap = null;
	Bitmap unknownBitmap = null;
	Bitmap pdfBitmap = null;
	
	
	
// ********* METHODS **********
	
	/**
	 * SINGLETON IMPLEMENTATION 1/2
	 * This must be the first method to be used in this class to get the instance of it and therefore
	 * is the accessible one.
	 * 
	 * The folder paths are only set when the instance is created
	 * @param c A Context
	 * @return DataManager Instance of it
	 */
	public static DataManager getInstance(Context c) {
		
		// If there isn't a current instance
		if (instance == null) {
			// The folder paths are computed only here, once, so later calls cannot change them.
			instance = new DataManager();
			
			PRIVATE_FOLDER_FULL_PATH = new File(Environment.getExternalStorageDirectory(), "torvetor").getPath();
			PUBLIC_DOWNLOAD_FOLDER_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
		}
		
		// Any time the method is called it updates the context available
		instance.mContext = c;
		
		// Let's return this instance
	    return instance;
	}
	
	/**
	 * SINGLETON IMPLEMENTATION 2/2
	 * This is just another alternative to access the instance of this class
	 * Ideally, getInstance(Context c) must be called first time
	 * @return DataManager Instance of it
	 */
	public static DataManager getInstance() {
		// If there isn't a current instance
		if (instance == null) {
			// Creates the instance without a Context or folder paths, so file and resource helpers
			// need the Context overload to have run first.
			instance = new DataManager();
		}
		// Let's return this instance
	    return instance;
	}
	
	/**
	 * Queues a download with the system DownloadManager and returns its enqueue id, which
	 * identifies the download in later DownloadManager queries.
	 */
	private long downloadFile(String destDir, String destFile, String url){
		File folder = new File(destDir);
        // The local folder is created before enqueuing so the destination directory exists.
        if( !folder.exists() ){
        	folder.mkdirs();
        }
		mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        
		Uri Download_Uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
		// Wi-Fi and mobile data are allowed, and roaming is excluded on the next line.
		request.setAllowedNetworkTypes(
				DownloadManager.Request.NETWORK_WIFI
				| DownloadManager.Request.NETWORK_MOBILE);
		request.setAllowedOverRoaming(false);
		request.setTitle(mContext.getResources().getString(R.string.app_name));
		request.setDescription(mContext.getResources().getString(R.string.app_name) + " file download");
		// destDir is passed as the public directory type and destFile as the subpath beneath it.
		request.setDestinationInExternalPublicDir(destDir, destFile);
		return mDownloadManager.enqueue(request);
	}

	/**
	 * Writes the bitmap to filePath, replacing any existing file, and returns the File.
	 */
	private File saveBitmap(Bitmap bitmap, String filePath, boolean isPNG, boolean reduceFile) throws Exception {
		int reduceFactor = 100;
		if(reduceFile) {
			reduceFactor = JPG_REDUCE_FACTOR;
		}
		File photo = new File(filePath);
		OutputStream stream = new FileOutputStream(photo);
		if(isPNG) {
			// PNG is lossless, so the quality argument has no effect here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		} else {
			bitmap.compress(Bitmap.CompressFormat.JPEG, reduceFactor, stream);
		}
	    stream.close();
		return photo;
	}
	
	public void postFile(File filename,String fieldname) throws IOException{
	}
	
	/**
	 * Decodes a file at its native pixel size without sampling or density scaling; BitmapFactory
	 * returns null when the file cannot be decoded.
	 */
	public Bitmap getBitmapFromPath(String filepath) {
		Bitmap.Config config = android.graphics.Bitmap.Config.ARGB_8888;
		if(USE_ONLY_RGB_565) {
			config = android.graphics.Bitmap.Config.RGB_565;
		}
		boolean inDither = true;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;
		options.inScaled = false;
		options.inDither = inDither;
		return BitmapFactory.decodeFile(filepath, options);
	}
	
	/**
	 * EXIF is read first. A 0 there may only mean no tag, so MediaStore is asked as well. The
	 * result is 0 when the file has no media entry and does not exist.
	 */
	public int getImageOrientationFromUri(Uri uri) {
		String imagePath = getFileFromURI(uri).getAbsolutePath();
		int rotation = getImageOrientationFromPath(imagePath);
		if(rotation == 0) {
			// Try again with a different method
			rotation = getRotationUsingMediaStore(imagePath);
		}
		return rotation;
	}
	
	/**
	 * Reads the ORIENTATION column of the image's MediaStore row and returns 0 when there is no
	 * row or no value.
	 */
	private int getRotationUsingMediaStore(String imagePath) {
		int result = 0;
		// This lookup can insert a new MediaStore row for the file as a side effect.
		Uri imageUri = getImageContentUri(imagePath);
		if(imageUri == null) {
			result = 0;
		} else {
			String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
			Cursor cursor = mContext.getContentResolver().query(imageUri, projection, null, null, null);
			if(cursor != null && cursor.moveToFirst()) {
		        result = cursor.getInt(0);
		    }
			if(cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Finds the MediaStore content URI whose DATA column equals the path; when none matches and
	 * the file exists, it inserts a row and returns the new URI, otherwise null.
	 */
	private Uri getImageContentUri(String imagePath) {
		Uri result = null;
		// Create a projection
	    String[] projection = new String[] {MediaStore.Images.Media._ID }; 
	    // Where the path is in the provided imagePath
	    String imageSelection = MediaStore.Images.Media.DATA+"=? ";
	    // Add imagePath as the selection argument
	    String[] selectionArgs = new String[] { imagePath };
	    // Perform the query
	    Cursor csr = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, imageSelection, selectionArgs, null);
	    if(csr != null && csr.moveToFirst()) {
	    	int id = csr.getInt(0);
	    	// The cursor is closed as soon as the id is read, before the URI is built.
	    	csr.close();
	        result = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));
	    } else {
	    	if(csr != null) {
	    		csr.close();
	    	}
	    	// Add the file to the media library
	    	File imageFile = new File(imagePath);
	    	if(imageFile.exists()) {
	    		ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, imagePath);
				// The inserted row holds only the path, so its orientation column starts without a
				// value.
				result = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	    	}
	    }
	    return result;
	}
	
	public int getImageOrientationFromPath(String path) {
		int result = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
	        // A missing tag defaults to 1, normal orientation, which falls through the switch and
	        // returns 0.
	        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
	        // Only the three pure rotations are mapped; flipped or transposed values also return
	        // 0.
	        switch(orientation) {
	        case ExifInterface.ORIENTATION_ROTATE_90:
	            result = 90;
	        break;
	        case ExifInterface.ORIENTATION_ROTATE_180:
	            result = 180;
	        break;
	        case ExifInterface.ORIENTATION_ROTATE_270:
	        	result = 270;
	        break;
	        }
		} catch (IOException e) {
			// An unreadable file is logged and treated as unrotated.
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Turns a content or file URI into a File; for content URIs the path lookup depends on the
	 * platform level.
	 */
	public File getFileFromURI(Uri uri) {
		File result;
		String filePath = null;
		if("content".equalsIgnoreCase(uri.getScheme())) {
			// The three ranges below 11, 11 to 18, and 19 and up each use their own RealPathUtil
			// method.
			if(Build.VERSION.SDK_INT < 11) {
				filePath = RealPathUtil.getRealPathFromURI_BelowAPI11(mContext, uri);
			} else if (Build.VERSION.SDK_INT < 19) {
				filePath = RealPathUtil.getRealPathFromURI_API11to18(mContext, uri);
			} else {
				filePath = RealPathUtil.getRealPathFromURI_API19(mContext, uri);
			}
		} else if("file".equalsIgnoreCase(uri.getScheme())) {
			filePath = uri.getPath();
		}
		if(filePath != null) {
			result = new File(filePath);
		} else {
			// When no real path was found, the raw URI path is used, for example for other
			// schemes.
			result = new File(uri.getPath());
		}
		return result;
	}
	
	/**
	 * Decodes the image in two passes: a bounds-only pass picks a sample size, then a full decode
	 * is resized so that width times height is close to maxSize. Returns null when the stream
	 * cannot be opened, decoding fails or an IOException occurs.
	 */
	public Bitmap getScaledBitmapFromUri(Uri uri, boolean highScaling, boolean useRGB565) {
		Bitmap b = null;
		double maxSize = IMAGE_MAX_SIZE_LOW;
		if(highScaling) {
			maxSize = IMAGE_MAX_SIZE_HIGH;
		}
		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		if(USE_ONLY_RGB_565 || useRGB565) {
			config = android.graphics.Bitmap.Config.RGB_565;
		}
		boolean inDither = true;
		
		//Decode image size
		ContentResolver cr = mContext.getContentResolver();
		try {
			InputStream in = cr.openInputStream(uri);
			if(in == null) {
				return null;
			}
			BitmapFactory.Options o = new BitmapFactory.Options();
		    // The first pass reads only the dimensions into outWidth and outHeight and allocates
		    // no pixels.
		    o.inJustDecodeBounds = true;
		    BitmapFactory.decodeStream(in, null, o);
		    // The first pass has used up the stream, so a fresh one is opened below for the real
		    // decode.
		    in.close();
		    // Get the scale ratio
		    int scale = calculateInSampleSize(o.outWidth, o.outHeight, maxSize);
		    in = cr.openInputStream(uri);
			// calculateInSampleSize never returns less than 1, so this branch is the one taken.
			if (scale > 0) {
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				o2.inPreferredConfig = config;
				o2.inScaled = false;
				o2.inDither = inDither;
				b = BitmapFactory.decodeStream(in, null, o2);
				if(b == null) {
					in.close();
					return null;
				}
				// Calculate new ratio
				int h = b.getHeight();
				int w = b.getWidth();
				// Keeps the aspect ratio ar while setting newX times newY to maxSize: a 1333x1000
				// decode at 1,200,000 gives ar 1.333, newY about 948.7 and newX about 1264.9, so
				// 1264x948. Images smaller than maxSize are enlarged the same way.
				double ar = (double) w / h;
				double newY = Math.sqrt(maxSize / ar);
				double newX = (newY / h) * w;
				// Scale it to the target pixel count
				Bitmap temp = Bitmap.createScaledBitmap(b, (int) newX, (int) newY, true);
			    // The sampled bitmap is recycled at once so that only the resized copy stays in
			    // memory.
			    b.recycle();
			    b = temp;
			    System.gc();
			} else {
				b = BitmapFactory.decodeStream(in);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		// Rotation runs after resizing, so the pixel count set above stays the same.
		int orientation = getImageOrientationFromUri(uri);
		b = rotateBitmap(b, orientation);
		
		return b;
	}
	
	/**
	 * Finds the largest integer ratio that still keeps at least maxSize pixels. For 4000x3000,
	 * which is 12,000,000 pixels, with maxSize 1,200,000: ratio 3 gives about 1,333,333, still
	 * above the limit, ratio 4 gives 750,000 and stops the loop, and the step back returns 3.
	 */
	private int calculateInSampleSize(int w, int h, double maxSize) {
		int result = 1;
		// Calculate our own ratio based on the desired pixel count
		double elements = w * h;
		double ratio = 1;
		while((elements * (1 / Math.pow(ratio, 2))) > maxSize) {
			ratio++;
		}
		// Stepping back keeps the sampled image at least as large as maxSize, so the exact resize
		// that follows shrinks it rather than enlarging it.
		if(ratio > 1) {
			ratio--;
		}
		result = (int) ratio;
		return result;
	}
	
	/**
	 * Returns b itself when orientation is 0; otherwise it recycles b and returns a rotated copy,
	 * so callers must use only the returned bitmap.
	 */
	Bitmap rotateBitmap(Bitmap b, int orientation) {
		if(orientation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			// With 90 or 270 the copy swaps width and height, and filter true smooths the result.
			Bitmap temp = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
		    b.recycle();
		    b = temp;
		}
		return b;
	}
	
	// Returns the path of a file in the private folder, creating the file if needed
	private String getFilePathByName(String fileName) throws IOException {
		// mkdirs creates any missing parent folders and does nothing when they already exist.
		File folder = new File(PRIVATE_FOLDER_FULL_PATH);
		folder.mkdirs();
		File file = new File(folder, fileName);
		if (!file.exists()) {
			// Creates an empty placeholder file, so the returned path always names an existing
			// file.
			file.createNewFile();
		}
		return file.getPath();
	}
	
	public File getTempFile() throws IOException {
		String fileName = TEMP_FILE_NAME;
		return new File( getFilePathByName(fileName) );
	}
	
	// Full path of the working document page file
	public String getDocFilePath(int id) throws IOException {
		// Resolves the doc prefix plus .jpg inside the private folder, creating an empty file
		// there if none exists.
		String fileName = DOC_PAGE_NAME_PREFIX + ".jpg";
		return getFilePathByName(fileName);
	}
	
	// Full path of the working ripped page file
	public String getRipFilePath(int id) throws IOException {
		// Resolves the rip prefix plus .jpg inside the private folder, creating an empty file
		// there if none exists.
		String fileName = RIP_PAGE_NAME_PREFIX + ".jpg";
		return getFilePathByName(fileName);
	}
	
	// Delete the working files, or every file in the private folder when deleteAll is set
	public void deleteWorkingFiles(boolean deleteAll) {
		File folder = new File(PRIVATE_FOLDER_FULL_PATH);
		File[] files = folder.listFiles();
		// listFiles returns null when the folder is missing or unreadable, so nothing is deleted
		// then.
		if(files == null) {
			return;
		}
		for(File f : files) {
			// Failed deletes are ignored, and a folder that is not empty is not removed.
			if(f.getName().startsWith(EDITED_FILE_PREFIX) || f.getName().equals(TEMP_FILE_NAME) || deleteAll) {
				f.delete();
			}
		}
	}
	
	// Save the bitmap as JPEG to the temp file, overwriting the previous one
	public File saveTempBitmap(Bitmap b) throws Exception {
		// Full-quality JPEG, since reduceFile is false.
		return saveBitmap(b, getFilePathByName(TEMP_FILE_NAME), false, false);
	}
	
	public Bitmap getScaledBitmapFromPath(String path, boolean highScaling, boolean useRGB565) {
		File file = new File(path);
		// Create a file Uri from the present path
		Uri uri = Uri.fromFile(file);
		
		// A file URI lets the content resolver open a plain path, so the same two-pass decode
		// applies.
		return getScaledBitmapFromUri(uri, highScaling, useRGB565);
	}
	
	public Uri RipImageFromUri(int docNumber, Uri uri) throws IOException {
		ContentResolver cr = mContext.getContentResolver();
		InputStream in = cr.openInputStream(uri);
		File ripFile = new File(getRipFilePath(docNumber));
		// Opening the output stream truncates any earlier rip file; the bytes are copied
		// unchanged, with no decoding.
		OutputStream os = new FileOutputStream(ripFile);
		try {
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
			  os.write(buffer, 0, len);
			}
			os.flush();
		} finally {
			os.close();
			in.close();
		}
		return Uri.fromFile(ripFile);
	}
	
	public boolean isStringInArray(String target, String[] stringArray) {
		// The caller's array is sorted in place because binarySearch needs sorted input; matching
		// is case-sensitive.
		Arrays.sort(stringArray);
		return Arrays.binarySearch(stringArray, target) >= 0;
	}
	
	public String getFileExtension(String filepath) {
		// Takes the text after the last dot in lower case: photo.JPG gives jpg, and a name without
		// a dot, such as README, gives readme.
		return filepath.substring(filepath.lastIndexOf(".") + 1, filepath.length()).toLowerCase();
	}
	
	public boolean isFileSuppoted(String filepath) {
		// The allowed extensions come from the R.array.formats resource, so it must list them in
		// lower case to match.
		String[] suppotedFileExtensions = mContext.getResources().getStringArray(R.array.formats);
		return isStringInArray(getFileExtension(filepath),suppotedFileExtensions);
	}
	
	public boolean isFileAnImage(String filepath) {
		String[] supportedImageTypes = new String[]{"jpg","png","gif","jpeg"};
		return isStringInArray(getFileExtension(filepath),supportedImageTypes);
	}
	

	public String fileUriToBase64(Uri uri) throws IOException {
		InputStream iStream = mContext.getContentResolver().openInputStream(uri);
		try {
			// The whole stream is read into memory before encoding, and the DEFAULT flag adds line
			// breaks to the output.
			String base64 = Base64.encodeToString(getByteArrayFromInputStream(iStream), Base64.DEFAULT);
			return base64;
		} finally {
			iStream.close();
		}
	}
	
	/**
	 * Reads in 1024-byte chunks until end of stream and leaves the stream open for the caller to
	 * close.
	 */
	public byte[] getByteArrayFromInputStream(InputStream inputStream) throws IOException {
	    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
	    int bufferSize = 1024;
	    byte[] buffer = new byte[bufferSize];

	    int len = 0;
	    while ((len = inputStream.read(buffer)) != -1) {
	        byteBuffer.write(buffer, 0, len);
	    }
	    
	    byte[] bytesFromInputStream = byteBuffer.toByteArray();
	    
	    return bytesFromInputStream;
	}
	
	/**
	 * Blocks the calling thread until t ends; an interrupt during the wait is logged and the
	 * method returns early.
	 */
	public static void waitForThreadToFinish(Thread t) {
		if(t != null && t.isAlive()) {
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static String bitmapToBase64(Bitmap b, boolean includeHeader) throws UnsupportedEncodingException {
		// A temporary ARGB_8888 copy is encoded, so the caller's bitmap is neither changed nor
		// recycled.
		Bitmap argb8888_bitmap = b.copy(Bitmap.Config.ARGB_8888, false);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		argb8888_bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
		byte[] byteArray = byteArrayOutputStream.toByteArray();
		// This Base64 encoder produces a single line with no line breaks.
		byte[] encodedByteArray = org.apache.commons.codec.binary.Base64.encodeBase64(byteArray);
		String signedDocument = new String(encodedByteArray, "UTF-8");
		// With the header, the text becomes a data URI that can be used directly as a PNG image
		// source.
		if(includeHeader) {
			signedDocument = "data:image/png;base64," + signedDocument;
		}
		argb8888_bitmap.recycle();
		System.gc();
		return signedDocument;
	}
	
	public static Bitmap base64ToBitmap(String base64) {
		// Flag 0 is DEFAULT decoding; the result is null when the bytes are not a decodable image.
		byte[] decodedByte = Base64.decode(base64.getBytes(), 0);
		return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	}
	
	public static boolean isValidEmail(CharSequence target) {
	    if (target == null) {
	        return false;
	    } else {
	        // Returns true only when the whole text matches the platform's email pattern, not just
	        // part of it.
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}
	
	public static boolean isValidUrl(CharSequence target) {
	    if (target == null) {
	        return false;
	    } else {
	        return Patterns.WEB_URL.matcher(target).matches();
	    }
	}
	
	public static Bitmap thumbnailFromBitmap(Bitmap b) {
		// A side shorter than 5 pixels divides to 0, and createScaledBitmap rejects a zero size.
		return Bitmap.createScaledBitmap(b, b.getWidth() / THUBNAIL_FACTOR, b.getHeight() / THUBNAIL_FACTOR, false);
	}
	
	public static void interruptThread(Thread t) {
		// Only sends an interrupt request; the thread stops only if its own code checks for or
		// reacts to the interrupt.
		if(t != null && t.isAlive()) {
			t.interrupt();
		}
	}
	
	public Bitmap getExpiredBitmap() {
		// Decoded once and then shared, so recycling it would break later callers of this getter;
		// the other three getters below work the same way.
		if(expiredBitmap == null) {
			expiredBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.expired);
		}
	    return expiredBitmap;
	}
	
	public Bitmap getDnoteBackBitmap() {
		if(dnoteBackBitmap == null) {
			dnoteBackBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.dnote_back);
		}
		return dnoteBackBitmap;
	}
	
	public Bitmap getPdfBitmap() {
		if(pdfBitmap == null) {
			pdfBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.pdf);
		}
		return pdfBitmap;
	}
	
	public Bitmap getUnknownBitmap() {
		if(unknownBitmap == null) {
			unknownBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.unknown);
		}
		return unknownBitmap;
	}
	
	public void setLanguage(String language_code){
		// Sets both the JVM default locale and the resources of the current Context, so strings
		// loaded afterwards use the new language.
		Locale locale = new Locale(language_code);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// A null display metrics argument keeps the existing metrics.
		mContext.getResources().updateConfiguration(config, null);
	}

	public static JSONArray concatMultipleJsonArrays(JSONArray...arrs) throws JSONException {
	    JSONArray result = new JSONArray(); 
	    // Elements are appended in argument order, and duplicates are kept.
	    for (JSONArray arr : arrs) {
	      for (int i = 0; i < arr.length(); i++) {
	        result.put(arr.get(i));
	      }
	    }
	    return result;
	}

	/**
	 * Every element must be a JSONObject that has key; the first object with a given key value is
	 * kept and later ones are dropped, for example ids a, b plus b, c give a, b, c.
	 */
	public static JSONArray concatMultipleJsonArraysNoRepetition(String key, JSONArray... arrs) throws JSONException {
		JSONArray result = new JSONArray();
		for(JSONArray arr : arrs) {
			for(int i = 0; i < arr.length(); i++) {
				boolean exist = false;
				// Checks each candidate against all kept objects, so the work grows with the
				// square of the total count.
				for(int j = 0; j < result.length(); j++) {
					if(((JSONObject) result.get(j)).getString(key).equals(((JSONObject) arr.get(i)).getString(key))) {
						exist = true;
					}
				}
				if(!exist) {
					result.put(arr.get(i));
				}
			}
		}
		return result;
	}
	
	public String getAbsulutePicUrl (String picUrl) {
		String absolutePicUrl;
		String lowercasePicUrl = picUrl.toLowerCase();
		
		// Host URLs are matched by a case-insensitive substring, while other values count as
		// server-relative paths.
		if (lowercasePicUrl.contains("facebook")) {
			if (lowercasePicUrl.contains("https")) {
				absolutePicUrl = picUrl;
			} else {
				absolutePicUrl = "https:" + picUrl;
			}
		} else {
			// Relative paths are appended directly to the server string resource.
			absolutePicUrl = mContext.getString(R.string.server) + picUrl;
		}
		return absolutePicUrl;
	}
	
	// Hide keyboard completely
	public void hideKeyboard() {
		if(mContext != null && mContext instanceof Activity && !((Activity)mContext).isFinishing()) {
			// Run after a short delay
			Handler h = new Handler(Looper.getMainLooper());
			// Posts to the main looper 200 ms later, and the Activity is checked again when the
			// task runs, because it may be finishing by then.
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(mContext != null && mContext instanceof Activity && !((Activity)mContext).isFinishing()) {
						((Activity)mContext).runOnUiThread(new Runnable(){
							@Override
							public void run() {
								InputMethodManager imm = (InputMethodManager)((Activity) mContext).getSystemService(Activity.INPUT_METHOD_SERVICE);
					        	View v = ((Activity) mContext).getCurrentFocus();
					            // With no focused view, a new unattached View is used so that
					            // there is still a window token to pass.
					            if(v == null) {
					                v = new View(mContext);
					            }
					            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							}
						});
					}
				}
			}, 200);
		}
	}
		
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void hideSystemUI(boolean hide) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// The cast requires the current Context to be an Activity; low profile dims the system
			// bars instead of removing them.
			if (hide) {
				((Activity) mContext).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			} else {
				((Activity) mContext).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
		}
	}

	
	public static boolean hasNetworkConnectivity(Context context) {
		// Create a connectivity manager if we don't have one
		if (_connectivityMngr == null) {
			// The Context is used only the first time, when the manager is created.
			_connectivityMngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		
		NetworkInfo net = null;
		boolean out = false;
		
		// Network status check in order: Wifi, Mobile, Bluetooth, then any active network
		if ( ((net = _connectivityMngr.getNetworkInfo(ConnectivityManager.TYPE_WIFI)) != null) && net.isConnected() ) {
			// Wifi Network connection check first
			Log.d(TAG, "(hasNetworkConnectivity) Wifi network available.");
			out = true;
		}
		else if( ((net = _connectivityMngr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)) != null) && net.isConnected() ) {
			Log.d(TAG, "(hasNetworkConnectivity) Mobile network available.");
			out = true;
		}
		else if( ((net = _connectivityMngr.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH)) != null) && net.isConnected() ) {
			Log.d(TAG, "(hasNetworkConnectivity) Bluetooth network available.");
			out = true;
		}
		else if ( ((net = _connectivityMngr.getActiveNetworkInfo()) != null) && net.isConnected() ) {
			// Otherwise, any active network
			Log.d(TAG, "(hasNetworkConnectivity) Network available: " + net.getTypeName());
			out = true;
		}
		// True as soon as any checked network reports connected, and false when none does.
		return out;
	}
}
