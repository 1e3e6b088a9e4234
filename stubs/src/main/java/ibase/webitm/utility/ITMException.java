// Stand-in for the host platform's checked exception.
package ibase.webitm.utility;

public class ITMException extends Exception {

	public ITMException(Exception e) {
		super(e.getMessage(), e);
	}
}
