/*
 * Replaces Toast.makeText for tests whose config names this shadow, giving the toast from
 * ShadowToast the view that ToastPresenter.getTextToastView builds for the same text, so code
 * reading the toast's view finds one.
 */
package com.quadevel.mypuzzles;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

// Android gives a text Toast its view for apps targeting 29 or lower (InfoBulle colours it);
// Robolectric's Toast has none, so this test shadow sets it.
@Implements(Toast.class)
public class ShadowToastAvecVue extends ShadowToast {
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		toast.setView(ToastPresenter.getTextToastView(context, text));
		return toast;
	}
}
