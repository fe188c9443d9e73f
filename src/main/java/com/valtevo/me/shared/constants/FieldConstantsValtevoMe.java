package com.valtevo.me.shared.constants;

import com.valtevo.trax.shared.fields.FieldConstantProvider;
import com.valtevo.trax.shared.fields.FieldConstants;

/**
 * Provides the fields for dashboard and user fields.
 * 
 */
public class FieldConstantsValtevoMe extends FieldConstants implements FieldConstantProvider {
    /**
     * This field stores the fact whether a new version is available or not.
     */
    public static final short DASHBOARD_FIELD_KEY_NEW_VERSION_AVAILABLE = 8;

    /**
     * This field stores the newest version available.
     */
    public static final short DASHBOARD_FIELD_KEY_NEWEST_VERSION_AVAILABLE = 9;

    /**
     * This field stores the fact whether the current client is activated.
     */
    public static final short DASHBOARD_FIELD_KEY_CLIENT_ACTIVATED = 7;

    /**
     * This field is used to set the transaction id for a certain metadata fetch job to the user state.
     */
    public static final short DASHBOARD_FIELD_KEY_CLIENT_METADATA_TRANSACTION_ID = 10;

    /**
     * This field stores the pull services.
     */
    public static final short DASHBOARD_FIELD_KEY_PULL_SERVICES = 11;

    /**
     * This field stores the check-in attends services.
     */
    public static final short DASHBOARD_FIELD_KEY_CHECKINATTENDS_SERVICES = 12;

    /**
     * The maximum field key for the user fields.
     */
    public static final short MAX_FIELD_KEY_ALOQAME = 9;

    /**
     * The max. meta field key.
     */
    public static final short MAX_META_FIELD_KEY_ALOQAME = 3;

    /**
     * The max. metafield key for the dashboard.
     */
    public static final short MAX_DASHBOARD_FIELD_KEY_ALOQAME = 12;

    /**
     * singleton instance.
     */
    protected static FieldConstantsValtevoMe instance;

    /**
     * Returns the singleton instance.
     * 
     * @return FieldConstantsValtevoMe.instance
     */
    public static FieldConstants getInstance() {
        // This is lazy creation. The field is protected and static, so an instance already placed
        // here is returned as it is and these limits are not applied. The protected no-argument
        // constructor runs neither initArrays nor initFields.
        if (instance == null) {
            // The dashboard keys written in initFields reach 12, which is the value passed here as
            // maxDashboardKey. A new dashboard key above 12 must come with a larger limit.
            instance = new FieldConstantsValtevoMe(FieldConstantsValtevoMe.MAX_FIELD_KEY_ALOQAME,
                    FieldConstantsValtevoMe.MAX_META_FIELD_KEY_ALOQAME, FieldConstantsValtevoMe.MAX_DASHBOARD_FIELD_KEY_ALOQAME);
        }
        return instance;
    }

    /**
     * Instantiates a FieldConstantsValtevoMe. Only for internal use.
     */
    protected FieldConstantsValtevoMe() {
    }

    /**
     * Creates a FieldConstantsValtevoMe with all required arrays.
     * 
     * @param maxKey
     *            the maximum user field key
     * @param maxMetaKey
     *            the maximum meta field key
     * @param maxDashboardKey
     *            the maximum dashboard field key
     */
    protected FieldConstantsValtevoMe(int maxKey, int maxMetaKey, int maxDashboardKey) {
        // This must run before initFields, because initFields writes into dashboardTypes.
        initArrays(maxKey, maxMetaKey, maxDashboardKey);
        initFields();
    }

    /**
     * Initializes all fields by calling the protected super method and afterwards adds their own.
     */
    @Override
    protected void initFields() {
        // The base fields are filled first. The lines below then set the types of this class's own
        // dashboard keys, 7 through 12. Keys 7 and 8 get the same type value, and so do keys 10
        // and 12.
        super.initFields();
        dashboardTypes[FieldConstantsValtevoMe.DASHBOARD_FIELD_KEY_NEW_VERSION_AVAILABLE] = 9;
        dashboardTypes[FieldConstantsValtevoMe.DASHBOARD_FIELD_KEY_NEWEST_VERSION_AVAILABLE] = 7;
        dashboardTypes[FieldConstantsValtevoMe.DASHBOARD_FIELD_KEY_CLIENT_ACTIVATED] = 9;
        dashboardTypes[FieldConstantsValtevoMe.DASHBOARD_FIELD_KEY_CLIENT_METADATA_TRANSACTION_ID] = 1;
        dashboardTypes[FieldConstantsValtevoMe.DASHBOARD_FIELD_KEY_PULL_SERVICES] = 4;
        dashboardTypes[FieldConstantsValtevoMe.DASHBOARD_FIELD_KEY_CHECKINATTENDS_SERVICES] = 1;
    }
}
