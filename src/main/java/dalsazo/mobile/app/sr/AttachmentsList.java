/*
 * Grid of the photos attached to the current service request, whose number comes from the app
 * context under SR_NUM. Database rows supply file paths, which feed the grid adapter and, on tap,
 * the detail viewer. Taking a photo spans two calls. dispatchTakePictureIntent creates an empty
 * file and stores its path in the app context. When the camera returns OK, onActivityResult saves
 * a row for that path, starts a service with the new row id and path, and rebuilds the grid.
 */
package dalsazo.mobile.app.sr;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.ImageAdapter;
import dalsazo.mobile.app.common.MasterActivity;
import dalsazo.mobile.util.MediaManager;
import dalsazo.mobile.util.model.DataObject;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

@SuppressWarnings({ "deprecation" })
public class AttachmentsList extends MasterActivity {

	// App context key for the path of the photo being taken; it is set before the camera starts
	// and cleared once the photo is saved.
	private final static String CURRENT_SR_ATTACHMENT = "CURRENTSRATTACHMENT";
	private final static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1024;
	// Must match the authority the FileProvider is registered under, or getUriForFile throws.
	private final static String SHARED_PROVIDER_AUTHORITY = "dalsazo.mobile.fileprovider";

	private Button addPhoto = null;
	private GridView imageGrid = null;

	private void dispatchTakePictureIntent() {

		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Goes on only if some installed app can handle image capture.
		if (intent.resolveActivity(getPackageManager()) != null) {

			File attachment = null;

			try {

				MediaManager mediaManager = new MediaManager(getAppContext());
				attachment = mediaManager.createEmptyImageFile("chamado");

			} catch (IOException ex) {

				Crashlytics.logException(ex);
				ex.printStackTrace();

			}

			// Null when file creation failed; the exception is logged and no camera starts.
			if (attachment != null) {

				// saveAttachment reads the path back from here, not from the result intent.
				getAppContext().put(CURRENT_SR_ATTACHMENT,
						attachment.getAbsolutePath());

				// The camera app writes the picture into the shared file.
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						FileProvider.getUriForFile(this,
								SHARED_PROVIDER_AUTHORITY, attachment));

				startActivityForResult(intent,
						CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);

			}

		}

	}

	private void saveAttachment() {

		DataObject attachmentData = new DataObject("SRATTACHMENT");

		// NAME holds the absolute file path, the same value used later as imagePath and as the key
		// when the row is deleted.
		attachmentData.setValue("SRNUM", getAppContext().get("SR_NUM"));
		attachmentData.setValue("CREATEDATE", new Date());
		attachmentData.setValue("NAME",
				getAppContext().get(CURRENT_SR_ATTACHMENT));

		long srAttachmentId = getDBManagerInstance().addSrAttachment(
				attachmentData);

		Intent i = new Intent(this, SrAttachmentToStringService.class);
		i.putExtra(SrAttachmentToStringService.ATTACHMENT_ID, srAttachmentId);
		i.putExtra(SrAttachmentToStringService.ATTACHMENT_FILENAME,
				(String) getAppContext().get(CURRENT_SR_ATTACHMENT));

		// The path is already copied into the intent, so the key can be cleared before the service
		// starts.
		getAppContext().remove(CURRENT_SR_ATTACHMENT);
		startService(i);

	}

	private ArrayList<String> loadAttachments() {

		String srNum = (String) getAppContext().get("SR_NUM");
		java.util.List<DataObject> attachmentList = getDBManagerInstance()
				.getSrAttachmentsList(srNum);
		ArrayList<String> stringList = new ArrayList<String>();

		for (DataObject dataObject : attachmentList)
			stringList.add((String) dataObject.getValue("NAME"));

		return stringList;

	}

	private void bindListeners() {

		this.addPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AttachmentsList.this.dispatchTakePictureIntent();
			}
		});

		this.imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				String attachmentName = (String) parent
						.getItemAtPosition(position);

				Intent attachmentDetailIntent = new Intent(
						getApplicationContext(), AttachmentDetail.class);
				// Keeps the viewer out of the recent-apps list.
				attachmentDetailIntent
						.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				attachmentDetailIntent.putExtra("imagePath", attachmentName);

				AttachmentsList.this.startActivity(attachmentDetailIntent);

			}
		});

	}

	private void initializeImageGridItems() {

		ArrayList<String> attachments = loadAttachments();

		this.imageGrid.setAdapter(new ImageAdapter(this, attachments));

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sr_list_attachments);

		addPhoto = (Button) findViewById(R.id.add_button);
		imageGrid = (GridView) findViewById(R.id.gridview);

		initializeImageGridItems();
		bindListeners();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any result code other than OK shows a short cancellation toast.
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {

			if (resultCode == RESULT_OK) {

				saveAttachment();

				// Updates grid view
				GridView grid = (GridView) findViewById(R.id.gridview);
				// A new adapter over freshly loaded rows, so the new photo appears.
				BaseAdapter adapter = new ImageAdapter(this, loadAttachments());

				grid.setAdapter(adapter);
				adapter.notifyDataSetChanged();

			} else
				Toast.makeText(this, "Foto cancelada.", Toast.LENGTH_SHORT)
						.show();

		}

	}

}
