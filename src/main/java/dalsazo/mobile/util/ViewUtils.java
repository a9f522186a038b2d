package dalsazo.mobile.util;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.Button;

public class ViewUtils {

	public static void setButtonWithTopIconEnabled(Button btn, boolean enabled) {

		// change button state and transparency
		btn.setEnabled(enabled);
		btn.setAlpha(enabled ? 1f : .3f);
		// change icon color
		Drawable[] availableAppsButtonDrawables = btn.getCompoundDrawables();
		// Index 1 of getCompoundDrawables is the top drawable. Only it is grayed when disabling,
		// and cleared of that filter when enabling; the left, right and bottom drawables are
		// passed back unchanged.
		if (enabled)
			availableAppsButtonDrawables[1].clearColorFilter();
		Drawable drawableTop = enabled ? availableAppsButtonDrawables[1]
				: convertDrawableToGrayScale(availableAppsButtonDrawables[1]);
		btn.setCompoundDrawables(availableAppsButtonDrawables[0], drawableTop,
				availableAppsButtonDrawables[2], availableAppsButtonDrawables[3]);
	}

	private static Drawable convertDrawableToGrayScale(Drawable drawable) {
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		// mutate() keeps the gray filter from spreading to other views that share this drawable's
		// state.
		Drawable res = drawable.mutate();
		res.setColorFilter(f);
		return res;
	}

}
