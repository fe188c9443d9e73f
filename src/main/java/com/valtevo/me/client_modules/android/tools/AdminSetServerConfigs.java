/*
 * A fixed table of three server configurations, indexed 0 to 2, whose names label the admin
 * screen's radio buttons and whose index is what gets stored as the choice. Each ServerConfig
 * bundles a label, tier, release and three flags.
 */
package com.valtevo.me.client_modules.android.tools;

public class AdminSetServerConfigs {




    /**
     * The order of the entries defines the indexes stored by the admin screen.
     */
    private static ServerConfig[] configs = new ServerConfig[] {
            /** name, serverTier, release, useClientMetaData, jsonNonce, https */
            new ServerConfig("daq..", "d", "", true, true, false),
            new ServerConfig("pr6..", "p", "r6", true, true, true),
            new ServerConfig("saq..", "s", "", true, true, false),
    };

    /**
     * Returns the shared instance for the index. Any index outside 0..2 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static ServerConfig getServerConfig(int serverConfig) {
        return configs[serverConfig];
    }


    /**
     * Name, tier and release are final, and nothing in this class changes the three flags after
     * construction.
     */
    public static class ServerConfig {

        private final String name;
        private final String serverTier;
        private final String release;

        private boolean useClientMetaData;
        private boolean useJSONnonce;
        private boolean useHttps;

        /**
         * @param name buttonname
         */
        public ServerConfig(String name, String serverTier, String release,
                            boolean useClientMetaData, boolean jsonNonce, boolean https) {
            this.name = name;
            this.serverTier = serverTier;
            this.release = release;
            this.useClientMetaData = useClientMetaData;
            useJSONnonce = jsonNonce;
            useHttps = https;
        }

        public String getName() {
            return name;
        }

        public String getServerTier() {
            return serverTier;
        }

        public String getRelease() {
            return release;
        }

        public boolean useClientMetaData() {
            return useClientMetaData;
        }

        public boolean jsonNonce() {
            return useJSONnonce;
        }

        public boolean useHttps() {
            return useHttps;
        }

    }
}
