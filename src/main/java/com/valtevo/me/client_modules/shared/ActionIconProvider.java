package com.valtevo.me.client_modules.shared;

import com.valtevo.me.client_modules.shared.gui.IActionIconProvider;
import com.valtevo.me.client_modules.shared.gui.content.IPushEvent;
import com.valtevo.me.shared.constants.PBConstants;
import com.valtevo.me.shared.events.Action;

/**
 * Known base icons and a method to map actions to those. This base does
 * not implement any rendering, but only allows to provide icons and
 * define boundaries for custom effects.
 * 
 */
public class ActionIconProvider implements IActionIconProvider {
	
	private static ActionIconProvider theInstance;

	private Object[] icons = new Object[0];

	private ActionIconProvider(){
		// singleton
	}
	
	/**
	 * Set a content-based custom icon set. Icons will be used for different
	 * purposes, e.g. fave bubbles or actions. self-defining enum-likes should
	 * point to custom icons, indicated by higher values, beyond the static
	 * reserved ones.
	 * 
	 * @param nuIconSet
	 *            nuIconSet The new icons, used to render abstract icon IDs.
	 *            From next rendering automatically onward.
	 */
	public void setIconSet(final Object[] nuIconSet) {
		// A null set is ignored and the previous icons stay in use.
		if(nuIconSet != null) {
			icons = nuIconSet;
		}
	}
	

	@Override
	public Object getIcon(final byte iconIndex) {
		// Read the field once so that a concurrent setIconSet or reset cannot swap the array
		// between the bounds check and the index.
		final Object[] iconsCopy = icons;
		// Negative byte indices and indices past the current set give null instead of throwing.
		return (iconIndex >= 0 && iconIndex < iconsCopy.length) ? iconsCopy[iconIndex] : null;
	}
	
	/**
	 * Resets the whole icon set to nothing, e.g. after turning off all plugins,
	 * resetting the client. Methods looking for icons should at least
	 * dynamically check to see if they are set until services are synchronized.
	 */
	public void reset(){
		// An empty array rather than null keeps getIcon free of null checks.
		icons = new Object[0];
	}
	
	@Override
	public Object getIconToAction(final IPushEvent linkedEvent, final Action action) {
		Object o = null;
		if(linkedEvent != null && action != null) {
			// the default custom icon means derive the icon from the action type
			if (action.getCustomIcon() != PBConstants.ACTION_ICON_NO_ICON) {
				if (action.getCustomIcon() == PBConstants.ACTION_ICON_DEFAULT) {
					switch (action.getActionType()) {
						// SMS and email share the envelope. Any type not listed here gets no icon.
						case PBConstants.ACTION_OPEN_BROWSER:
							o = getIcon(PBConstants.ACTION_ICON_GLOBE);
							break;
						case PBConstants.ACTION_CALL:
							o = getIcon(PBConstants.ACTION_ICON_PHONE);
							break;
						case PBConstants.ACTION_SMS:
							o = getIcon(PBConstants.ACTION_ICON_ENVELOPE);
							break;
						case PBConstants.ACTION_SHOW_ON_MAP:
							o = getIcon(PBConstants.ACTION_ICON_MAP);
							break;
						case PBConstants.ACTION_EMAIL:
							o = getIcon(PBConstants.ACTION_ICON_ENVELOPE);
							break;
						default:
							break;
					}
				} else {
					// Custom icon values are used directly as indices into the current set.
					o = getIcon(action.getCustomIcon());
				}
			}
		}
		return o;
	}
	
	public static IActionIconProvider instance() {
		if (theInstance == null) {
			theInstance = new ActionIconProvider();
		}
		return theInstance;
	}
}
