package com.valtevo.me.client_modules.android.plugin;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import com.valtevo.me.client_modules.android.gui_client.GuiSettings;
import com.valtevo.me.client_modules.android.gui_client.ResourceTranslator;
import com.valtevo.me.client_modules.android.plugin.options.PluginLayout;

import java.io.File;
import java.io.FileFilter;

/**
 * Loads all Layout Metrics from the Resources and assigns them to the public static fields in the PluginLayout utility class.
 * 
 * We can then access all layout-parameterized values from anywhere in the code without getting access to a Resources object first.
 * 
 */
class BasicLayout {

	/**
	 * Only static access.
	 */
	private BasicLayout() {
		// nur statischer Zugriff
	}

	/**
	 * Once true, later calls do nothing for the rest of the process, even with another context or
	 * a configuration change.
	 */
	private static boolean alreadyApplied = false;

	static void applyLayout(Context applicationContext) {

		if (!alreadyApplied) {

			removeOldPictureData();

			// The multiplicator is the pixel value of "hundred_default_pixels" divided by 100. For
			// example, 150 px gives 1.5.
			Resources res = applicationContext.getResources();

			// the multiplicator for sizes given in default pixels
			GuiSettings.setSizeMultiplicator(res.getDimension(ResourceTranslator.getDimensionsId("hundred_default_pixels")) / 100f);

			// Logo Width for Services
			PluginLayout.SERVICE_LOGO_WIDTH = res.getDimensionPixelSize(ResourceTranslator.getDimensionsId("service_logo_width"));

			// Logo Height for Services
			PluginLayout.SERVICE_LOGO_HEIGHT = res.getDimensionPixelSize(ResourceTranslator.getDimensionsId("service_logo_height"));

			// loading buttonwidth und buttonheight
			PluginLayout.MAINDECK_BUTTON_WIDTH = res.getDimensionPixelSize(ResourceTranslator.getDimensionsId("service_button_size_x"));
			PluginLayout.MAINDECK_BUTTON_HEIGHT = res.getDimensionPixelSize(ResourceTranslator.getDimensionsId("service_button_size_y"));

			// drop shadow der MainDeck - Buttons, horizontaler Versatz
			PluginLayout.MAINDECK_SHADOW_OFFSET_X = res.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("shadow_offset_x"));

			// vertikaler Versatz
			PluginLayout.MAINDECK_SHADOW_OFFSET_Y = res.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("shadow_offset_y"));

			// Breite des Scrollbars
			PluginLayout.SCROLLBAR_WIDTH = res.getDimensionPixelSize(ResourceTranslator.getDimensionsId("scroll_bar_width"));

			// Breite der Fadekante
			PluginLayout.FADE_EDGE_WIDTH = res.getDimensionPixelSize(ResourceTranslator.getDimensionsId("fadeedge_max_height"));

			// Two shadow widths are read here, one for the deep shadow and one for the light
			// shadow.
			PluginLayout.SHADOW_WIDTH_DEEP = res.getDimensionPixelSize(ResourceTranslator.getDimensionsId("shadow_width_deep"));
			PluginLayout.SHADOW_WIDTH_LIGHT = res.getDimensionPixelSize(ResourceTranslator.getDimensionsId("shadow_width_light"));

			// Die Separatoren in Listen
			PluginLayout.LIST_SEPARATOR_HEIGHT_TOP = res.getDimensionPixelSize(ResourceTranslator.getDimensionsId("separator_top"));
			PluginLayout.LIST_SEPARATOR_HEIGHT_BOTTOM = res.getDimensionPixelSize(ResourceTranslator.getDimensionsId("separator_bottom"));

			// Hoehe der Item-Elemente in Listen
			PluginLayout.LISTSCREEN_ROW_HEIGHT = res.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("event_row_height"));

			// Hoehe der "more"-Zeile in Listen
			PluginLayout.LISTSCREEN_MORE_ROW_HEIGHT = res.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("more_row_height"));

			// Textgroesse in der Listviewansicht
			PluginLayout.LISTSCREEN_PREVIEW_TEXT_SIZE = res.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("result_list_preview_text_size"));

			// Visualisierung der Richtung in der Ergebnisliste
			PluginLayout.LIST_DIRECTION_VISUALIZER = res.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("list_direction_visualizer"));

			// Textgroesse in der Details-Ansicht
			PluginLayout.DETAILSCREEN_CONTENT_TEXT_SIZE = res.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("details_content_text_size"));

			// Textgroesse des Commenter-Elements in der Details-Ansicht
			PluginLayout.DETAILSCREEN_COMMENTER_TEXT_SIZE = res.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("details_commenter_text_size"));

			// Textgroesse der Kommentarzeit in der Details-Ansicht
			PluginLayout.DETAILSCREEN_COMMENT_TIME_TEXT_SIZE = res.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("details_comment_time_text_size"));

			// getDimensionPixelOffset truncates, while getDimensionPixelSize rounds and never
			// returns 0 for a non-zero value. Swapping one for the other can change sizes by a
			// pixel.
			PluginLayout.DETAILSCREEN_COMMENT_VPADDING = res.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("details_comment_vpadding"));

			// This copies the row height, so it must stay after LISTSCREEN_ROW_HEIGHT is assigned.
			PluginLayout.MAP_LEGEND_HEIGHT = PluginLayout.LISTSCREEN_ROW_HEIGHT;

			PluginLayout.DEFAULTHEADER_POSITION_BUTTON_WIDTH = res.getDimensionPixelSize(ResourceTranslator.getDimensionsId("header_reset_position_width"));

			PluginLayout.PARTNER_ICON_MAX_WIDTH = res.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("partner_icon_max_width"));
			PluginLayout.PARTNER_ICON_MAX_HEIGHT = res.getDimensionPixelOffset(ResourceTranslator.getDimensionsId("partner_icon_max_height"));

			// Set last. If any lookup throws, the next call runs everything again, including the
			// picture deletion.
			alreadyApplied = true;
		}
	}

	// deletes cached png files (names containing "http") in the "valtevo/" folder of the external storage
	private static void removeOldPictureData() {

		// Relative to the external storage root. If the folder is missing or is not a directory,
		// nothing is deleted.
		File path = new File(Environment.getExternalStorageDirectory(), "valtevo/");
		if (!path.exists() || !path.isDirectory()) {
			return;
		}

		FileFilter selectPictureArchives = new FileFilter() {

			public boolean accept(File pathname) {
				final String name = pathname.getName();

				// Both checks are substring matches, not prefix or suffix checks, so a name such
				// as "http_a.png.tmp" also matches.
				return pathname.isFile() && name.contains("http") && name.contains(".png");
			}

		};

		// listFiles returns null on an I/O error, and that case is treated like an empty folder.
		File[] files = path.listFiles(selectPictureArchives);
		if (files == null) {
			return;
		}

		for (File f : files) {
			// The result of delete is ignored, so any file that fails to delete stays until the
			// next attempt.
			f.delete();
		}

	}
}
