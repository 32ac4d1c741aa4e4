// Stand-in for the Google Mobile Ads banner view, which the build cannot have: a plain grey view.
// loadAd keeps the request; a tap on the view calls the listener's onAdOpened, as a tap on a real ad does.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	AdListener adListener;
	AdRequest adRequest;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.GRAY);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (adListener != null) adListener.onAdOpened();
			}
		});
	}

	/**
	 * Only keeps the request; unlike the real AdView, no ad is fetched or shown.
	 */
	public void loadAd(AdRequest request) {
		adRequest = request;
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}
}
