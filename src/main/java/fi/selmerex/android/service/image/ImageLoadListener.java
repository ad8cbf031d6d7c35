package fi.selmerex.android.service.image;

import java.io.File;

/**
 * Interface for Image Load Save allowing to listen for downloads.
 * 
 */
public interface ImageLoadListener {
	public void onProgress(float progress);
	public void onSuccess(File file);
	/**
	 * The meaning of the fail code is set by the caller.
	 */
	public void onFail(int code);
	
}
