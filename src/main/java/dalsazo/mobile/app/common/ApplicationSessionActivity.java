package dalsazo.mobile.app.common;

import android.support.v4.app.FragmentActivity;

/**
 * Superclass of MasterActivity: a support-v4 FragmentActivity, so screens get the support fragment
 * manager (JunoDriver) and keep the framework action bar (AttachmentDetail).
 */
public class ApplicationSessionActivity extends FragmentActivity {
}
