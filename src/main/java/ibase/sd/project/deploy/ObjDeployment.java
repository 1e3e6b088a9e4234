/*
 * Contract for deploying one project design object, either against an explicit target URL, app id
 * and JWT, or from project and design ids alone.
 */
package ibase.sd.project.deploy;

import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

public interface ObjDeployment {
    String initiateDeployment(String enterpriseUrl, String appId, String jwtToken, String designId, String projectId, UserInfoBean userInfo) throws ITMException;
    String deploy(String projectId, String designId, UserInfoBean userInfo) throws ITMException;
}
