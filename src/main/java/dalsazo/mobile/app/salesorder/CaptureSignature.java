/*
 * Shows a white drawing surface inside the signature area and lets the user clear it or confirm
 * it. The confirmed drawing goes back to the caller through the shared app context. The confirm
 * button starts disabled, is enabled by the draw area's sign callback and is disabled again by
 * clear. Confirming stores the encoded drawing under CURRENT_SALESORDER_SIGNATURE and ends with
 * RESULT_OK. Back press hands cancelTransaction a cleanup that drops the order's details snapshot
 * and signature entries.
 */
package dalsazo.mobile.app.salesorder;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.MasterActivity;
import dalsazo.mobile.util.SignatureDrawArea;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

public class CaptureSignature extends MasterActivity
{
	private Button clearButton;
	private Button signButton;
	private LinearLayout layoutContent;

	private SignatureDrawArea signatureDrawArea;

	private void prepareView()
	{
		// The draw area is built in code rather than in the layout, so layoutContent must already
		// be looked up when this runs.
		signatureDrawArea = new SignatureDrawArea(this);
		signatureDrawArea.setBackgroundColor(Color.WHITE);
		layoutContent.addView(signatureDrawArea, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Nothing has been drawn yet, so confirming stays off until the first onSign callback.
		signButton.setEnabled(false);
	}

	private void bindListeners()
	{
		clearButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				signatureDrawArea.clear();
				signButton.setEnabled(false);
			}
		});

		signButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				layoutContent.setDrawingCacheEnabled(true);
				// The drawing is kept as a string, which lets Details tell whether a signature
				// exists with a simple emptiness check.
				String bitmapAsOfString = signatureDrawArea.encodeSignature(layoutContent);

				getAppContext().put("CURRENT_SALESORDER_SIGNATURE", bitmapAsOfString);
				Intent returnIntent = new Intent();
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});

		signatureDrawArea.setOnSignListener(new SignatureDrawArea.OnSignListener()
		{
			public void onSign(SignatureDrawArea signatureView)
			{
				signButton.setEnabled(true);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Android requires window features to be requested before setContentView, so this comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signature);

		clearButton = (Button) findViewById(R.id.clear);
		signButton = (Button) findViewById(R.id.getsign);

		layoutContent = (LinearLayout) findViewById(R.id.signatureArea);

		// prepareView must run before bindListeners, because bindListeners attaches a listener to
		// signatureDrawArea, which stays null until prepareView creates it.
		prepareView();
		bindListeners();
	}

	@Override
	public void onBackPressed()
	{
		cancelTransaction(new Runnable()
		{
			public void run()
			{
				getAppContext().remove("CURRENTSALESORDERDETAILSDATA");
				getAppContext().remove("CURRENT_SALESORDER_SIGNATURE");
				getAppContext().remove("CURRENTNAME");
				getAppContext().remove("CURRENTPHYSICALID");
			}
		});
	}
}
