/*
 * Shows a row of chat attachment buttons and routes each tap to the hosting activity. The host is
 * cast to ChatView, so it must be one. The host passes the peer id through setPeemId and the text
 * field through setRelatedView; the call button uses pmID, which stays 0 until set. While ChatView
 * reports online mode 2, every tap is refused with a toast.
 */
package com.alvovik.peeem.im.options;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.alvovik.peeem.R;
import com.alvovik.peeem.service.PeeeMService;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.ui.secondary.ChatView;
import com.alvovik.peeem.util.Util;

import java.io.File;

public class FirstBaseImOptions extends Fragment implements View.OnClickListener {

	private ImageView btnSendChooseImage, btnCall, btnVocalNote, btnSendVideo,
			btnTakePicture;

	/**
	 * Static, so the last EditText set by any instance is shared by all instances of this
	 * fragment.
	 */
	static EditText mRelatedView;
	private long pmID;
	File tempImage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.im_option_frag, null);

		btnSendChooseImage = (ImageView) view
				.findViewById(R.id.btnChooseImage);
		btnSendChooseImage.setOnClickListener(this);

		btnCall = (ImageView) view.findViewById(R.id.btnCall);
		btnCall.setOnClickListener(this);

		btnVocalNote = (ImageView) view.findViewById(R.id.btnSendVocal);
		btnVocalNote.setOnClickListener(this);

		btnSendVideo = (ImageView) view.findViewById(R.id.btnSendVideo);
		btnSendVideo.setOnClickListener(this);

		btnTakePicture = (ImageView) view.findViewById(R.id.btnTakePictures);
		btnTakePicture.setOnClickListener(this);

		return view;
	}

	public void setRelatedView(View relatedView) {
		mRelatedView = (EditText) relatedView;
	}

	public void setPeemId(long id) {
		pmID = id;
	}

	public void setFullImage(File image) {
		tempImage = image;

	}

	@Override
	public void onClick(View v) {
		// Mode 2 blocks every action, including the voice note branch; any other mode falls
		// through to the button checks.
		if (((ChatView) getActivity()).getUserOnlineMode() == 2) {
			PMTools.showToastMessage(
					getActivity(),
					Util.getString(
							R.string.pm_cant_send_msg,
							getActivity()));
		} else {
			// Every branch except the voice note one closes the option view after starting its
			// action. The voice note branch builds a new PMVocalNoteFragment and calls
			// initRecorder before initRecordFragment, so the fragment's view is created in
			// recording mode; it then hides the chat message view.
			if (v == btnCall) {
				PeeeMService.getInstance().startCall(pmID);
				((ChatView)getActivity()).closeOptionView();
			} else if (v == btnSendChooseImage) {
				((ChatView) getActivity()).loadPicture();

				((ChatView)getActivity()).closeOptionView();
			} else if (v == btnTakePicture) {
				((ChatView) getActivity()).takePicture();
				
				((ChatView)getActivity()).closeOptionView();
			} else if (v == btnSendVideo) {

				((ChatView) getActivity()).loadVideo();
				((ChatView)getActivity()).closeOptionView();
			} else if (v == btnVocalNote) {
				// we have to hide full menu and show only voocal notes
				((ChatView)getActivity())._currentVocal = new PMVocalNoteFragment();
				((ChatView)getActivity())._currentVocal.initRecorder();
				((ChatView)getActivity()).initRecordFragment(((ChatView)getActivity())._currentVocal);
				((ChatView)getActivity()).hideChatMessageView();

			}
		}
	}
}
