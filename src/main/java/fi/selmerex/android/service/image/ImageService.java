/*
 * Downloads images by URL into a local directory, optionally redraws or scales them, and posts the
 * decoded bitmaps to ImageViews through a main-thread Handler; one instance is made by init and
 * fetched with getInstance. setImage registers a weak view reference under its URL in mappedViews
 * and queues the request on priorityStack if the file must be fetched, else on taskStack.
 * nextTask, on the assign pool, sends priority requests to the download pool and assigns the
 * others from disk. The loading list keeps each URL to one fetch at a time, and a view is set only
 * while its tag still names that URL.
 */
package fi.selmerex.android.service.image;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import fi.selmerex.android.service.QvikService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;

public class ImageService extends QvikService {

	private static final String TAG = "ImageService";
	/**
	 * Scale 1 means the full-size file in the image directory itself; a larger scale is compared
	 * against pixel dimensions as a target longest side, and its files live in a subdirectory
	 * named after the number.
	 */
	public static final int DEFAULT_SCALE = 1;

	/**
	 * Set once by init; getInstance throws until then, and a second init throws.
	 */
	private static ImageService instance;

	/**
	 * Null unless useImageCache(true) was called; getBitmap neither reads nor stores cached
	 * bitmaps while it is null.
	 */
	private ImageCache cache;

	/**
	 * Requests whose image still has to be downloaded. They are taken from
	 * here first when a new task is started.
	 */
	private volatile Stack<ImageInformation> priorityStack = new Stack<ImageInformation>();
	/**
	 * Requests whose image is already available or being loaded, waiting to be
	 * set to their ImageViews.
	 */
	private volatile Stack<ImageInformation> taskStack = new Stack<ImageInformation>();

	/**
	 * URL to the views waiting for it. The whole entry is removed when the image is assigned, so
	 * views registered after that start a new list.
	 */
	private volatile Map<String, List<WeakReference<ImageView>>> mappedViews = Collections.synchronizedMap(new HashMap<String, List<WeakReference<ImageView>>>());
	/**
	 * URLs whose fetch has started and not yet finished or failed. It is guarded by synchronizing
	 * on the list itself, and downloadReady clears a URL from it.
	 */
	private volatile List<String> loading = new ArrayList<String>();
	/**
	 * Bitmaps for views and results for ImageServiceListener are posted here so they run on the
	 * main thread.
	 */
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Pools
	 */
	private final ExecutorService downloadPool;
	/**
	 * downloadPool runs DownloadRunnable fetches; assignPool runs the queueing and nextTask steps,
	 * which also decode bitmaps from disk.
	 */
	private final ExecutorService assignPool;

	private File directory;
	
	/**
	 * Used with handlers in synchronous mode, so each get blocks the calling download thread while
	 * the response callbacks run.
	 */
	private final SyncHttpClient web;

	private ImageService(File imageDirectory, int downloadThreads, int assignThreads, SyncHttpClient web){
		super(TAG);
		downloadPool = Executors.newFixedThreadPool(downloadThreads);
		assignPool = Executors.newFixedThreadPool(assignThreads);
		directory = imageDirectory;
		// Creates the directory and any parents; the scale subdirectories are made later, on
		// demand, by getImageFile.
		directory.mkdirs();
		if(web == null)
			this.web = new SyncHttpClient();
		else
			this.web = web;
	}
	
	public static ImageService getInstance(){
		if(instance == null)
			throw new IllegalStateException("ImageService has not been initialized!");
		return instance;
	}

	/**
	 * The thread count is split evenly: 5 gives 2 download and 2 assign threads, and 1 gives 0 and
	 * 0, which the main init raises to 1 each.
	 */
	public static void init(File imageDirectory, int threads) {
		init(imageDirectory, threads/2, threads/2);
	}
	
	public static void init(File imageDirectory, int downloadThreads, int assignThreads) {
		init(imageDirectory, downloadThreads, assignThreads, null);
	}
	
