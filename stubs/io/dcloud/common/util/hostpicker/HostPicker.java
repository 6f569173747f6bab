// Stand-in for the app runtime that loads this module: its list of server hosts. The strings that the
// module gives are hidden addresses, and this stand-in reads none of them: a host's address comes from
// the system property hostpicker.<PRIORITY> (e.g. -Dhostpicker.FIRST=http://127.0.0.1:8089/uniad), and
// a host whose property is unset has no address.
package io.dcloud.common.util.hostpicker;

public class HostPicker {
    public static class Host {
        public enum PriorityEnum {
            FIRST, NORMAL, BACKUP
        }

        private final PriorityEnum mPriority;

        public Host(String hiddenAddress, PriorityEnum priority) {
            mPriority = priority;
        }

        public PriorityEnum getPriority() {
            return mPriority;
        }

        /** The address to ask, or null when there is none. */
        public String getAddress() {
            return System.getProperty("hostpicker." + mPriority.name());
        }
    }
}
