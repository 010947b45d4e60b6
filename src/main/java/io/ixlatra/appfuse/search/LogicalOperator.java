package io.ixlatra.appfuse.search;

/**
 * Logical operator for combining more than one Filter in a search request.
 */
public enum LogicalOperator {
	
	/**
	 * Logical AND
	 */
	AND(";"),
	
	/**
	 * Logical OR
	 */
	OR(",");
			
	/**
	 * Receives the separator each constant is written with: ";" for AND and "," for OR.
	 */
	private LogicalOperator(final String operator) {
	}

}
