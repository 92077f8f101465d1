// Stand-in for the host framework's checked persistence exception.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
	public DataAccessException(String message) {
		super(message);
	}

	public DataAccessException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
