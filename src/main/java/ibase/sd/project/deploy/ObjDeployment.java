package ibase.sd.project.deploy;

import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

/**
 * Contract for deploying one project component object to a target enterprise through its service
 * URL.
 */
public interface ObjDeployment {
    String initiateDeployment(String serviceUrl, String enterprise, String tokenId, String objName, String projectId, UserInfoBean userInfo) throws ITMException;
    String deploy(String serviceUrl, String xtraParams, UserInfoBean userInfo) throws ITMException;
}
