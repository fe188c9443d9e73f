package com.valtevo.me.client_modules.android;

import com.valtevo.me.client_modules.shared.ILocalizationHandler;
import com.valtevo.trax.shared.io.Util;
import com.valtevo.trax.shared.positiontrack.PositionUpdate;

import java.util.Locale;

public class AndroidLocalizationHandler implements ILocalizationHandler {

	@Override
	public boolean useMetricSystem(PositionUpdate pos) {
		
		// only US & UK are treated as non-metric
		Locale defLocale = Locale.getDefault();
		// Only the country code is compared, so en_US and es_US both count as non-metric. An empty
		// country counts as metric. The position argument is ignored.
		return (!defLocale.getCountry().equals(Locale.US.getCountry()) && !defLocale.getCountry().equals(Locale.UK.getCountry()));
	}
	
	@Override
	public String getLanguageCode(PositionUpdate pos) {
		return getLanguageCode();
	}

	/**
	 * The code is URL-encoded so it can go straight into a query string. The position-based
	 * overloads delegate here.
	 */
	public static String getLanguageCode(){
		// TODO : map and replace with own class
		return Util.urlEncode(Locale.getDefault().getLanguage());
	}
	
	@Override
	public String getCountryCode(PositionUpdate pos) {
		return getCountryCode();
	}
	public static String getCountryCode(){
		// TODO : map and replace with own class
		return Util.urlEncode(Locale.getDefault().getCountry());
	}

}
