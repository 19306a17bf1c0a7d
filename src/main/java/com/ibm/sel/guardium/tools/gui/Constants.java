package com.ibm.sel.guardium.tools.gui;

import java.util.HashMap;
import java.util.Map;

public interface Constants {	
	/**
	 * An enumerated type containing the primary tuple values represented in GroupBy and Filter values
	 * <p>
	 * Each value carries a display label, a group type and an alternative tuple type, each of which can be used to look it up.
	 *
	 */
	public enum Tuples {
		CLIENT_IP("Client IP", "Client IP", "Client IP address"),
		SERVER_IP("Server IP", "Server IP", "Server IP address"),
		SOURCE_APP("Source Program", "Src App.", "Source application"),
		SERVICE_NAME("Service Name", "Svc. Name", "Service name"),
		DB_USER_NAME("DB User Name", "DB User", "Database user"),
		OS_USER("OS User", "OS User", "Operating system user"),
		DB_NAME("Database Name", "DB Name", "Database name"),
		/**
		 * The empty group type is indexed too, so valueOfGroupType("") returns SENDER_IP.
		 */
		SENDER_IP("Sender IP", "", "Sender IP address");

		/**
		 * Filled in the static block because enum constructors cannot touch the enum's own static
		 * fields; if two values shared a key, the later one would win.
		 */
		private static final Map<String, Tuples> BY_LABEL = new HashMap<>();
		private static final Map<String, Tuples> BY_GROUP_TYPE = new HashMap<>();
		private static final Map<String, Tuples> BY_TUPLE_TYPE = new HashMap<>();

		/**
		 * index every value by its label, group type and tuple type
		 */
		static {
			for(Tuples tuple : values()) {
				BY_LABEL.put(tuple.label, tuple);
				BY_GROUP_TYPE.put(tuple.groupType, tuple);
				BY_TUPLE_TYPE.put(tuple.tupleType, tuple);
			}
		}

		private String label;
		private String groupType;
		private String tupleType;

		/**
		 * standard constructor
		 * 
		 * @param value the label value used to display
		 * @param groupType the group type (second value) to match references
		 * @param tupleType an alternative groupType to match references
		 */
		private Tuples(String value, String groupType, String tupleType) {
			label = value;
			this.groupType = groupType;
			this.tupleType = tupleType;

		}

		/**
		 * @return the label value used to display this tuple
		 */
		public String label() {
			return label;
		}

		public String groupType() {
			return groupType;
		}

		/**
		 * Return a tuple value based on the Filter form's Group Type
		 * 
		 * @param groupType the groupType value associated to tuple
		 * @return the valid tuple if it exists, null otherwise
		 */
		public static Tuples valueOfGroupType(String groupType) {
			// A group type is tried first; tuple types such as "Client IP address" are accepted as
			// a fallback, and null comes back only when neither matches.
			Tuples tuple = BY_GROUP_TYPE.get(groupType);
			if(tuple == null)
				tuple = BY_TUPLE_TYPE.get(groupType);
			return tuple;
		}

		/**
		 * Return a tuple value based on the Group-By form's label
		 * 
		 * @param label the label value associated to tuple
		 * @return the valid tuple if it exists, null otherwise
		 */
		public static Tuples valueOfLabel(String label) {
			return BY_LABEL.get(label);
		}

		@Override
		public String toString() {
			return label;
		}
	}
}
