/*
 * Lets the user pick a picture from the camera or the gallery. Each choice starts an activity for
 * result on the owner activity with its own request code, then dismisses the dialog. For the
 * camera, a temporary output file is chosen on external storage when it is mounted, and under the
 * data directory otherwise. That file is passed as output only when the device is not on a fixed
 * list, and the list check is computed once and cached in a static three-state byte. PostSession
 * deletes both temporary paths on reset.
 */
package com.valtevo.me.client_modules.android.gui_client.input_form;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.gui_client.ValtevoActivity;

import java.io.File;
import java.util.ArrayList;

public class PictureSourceSelectDialog extends Dialog
{

	private static final byte DUNNO = 0;

	private static final byte BUG = 1;

	private static final byte NO_BUG = 2;
	
	/**
	 * Starts as DUNNO and is set to BUG or NO_BUG on the first hasPicTakeBug call.
	 */
	private static byte picTakeBug = DUNNO;
	
	private static final String PIC_TMP_FILE_NAME = "valtevo/alqa_tmp_pic";


	public static String getDefaultTmpFilePath()
	{
		return "/sdcard/alqa_tmp_pic";
	}

	public static String getFallbackTmpFilePath()
	{
		String ret = Environment.getDataDirectory().getPath();
		// For example, a data path "/data" becomes "/data/" before the file name is appended.
		if(!ret.endsWith("/"))
		{
			ret += "/";
		}
		return ret + PIC_TMP_FILE_NAME;
	}


	public PictureSourceSelectDialog(Activity context)
	{
		super(context);
		
		// Needed because the click handlers start activities through getOwnerActivity.
		setOwnerActivity(context);

		setCancelable(true);
		// The back key can cancel the dialog, but a touch outside it does not.
		setCanceledOnTouchOutside(false);

		setTitle(ResourceTranslator.getString(context, "dialog_title_picture_source_select"));

		setContentView(ResourceTranslator.getLayoutId("aq_pic_source_select"));

		((TextView)findViewById(ResourceTranslator.getWidgetId("camera"))).setText(ResourceTranslator.getString(context, "picture_from_camera"));
		((TextView)findViewById(ResourceTranslator.getWidgetId("gallery"))).setText(ResourceTranslator.getString(context, "picture_from_gallery"));

		LinearLayout butCam = (LinearLayout)findViewById(ResourceTranslator.getWidgetId("but_camera"));
		butCam.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				cameraClicked();
			}
		});
		LinearLayout butGallery = (LinearLayout)findViewById(ResourceTranslator.getWidgetId("but_gallery"));
		butGallery.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				galleryClicked();
			}
		});
		Button cancelButton = (Button)findViewById(ResourceTranslator.getWidgetId("but_cancel"));
		cancelButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				cancelPressed();
			}
		});
		cancelButton.setText(context.getString(android.R.string.cancel));//android string, no need for resource
	}
	

	protected void galleryClicked()
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		getOwnerActivity().startActivityForResult(intent, ValtevoActivity.REQUEST_CODE_PICTURE_GALLERY);
		dismiss();
	}

	protected void cameraClicked()
	{
		Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		String tmpFilePath = null;
		if(externalStorageAvailable())
		{
			tmpFilePath = getDefaultTmpFilePath();
		}
		else
		{
			tmpFilePath = getFallbackTmpFilePath();
		}

		// Listed devices get no EXTRA_OUTPUT, so for them the chosen path is computed but not
		// passed.
		if(!hasPicTakeBug())
		{
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tmpFilePath)));
		}
		getOwnerActivity().startActivityForResult(camera, ValtevoActivity.REQUEST_CODE_PICTURE_CAMERA);
		dismiss();
	}		

	private boolean externalStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	protected void cancelPressed()
	{
		// cancel, unlike the dismiss used by the other two choices, also fires any cancel listener
		// registered on the dialog.
		cancel();
	}
	
	
	public static boolean hasPicTakeBug()
	{
		if(picTakeBug == DUNNO)
		{
			//devices (brand/product/device) that get no output file passed to the camera
			ArrayList<String> devices = new ArrayList<String>();
			devices.add("android-devphone1/dream_devphone/dream");
			devices.add("generic/sdk/generic");
			devices.add("vodafone/vfpioneer/sapphire");
			devices.add("tmobile/kila/dream");
			devices.add("verizon/voles/sholes");
			devices.add("google_ion/google_ion/sapphire");

			// The key joins brand, product and device with slashes, the same format as the list
			// entries.
			picTakeBug = devices.contains(Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE) ? BUG : NO_BUG;
		}
		return picTakeBug == BUG;
	}
	
	

}
