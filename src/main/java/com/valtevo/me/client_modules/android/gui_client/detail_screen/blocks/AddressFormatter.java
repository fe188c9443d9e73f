/*
 * Joins address line, zip code and city into a two-line string. Fields that are null or only one
 * character long are skipped. Example: "Main St 1", "12345", "Town" gives "Main St 1\n12345 Town".
 * The newline goes before the zip code when an address line exists; otherwise it goes before the
 * city.
 */
package com.valtevo.me.client_modules.android.gui_client.detail_screen.blocks;

import com.valtevo.me.client_modules.shared.gui.geocoder.IAddress;

/**
 * just returns two lines of address.
 */
public class AddressFormatter {

    /**
     * Gets two line string.
     */
    public static String getTwoLineAddress(IAddress addr) {
        StringBuilder sb = new StringBuilder();

        boolean hasNewline = false;
        boolean hasFirstLine = false;

        // Values of length 0 or 1 count as absent.
        if (addr.getAddressLine() != null && addr.getAddressLine().length() > 1) {
            hasFirstLine = true;
            sb.append(addr.getAddressLine());
        }

        if (addr.getZipCode() != null && addr.getZipCode().length() > 1) {
            if (hasFirstLine) {
                hasNewline = true;
                sb.append("\n");
            }

            sb.append(addr.getZipCode());
            sb.append(" ");
        }

        // When the zip code already started the second line, the city follows it on that line
        // without a second newline.
        if (addr.getCityName() != null && addr.getCityName().length() > 1) {
            if (!hasNewline) {
                sb.append("\n");
            }

            sb.append(addr.getCityName());
        }

        return sb.toString();
    }
}
