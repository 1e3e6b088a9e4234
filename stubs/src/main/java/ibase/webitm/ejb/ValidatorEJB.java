// Stand-in for the host platform's base of form validators.
package ibase.webitm.ejb;

import ibase.system.config.ConnDriver;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;

import org.w3c.dom.Document;

public abstract class ValidatorEJB {

	public abstract String wfValData(String xmlString, String xmlString1, String xmlString2, String objContext, String editFlag, String xtraParams) throws RemoteException, ITMException;

	public abstract String wfValData(Document dom, Document dom1, Document dom2, String objContext, String editFlag, String xtraParams) throws RemoteException, ITMException;

	public Connection getConnection() throws SQLException {
		return new ConnDriver().getConnectDB("Driver");
	}
}