	public static void init(File imageDirectory, int downloadThreads, int assignThreads, SyncHttpClient web) {

		// Counts below 1 are raised to 1 so each pool has at least one thread.
		if (downloadThreads < 1)
			downloadThreads = 1;
		if (assignThreads < 1)
			assignThreads = 1;

		// Checked before construction, so a second call fails before creating pools or
		// directories.
		if (instance != null)
			throw new IllegalStateException("ImageService is already initialized");

		instance = new ImageService(imageDirectory, downloadThreads, assignThreads, web);

	}

	/**
	 * Turning it off only drops this service's reference; the shared ImageCache instance is left
	 * as it is.
	 */
	public void useImageCache(boolean use) {
		if (use)
			cache = ImageCache.getInstance();
		else
			cache = null;
	}	

	/**
	 * The argument goes through getImageFileName first, so a URL maps to its hashed file name at
	 * full scale.
	 */
	public File getImageFile(String fileName){
		return getImageFile(getImageFileName(fileName), DEFAULT_SCALE);
	}
	
	/**
	 * The name must already be hashed or absolute. An absolute path is used as is and ignores
	 * scale; scale 1 or below resolves in the image directory; a larger scale, e.g. 3, resolves in
	 * subdirectory "3", created here if missing.
	 */
	public File getImageFile(String fileName, int scale){
		File imageFile;
		if(fileName.startsWith("/"))
			imageFile = new File(fileName);
		else if(scale > DEFAULT_SCALE){
			File sizeDir = new File(directory.getAbsolutePath() + File.separatorChar + scale);
			sizeDir.mkdir();
			imageFile = new File(sizeDir, fileName);
		}
		else
			imageFile = new File(directory, fileName);
		return imageFile;
	}
	
