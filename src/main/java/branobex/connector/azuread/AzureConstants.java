/*
 * Holds String constants in four groups: top-level configuration keys and names, then nested
 * classes for delta aggregation, cache settings and partitioning. No logic runs here. Each field
 * is a static final String set from a literal, so it is a compile-time constant that the compiler
 * copies into any class using it, and those classes must be recompiled to see a changed value.
 */
package branobex.connector.azuread;

public class AzureConstants {

    /********************
     * Constant to hold information about configuration
     *******************/
    public static final String CONFIG_CONFIGURATION = "CONFIGURATION";
    public static final String CONFIG_SERVER_INFO = "SERVER_INFO";
    public static final String SPACE_SEPARATOR = " ";

    public static final String PARTITION_NAME_PRELOAD_MEMBERSHIPS = "Preload Memberships";

    public static final String PHASE_FINISH = "finish";

    /**
     * Public and empty, so instances can be created but hold no state; every member is static.
     */
    public AzureConstants() {
    }

    /**
     * Delta is an inner class, not a static nested one, but its fields are compile-time constants,
     * so they are allowed here and are read as AzureConstants.Delta.NAME without any instance.
     */
    public class Delta {

        public static final String DELTA_AGGREGATION = "deltaAggregation";
        public static final String ACCOUNT_DELTA_LINK = "accountDeltaLink";
        /**
         * Both link prefixes end with the same text as PARAM_DELTA_LINK, so the three values stay
         * consistent only if they are edited together.
         */
        public static final String ACCOUNT_DELTA_LINK_PREFIX = "/directoryObjects?deltaLink=";
        public static final String GROUP_DELTA_LINK = "groupDeltaLink";
        public static final String GROUP_DELTA_LINK_PREFIX = "/groups?deltaLink=";
        public static final String DELETE_OBJECT_PREFIX = "DEL:";
        public static final String PREVIOUS_DELTA_COOKIE = "prevDeltaCookie";
        public static final String PARAM_DELTA_LINK = "deltaLink=";
    }

    public class Ehcache {
        public static final String CONFIG_CACHE_HOSTS = "cacheHosts";
        public static final String CONFIG_CACHE_RMI_PORT = "cacheRmiPort";
        public static final String CONFIG_CACHE_REMOTE_OBJECT_PORT = "cacheRemoteObjectPort";
        public static final String CACHE_REP_TIMEOUT = "cacheReplicationTimeout";
        public static final String CONFIG_PARITION_HOST = "partitionHost";
        public static final String PRINT_INFO_LOGS = "printInfoLogs";
    }

    public class Partition {

        public static final String NUMBER_OF_PARTITION_THREAD = "NumberOfPartitionThread";

        public static final String PARTITON_INDEX = "partitionIndex";

        public static final String PARTITION_CONTEXT = "partitionCtx";

        public static final String DELTA_PHASE = "DeltaPhase";

        public static final String PHASE_NAME = "phaseName";

        public static final String PARTITION_OPS = "partitionOps";

        public static final String PARTITION_OPS_PHASE = "PHASE";

        public static final String PARITION_OPS_SUGGESTED_PARTITION_COUNT = "suggestedPartitionCount";

        public static final String DELTA_SYNC_CONTEXT_NAME = "DeltaSync";

        public static final String DELTA_PROCESSOR_PARTITION = "DeltaROProcessor";

        public static final String HOST_AFFINITY = "hostAffinity";

        public static final String DELTA_CACHE_CLEAN_CONTEXT_NAME = "cacheCleanUp";

    }


}
