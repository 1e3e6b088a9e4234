/*
 * Validates a workflow activity form sent as XML and returns an error string, or an empty string
 * when nothing fails. The string overload parses up to three XML strings and hands the documents
 * to the Document overload, turning any exception into an error string. The Document overload
 * opens a connection, reads the form number from objContext and walks the children of the matching
 * "Detail<n>" element. For form 1 it checks each recognised field and returns on the first
 * failure. The connection is closed in the finally block.
 */
package ibase.sd.project.design.masters.wrkflw;

import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.webitm.ejb.ValidatorEJB;
import ibase.webitm.utility.ITMException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WFActivity extends ValidatorEJB {
	
	/**
	 * A blank or null string leaves its document null. dom1 and dom2 are only passed on and never
	 * read by the overload below.
	 */
	public String wfValData(String xmlString, String xmlString1,String xmlString2, String objContext, String editFlag, String xtraParams) throws RemoteException,ITMException
	{
		Document 	dom				=	null;
		Document 	dom1			=	null;
		Document 	dom2			=	null;
		String 		errString		=	null;
		E12GenericUtility genericUtility	=	new E12GenericUtility();
		BaseLogger.log("3", null, null, "WFActivity :wfValData...");
		try
		{
			if(xmlString != null && xmlString.trim().length() != 0)
			{
				dom = genericUtility.parseString(xmlString);
			}
			if(xmlString1 != null && xmlString1.trim().length() != 0)
			{
				dom1 = genericUtility.parseString(xmlString1);
			}
			if(xmlString2 != null && xmlString2.trim().length() != 0)
			{
				dom2 = genericUtility.parseString(xmlString2);
			}
			BaseLogger.log("3", null, null, "xmlString : ["+xmlString+"]");
			BaseLogger.log("3", null, null, "xmlString1 : ["+xmlString1+"]");
			BaseLogger.log("3", null, null, "xmlString2 : ["+xmlString2+"]");
			// The parsed documents go to the overload below, which needs dom to be non-null. A
			// blank xmlString therefore fails there, and its exception becomes the error string here.
			errString = this.wfValData(dom,dom1,dom2,objContext,editFlag,xtraParams);
			BaseLogger.log("3", null, null, "ErrString : ["+errString+"]");
		}
		catch(Exception e)
		{
			BaseLogger.log("3", null, null, "Exception in ProjectDeploymentComp : ["+e.getMessage()+"]");
			// A failure is returned as an error string, so this overload reports problems in its
			// result rather than by throwing.
			errString  =  genericUtility.createErrorString(e);
			e.printStackTrace();
		}
		return errString;
	}
	
	/**
	 * The error text comes from getErrorString with a field name, an error code and the login
	 * user. The first failing field ends the walk, so at most one error is reported.
	 */
	@Override
	public String wfValData(Document dom, Document dom1, Document dom2, String objContext, String editFlag, String xtraParams) throws RemoteException, ITMException 
	{
		String	errString			=	"";
		String 	errCode				=	"";
		String 	userId				=	"";
		
		int 		ctr					=	0;
		int 		currentFormNo		=	0;

		NodeList 	parentList			=	null;
		NodeList 	childList			=	null;
		Node 		parentNode			=	null;
		Node 		childNode			=	null;
		String 		childNodeName		=	null;
		int 		noOfChilds			=	0;
		
		
		
		String activitycode  = "";
		String descr ="";
		String activitytype ="";
		String invokesync ="";
		String classname ="";
		String excpSortClass ="";
		String methodName ="";
		int cnt =0;
		
		PreparedStatement pstmt		=	null;
		ResultSet rs				=	null;
		Connection conn				= 	null;
		String sql					= 	"";
		
		E12GenericUtility genericUtility	=	new E12GenericUtility();
		try
		{
			BaseLogger.log("3", null, null, "WFActivity :wfValData Connection...");
			conn = getConnection();
			BaseLogger.log("3", null, null, "WFActivity :wfValData After Connection...");
			// userId is passed to every getErrorString call.
			userId=genericUtility.getValueFromXTRA_PARAMS(xtraParams,"loginCode");
			
			if(objContext!=null && objContext.trim().length()>0)
			{
				// A non-numeric objContext throws NumberFormatException, which the catch below
				// wraps in ITMException. A blank one leaves the form number at 0.
				currentFormNo		=	Integer.parseInt(objContext);
			}
			// With objContext "1" the element looked up is "Detail1". If no such element exists,
			// item(0) is null and getChildNodes throws, which surfaces as ITMException.
			parentList				=	dom.getElementsByTagName("Detail"+currentFormNo);
			parentNode				=	parentList.item(0);
			childList				=	parentNode.getChildNodes();
			noOfChilds				=	childList.getLength();
			
			
			for(ctr =0;ctr<noOfChilds;ctr++)
			{
				childNode			=	childList.item(ctr);
				childNodeName		=	childNode.getNodeName();
				
				// Only form 1 has checks. Any other form number, including the default 0, walks
				// the children and returns an empty string.
				switch(currentFormNo)
				{
				  case 1:
				
				
			if("activity_code".equalsIgnoreCase(childNodeName))
			{
				// The value is read from the whole document by column name, not from childNode.
				// The child's name only picks which check runs, so a field that appears twice is
				// checked twice against the same value.
				activitycode  = E12GenericUtility.checkNull(genericUtility.getColumnValue("activity_code",dom));
				BaseLogger.log("3", null, null, "activitycode :"+activitycode);
				if(("").equalsIgnoreCase(activitycode))
				{
					errCode = "VTWFNULL01";
					errString = genericUtility.getErrorString("activity_code",errCode,userId);
					return errString;
				}
				
				// the activity code must not already exist, except as the record's own code in an edit
				sql ="select count(1) as cnt from wf_activity where activity_code = ? ";
				pstmt	=	conn.prepareStatement(sql);
				pstmt.setString(1, activitycode);
				rs			=	pstmt.executeQuery();
				// A count without GROUP BY yields exactly one row. cnt keeps its previous value
				// only if no row comes back.
				if(rs.next())
				{
					cnt	=	rs.getInt("cnt");
				}
				System.out.println("cnt is ::"+cnt);
				if(rs!=null)
				{
					rs.close();
					rs	=	null;
				}
				if(pstmt!=null)
				{
					pstmt.close();
					pstmt	=	null;
				}
				// Both the statement and the result set are closed before the early return. If
				// the query itself throws, closing the connection releases them.
				if(cnt>0 && !"E".equalsIgnoreCase(editFlag))
					{
						errCode = "VTWFNULL02";
						errString = genericUtility.getErrorString("activity_code",errCode,userId);
						return errString;
					}
				
			}
			else if("descr".equalsIgnoreCase(childNodeName))
				{
				descr = E12GenericUtility.checkNull(genericUtility.getColumnValue("descr",dom));
				BaseLogger.log("3", null, null, "descr :"+descr);
				
				if(descr == null || descr.trim().length() == 0)
					{
					errCode = "WRDESRVNUL";
					errString = genericUtility.getErrorString("DESCR",errCode,userId);
					return errString;
					}
				}
			else if("activity_type".equalsIgnoreCase(childNodeName))
				{
				activitytype = E12GenericUtility.checkNull(genericUtility.getColumnValue("activity_type",dom));
				BaseLogger.log("3", null, null, "activity_type :"+activitytype);
				
				if(activitytype == null || activitytype.trim().length() == 0)
					{
						errCode = "VTWFNULL03";
						errString = genericUtility.getErrorString("activity_type",errCode,userId);
						return errString;
					}
				
				}
			else if("invoke_sync".equalsIgnoreCase(childNodeName))
				{
				invokesync = E12GenericUtility.checkNull(genericUtility.getColumnValue("invoke_sync",dom));
				
				BaseLogger.log("3", null, null, "invokesync :"+invokesync);
				
				if(invokesync == null || invokesync.trim().length() == 0)
				{
					errCode = "VTWFNULL04";
					errString = genericUtility.getErrorString("invoke_sync",errCode,userId);
					return errString;
				}
				
				}
			else if("class_name".equalsIgnoreCase(childNodeName))
				{
					classname = E12GenericUtility.checkNull(genericUtility.getColumnValue("class_name",dom));
					
					BaseLogger.log("3", null, null, "classname :"+classname);
					
					if(classname == null || classname.trim().length() == 0)
					{
						errCode = "VTWFNULL05";
						errString = genericUtility.getErrorString("class_name",errCode,userId);
						return errString;
					}
				}
			else if("excp_sort_class".equalsIgnoreCase(childNodeName))
			{
				excpSortClass = E12GenericUtility.checkNull(genericUtility.getColumnValue("excp_sort_class",dom));
				BaseLogger.log("3", null, null, "excpSortClass :"+excpSortClass);
				
				if(excpSortClass == null || excpSortClass.trim().length() == 0)
				{
					errCode = "VTWFNULL07";
					errString = genericUtility.getErrorString("excp_sort_class",errCode,userId);
					return errString;
				}
			}
			else if("method_name".equalsIgnoreCase(childNodeName))
			{
				methodName = E12GenericUtility.checkNull(genericUtility.getColumnValue("method_name",dom));
				BaseLogger.log("3", null, null, "methodName :"+methodName);
				
				if(methodName == null || methodName.trim().length() == 0)
				{
					errCode = "VTWFNULL06";
					errString = genericUtility.getErrorString("method_name",errCode,userId);
					return errString;
				}
			}
			// This break leaves the switch, not the loop, so the walk goes on to the next child.
			break;
				  default:
			break;
				}
			 
			}
			// Reached only when no check returned early, so errString still holds its initial
			// empty string.
			return errString;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			BaseLogger.log("3", null, null,"Exception in WfActivity : ["+e.getMessage()+"]");
			// Callers of this overload get ITMException. The string overload turns it into an
			// error string.
			throw new ITMException(e);
		}
		finally
		{
			// A failure while closing is only printed, so it neither replaces the returned value
			// nor masks the ITMException.
			try
			{
				if(conn != null)
				{
					conn.close();
					conn = null;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

}
