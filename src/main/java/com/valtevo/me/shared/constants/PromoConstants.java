package com.valtevo.me.shared.constants;

/**
 * Global promo info definition for client and server side
 */

public class PromoConstants {
	
	/** 
	 * Fields for all promo info types
	 */
	public static class PromoInfoDefinition {
		
		/** Custom action list */
		public static final String CUSTOM_ACTION = "cuac";
		
		/** Extended information url */
		public static final String EXTENDED_INFORMATION_URL = "exti";
		
		/**
		 * Intern default constructor
		 */
		private PromoInfoDefinition(){}
	}
	
	/**
	 * Different fixed promo information types
	 */
	public static class PromoInfoTypes {
		
		/** Fullsize promotion */
		public static final byte PROMO_FULL_SIZE_PICTURE = 0;
		
		/** Text only promotion */
		public static final byte PROMO_TEXT_ONLY = 1;
		
		/** Picture and text promotion */
		public static final byte PROMO_PICTURE_AND_TEXT = 2;
		
		/**
		 * Intern default constructor
		 */
		private PromoInfoTypes(){}
	}
	
	/**
	 * All custom action definitions
	 */
	public static class CustomActionFields {
	}
	
	
}
