package ads.lib;

import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * The view an ad image goes into, its progress bar, and as tag the URL of the image it waits for.
 */
public class ImageHolder {
	private ImageView imageView;
	private ProgressBar progressBar;
	private String tag;

	public ImageHolder(ImageView imageView, ProgressBar progressBar) {
		this.imageView = imageView;
		this.progressBar = progressBar;
	}

	public ImageView getImageView() {
		return imageView;
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
