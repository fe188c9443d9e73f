/*
 * On each PostSession update, copies the session's picture bytes into the picture field stored as
 * the row's tag. It then shows either the image area or the placeholder text, and sets the state
 * icon from the field's completeness.
 */
package com.valtevo.me.client_modules.android.gui_client.input_form;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.shared.gui.input_form.IInputFieldPictureBox;

class PictureRowRefresher implements IOnUpdateListener
{

	private final LinearLayout row;

	public PictureRowRefresher(LinearLayout ret)
	{
		this.row = ret;
	}

	public void dataUpdated()
	{
		boolean picSet = PostSession.getPictureBmp() != null;
		IInputFieldPictureBox inputField = (IInputFieldPictureBox)this.row.getTag();
		// Done before isComplete below, so the icon reflects the new bytes.
		inputField.setPicturyBytes(PostSession.getPicBytes());
		// Without a bitmap the image view keeps its old content, but its area is hidden below.
		if(picSet)
		{
			ImageView imageView = (ImageView)this.row.findViewById(ResourceTranslator.getWidgetId("image"));
			imageView.setImageBitmap(PostSession.getPictureBmp());
		}
		this.row.findViewById(ResourceTranslator.getWidgetId("image_area")).setVisibility(picSet ? View.VISIBLE : View.GONE);
		this.row.findViewById(ResourceTranslator.getWidgetId("txt")).setVisibility(picSet ? View.GONE : View.VISIBLE);
		((ImageView)this.row.findViewById(ResourceTranslator.getWidgetId("state_icon"))).setImageResource(inputField.isComplete() ? ResourceTranslator.getDrawableId("aq_valid") : ResourceTranslator.getDrawableId("aq_invalid"));
		this.row.invalidate();
	}

}
