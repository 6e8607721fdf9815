package com.callalin.nexonanalyticssdk.vo;

/**
 * The configuration server's answer: where to ask next, where to send logs, and the limits and
 * periods to use.
 */
public class NxConfigVo {
    private ConfigServerVo configServer;
    private LogServerVo logServer;
    private EnvironmentVo environment;

    public ConfigServerVo getConfigSever() {
        return configServer;
    }

    public LogServerVo getLogServer() {
        return logServer;
    }

    public EnvironmentVo getEnvironment() {
        return environment;
    }

    public static class ConfigServerVo {
        private String protocol;
        private String[] addressList;

        public String getProtocol() {
            return protocol;
        }

        public String[] getAddressList() {
            return addressList;
        }
    }

    public static class LogServerVo {
        private String protocol;
        private String[] addressList;

        public String getProtocol() {
            return protocol;
        }

        public String[] getAddressList() {
            return addressList;
        }
    }

    /**
     * Periods are written as an amount and a unit, such as "10s", "5m" or "24h".
     */
    public static class EnvironmentVo {
        private int storageCapacity;
        private int chunkCount;
        private String logPeriod;
        private String reloadPeriod;
        private String snapshotPeriod;

        public int getStorageCapacity() {
            return storageCapacity;
        }

        public int getChunkCount() {
            return chunkCount;
        }

        public String getLogPeriod() {
            return logPeriod;
        }

        public String getReloadPeriod() {
            return reloadPeriod;
        }

        public String getSnapshotPeriod() {
            return snapshotPeriod;
        }
    }
}