	/**
	 * Fetches at full size, makes the scaled copy and hands its bitmap to the listener on the main
	 * thread; on failure the listener gets a null bitmap. If the URL is already being fetched, the
	 * inner loadImage returns without calling back, so this listener is not called.
	 */
	public void loadImage(final String url, final int scale, final int defResource, final ImageServiceListener listener){
		ImageLoadListener loadListener = new ImageLoadListener() {			
			@Override
			public void onSuccess(File file) {
				imageReady(file, url, getImageFileName(url), scale, null);
				File imageFile = getImageFile(getImageFileName(url), scale);
				// With scale above 1 this reads the copy imageReady has just written; at scale 1
				// it is the downloaded file.
				final Bitmap bm = getBitmap(imageFile);
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.imageReady(url, bm, defResource);						
					}
				});
				nextTask();				
			}
			
			@Override
			public void onProgress(float progress) { }
			
			@Override
			public void onFail(int code) {
				// Clearing the URL from loading lets later requests try it again.
				downloadReady(url);
				uiHandler.post(new Runnable() {					
					@Override
					public void run() {
						listener.imageReady(url, null, defResource);						
					}
				});
				nextTask();
			}
		};
		loadImage(url, getImageFileName(url), scale, loadListener);
	}
	
	public void loadImage(String url, ImageLoadListener loadListener){
		loadImage(url, getImageFileName(url), loadListener);
	}

	public void loadImage(String url, String fileName, ImageLoadListener loadListener){
		loadImage(url, fileName, DEFAULT_SCALE, loadListener);
	}
	
	/**
	 * Calls onFail(400) for an empty URL or name, and onSuccess at once if the full-size file
	 * already exists. Otherwise it marks the URL as loading and blocks on the GET, whose handler
	 * accepts only jpg, png and jpeg content types. Removing the URL from loading is left to the
	 * listener, through imageReady or downloadReady.
	 */
	public void loadImage(final String url, String fileName, final int scale, final ImageLoadListener loadListener) {
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName)) {
			logMessage("loadImage: Image url or file name empty", LogLevel.e);
			loadListener.onFail(400);
			return;
		}
		if (hasImage(fileName)) {
			loadListener.onSuccess(getImageFile(fileName, DEFAULT_SCALE));
			return;
		}
		// Check and add happen under one lock, so two threads cannot both start the same URL; the
		// second returns without calling its listener.
		synchronized (loading) {
			if (loading.contains(url)) {
				logMessage("Already loading url[" + url + "]", LogLevel.w);
				return;
			}
			loading.add(url);
		}
		logMessage("Load: " + url, LogLevel.d);
		// Downloads always go to the full-scale file; scaled copies are derived from it
		// afterwards.
		final File file = getImageFile(fileName, DEFAULT_SCALE);
		String[] allowedContentTypes = new String[] { "image/jpg", "image/png", "image/jpeg" };
		BinaryHttpResponseHandler request = new BinaryHttpResponseHandler(allowedContentTypes) {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
				loadListener.onFail(statusCode);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
				try {
					OutputStream f = new FileOutputStream(file);
					try {
						f.write(binaryData);
					} finally {
						f.close();
					}
				} catch (FileNotFoundException e) {
					logMessage("Fail not found", LogLevel.e, e);
				} catch (IOException e) {
					// A partly written file would count as present, so it goes and the load fails.
					logMessage("Write error", LogLevel.e);
					file.delete();
					loadListener.onFail(statusCode);
					return;
				}
				loadListener.onSuccess(file);
			}
			
			@Override
            public void onProgress(long bytesWritten, long totalSize) {
				super.onProgress(bytesWritten, totalSize);
				// Fraction of the body received, e.g. 25000 of 100000 bytes gives 0.25.
				float progress = (float)bytesWritten/(float)totalSize;
				loadListener.onProgress(progress);
			}
		};
		// Synchronous mode runs the handler callbacks on the calling thread, so the listener runs
		// on the download thread before get returns.
		request.setUseSynchronousMode(true);
		web.get(url, request);
	}

	/**
	 * Runs after a successful write: redraw first, so the scaled copy includes the drawing, then
	 * scale, then release the URL from loading.
	 */
	private void imageReady(File file, String url, String fileName, int scale, CustomDrawInterface drawInterface) {
		if(drawInterface != null)
			modifyImage(file, drawInterface);
		// Scaling reads the downloaded original and writes the copy to the scale subdirectory under
		// the original's name, where lookups of fileName go. The original file is kept.
		if (scale > DEFAULT_SCALE)
			scaleImageDown(file, null, scale);
		// Released only after the files are written, so tasks waiting in taskStack then read a
		// finished scaled copy.
		downloadReady(url);
		logMessage("Image [" + url + "] file [" + fileName + "] download complete", LogLevel.i);
	}
	
	/**
	 * Decodes the file, passes it through ImageServiceDrawer.draw and overwrites the same file as
	 * a full-quality PNG, whatever its earlier format.
	 */
	private void modifyImage(File original, CustomDrawInterface drawInterface){
		logMessage("Modifying downloaded image: " + original.getAbsolutePath(), LogLevel.d);
		Bitmap originalBitmap = BitmapFactory.decodeFile(original.getAbsolutePath());
		Bitmap modifiedBitmap = ImageServiceDrawer.draw(originalBitmap, drawInterface);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(original);
			modifiedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (FileNotFoundException e) {
			logMessage("Could not modify image, file not found.", e);
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				logMessage("Could not close FileOutputStream", e);
			}
		}
	}
	
	public File scaleImageDown(File original, String url, int scale) {
		return scaleImageDown(original, url, scale, false, Bitmap.CompressFormat.PNG, 100);
	}
	
	public File scaleImageDown(File original, String url, int scale, boolean createOptimal) {
		return scaleImageDown(original, url, scale, createOptimal, Bitmap.CompressFormat.PNG, 100);
	}
	
	/**
	 * Writes to a temp file with a random name in the scale directory and renames it to the hash
	 * of url when given, else to the original's own name. The returned file always uses the
	 * original's name.
	 */
	public File scaleImageDown(File original, String url, int scale, boolean createOptimal, Bitmap.CompressFormat compressFormat, int quality) {
		File scaled = null;
		FileOutputStream out = null;
		try {
			scaled = getImageFile("temp_" + UUID.randomUUID(), scale);
			out = new FileOutputStream(scaled);
			Bitmap bm;
			if(createOptimal)
				bm = createHighQualityScaledBitmapFromOriginal(original.getAbsolutePath(), scale);
			else
				bm = createScaledBitmapFromOriginal(original.getAbsolutePath(), scale);
			if (bm != null && out != null)
				bm.compress(compressFormat, quality, out);
			boolean success;
			if (url != null)
				success = scaled.renameTo(getImageFile(getImageFileName(url), scale));
			else
				success = scaled.renameTo(getImageFile(original.getName(), scale));
			if (!success)
                logMessage("Could not rename the file", LogLevel.w);
		} catch (FileNotFoundException e) {
			logMessage("Could not find file to scale", LogLevel.w, e);
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				logMessage("Could not close FileOutputStream", LogLevel.w, e);
			}
		}
		logMessage("[" + scaled.getAbsolutePath() + "] scaled");
		return getImageFile(original.getName(), scale);
	}

	private Bitmap createHighQualityScaledBitmapFromOriginal(String original, int scale) {
		// The argument is an absolute path, so getImageFile returns it unchanged.
		String originPath = getImageFile(original, DEFAULT_SCALE).getAbsolutePath();
		logMessage("Scaling down: " + originPath);
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(originPath, opt);

		double scaleSize = 1.0d;
		// Images already within scale keep factor 1.0 and are not enlarged.
		if (opt.outWidth > opt.outHeight && opt.outWidth > scale)
			scaleSize = (double) scale / opt.outWidth;
		else if (opt.outHeight > scale)
			scaleSize = (double) scale / opt.outHeight;

		int scaledWidth = (int) (opt.outWidth * scaleSize);
		int scaledHeight = (int) (opt.outHeight * scaleSize);
		int inSampleSize = 1;
		if (opt.outHeight > scale * 2 || opt.outWidth > scale * 2) {
			// Dividing by log(0.5) negates log2, so this is 2^round(log2(longer side /
			// (2*scale))). Example: 4000x3000 with scale 500 gives a 500x375 target and a sample
			// of 4, so 1000x750 is decoded and then filtered down.
			inSampleSize = (int) Math.pow( 2d, (int)Math.round( Math.log( (double) (scale*2 ) / (double)Math.max( opt.outHeight, opt.outWidth ) ) / Math.log( 0.5d ) ) );
		}
		opt = new BitmapFactory.Options();
		opt.inSampleSize = inSampleSize;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bm = BitmapFactory.decodeFile(originPath, opt);
		Bitmap scaledBm = Bitmap.createScaledBitmap(bm, scaledWidth, scaledHeight, true);
		// Rotation is read from the original file, as the decoded bitmap carries no Exif data, and
		// is applied after scaling, to the smaller bitmap.
		int rotation = getExifRotation(new File(originPath));
		if (rotation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			bm = Bitmap.createBitmap(scaledBm, 0, 0, scaledBm.getWidth(), scaledBm.getHeight(), matrix, true);
		} else {
			bm = scaledBm;
		}
		
		return bm;
	}
	
	/**
	 * Power-of-two sampling only, so the longer side lands near scale rather than on it. Example:
	 * longer side 1000 and scale 400 give 2^round(log2(2.5)) = 2, so 500 pixels are decoded; with
	 * 1600 the sample is 4 and the result exactly 400.
	 */
	private Bitmap createScaledBitmapFromOriginal(String original, int scale) {
		String originPath = getImageFile(original, DEFAULT_SCALE).getAbsolutePath();
		logMessage("Scaling down: " + originPath);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(originPath, opt);
		int inSampleSize = 1;
		if (opt.outHeight > scale || opt.outWidth > scale) {
			inSampleSize = (int) Math.pow( 2d, (int)Math.round( Math.log( (double)scale / (double)Math.max( opt.outHeight, opt.outWidth ) ) / Math.log( 0.5d ) ) );
		}
		opt = new BitmapFactory.Options();
		opt.inSampleSize = inSampleSize;
		Bitmap bm = BitmapFactory.decodeFile(originPath, opt);
		int rotation = getExifRotation(new File(originPath));
		if (rotation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(rotation);
			bm = Bitmap
					.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
		}
		return bm;
	}

	public Bitmap getBitmap(File bitmapLocation) {
		return getBitmap(bitmapLocation, null);
	}
	/**
	 * Returns null for a null, missing or unreadable file or a failed decode. A decoded bitmap is
	 * rotated by its Exif orientation and, when image information is given and a cache is set,
	 * stored under "url scale".
	 */
	public Bitmap getBitmap(File bitmapLocation, ImageInformation imageInformation) {
		if (bitmapLocation == null || !bitmapLocation.canRead()) {
			if (bitmapLocation != null)
				logMessage("Can't read location[" + bitmapLocation.getAbsolutePath() + "]",
						LogLevel.w);
			else
				logMessage("Can't read location[null]", LogLevel.w);
			return null;
		}
		Bitmap bm = null;
		// The cache is only consulted when image information is passed, because entries are keyed
		// by URL and scale.
		if (imageInformation != null && cache != null)
			bm = cache.getImage(imageInformation.url + " " + imageInformation.scale);
		if (bm == null) {
			try {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				bm = BitmapFactory.decodeFile(bitmapLocation.getAbsolutePath(), opt);
				int rotation = getExifRotation(bitmapLocation);
				if (rotation != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotation);
					bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
				}
			} catch (OutOfMemoryError e) {
				logMessage("Running out of memory", LogLevel.w);
				// The error is logged and the method returns whatever bm holds, which is null if
				// decoding itself ran out of memory.
				System.gc();
			}
		}
		if (bm == null)
			logMessage("Bitmap [" + bitmapLocation.getName() + "] could not be made", LogLevel.w);
		else if (imageInformation != null && cache != null)
			cache.addImage(imageInformation.url + " " + imageInformation.scale, bm);
		return bm;
	}
	
	/**
	 * Empty input gives null and a path starting with "/" is kept as is; anything else becomes its
	 * String hashCode in decimal, possibly negative, so the same URL always maps to the same file
	 * name.
	 */
	public String getImageFileName(String fileName) {
		if (TextUtils.isEmpty(fileName))
			return null;
		if(!fileName.startsWith("/"))
			return "" + fileName.hashCode();
		return fileName;
	}

	public void setImage(final String url, ImageView imageView, int defImage) {
		setImage(url, getImageFileName(url), imageView, DEFAULT_SCALE, defImage, null, null);
	}
	
	public void setImage(final String url, ImageView imageView, int scale, int defImage) {
		setImage(url, getImageFileName(url), imageView, scale, defImage, null, null);
	}
	
	public void setImage(final String url, ImageView imageView, int scale, int defImage, Animation animation) {
		setImage(url, getImageFileName(url), imageView, scale, defImage, null, animation);
	}

	public void setImage(final String url, ImageView imageView, int scale, int defImage, CustomDrawInterface drawInterface, Animation animation) {
		setImage(url, getImageFileName(url), imageView, scale, defImage, drawInterface, animation);
	}
	
	public void setImage(final String url, String fileName, ImageView imageView, int scale, int defImage, CustomDrawInterface drawInterface, Animation enterAnimation) {
		setImage(url, fileName, imageView, scale, defImage, drawInterface, enterAnimation, null);
	}

	/**
	 * Returns at once if the view's tag already names url, so binding the same URL again queues
	 * nothing. Otherwise it stops animation, shows defImage and retags the view before queueing,
	 * so with an empty url or name the view keeps the placeholder. defImage doubles as the tag key
	 * that assignImage checks later.
	 */
	public void setImage(final String url, String fileName, ImageView imageView, int scale, int defImage, CustomDrawInterface drawInterface, Animation enterAnimation, Animation exitAnimation) {
		if (imageView == null) {
			logMessage("ImageView empty");
			return;
		}
		String oldUrl = (String) imageView.getTag(defImage);
		if(oldUrl != null && oldUrl.equals(url)){
			logMessage("Same image already queued: " + oldUrl);
			return;
		}
		imageView.clearAnimation();
		imageView.setImageResource(defImage);
		imageView.setTag(defImage, url);
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName)) {
			if (TextUtils.isEmpty(url))
				logMessage("url empty");
			if (TextUtils.isEmpty(fileName))
				logMessage("fileName empty");
			return;
		}
		ImageInformation imageInfo = new ImageInformation(url, fileName, scale, 
				defImage, enterAnimation, exitAnimation, drawInterface);
		WeakReference<ImageView> weakImage = new WeakReference<ImageView>(imageView);
		setImage(imageInfo, weakImage);

	}

	private void setImage(final ImageInformation imageInfo, final WeakReference<ImageView> weakImage){
		assignPool.execute(new Runnable() {
			@Override
			public void run() {
				// The views are registered before the task is queued, so whichever path finishes
				// the load finds them in mappedViews.
				synchronized (mappedViews) {
					addViewToMap(imageInfo.url, weakImage);
				}
				boolean isLoading = false;
				synchronized (loading) {
					isLoading = loading.contains(imageInfo.url);
				}
				// A present file at the requested scale or a fetch already running means no new
				// download is needed, so the request only waits for assignment.
				if (isLoading || hasImage(imageInfo.fileName, imageInfo.scale)) {
					synchronized (taskStack) {
						logMessage("pushing task[" + imageInfo.url + "]");
						taskStack.push(imageInfo);
					}
				} else {
					synchronized (priorityStack) {
						logMessage("pushing priority task[" + imageInfo.url + "]");
						priorityStack.push(imageInfo);
					}
				}
				nextTask();
			}
		});		
	}
	
	/**
	 * Callers hold the mappedViews lock, so the get, add and put act as one step per URL.
	 */
	private void addViewToMap(String url, WeakReference<ImageView> weakView){
		List<WeakReference<ImageView>> viewList = mappedViews.get(url);
		if (viewList == null)
			viewList = new ArrayList<WeakReference<ImageView>>();
		viewList.add(weakView);
		mappedViews.put(url, viewList);
	}
	
	private void downloadReady(String url) {
		synchronized (loading) {
			loading.remove(url);
		}
	}

	/**
	 * Each run handles at most one request, priority first. A priority request is handed to the
	 * download pool; a plain one is assigned to every registered view and the method schedules
	 * itself again, so the chain drains taskStack until it is empty or meets a URL still loading.
	 */
	private void nextTask() {
		assignPool.execute(new Runnable() {
			
			@Override
			public void run() {
				ImageInformation task = null;
				synchronized (priorityStack) {
					if (!priorityStack.isEmpty()) {
						task = priorityStack.pop();
						logMessage("poping priority[" + task.url + "]");
					}
				}
				if (task != null){
					synchronized (loading) {
						if(loading.contains(task.url)){
							// Already downloading, so it only needs to be assigned later
							synchronized (taskStack) {
								taskStack.push(task);
							}
							return;
						}
					}
					// The URL is marked loading by loadImage on the download thread, not here.
					downloadPool.execute(new DownloadRunnable(task));
					return;
				}
				synchronized (taskStack) {
					if (taskStack.isEmpty()) {
						logMessage("TaskStack empty");
						return;
					}
					task = taskStack.pop();
					logMessage("poping task[" + task.url + "]");
				}
				synchronized (loading) {
					// A task whose URL is still loading goes back on top of the stack and the
					// chain stops; the download's own nextTask resumes it.
					if (loading.contains(task.url)) {
						synchronized(taskStack){
							taskStack.add(task);
						}
						logMessage("loading not finished");
						return;
					}
				}
				List<WeakReference<ImageView>> viewList = Collections.emptyList();
				synchronized (mappedViews) {
					if (mappedViews.containsKey(task.url)) {
						viewList = mappedViews.remove(task.url);
					}
				}
				for (WeakReference<ImageView> weakView : viewList) {
					ImageView imageView = null; 
					if(weakView != null)
						imageView = weakView.get();
					else
						logMessage("ImageView reference dropped");
					if(imageView == null)
						logMessage("ImageView reference expired");
					// A collected view arrives as null, and assignImage only logs and skips it.
					assignImage(imageView, task);
				}
				nextTask();
			}
		});
	}
	
	/**
	 * Runs on a download thread. On success the views waiting on the URL are taken out of
	 * mappedViews and assigned at the request's scale; on failure they stay registered and only
	 * the loading mark is cleared.
	 */
	private void imageLoadTask(final ImageInformation imageInfo) {
		loadImage(imageInfo.url, imageInfo.fileName, imageInfo.scale, new ImageLoadListener() {			
			@Override
			public void onSuccess(File imageFile) {
				imageReady(imageFile, imageInfo.url, imageInfo.fileName, imageInfo.scale, imageInfo.drawInterface);
				List<WeakReference<ImageView>> viewList = Collections.emptyList();
				synchronized (mappedViews) {
					if (mappedViews.containsKey(imageInfo.url))
						viewList = mappedViews.remove(imageInfo.url);
				}
				for (WeakReference<ImageView> imageRef : viewList) {
					if(imageRef != null)
						assignImage(imageRef.get(), imageInfo);
					else
						logMessage("["+imageInfo.url+"] no weak image");
				}
				nextTask();
			}
			
			@Override
			public void onProgress(float progress) {}
			
			@Override
			public void onFail(int code) {
				logMessage("["+code+"]Download failed: " + imageInfo.url, LogLevel.w);
				downloadReady(imageInfo.url);
				nextTask();
			}
		});
	}
	
	/**
	 * Decodes on the pool thread and touches the view only on the main thread. By then the view
	 * may be bound to another URL, so its tag under defResource is checked again and a stale
	 * bitmap is dropped; with an exit animation the bitmap is set when that ends, through
	 * OnAnimationEnd.
	 */
	private void assignImage(final ImageView imageView, final ImageInformation imageInfo) {
		final File file = getImageFile(imageInfo.fileName, imageInfo.scale);
		if (imageView == null || file == null) {
			if (imageView == null)
				logMessage("ImageView null");
			if (file == null)
				logMessage("Image File [" + imageInfo.fileName + "] null");
			return;
		}
		final Bitmap image = getBitmap(file, imageInfo);
		if (image == null) {
			logMessage("Image [" + imageInfo.url + "] was null ["+imageInfo.fileName+"]");
			return;
		}
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				String oldImageUrl = (String) imageView.getTag(imageInfo.defResource);
				if (oldImageUrl != null && oldImageUrl.equals(imageInfo.url)) {
					if (imageInfo.exitAnimation != null) {
						imageInfo.exitAnimation.setAnimationListener(new OnAnimationEnd(image, imageView, imageInfo));
						imageView.startAnimation(imageInfo.exitAnimation);
					} else {
						imageView.setImageBitmap(image);
						if(imageInfo.enterAnimation != null){
							imageView.startAnimation(imageInfo.enterAnimation);
						}
					}
					logMessage("Image[" + imageInfo.url + "] set successfully", LogLevel.i);
				} else {
					logMessage("Different image queued [" + imageInfo.url + " / " + oldImageUrl +"] ");
				}
			}
		});

	}
	
	public boolean hasImage(String fileName) {
		return hasImage(fileName, DEFAULT_SCALE);
	}
	
	/**
	 * Looks where getImageFile would put the file, so fileName must already be the hashed or
	 * absolute name.
	 */
	public boolean hasImage(String fileName, int scale) {
		return getImageFile(fileName, scale).exists();
	}
	
	/**
	 * Deletes everything under the image directory, subdirectories included, but keeps the
	 * directory itself.
	 */
	public void deleteFiles() {
		File[] files = directory.listFiles();
		for (File file : files)
			deleteRecursive(file, null);
	}

	/**
	 * timeModified is compared with File.lastModified, in milliseconds since the epoch; only
	 * entries strictly older are deleted.
	 */
	public void deleteFilesOlderThan(long timeModified) {
		File[] files = directory.listFiles();
		for (File file : files)
			deleteRecursive(file, timeModified);
	}
	
	/**
	* Deletes files that are older than timeModified, or all files if
	* timeModified is null.
	*/
	private void deleteRecursive(File fileOrDirectory, Long timeModified) {
		// Children go first, because File.delete fails on a non-empty directory; a directory then
		// goes only once emptied and if its own time also passes the test.
		if (fileOrDirectory.isDirectory())
		    for (File child : fileOrDirectory.listFiles())
		        deleteRecursive(child, timeModified);
		if(timeModified == null
				|| fileOrDirectory.lastModified() < timeModified){
			logMessage("deleting: " + fileOrDirectory.getAbsolutePath());
			fileOrDirectory.delete();
		}		
	}

	
	/**
	 * Rotates the view according to the Exif orientation of the image file.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void checkExifRotation(ImageView imageView, File imageFile) {
		// setRotation exists only from Honeycomb on; older versions leave the view unrotated.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int rotation = getExifRotation(imageFile);
			imageView.setRotation(rotation);
		}

	}
	
	/**
	 * Return rotation for the image. Extracted from Exif data
	 */
	public int getExifRotation(File imageFile) {
		// An unreadable file is logged and treated as normal orientation.
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(imageFile.getAbsolutePath());
		} catch (IOException e) {
			logMessage("Unable to get exif data", e);
		}
		int orientation = ExifInterface.ORIENTATION_NORMAL;
		if (exif != null) {
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		}
		int rotate = 0;
		// Only the three pure rotations map to degrees; mirrored, transposed and unknown
		// orientations give 0.
		switch (orientation) {
		case ExifInterface.ORIENTATION_NORMAL:
			rotate = 0;
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotate = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotate = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotate = 270;
			break;
		}
		return rotate;
	}
	
	/**
	 * Lets a download pool thread run imageLoadTask for one request.
	 */
	private class DownloadRunnable implements Runnable {
		
		private final ImageInformation info;
		public DownloadRunnable(ImageInformation info) {
			this.info = info;
		}

		@Override
		public void run() {
			imageLoadTask(info);
		}
	}
	
	/**
	 * One setImage request: url keys mappedViews, loading and the cache, while fileName and scale
	 * locate the file on disk.
	 */
	private class ImageInformation {
		String url;
		String fileName;
		int scale;
		int defResource;
		Animation exitAnimation, enterAnimation;
		CustomDrawInterface drawInterface;
		
		public ImageInformation(String url, String fileName, int scale,
				int defResource, Animation enterAnimation, Animation exitAnimation, 
				CustomDrawInterface drawInterface) {
			this.url = url;
			this.fileName = fileName;
			this.scale = scale;
			this.defResource = defResource;
			this.enterAnimation = enterAnimation;
			this.exitAnimation = exitAnimation;
			this.drawInterface = drawInterface;
		}
	}
	
	/**
	 * Sets the new bitmap on the view once the exit animation of the old one has finished.
	 */
	private class OnAnimationEnd implements Animation.AnimationListener {

		private Bitmap image;
		private ImageView view;
		private ImageInformation info;		

		private OnAnimationEnd(Bitmap image, ImageView view, ImageInformation info) {
			this.image = image;
			this.view = view;
			this.info = info;
		}

		@Override
		public void onAnimationStart(Animation animation) {}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The bitmap is set when the exit animation ends; an enter animation, if any, then
			// starts.
			if(view != null){
				String oldImageUrl = (String) view.getTag(info.defResource);
				// Unlike assignImage, a missing tag also lets the bitmap through; only a different
				// URL blocks it.
				if (oldImageUrl == null || info.url.equals(oldImageUrl)) {
					view.setImageBitmap(image);
					if(info.enterAnimation != null)
						view.startAnimation(info.enterAnimation);
				} else {
					logMessage("Different image already queued");
				}
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}		
	}

}
