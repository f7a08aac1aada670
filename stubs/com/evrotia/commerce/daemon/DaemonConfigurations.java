/*
 * Stand-in for the commerce SDK's keep-alive configuration (outside code): the two processes
 * that watch each other, each with its service and receiver class names.
 */
package com.evrotia.commerce.daemon;

public class DaemonConfigurations {

    public static class DaemonConfiguration {
        public final String processName;
        public final String serviceName;
        public final String receiverName;

        public DaemonConfiguration(String processName, String serviceName, String receiverName) {
            this.processName = processName;
            this.serviceName = serviceName;
            this.receiverName = receiverName;
        }
    }

    public final DaemonConfiguration persistentConfig;
    public final DaemonConfiguration daemonConfig;

    public DaemonConfigurations(DaemonConfiguration persistentConfig, DaemonConfiguration daemonConfig) {
        this.persistentConfig = persistentConfig;
        this.daemonConfig = daemonConfig;
    }
}
