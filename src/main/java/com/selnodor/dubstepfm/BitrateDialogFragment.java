/*
 * Dialog listing four stream bitrates, a consent checkbox and a privacy link. A tap maps the row's
 * view id to a position in StreamLinks and hands that URL to the view model, which saves it and
 * switches the stream; then the dialog closes. While the dialog is open, it observes the view
 * model's URL and colours the matching row, so the highlight follows the stored choice.
 */
package com.selnodor.dubstepfm;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class BitrateDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Positions in the StreamLinks list, lowest bitrate first; the 256 row uses INDEX_128 + 1,
     * which is 3.
     */
    private static final int INDEX_24 = 0;
    private static final int INDEX_64 = 1;
    private static final int INDEX_128 = 2;

    private ArrayList<TextView>			bitrateViews = new ArrayList<>();
	private PlayerViewModel				mediaViewModel;

	private void selectBitrate(int which) {
		String url = StreamLinks.INSTANCE.getUrls().get(which);
		mediaViewModel.saveUrl(url);
		dismiss();
	}

	private void highlightUrl(String url) {
		int i = StreamLinks.INSTANCE.getUrls().indexOf(url);
		highlightBitrate(i);
	}

	/**
	 * Colours the row at which in the secondary colour and every other row white. A value of -1,
	 * which indexOf returns for a URL not in the list, leaves all rows white.
	 */
	private void highlightBitrate(int which) {
		for (int i = 0; i < bitrateViews.size(); ++i)
			bitrateViews.get(i).setTextColor(i == which
					? ResourcesCompat.getColor(getResources(), R.color.text_color_secondary, null)
					: Color.WHITE);
	}

	@Override
	public void onClick(View v) {
		// Boxing the id lets a null view fall through every branch without selecting anything.
		Integer id = v == null ? null : v.getId();
		if (id != null && id == R.id.tv_bitrate_24) {
			selectBitrate(INDEX_24);
		} else if (id != null && id == R.id.tv_bitrate_64) {
			selectBitrate(INDEX_64);
		} else if (id != null && id == R.id.tv_bitrate_128) {
			selectBitrate(INDEX_128);
		} else if (id != null && id == R.id.tv_bitrate_256) {
			selectBitrate(INDEX_128 + 1);
		}
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialogfragment_bitrate, container, false);
		// The views are added in the same order as the StreamLinks list, so a list index is also a
		// bitrate index in highlightBitrate.
		bitrateViews = new ArrayList<>(Arrays.asList(
				(TextView) v.findViewById(R.id.tv_bitrate_24),
				(TextView) v.findViewById(R.id.tv_bitrate_64),
				(TextView) v.findViewById(R.id.tv_bitrate_128),
				(TextView) v.findViewById(R.id.tv_bitrate_256)));
        bitrateViews.forEach(tv -> tv.setOnClickListener(this));

        // of(this) scopes the view model to this fragment. A null consent value shows the box
        // checked, and every toggle is saved at once.
        mediaViewModel = ViewModelProviders.of(this).get(PlayerViewModel.class);
        mediaViewModel.getUrlLiveData().observe(this, (url) -> {if (url != null) highlightUrl(url);});
		((CheckBox) v.findViewById(R.id.chb_consent)).setChecked(mediaViewModel.getConsentLiveData().getValue() != null ? mediaViewModel.getConsentLiveData().getValue() : true);
		((CheckBox) v.findViewById(R.id.chb_consent)).setOnCheckedChangeListener((compoundButton, isChecked) -> mediaViewModel.saveConsent(isChecked));
		((TextView) v.findViewById(R.id.tv_privacy_policy)).setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://privacy.example/app-privacy-policy"))));

		return v;
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		clearViews();
	}

	public void clearViews() {
		if (cachedViews != null)
			cachedViews.clear();
	}

	private HashMap cachedViews;
}
