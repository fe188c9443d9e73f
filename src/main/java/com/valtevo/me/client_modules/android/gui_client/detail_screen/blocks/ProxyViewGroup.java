/*
 * A LinearLayout that tells an optional IInvalidationListener whenever one of its children is
 * invalidated, so outside code can react to redraws inside this group.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.LinearLayout;

import com.valtevo.me.client_modules.android.widgets.IInvalidationListener;

public class ProxyViewGroup extends LinearLayout {
	protected IInvalidationListener invalidationListener;

	public ProxyViewGroup(Context context) {
		super( context );
	}

	public ProxyViewGroup(Context context, AttributeSet attrs) {
		super( context, attrs );
	}
	
	@Override
	public ViewParent invalidateChildInParent( final int[] location, final Rect dirty ) {
		// The framework's invalidation runs first and its result is returned unchanged, so
		// propagation up the view tree is unaffected; the listener is notified only afterwards.
		ViewParent result = super.invalidateChildInParent( location, dirty );
		
		if(getInvalidationListener() != null) {
			getInvalidationListener().invalidated();
		}
		
		return result;
	}
	
	public void setInvalidationListener(IInvalidationListener invalidationListener) {
		this.invalidationListener = invalidationListener;
	}
	
	public IInvalidationListener getInvalidationListener() {
		return invalidationListener;
	}
}
