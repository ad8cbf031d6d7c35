package fi.selmerex.android.service.image;

public interface ImageServiceEventListener {
	/** Image Assignment/drawing has started on image set with given index. */
	public void imageAssignStarted(int index);
	/** Image Download has started on image set with given index. */
	public void imageDownloadStarted(int index);
	/** All image setters are now ready */
	public void allImagesReady();
}
