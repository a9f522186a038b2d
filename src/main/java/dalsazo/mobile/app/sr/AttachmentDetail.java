/*
 * Full-screen viewer for one service-request photo, whose file path arrives as the imagePath
 * extra. onCreate decodes a downsampled bitmap, labels the screen from the matching srattachment
 * row, records the view's start position and wires the gestures. Each touch goes first to a pinch
 * detector, which scales the view between 0.9 and 4.0, and to a double-tap detector, which resets
 * it. Drags then move the view inside limits that the scale code and the reset code both rewrite.
 * Delete asks first, then removes both the file and its row.
 */
package dalsazo.mobile.app.sr;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.MasterActivity;
import dalsazo.mobile.util.model.DataObject;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AttachmentDetail extends MasterActivity {

	/**
	 * Target bounds for the decoded bitmap; getPicture uses them to pick the subsample step.
	 */
	private final int DEFAULT_TARGET_WIDTH = 293;
	private final int DEFAULT_TARGET_HEIGHT = 520;

	private ImageView imageView;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleGestureDetector;

	private final float MIN_SCALE_FACTOR = 0.9f;
	private final float MAX_SCALE_FACTOR = 4.0f;
	private final float DEFAULT_SCALE_FACTOR = 1.0f;

	/**
	 * Running pinch scale, shared by both gesture listeners and the drag code; at 1 or below,
	 * drags snap the image back instead of moving it.
	 */
	private float scaleFactor = DEFAULT_SCALE_FACTOR;

	/**
	 * Farthest distance in pixels the view may move from zero on each axis. It is set from screen
	 * density at start and on reset, and from view size while zoomed.
	 */
	private float absoluteLimitOffsetX;
	private float absoluteLimitOffsetY;
	/**
	 * Finger offset from the view's corner, taken on ACTION_DOWN so the view does not jump under
	 * the finger.
	 */
	private float positionX;
	private float positionY;
	private float originalX;
	private float originalY;

	private void resetImageScaleAndPosition() {

		imageView
				.animate()
				.setDuration(100)
				.scaleX(DEFAULT_SCALE_FACTOR)
				.scaleY(DEFAULT_SCALE_FACTOR)
				.translationX(originalX)
				.translationY(originalY);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Pixels in a fifth of an inch; at 320 dpi the limit is 64 px.
		absoluteLimitOffsetX = (dm.xdpi * 0.2f);
		absoluteLimitOffsetY = (dm.ydpi * 0.2f);

	}

	private float limitMoveTranslation(float axis, float absoluteLimitOffset) {
		// Clamps the translation to the range [-limit, limit].
		if (axis < 0)
			return Math.max(axis, absoluteLimitOffset * -1);

		// Example: 300 with limit 240 gives 240; -300 gives -240; 100 stays 100.
		return Math.min(axis, absoluteLimitOffset);
	}

	// Decodes the bitmap file, subsampled towards the default target size.
	private Bitmap getPicture(String filePath) {

		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		int actualWidth = options.outWidth;
		int actualHeight = options.outHeight;

		// Integer division. A 1200 x 2080 photo gives 4 and 4, so step 4; a 1000 x 1000 photo
		// gives 3 and 1, so the smaller, 1, is used. Images below the target give 0, which
		// BitmapFactory treats as 1.
		int widthScale = (actualWidth / DEFAULT_TARGET_WIDTH);
		int heightScale = (actualHeight / DEFAULT_TARGET_HEIGHT);

		int scaleFactor = Math.min(widthScale, heightScale);

		options.inJustDecodeBounds = false;
		options.inSampleSize = scaleFactor;
		options.inPurgeable = true;

		return BitmapFactory.decodeFile(filePath, options);

	}

	private void deleteAttachment() {

		// The path is also the NAME of the srattachment row, so it drives both the file delete and
		// the row delete.
		String filePath = getIntent().getStringExtra("imagePath");

		File file = new File(filePath);

		if (file.exists())
			file.delete();

		getDBManagerInstance()
				.delete("srattachment", "name = ?",
						new String[] { filePath });

	}
	
	private void dispatchAttachmentListActivity() {
		
		Intent i = new Intent(this, AttachmentsList.class);
		// CLEAR_TOP finishes any activities above an existing list instance, this viewer included.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		
	}

	private void confirmAttachmentDelete() {

		showAlertMessage("Confirmação", "Excluir foto permanentemente?", "Sim",
				"Não", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteAttachment();
						dispatchAttachmentListActivity();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});

	}

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector scaleGestureDetector) {

			// Multiplies in each step's ratio, then clamps: 3.0 times 2.0 is 6.0, held at 4.0.
			scaleFactor *= scaleGestureDetector.getScaleFactor();
			scaleFactor = Math.max(MIN_SCALE_FACTOR,
					Math.min(scaleFactor, MAX_SCALE_FACTOR));

			// Values from 0.9 to 1 snap the view back, but scaleFactor keeps the clamped value for
			// the next pinch.
			if (scaleFactor <= 1)
				AttachmentDetail.this.resetImageScaleAndPosition();

			else {
				
				imageView.setScaleX(scaleFactor);
				imageView.setScaleY(scaleFactor);

				// Movement limits follow the scaled image size.
				absoluteLimitOffsetX = imageView.getWidth() * scaleFactor * 0.4f;
				// Example: a 300-pixel-wide view at scale 2.0 gets an X limit of 240 px; Y uses
				// the height the same way.
				absoluteLimitOffsetY = imageView.getHeight() * scaleFactor
						* 0.4f;

			}

			return true;

		}

	}

	private class ResetScaleListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Resets the scale before the view so the next pinch starts from 1.0.
			scaleFactor = DEFAULT_SCALE_FACTOR;
			AttachmentDetail.this.resetImageScaleAndPosition();
			return true;
		}

	}

	private void bindListeners() {

		scaleGestureDetector = new ScaleGestureDetector(this,
				new ScaleListener());

		gestureDetector = new GestureDetector(this, new ResetScaleListener());

		((ImageButton) findViewById(R.id.delete_button))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AttachmentDetail.this.confirmAttachmentDelete();
					}

				});

	}

	private void loadImage() {

		String imageName = getIntent().getStringExtra("imagePath");
		imageView.setImageBitmap(getPicture(imageName));

	}

	private void loadUiLabels() {

		String imageName = getIntent().getStringExtra("imagePath");
		// The row is looked up by the same path; CREATEDATE must hold a Date for the cast below.
		DataObject image = getDBManagerInstance()
				.getSrAttachmentByName(imageName);

		((TextView) findViewById(R.id.title)).setText(new SimpleDateFormat(
				"dd/MM/yyyy HH:mm").format((Date) image
				.getValue("CREATEDATE")));

		getActionBar().setTitle(
				new File((String) image.getValue("NAME")).getName());

	}

	private void initializeImageViewDefaultMetrics() {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		absoluteLimitOffsetX = (dm.xdpi * 0.2f);
		absoluteLimitOffsetY = (dm.ydpi * 0.2f);

		originalX = imageView.getX();
		originalY = imageView.getY();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sr_attachment_detail);

		imageView = (ImageView) findViewById(R.id.image);

		// imageView must be found before these calls, and onTouchEvent needs the detectors that
		// bindListeners creates.
		loadImage();
		loadUiLabels();
		initializeImageViewDefaultMetrics();
		bindListeners();

	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {

		// Both detectors run before the drag code, so a pinch has already changed scaleFactor when
		// it is checked below.
		scaleGestureDetector.onTouchEvent(motionEvent);
		gestureDetector.onTouchEvent(motionEvent);

		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:
			positionX = motionEvent.getX() - imageView.getX();
			positionY = motionEvent.getY() - imageView.getY();
			break;

		case MotionEvent.ACTION_MOVE:
			if (scaleFactor <= 1) {
				resetImageScaleAndPosition();
				return true;
			}

			// Position is the finger minus the grab offset: finger at 600 with offset 100 gives
			// 500, clamped to 240 if that is the limit.
			float positionLimitedX = limitMoveTranslation(motionEvent.getX()
					- positionX, absoluteLimitOffsetX);
			float positionLimitedY = limitMoveTranslation(motionEvent.getY()
					- positionY, absoluteLimitOffsetY);

			imageView.setX(positionLimitedX);
			imageView.setY(positionLimitedY);

			break;
		}

		return true;

	}

}
