/*
 * Background IntentService that receives an attachment row id and an image file path, encodes the
 * file to a string with MediaManager, and writes that string onto the row. The work runs on the
 * IntentService worker thread, so saving a photo does not block the screen.
 */
package dalsazo.mobile.app.sr;

import dalsazo.mobile.util.MediaManager;
import dalsazo.mobile.util.model.DBManager;

import android.app.IntentService;
import android.content.Intent;

public class SrAttachmentToStringService extends IntentService {

    public static final String ATTACHMENT_ID = "attachment_id";
    public static final String ATTACHMENT_FILENAME = "attachment_filename";

    public SrAttachmentToStringService() {
        super("SrAttachmentToStringService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // If the id extra is absent, the value 0 is used.
        final long id = workIntent.getLongExtra(ATTACHMENT_ID, 0);
        final String filename = workIntent.getStringExtra(ATTACHMENT_FILENAME);

        String encodedImage = MediaManager.encodeImageToString(filename);

        final DBManager dbManager = new DBManager(this.getApplication());
        dbManager.updateSrAttachment(id, encodedImage);
    }
}
